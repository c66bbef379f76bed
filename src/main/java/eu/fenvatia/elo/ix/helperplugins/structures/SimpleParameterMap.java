/*
 * Parameter map whose keys compare case-insensitively, so Name and name address one entry.
 * fromArgs fills it from a JSON object string, and the typed getters read values with a fallback
 * default.
 */
package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.Gson;

import eu.fenvatia.elo.ix.helperplugins.utils.JsonUtils;

import java.util.TreeMap;

import org.apache.http.util.TextUtils;

public class SimpleParameterMap extends TreeMap<String,Object> {
    private static final long serialVersionUID = 1L;

    public SimpleParameterMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public static SimpleParameterMap fromArgs(String args){
        // Input that is blank, or that does not start with { after trimming, gives an empty map
        // instead of an error.
        if(!TextUtils.isBlank(args) && args.trim().startsWith("{")){
            Gson gson = JsonUtils.getGson();
            return gson.fromJson(args,SimpleParameterMap.class);
        }
        return new SimpleParameterMap();
    }
    public boolean getBoolean(String key){
        return getBoolean(key,false);
    }
    public boolean getBoolean(String key,boolean def){
        // Boolean values are used as they are. The strings 1 or true, in any case, give true, and
        // any other string gives false even when def is true. Other types and missing keys give
        // def.
        boolean ret = def;
        if(this.containsKey(key)){
            Object obj = this.get(key);
            if(obj instanceof Boolean){
                ret = (boolean)obj;
            }else if(obj instanceof String){
                final String str = (String)obj;
                if("1".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str)){
                    ret = true;
                }
            }
        }
        return ret;
    }

    public String getString(String key){
        return getString(key,null);
    }

    public String getString(String key,String def){
        String ret = def;
        if(this.get(key) != null){
            ret = this.get(key).toString();
        }
        return ret;
    }
    public String toJson(){
        return JsonUtils.toJson(this);
    }
}
