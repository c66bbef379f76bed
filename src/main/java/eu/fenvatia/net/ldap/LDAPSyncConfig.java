/*
 * Holds the LDAP sync settings and reads or writes them as XML through XMLSerializer: the
 * connection class to load, the server URL, the user name, the password, a schema name and a list
 * of search filters. The password is kept as it was set or loaded. getPassword returns a
 * DES-encrypted form of it, getPasswordDecrypted returns the plaintext, and isSecureConfig reports
 * whether the stored value is already encrypted. Each fromFile overload ends in fromStream, and
 * each saveTo overload ends in saveTo(OutputStream).
 */
package eu.fenvatia.net.ldap;

import de.elo.utils.sec.DesEncryption;

import eu.fenvatia.net.IEncryptableConfig;
import eu.fenvatia.serialization.xml.XMLIgnore;
import eu.fenvatia.serialization.xml.XMLSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class LDAPSyncConfig implements IEncryptableConfig
{

	/**
	 * The connection class used when the loaded config names none; the engine instantiates it by
	 * reflection.
	 */
	private String className = "eu.fenvatia.net.ldap.openldap.OpenLDAPConnection";
	private String serverURL = null;
	private String userName = null;
	private String password = null;
	private String schemaName = null;
        private ArrayList<LDAPFilter> ldapFilters = null;
        
        public LDAPSyncConfig() {
            // Starts as an empty list, so a config with no filters runs no searches and does not
            // fail.
            this.ldapFilters = new ArrayList();
        }
	public String getServerURL()
	{
		return this.serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}

	public String getUserName()
	{
		return this.userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * Encrypts the stored value whenever it is not yet DES-encrypted, so this getter never returns
	 * plaintext unless encryption throws. In that case the stored value is returned unchanged. The
	 * field itself is never rewritten here.
	 */
	public String getPassword()
	{
		try
		{
			DesEncryption des = new DesEncryption();
			if (!DesEncryption.isEncrypted(this.password))
				return des.encrypt(this.password);
		}
		catch (Exception ex)
		{
			ex.toString();
		}
		return this.password;
	}

	/**
	 * Excluded from XML output so that the plaintext is never written; the engine uses this getter
	 * to log in.
	 */
	@XMLIgnore
	public String getPasswordDecrypted() throws Exception
	{
		DesEncryption des = new DesEncryption();
		if (DesEncryption.isEncrypted(this.password))
			return des.decrypt(this.password);
		return this.password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getSchemaName()
	{
		return this.schemaName;
	}

	public void setSchemaName(String schemaName)
	{
		this.schemaName = schemaName;
	}



	public static LDAPSyncConfig fromFile(String file) throws Exception
	{
		return LDAPSyncConfig.fromFile(new File(file));
	}

	/**
	 * Reads the whole stream through fromStream and closes the file afterwards.
	 */
	public static LDAPSyncConfig fromFile(File file) throws Exception
	{
		LDAPSyncConfig ret = null;
		FileInputStream fis = new FileInputStream(file);
		ret = LDAPSyncConfig.fromStream(fis);
		fis.close();

		return ret;
	}

	public static LDAPSyncConfig fromStream(InputStream is) throws Exception
	{
		return (LDAPSyncConfig)XMLSerializer.deserialize(is, LDAPSyncConfig.class);
	}
	
	public void saveTo(OutputStream os) throws Exception 
	{
		XMLSerializer.serialize(this,os);
	}
	
	/**
	 * Flushes before closing so that all serialized bytes reach the file.
	 */
	public void saveTo(File file) throws Exception 
	{
		FileOutputStream fos = new FileOutputStream(file);
		this.saveTo(fos);
		fos.flush();
		fos.close();
	}
	
	public void saveTo(String fileName) throws Exception {
		this.saveTo(new File(fileName));
	}

        /**
         * @return the ldapFilters
         */
        public ArrayList<LDAPFilter> getLdapFilters() {
            return ldapFilters;
        }

        /**
         * @param ldapFilters the ldapFilters to set
         */
        public void setLdapFilters(ArrayList<LDAPFilter> ldapFilters) {
            this.ldapFilters = ldapFilters;
        }

        /**
         * Checks if the config contains a plaintext password.
         * @return Returns true if the password is encrypted,
         * false otherwise.
         */
	public boolean isSecureConfig() throws Exception 
	{
            // True only when the stored password is already in DES-encrypted form; a plaintext
            // password gives false.
            return DesEncryption.isEncrypted(this.password);
	}

    /**
     * @return the className
     */
    public String getClassName() {
        return className;
    }

    /**
     * @param className the className to set
     */
    public void setClassName(String className) {
        this.className = className;
    }
}
