/*
 * Result holder that combines a set of SetObjectInfoResultCode flags with an optional exception
 * message and sord id. The set lets several changes be reported at once.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import java.util.EnumSet;

public class SetObjectInfoResult {
    /**
     * Starts as an empty set rather than null, so callers can add codes directly.
     */
    private EnumSet<SetObjectInfoResultCode> resultCode=EnumSet.noneOf(SetObjectInfoResultCode.class);
    private String exceptionMessage;
    private Integer sordId;

    public SetObjectInfoResult() {
    }

    public EnumSet<SetObjectInfoResultCode> getResultCode() {
        return resultCode;
    }

    public void setResultCode(EnumSet<SetObjectInfoResultCode> resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Plain Gson omits null fields, so a fresh result serializes with only an empty resultCode
     * array.
     */
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public Integer getSordId() {
        return sordId;
    }

    public void setSordId(Integer sordId) {
        this.sordId = sordId;
    }
}
