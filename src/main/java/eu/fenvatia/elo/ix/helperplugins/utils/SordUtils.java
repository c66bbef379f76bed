package eu.fenvatia.elo.ix.helperplugins.utils;

import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

import eu.fenvatia.parsers.ExpressionDictionary;

public class SordUtils {

    /**
     * The variables an expression over this sord sees: the members id, guid, name, maskName,
     * mask, parentId, type, desc and ownerName, then each index value under its group name (a
     * group with the same name as a member replaces it). An index value is a String: its only
     * value, or "" when it has none; a group with several values is a String[].
     */
    public static ExpressionDictionary getExpressionDic(Sord sord) {
        ExpressionDictionary dic = new ExpressionDictionary();
        dic.put("id", sord.getId());
        dic.put("guid", sord.getGuid());
        dic.put("name", sord.getName());
        dic.put("maskName", sord.getMaskName());
        dic.put("mask", sord.getMask());
        dic.put("parentId", sord.getParentId());
        dic.put("type", sord.getType());
        dic.put("desc", sord.getDesc());
        dic.put("ownerName", sord.getOwnerName());
        if (sord.getObjKeys() != null) {
            for (ObjKey objKey : sord.getObjKeys()) {
                String[] data = objKey.getData();
                Object value;
                if (data == null || data.length == 0) {
                    value = "";
                } else if (data.length == 1) {
                    value = data[0];
                } else {
                    value = data.clone();
                }
                dic.put(objKey.getName(), value);
            }
        }
        return dic;
    }
}
