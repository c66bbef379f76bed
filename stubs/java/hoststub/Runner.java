// Stand-in for the index server's start of the plug-in (host side); not part of the plug-in.
package hoststub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.elo.ix.client.Any;
import de.elo.ix.client.AnyToObject;
import de.elo.ix.client.IXConnIXServicePortIF_2;
import de.elo.ix.client.IXConnection;

import eu.fenvatia.elo.ix.helperplugins.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the plug-in the way the host does: {@code Runner <configDir> <dataDir>} opens the host on
 * the two dirs, starts the plug-in (Activator.start, initialize), reads commands from standard
 * input, one a line, prints each result as one line of JSON ({"error": "..."} on failure), and
 * stops the plug-in at the end of the input. Commands:
 * <pre>
 * login &lt;user&gt; &lt;password&gt; &lt;clientName&gt; &lt;clientIp&gt;   log in (login events, user directory); later commands run as this user
 * rf &lt;name&gt; &lt;text&gt;                  call RF_&lt;name&gt;(ec, String) with the rest of the line
 * rfany &lt;name&gt; &lt;json&gt;               call RF_&lt;name&gt;(ec, Any) with AnyToObject.fromObject(json as Object[]/String/Integer/...);
 *                                  {"base64": "..."} is a byte[] (and a byte[] result prints so)
 * ix &lt;method&gt; &lt;json&gt; &lt;json&gt; ...      call IXConnIXServicePortIF_2.&lt;method&gt; with the arguments (JSON values, blank
 *                                  separated); constants by name, e.g. "NO" for LockC.NO, "mbAll" for SordC.mbAll
 * # ...                             a comment
 * </pre>
 * Example: {@code ix checkoutSord "1" "mbAll" "NO"}. When the system property PSASHOST_URL names
 * 127.0.0.1, the PowerShell AS host stand-in runs on its port (with PSASHOST_APIKEY as its key).
 */
public class Runner {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Runner <configDir> <dataDir>");
            System.exit(2);
        }
        File configDir = new File(args[0]).getAbsoluteFile();
        File dataDir = new File(args[1]).getAbsoluteFile();
        // standard output keeps one result line per command; what the plug-in prints goes to standard error
        PrintStream out = System.out;
        System.setOut(System.err);
        Host host = Host.open(configDir, dataDir);
        LoginServers loginServers = LoginServers.start(configDir);
        PowerShellASHost asHost = PowerShellASHost.startFor(System.getProperty("PSASHOST_URL"), System.getProperty("PSASHOST_APIKEY"));
        Activator activator = new Activator();
        activator.start(null);
        activator.initialize(new HashMap<>(), configDir.getPath(), dataDir.getPath());
        IXConnection session = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            String rest = parts.length > 2 ? parts[2] : "";
            try {
                Object result;
                if (parts[0].equals("login")) {
                    String[] a = line.split("\\s+");
                    session = host.login(a[1], a[2], a[3], a[4]);
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("userId", session.getUserId());
                    r.put("userName", session.getUserName());
                    r.put("ticket", session.getLoginResult().getClientInfo().getTicket());
                    result = r;
                } else if (session == null) {
                    throw new IllegalStateException("log in first");
                } else if (parts[0].equals("rf")) {
                    String text = (String) host.callRegisteredFunction(session.getContext(), parts[1], rest);
                    result = text == null ? null : asJson(text);
                } else if (parts[0].equals("rfany")) {
                    Object arg = plain(JsonParser.parseString(rest.isEmpty() ? "null" : rest));
                    result = AnyToObject.toObject((Any) host.callRegisteredFunction(session.getContext(), parts[1], AnyToObject.fromObject(arg)));
                    result = result instanceof byte[] ? Map.of("base64", Base64.getEncoder().encodeToString((byte[]) result)) : result;
                } else if (parts[0].equals("ix")) {
                    result = callIx(session.ix(), parts[1], rest);
                } else {
                    throw new IllegalArgumentException("unknown command " + parts[0]);
                }
                out.println(GSON.toJson(result));
            } catch (Exception ex) {
                Throwable t = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                out.println(GSON.toJson(Map.of("error", String.valueOf(t.getMessage()))));
            }
            out.flush();
        }
        activator.stop(null);
        loginServers.close();
        host.close();
        if (asHost != null) {
            asHost.stop();
        }
    }

    /** Calls the service method of that name whose parameters take the given JSON values. */
    private static Object callIx(IXConnIXServicePortIF_2 ix, String name, String jsonArgs) throws Exception {
        List<JsonElement> values = new ArrayList<>();
        JsonReader reader = new JsonReader(new StringReader(jsonArgs));
        reader.setLenient(true);
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            values.add(JsonParser.parseReader(reader));
        }
        Exception mismatch = new NoSuchMethodException(name + " with " + values.size() + " arguments");
        for (Method mtd : IXConnIXServicePortIF_2.class.getMethods()) {
            if (!mtd.getName().equals(name) || mtd.getParameterCount() != values.size()) {
                continue;
            }
            Object[] args = new Object[values.size()];
            try {
                for (int i = 0; i < args.length; i++) {
                    args[i] = convert(values.get(i), mtd.getParameterTypes()[i]);
                }
            } catch (Exception ex) {
                mismatch = ex;
                continue;
            }
            return mtd.invoke(ix, args);
        }
        throw mismatch;
    }

    /** A JSON value as a parameter: a name of a constant of the …C class for the …Z types, else Gson's reading. */
    private static Object convert(JsonElement value, Class<?> type) throws Exception {
        String typeName = type.getName();
        if (typeName.endsWith("Z") && value.isJsonPrimitive()) {
            Class<?> constants = Class.forName(typeName.substring(0, typeName.length() - 1) + "C");
            Object ret = constants.getField(value.getAsString()).get(null);
            if (!type.isInstance(ret)) {
                throw new IllegalArgumentException(value + " is no " + type.getSimpleName());
            }
            return ret;
        }
        return GSON.fromJson(value, type);
    }

    /** JSON as plain objects for AnyToObject: arrays as Object[], integral numbers as Integer or Long. */
    private static Object plain(JsonElement e) {
        if (e.isJsonNull()) {
            return null;
        }
        if (e.isJsonArray()) {
            List<Object> items = new ArrayList<>();
            e.getAsJsonArray().forEach(item -> items.add(plain(item)));
            return items.toArray();
        }
        if (e.isJsonObject()) {
            JsonElement b64 = e.getAsJsonObject().get("base64");
            return b64 != null ? Base64.getDecoder().decode(b64.getAsString()) : e.toString();
        }
        if (e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        if (e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            if (d != Math.rint(d)) {
                return d;
            }
            long l = e.getAsLong();
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
        return e.getAsString();
    }

    /** A text result as JSON when it is JSON, else as a JSON string. */
    private static Object asJson(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (Exception ex) {
            return text;
        }
    }
}
