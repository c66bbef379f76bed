/*
 * Request body naming one plug-in, read from and written to JSON with a default Gson.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

/**
 * Names a plug-in, e.g. the JAR name without version suffix.
 */
public class PluginParameters {
    private String name;

    /**
     * Keys other than name are ignored, and a missing name stays null.
     */
    public static PluginParameters fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, PluginParameters.class);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
