// Example caller of the LDAP principal sync (eu.fenvatia.net) against the directory stand-in; not part of the plug-in.
package hoststub;

import eu.fenvatia.net.IPrincipalGroupObject;
import eu.fenvatia.net.IPrincipalObject;
import eu.fenvatia.net.PrincipalSyncHandler;
import eu.fenvatia.net.ldap.LDAPSyncEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * {@code LdapSyncExample <configDir> <syncConfig.xml> <workDir>} starts the directory stand-in of the
 * config dir, copies the sync config (an LDAPSyncConfig as XML) into the work dir, runs LDAPSyncEngine
 * on the copy (init saves it again with the password encrypted; the line is printed) and prints each
 * principal the engine hands to its handler, groups first, then users.
 */
public class LdapSyncExample {

    public static void main(String[] args) throws Exception {
        File workDir = new File(args[2]);
        workDir.mkdirs();
        File syncConfig = new File(workDir, new File(args[1]).getName());
        Files.copy(new File(args[1]).toPath(), syncConfig.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (LoginServers servers = LoginServers.start(new File(args[0]))) {
            LDAPSyncEngine engine = new LDAPSyncEngine();
            engine.setConfigFile(syncConfig);
            engine.setSyncHandler(new PrincipalSyncHandler() {
                @Override
                public void handle(IPrincipalObject p) {
                    System.out.println(p instanceof IPrincipalGroupObject
                            ? "group " + p.getAttribute("cn") + " " + ((IPrincipalGroupObject) p).getGroupMembers()
                            : "user " + p.getId() + " " + p.getAttributes());
                }
            });
            engine.init();
            for (String line : Files.readAllLines(syncConfig.toPath(), StandardCharsets.UTF_8)) {
                if (line.contains("<password>")) {
                    System.out.println("saved: " + line.trim());
                }
            }
            engine.doSync();
            System.out.println("errors: " + engine.getErrorsOccured());
        }
    }
}
