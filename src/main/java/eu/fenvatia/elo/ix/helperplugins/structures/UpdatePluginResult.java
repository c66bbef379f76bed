/*
 * Outcome of replacing a plug-in JAR, filled through the setters and returned to the client as
 * JSON.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

/**
 * success stays false until the JAR was written; message explains a failure.
 */
public class UpdatePluginResult {
    private boolean success = false;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A default Gson omits null fields, so message is absent when unset, while success always
     * appears.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
