/*
 * Result holder with a ResponseCode that starts at OK, an exception text and a result string. The
 * static factories each return a new instance with the code preset. toJson sends it as JSON,
 * optionally pretty-printed.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SimpleResult {
    private ResponseCode code = ResponseCode.OK;
    private String exceptionText = null;
    private  String result = null;

    /**
     * Same as the constructor's default, since code already starts at OK.
     */
    public static SimpleResult newOKResult(){
        SimpleResult sr = new SimpleResult();
        sr.setCode(ResponseCode.OK);
        return sr;
    }
    public static SimpleResult newErrorResult(){
        SimpleResult sr = new SimpleResult();
        sr.setCode(ResponseCode.Error);
        return sr;
    }
    public static SimpleResult newFalseResult(){
        SimpleResult sr = new SimpleResult();
        sr.setCode(ResponseCode.False);
        return sr;
    }
    public static SimpleResult newTrueResult(){
        SimpleResult sr = new SimpleResult();
        sr.setCode(ResponseCode.True);
        return sr;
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

    /**
     * Nulls are left out, so an OK result with nothing else set serializes as {"code":"OK"}.
     */
    public String toJson(boolean prettyPrint) {
        GsonBuilder gb = new GsonBuilder();
        if (prettyPrint) {
            gb.setPrettyPrinting();
        }

        gb.setDateFormat("yyyyMMddHHmmss");
        Gson gson = gb.create();
        return (gson.toJson(this));
    }

    /**
     * Ergebnis der Verarbeitung der Anfrage
     * als String. 
     * Je nach Art der Verarbeitung unterschiedlich        
     */
    public String getResult(){
        return result;
    }

    public void setResult(String result){
        this.result=result;
    }
}
