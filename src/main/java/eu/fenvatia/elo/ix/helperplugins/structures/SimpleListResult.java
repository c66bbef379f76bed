/*
 * Result holder for a list of arbitrary values, plus detail, id, an exception text and a
 * ResponseCode that starts at OK. toJson sends it as JSON and fromJson rebuilds it.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class SimpleListResult {
    private ArrayList<Object> result =new ArrayList<>();
    private String detail=null;
    private String id = null;
    private ResponseCode code = ResponseCode.OK;
    private String exceptionText = null;

    public ArrayList<Object> getResult() {
        return result;
    }

    public void setResult(ArrayList<Object> result) {
        this.result = result;
    }

    public String toJson() {
        // Compact output with null fields left out.
        return (this.toJson(false, false));
    }

    /**
     * Date values inside result are written as yyyyMMddHHmmss digit strings; nulls are left out
     * unless serializeNulls is set.
     */
    public String toJson(boolean prettyPrint, boolean serializeNulls) {
        GsonBuilder gb = new GsonBuilder();
        if (prettyPrint) {
            gb.setPrettyPrinting();
        }
        gb.setDateFormat("yyyyMMddHHmmss");
        if (serializeNulls) {
            gb.serializeNulls();
        }
        Gson gson = gb.create();
        return gson.toJson(this);
    }

    /**
     * The list has Object elements, so Gson rebuilds them as generic types: objects as maps,
     * arrays as lists and numbers as Double, e.g. 5 becomes 5.0.
     */
    public static SimpleListResult fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, SimpleListResult.class);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public ResponseCode getCode() {
        return code;
    }

    public void setCode(ResponseCode code) {
        this.code = code;
    }

    public String getExceptionText() {
        return exceptionText;
    }

    public void setExceptionText(String exceptionText) {
        this.exceptionText = exceptionText;
    }
}
