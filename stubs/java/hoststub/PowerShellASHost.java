// Stand-in for the PowerShell AS host (the HTTP service that runs PowerShell functions and jobs for
// the index server's plug-ins); not part of the plug-in.
package hoststub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the AS host's endpoints from the request it gets, as JSON:
 * <pre>
 * function/exec?functionname=f[&amp;command=c][&amp;async=1]  the call as received: functionName, command, parameters,
 *                                                  ticketId; with async=1 it is kept under a new restId instead
 *                                                  and {"restId", "status": "Running"} is answered
 * job/exec?jobname=j                               the job as received, kept under a new restId ("Started")
 * function/status?restid=r                         {"restId", "status": "Completed", "name"} of a kept call
 * function/download?restid=r&amp;filename=n            the kept call's answer as the content of file n
 * </pre>
 * parameters: the JSON request body, or the multipart part JSONPayload; none for a GET. ticketId:
 * the X-ELO-TicketId header. An unknown rest id gets 404; with an API key set, a request without
 * that X-API-Key gets 401.
 */
public class PowerShellASHost {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final String apiKey;
    /** restId -> the answer of the call kept under it */
    private final Map<String, Map<String, Object>> kept = new ConcurrentHashMap<>();

    public PowerShellASHost(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the port of url when url names 127.0.0.1; null otherwise. */
    public static PowerShellASHost startFor(String url, String apiKey) throws IOException {
        if (url == null || !"127.0.0.1".equals(URI.create(url).getHost())) {
            return null;
        }
        return new PowerShellASHost(URI.create(url).getPort(), apiKey);
    }

    /** The base URL, e.g. http://127.0.0.1:8765/ */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (apiKey != null && !apiKey.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
                send(ex, 401, "Unauthorized");
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").toLowerCase();
            Map<String, Object> ret = new LinkedHashMap<>();
            if (path.equals("function/exec") || path.equals("job/exec")) {
                boolean job = path.startsWith("job");
                ret.put(job ? "jobName" : "functionName", q.get(job ? "jobname" : "functionname"));
                if (!job) {
                    ret.put("command", q.get("command"));
                }
                ret.put("parameters", parameters(ex));
                ret.put("ticketId", ex.getRequestHeaders().getFirst("X-ELO-TicketId"));
                if (job || "1".equals(q.get("async"))) {
                    String restId = UUID.randomUUID().toString();
                    kept.put(restId, ret);
                    ret = new LinkedHashMap<>();
                    ret.put("restId", restId);
                    ret.put("status", job ? "Started" : "Running");
                }
            } else if (path.equals("function/status") || path.equals("function/download")) {
                Map<String, Object> call = kept.get(String.valueOf(q.get("restid")));
                if (call == null) {
                    send(ex, 404, "Unknown restid " + q.get("restid"));
                    return;
                }
                if (path.endsWith("download")) {
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + q.get("filename") + "\"");
                    ret = call;
                } else {
                    ret.put("restId", q.get("restid"));
                    ret.put("status", "Completed");
                    ret.put("name", call.containsKey("jobName") ? call.get("jobName") : call.get("functionName"));
                }
            } else {
                send(ex, 404, "Unknown endpoint " + path);
                return;
            }
            send(ex, 200, GSON.toJson(ret));
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    /** The JSON body, or of a multipart body the part JSONPayload; null without a body. */
    private static Object parameters(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int sep = part.indexOf("\r\n\r\n");
                if (sep > 0 && part.substring(0, sep).contains("name=\"JSONPayload\"")) {
                    body = part.substring(sep + 4).replaceAll("\r\n$", "");
                }
            }
        }
        return body.isEmpty() ? null : GSON.fromJson(JsonParser.parseString(body), Object.class);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> ret = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            ret.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return ret;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
