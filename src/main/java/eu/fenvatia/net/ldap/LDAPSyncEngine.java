/*
 * Runs one LDAP-to-principal sync from a config file. init loads the LDAPSyncConfig from
 * configFile and re-saves the file if its password is still plaintext, so init must run before
 * doSync. doSync loads the configured connection class, logs in with the decrypted password and
 * collects objects for each filter into one shared LDAPObjectCache. It then adds each user's uid
 * to the group named by the user's gidNumber, and passes every group and then every user to
 * syncHandler.
 */
package eu.fenvatia.net.ldap;

import eu.fenvatia.net.PrincipalSyncEngine;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPSyncEngine extends PrincipalSyncEngine
{

	private static Logger logger = LoggerFactory.getLogger(LDAPSyncEngine.class);
	
	private LDAPSyncConfig syncConfig = null;

	public LDAPSyncEngine() {
		super();
	}

	public void init() throws Exception
	{
		logger.debug("LDAPSyncEngine::init() entering");

		// Loads the settings every later step depends on; doSync reads them from this field.
		this.syncConfig = LDAPSyncConfig.fromFile(this.configFile);
		if (!this.syncConfig.isSecureConfig())
		{
			logger.info("Insecure config file detected. Encrypting passwords now ...");
			try
			{
				// Re-saving is meant to rewrite the file with an encrypted password. A failed save
				// is logged and init still succeeds with the loaded settings.
				this.syncConfig.saveTo(this.configFile);
			}
			catch (Exception ex)
			{
				logger.error("Error saving LDAPSyncEngineConfig for sync engine: ", ex);
			}
		}
		logger.debug("LDAPSyncEngine::init() leaving");
	}

	public void command(String command)
	{
		
	}

	public void doSync()
	{
		logger.debug("LDAPSyncEngine::doSync() entering");
		LDAPConnection connection = null;
                LDAPObjectCache cache = new LDAPObjectCache();
		try
		{

                    logger.info("Using LDAP connection class " + this.syncConfig.getClassName() + "...");
                    // The class is named in the config, must implement LDAPConnection and needs a
                    // no-argument constructor. A missing or wrong class ends up in the catch below
                    // and counts as one error.
                    Class connClazz = Class.forName(this.syncConfig.getClassName());
                    connection = (LDAPConnection)connClazz.newInstance();
                    logger.info("Preparing LDAP connection poll ...");
                    logger.info("Username := " + this.syncConfig.getUserName());
                    logger.info("LDAP-Url := " + this.syncConfig.getServerURL());
                    connection.setUserName(this.syncConfig.getUserName());
                    // The connection needs the plaintext password, so the decrypted getter is used
                    // here.
                    connection.setPassword(this.syncConfig.getPasswordDecrypted());
                    connection.setLdapURL(this.syncConfig.getServerURL());
                    connection.poll();
                    int filterIndex = 0;
                    for (LDAPFilter ldapFilter : this.syncConfig.getLdapFilters())
                    {
                        logger.error("Collecting Objects for filter #" + filterIndex + "...");
                        // Every filter writes into the same cache, so objects found by several
                        // filters are merged under their keys.
                        connection.collectObjects(ldapFilter, cache);
                        filterIndex++;
                    }

                    /* Now we have to add the user principals to the group members */
                    ArrayList<LDAPObject> values = cache.filter(LDAPUser.class);
                    for (LDAPObject obj : values) {
                        LDAPUser user = (LDAPUser)obj;
                        // Group ids are compared as strings, for example gidNumber 100 is looked
                        // up as "100" against each group's gid, ignoring case.
                        LDAPGroup parentGroup = cache.findGroupById(Integer.toString(user.getGidNumber()));
                        if (parentGroup == null)
                        {
                            logger.warn("Unknown group id (gidNumber) " + user.getGidNumber() + " for user " + user.getUid());
                            logger.warn("Group membership ignored");
                        }
                        else
                        {
                            // The contains check keeps a user from being listed twice when they
                            // were already an explicit member.
                            if (!parentGroup.getGroupMembers().contains(user.getUid()))
                            {
                                parentGroup.getGroupMembers().add(user.getUid());
                            }
                        }
                    }


                    /* Now we have the final objects in our cache. Starting synchronizing, groups first, then users ... */
                    for (int i = 0; i < 2; i++)
                    {
                        Class clazz = (i == 0 ? LDAPGroup.class : LDAPUser.class);


                        values = cache.filter(clazz);
                        for (LDAPObject ldapObject : values)
                        {
                            this.syncHandler.handle(ldapObject);
                        }
                    }
		}
		catch (Exception ex)
		{
			logger.error("Error while committing poll: ", ex);
			this.errorsOccured++;
		}
		logger.debug("LDAPSyncEngine::doSync() leaving");
	}
}
