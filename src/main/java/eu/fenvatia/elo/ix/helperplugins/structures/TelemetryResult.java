/*
 * Reply to a telemetry request, sent as JSON with only resultCode; an unset code gives "{}".
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

/**
 * resultCode is "OK", "INVALID" or "ERROR".
 */
public class TelemetryResult {
    private String resultCode;

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
