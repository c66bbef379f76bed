package eu.fenvatia.elo.ix.helperplugins.structures.powershellas;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Describes one call of the PowerShell AS host, read from JSON by fromJson or built from a bare
 * function name. Which endpoint is called depends on what is set: restId (status or, with
 * fileName, download), else functionName (exec), else jobName (job exec).
 */
public class PowerShellASParameters {
    /**
     * Base URL of the AS host. Null or empty looks the host up on this machine (hostInstance).
     */
    private String hostURL;
    private String hostInstance;
    private String functionName;
    private String command;
    private boolean async = false;
    private String jobName;
    private String restId;
    private String fileName;
    /**
     * Sent as the request body when set; otherwise parameters go as a multipart part.
     */
    private String jsonPayload;
    /**
     * Starts empty, never null.
     */
    private HashMap<String, Object> parameters = new HashMap<String, Object>();
    /**
     * When true the caller's ticket is sent along (eloTicketId, filled from the session if unset).
     */
    private boolean sendTicket = false;
    private String eloTicketId;

    public static PowerShellASParameters fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, PowerShellASParameters.class);
    }

    /**
     * A call of the named function on the AS host of this machine, with no parameters.
     */
    public static PowerShellASParameters fromFunctionName(String functionName) {
        PowerShellASParameters ret = new PowerShellASParameters();
        ret.functionName = functionName == null ? null : functionName.trim();
        return ret;
    }

    public String getHostURL() {
        return hostURL;
    }

    public String getHostInstance() {
        return hostInstance;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getCommand() {
        return command;
    }

    public boolean isAsync() {
        return async;
    }

    public String getJobName() {
        return jobName;
    }

    public String getRestId() {
        return restId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getJsonPayload() {
        return jsonPayload;
    }

    public HashMap<String, Object> getParameters() {
        return parameters;
    }

    public boolean isSendTicket() {
        return sendTicket;
    }

    public String getEloTicketId() {
        return eloTicketId;
    }

    public void setEloTicketId(String eloTicketId) {
        this.eloTicketId = eloTicketId;
    }
}
