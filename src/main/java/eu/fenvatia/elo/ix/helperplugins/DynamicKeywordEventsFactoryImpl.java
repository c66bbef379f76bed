/*
 * Creates the dynamic keyword list handler for a path, choosing an implementation class and a
 * settings type from its second segment and loading settings from a file named by its third
 * segment under WebappConfigDir/fenvatia. initialize has to run first, since it stores the config
 * directory in GlobalValues that create reads. Settings come from a static loader on the settings
 * class called by reflection, and the handler from the constructor taking the settings' runtime
 * class and the Activator. Failures are gathered into one message reported through the script
 * object factory with code 2000.
 */
package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.plugin.DynamicKeywordEvents;
import de.elo.ix.client.plugin.DynamicKeywordEventsFactory;
import de.elo.ix.client.plugin.InitializePlugin;

import eu.fenvatia.elo.ix.helperplugins.structures.DynKwlSearchSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicKeywordEventsFactoryImpl
    implements DynamicKeywordEventsFactory, InitializePlugin
{
  private static Logger log = LoggerFactory
      .getLogger(DynamicKeywordEventsFactoryImpl.class);

  /**
   * Handed to every handler created here, which uses it to obtain connections for its context.
   */
  private Activator activator;

  public DynamicKeywordEventsFactoryImpl(Activator activator)
  {
    this.activator = activator;
  }

  /**
   * Create instance of a DynamicKeywordEvents implementation.
   * <p/>
   * The path is a String composed of the following token:
   * customer/feature/name
   * 
   * @param ec
   *          server events context
   * @param path
   *          Identifies the configuration of the extended keywording function.
   *          Must not be {@code null}.
   */
  @Override
  public DynamicKeywordEvents create(IXServerEventsContext ec, String path)
      throws RemoteException
  {
    DynamicKeywordEvents impl = null;
    // e.g. "x/dynkwl.findinfo/orders" selects "fenvatia/dynkwl.findinfo/orders.json". The first
    // segment is not used. Fewer than three segments leaves impl null and ends in "Unsupported
    // path".
    String[] parts = path.split(Pattern.quote("/"));
    String exMsg = null;
    if (parts.length > 2)
    {
      Class<?> clazzImpl = null;
      try
      {
        Class<?> clazzSettings = null;
        String className = parts[1];
        // A .json file wins; only when it is not a regular file is the same name tried with .js.
        String configFileName = "fenvatia/" + className + "/" + parts[2] + ".json";
        File configFile = new File(GlobalValues.WebappConfigDir, configFileName);
        if (!configFile.isFile())
        {
          configFileName = "fenvatia/" + className + "/" + parts[2] + ".js";
          configFile = new File(GlobalValues.WebappConfigDir, configFileName);
        }
        File configBaseDir = new File(GlobalValues.WebappConfigDir, "fenvatia/" + className);
        // Canonical paths keep a name such as "../x" from reaching files outside fenvatia/<class>.
        if (!isInsideDir(configBaseDir, configFile))
          throw new IOException("Invalid config file name " + parts[2]);
        if (!configFile.isFile())
          throw new IOException("Cannot find config file " + configFile.toString());
        
        // Defaults used for dynkwl.findinfo: the file text goes to the static fromJson(String) of
        // the settings class, whichever extension was found; dynkwl.sqlquery passes the File
        // itself to fromFileArray(File).
        String initMethodSettings = "fromJson";
        Class<?> initMethodClass = String.class;
        Object methodParameter = null;

        if (className.equalsIgnoreCase("dynkwl.findinfo"))
        {
          clazzImpl = DynKwlSearchByFindInfo.class;
          clazzSettings = DynKwlSearchSettings.class;
        } else if (className.equalsIgnoreCase("dynkwl.sqlquery"))
        {
          clazzImpl = DynKwlQuerySql.class;
          clazzSettings = DynKwlSqlQuerySettingsJS.class;
          initMethodClass = File.class;
          initMethodSettings = "fromFileArray";
          methodParameter = configFile;
        } else
        {
          throw new RemoteException("Unknown class " + parts[1]);
        }

        // No charset is given, so the platform default decodes the file.
        String configJson = new String(Files.readAllBytes(configFile.toPath()));

        Method mtd = clazzSettings.getMethod(initMethodSettings, initMethodClass);
        if(methodParameter == null)
          methodParameter = configJson;
        // The target is null because the loader is static.
        Object settings = mtd.invoke(null, methodParameter);
        // The constructor must match the exact runtime class: fromFileArray returns
        // DynKwlSqlQuerySettingsJS[], so DynKwlQuerySql needs a (DynKwlSqlQuerySettingsJS[],
        // Activator) constructor.
        impl = (DynamicKeywordEvents) clazzImpl
            .getConstructor(settings.getClass(), Activator.class).newInstance(settings, this.activator);
      } catch (Exception ex)
      {
        // Also catches the "Unknown class" RemoteException thrown above, so it too becomes exMsg;
        // the implementation name is appended once one was chosen.
        if (log.isErrorEnabled())
          log.error("Error initting dyn keywording class: ", ex);
        exMsg = ex.getMessage();
        if (clazzImpl != null)
          exMsg += ", " + clazzImpl.getName();
      }
    }

    if (impl == null)
    {
      // Checked first because an empty config dir makes every file lookup fail; otherwise a caught
      // exception's message is reported, and a path with fewer than three segments gets
      // "Unsupported path".
      if (GlobalValues.WebappConfigDir == null
          || GlobalValues.WebappConfigDir.length() == 0)
      {
        this.activator.getScriptObjectFactory(ec).throwException(2000,
            "WebappConfigDir is empty for path, " + path);
      } else
      {
        if (exMsg != null)
        {
          this.activator.getScriptObjectFactory(ec).throwException(2000,
              "Exception=" + path + ", " + exMsg);
        }
        else
        {
          this.activator.getScriptObjectFactory(ec).throwException(2000,
              "Unsupported path=" + path);
        }
      }
    }
      

    return impl;
  }

  /**
   * With base "/cfg/fenvatia/dynkwl.findinfo/", "orders.json" inside it passes, but
   * "/cfg/fenvatia/dynkwl.findinfo2/x.json" fails because the appended separator breaks the shared
   * prefix.
   */
  private static boolean isInsideDir(File baseDir, File file) throws IOException
  {
    String base = baseDir.getCanonicalPath();
    if (!base.endsWith(File.separator))
      base += File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * Initialize the plugin.
   */
  @Override
  public void initialize(HashMap<String, String> indexserverOptions,
      String webappConfigDir, String webappDataDir) throws RemoteException
  {
    if (log.isInfoEnabled())
    {
      log.info("DynamicKeywordEventsFactoryImpl initializing");
      log.info("WebappConfigDir := " + webappConfigDir);
      log.info("WebappDataDir := " + webappDataDir);
    }

    // Null or empty arguments leave the previous GlobalValues entries unchanged.
    if (webappConfigDir != null && webappConfigDir.length() > 0)
      GlobalValues.WebappConfigDir = webappConfigDir;
    if (webappDataDir != null && webappDataDir.length() > 0)
      GlobalValues.WebappDataDir = webappDataDir;
  }
}
