// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

import java.util.ArrayList;
import java.util.List;

public class KeywordsDynamicResult {
    private String title;
    private String message;
    private List<String> header = new ArrayList<>();
    private List<String> keyNames = new ArrayList<>();
    private List<List<String>> table = new ArrayList<>();

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<String> getHeader() { return header; }
    public void setHeader(List<String> header) { this.header = header; }
    public List<String> getKeyNames() { return keyNames; }
    public void setKeyNames(List<String> keyNames) { this.keyNames = keyNames; }
    /**
     * Table has no setter in this stub, unlike the other lists here and unlike the public class,
     * so callers can only fill the list this getter returns.
     */
    public List<List<String>> getTable() { return table; }
}
