package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

/**
 * One telemetry record sent by a client, read from JSON by fromJson. The user is optional: the
 * caller fills in the current user when neither userId nor userName is given.
 */
public class TelemetryParameters {
    private String eventName;
    private String clientName;
    private String additionalInfo;
    /**
     * Boxed: null means only userName identifies the user.
     */
    private Integer userId;
    private String userName;

    public static TelemetryParameters fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, TelemetryParameters.class);
    }

    /**
     * True when a user id or a non-empty user name is given.
     */
    public boolean hasUser() {
        return userId != null || (userName != null && userName.length() > 0);
    }

    /**
     * A record needs an event name and a user.
     */
    public boolean isValid() {
        return eventName != null && eventName.length() > 0 && hasUser();
    }

    public String getEventName() {
        return eventName;
    }

    public String getClientName() {
        return clientName;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
