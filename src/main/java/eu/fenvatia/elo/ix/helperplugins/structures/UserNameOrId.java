package eu.fenvatia.elo.ix.helperplugins.structures;

import com.google.gson.GsonBuilder;

import java.util.UUID;

public class UserNameOrId {
    private String userName;
    private String userId;

    public static UserNameOrId fromJson(String json) throws Exception {
        GsonBuilder gb = new GsonBuilder();
        return gb.create().fromJson(json, UserNameOrId.class);
    }

    /**
     * "(GUID)" gives the userId "(GUID)" if it parses as a UUID, otherwise null. "{...}" is read as JSON. An
     * int such as "42" gives a userId, and anything else gives a userName. Null or empty input
     * throws.
     */
    public static UserNameOrId fromString(String str) throws Exception {
        UserNameOrId ret = null;
        if(str!=null && str.length()!=0){
            str = str.trim();
            if(str.startsWith("(") && str.endsWith(")")){
                try{
                    // Removes every parenthesis, not only the outer pair.
                    str = str.replace("(","");
                    str = str.replace(")","");

                    // only accept a valid GUID
                    UUID.fromString(str);
                    ret = new UserNameOrId();
                    ret.setUserId("(" + str + ")");

                }catch(Exception ignored){
                }
            }else if(str.startsWith("{") && str.endsWith("}")){

                ret = UserNameOrId.fromJson(str);
            }else{
                ret = new UserNameOrId();
                try{
                    // Out-of-range numbers such as "99999999999" fail here and become a userName.
                    Integer.parseInt(str);
                    ret.setUserId(str);
                }catch(Exception ignored){
                    ret.setUserName(str);
                }
            }
        }else{
            throw new Exception("String must not be empty");
        }
        return ret;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Prefers userId and falls back to userName, which may be null.
        if(this.userId!=null && this.userId.length()>0){
            return this.userId;
        }
        return this.userName;
    }
}
