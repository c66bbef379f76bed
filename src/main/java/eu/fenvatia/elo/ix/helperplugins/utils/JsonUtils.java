package eu.fenvatia.elo.ix.helperplugins.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Shared Gson setup. Dates are written as yyyyMMddHHmmss, as in the toJson methods of the
 * structures.
 */
public class JsonUtils {

    /**
     * Compact output without null fields.
     */
    public static Gson getGson() {
        return getGson(false, false);
    }

    public static Gson getGson(boolean prettyPrint) {
        return getGson(prettyPrint, false);
    }

    public static Gson getGson(boolean prettyPrint, boolean serializeNulls) {
        GsonBuilder gb = new GsonBuilder();
        if (prettyPrint) {
            gb.setPrettyPrinting();
        }
        if (serializeNulls) {
            gb.serializeNulls();
        }
        gb.setDateFormat("yyyyMMddHHmmss");
        return gb.create();
    }

    public static String toJson(Object obj) {
        return toJson(obj, false);
    }

    public static String toJson(Object obj, boolean prettyPrint) {
        return getGson(prettyPrint).toJson(obj);
    }

    /**
     * Writes the JSON text as UTF-8, replacing an existing file.
     */
    public static void toFile(Object obj, File file, boolean prettyPrint) throws IOException {
        Files.write(file.toPath(), toJson(obj, prettyPrint).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True when the text is one complete JSON object in strict syntax. Arrays, bare values and
     * plain text (a name, an id, "a|b") give false, so callers can tell a JSON request from a
     * plain argument.
     */
    public static boolean isValidJson(String json) {
        if (json == null || !json.trim().startsWith("{")) {
            return false;
        }
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setStrictness(Strictness.STRICT);
            JsonElement element = new Gson().getAdapter(JsonElement.class).read(reader);
            return element.isJsonObject() && reader.peek() == JsonToken.END_DOCUMENT;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * True when the arguments of a function are a JSON object (e.g. "{}"): the caller then
     * answers in JSON instead of plain text.
     */
    public static boolean isJsonRequest(String args) {
        return isValidJson(args);
    }
}
