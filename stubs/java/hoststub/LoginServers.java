// Starts the stand-ins for the login's outside servers (Active Directory, MFA server); not part of the plug-in.
package hoststub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-ins a config dir asks for: with ad-stub.ldif the directory (LdapServerStub) at the first
 * ldapUrl of ldap.json, with mfa-stub.json the MFA server (MfaServerStub) at the serverURL of
 * fenvatia/mfaConfig.json. Both addresses must be 127.0.0.1.
 */
public class LoginServers implements AutoCloseable {
    private final List<AutoCloseable> started = new ArrayList<>();

    public static LoginServers start(File configDir) throws Exception {
        LoginServers ret = new LoginServers();
        File ldif = new File(configDir, "ad-stub.ldif");
        if (ldif.isFile()) {
            URI url = URI.create(read(new File(configDir, "ldap.json")).getAsJsonArray("domains").get(0).getAsJsonObject()
                    .getAsJsonArray("servers").get(0).getAsJsonObject().get("ldapUrl").getAsString());
            ret.started.add(new LdapServerStub(ldif, local(url).getPort()));
        }
        File mfaData = new File(configDir, "mfa-stub.json");
        if (mfaData.isFile()) {
            URI url = URI.create(read(new File(configDir, "fenvatia/mfaConfig.json")).get("serverURL").getAsString());
            ret.started.add(new MfaServerStub(mfaData, local(url).getPort(), url.getPath()));
        }
        return ret;
    }

    private static JsonObject read(File file) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static URI local(URI url) {
        if (!"127.0.0.1".equals(url.getHost())) {
            throw new IllegalArgumentException("A stand-in runs on 127.0.0.1 only, not at " + url);
        }
        return url;
    }

    @Override
    public void close() throws Exception {
        for (AutoCloseable s : started) {
            s.close();
        }
    }
}
