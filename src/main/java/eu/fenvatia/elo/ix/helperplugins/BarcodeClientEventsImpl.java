/*
 * Hands a set of files to an external scan client and later reports on the client's working
 * directory. RF_swxInvokeBarcodeClient writes the Base64-decoded files and a parameter file into a
 * fresh temp directory, starts the executable without waiting, and returns the directory name.
 * RF_swxBarcodeClientStatus takes that name back, checks how many files remain and deletes the
 * directory once it is nearly empty. isInsideDir keeps both file names and directory names within
 * their base directory.
 */
package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.client.plugin.PluginActivator;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BarcodeClientEventsImpl extends IXServerEventsBase implements InitializePlugin
{
	private static Logger log = LoggerFactory.getLogger(BarcodeClientEventsImpl.class);

	
	public BarcodeClientEventsImpl(PluginActivator activator) 
	{
		super(activator);
	}

	@Override
	public void initialize(HashMap<String, String> indexserverOptions, String webappConfigDir, String webappDataDir) throws RemoteException 
	{
	}

	
	/**
	 * Expects args as an Object[] whose element 0 is the base argument text and element 1 an array
	 * of {fileName, base64Content} pairs; returns {0, tempDirName} after starting the client or
	 * {1000, message} on any failure.
	 */
	public Any RF_swxInvokeBarcodeClient(IXServerEventsContext ec, Any args) throws RemoteException 
	{
		Object[] oargs = (Object[])AnyToObject.toObject(args);
		String barcodeArgs = (String)oargs[0];
		
		File binPath = new File(System.getenv("ProgramFiles(x86)"), "Fenvatia/SWXScanClient/SWXScanClient.exe"); 
		String msg = null;
		
		if (!binPath.isFile())
		{
			msg = "Cannot find scan client at path: " + binPath.toString();
			if (log.isInfoEnabled())
				log.info(msg);

			return AnyToObject.fromObject(new Object[] {1000, msg});
		} 
		else
			if (log.isInfoEnabled())
				log.info("Barcode-client-args: " + barcodeArgs);


		String tmpDirName = "";
		
		// Create files and set params
		try 
		{
			if (log.isInfoEnabled())
				log.info("Trying to create new temp directory");
			
			Path tmpDirPath = Files.createTempDirectory("barcodeClient");
			log.info("Temp directory created: " + tmpDirPath.toString());
				
			Object[] fileArray = (Object[])oargs[1];
				
			File paramFile = new File(tmpDirPath.toFile(), "param.txt");	
			
			for (int i = 0; i < fileArray.length; i++)
			{
				Object[] fileEntry = (Object[])fileArray[i];
			
				String inputFileName = (String)fileEntry[0];
			
				if (log.isInfoEnabled())
					log.info("Preparing to process input file " + inputFileName + "...");
			
				Path tmpFilePath = Paths.get(tmpDirPath.toString(), inputFileName);
				if (!isInsideDir(tmpDirPath, tmpFilePath))
					throw new IllegalArgumentException("Invalid input file name: " + inputFileName);
				// Only set inside the loop, so an empty file array still launches the client but
				// returns {0, ""}.
				tmpDirName = tmpDirPath.toFile().getName();
			
				byte[] bytes = Base64.getDecoder().decode((String)fileEntry[1]);
				Files.write(tmpFilePath, bytes);
				
				// Each file adds two lines, the /inputfile switch and its absolute path, e.g. base
				// text "X" with a.pdf gives "X\r\n/inputfile\r\n<tmpdir>/a.pdf".
				barcodeArgs += "\r\n/inputfile\r\n" + tmpFilePath.toString();
			}
			
			PrintWriter out = new PrintWriter(paramFile);
			out.println(barcodeArgs);
			
			out.flush();
			out.close();

			// The process is started and not awaited; its progress is checked later through
			// RF_swxBarcodeClientStatus.
			new ProcessBuilder(binPath.toString(), paramFile.getAbsolutePath()).start();			
	
		} 
		catch (Exception ex) 
		{
			if (log.isErrorEnabled())
				log.error("Error occured: ", ex);
			
			String exMsg = ex.getMessage();
			return AnyToObject.fromObject(new Object[] {1000, exMsg});
		}
		
		return AnyToObject.fromObject(new Object[] {0, tmpDirName});
	}	

	
	/**
	 * Returns -1 when the name resolves outside java.io.tmpdir or is not a directory, 0 when at
	 * most one file is left (the directory is then deleted), and 1 otherwise, e.g. param.txt plus
	 * two input files still present gives 1.
	 */
	public Any RF_swxBarcodeClientStatus(IXServerEventsContext ec, Any args) throws RemoteException 
	{
		String dirName = (String)AnyToObject.toObject(args);
		
		File tmpDir = new File(System.getProperty("java.io.tmpdir"), dirName);
		
		int ret = 1;
				
		if (!isInsideDir(Paths.get(System.getProperty("java.io.tmpdir")), tmpDir.toPath()) || !tmpDir.isDirectory())
		{
			if (log.isInfoEnabled())
				log.info("Barcode temp directory missing: " + tmpDir.toString());
		
			ret = -1;
		}
		else
		{
			File[] files = tmpDir.listFiles();
			
			if (log.isInfoEnabled())
				log.info("Files-Count: " + files.length);
			
			if (files.length <= 1)
			{
				try
				{
					Tools.deleteDirectory(tmpDir);
				}
				catch (Exception ex)
				{
					if (log.isWarnEnabled())
						log.warn("Error deleting directory: ", ex);
				}
				
				ret = 0;
			}
		}

		return AnyToObject.fromObject(ret);
	}
	
	
	/**
	 * Normalizing removes ".." segments before comparing, so "../x.pdf" under /tmp/bc1 becomes
	 * /tmp/x.pdf and is rejected; the base itself, as from an empty name, is rejected too.
	 * Path.startsWith compares whole name elements, so /tmp/bc10 is not inside /tmp/bc1.
	 */
	private static boolean isInsideDir(Path baseDir, Path path)
	{
		Path base = baseDir.toAbsolutePath().normalize();
		Path target = path.toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
	
}
