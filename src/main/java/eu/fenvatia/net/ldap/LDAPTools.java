/*
 * Static helpers for LDAP data: converting a binary GUID to its braced text form and a dashed GUID
 * string to backslash-escaped bytes, taking the first CN value from a DN, checking whether a
 * string parses as a DN, joining strings with a delimiter and testing for null or empty strings.
 * No helper keeps any state.
 */
package eu.fenvatia.net.ldap;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

public class LDAPTools {

    /**
     * Formats 0 to 255 as two lowercase hex digits, for example 10 gives "0a". Callers mask with
     * 0xFF first to stay in that range.
     */
    private static String addLeadingZero(int k) {
        return ((k <= 0xF) ? "0" + Integer.toHexString(k) : Integer.toHexString(k));
    }

    /**
    * Converts GUID bytes to a string in braces; the first three groups are
    * written in reversed (little-endian) byte order.
    * 
    * @param GUID byte array as returned by AD.
    * @return String value of GUID.
    */
    public static String convertGuid(byte[] GUID) {
      String strGUID="";
      String byteGUID="";
      for (int c = 0; c < GUID.length; c++) {
        byteGUID += "\\" + addLeadingZero((int) GUID[c] & 0xFF);
      }
      strGUID="{";
      strGUID += addLeadingZero((int) GUID[3] & 0xFF);
      strGUID += addLeadingZero((int) GUID[2] & 0xFF);
      strGUID += addLeadingZero((int) GUID[1] & 0xFF);
      strGUID += addLeadingZero((int) GUID[0] & 0xFF);
      strGUID += "-";
      strGUID += addLeadingZero((int) GUID[5] & 0xFF);
      strGUID += addLeadingZero((int) GUID[4] & 0xFF);
      strGUID += "-";
      strGUID += addLeadingZero((int) GUID[7] & 0xFF);
      strGUID += addLeadingZero((int) GUID[6] & 0xFF);
      strGUID += "-";
      strGUID += addLeadingZero((int) GUID[8] & 0xFF);
      strGUID += addLeadingZero((int) GUID[9] & 0xFF);
      strGUID += "-";
      strGUID += addLeadingZero((int) GUID[10] & 0xFF);
      strGUID += addLeadingZero((int) GUID[11] & 0xFF);
      strGUID += addLeadingZero((int) GUID[12] & 0xFF);
      strGUID += addLeadingZero((int) GUID[13] & 0xFF);
      strGUID += addLeadingZero((int) GUID[14] & 0xFF);
      strGUID += addLeadingZero((int) GUID[15] & 0xFF);
      strGUID+="}";
      return strGUID;
    }

    /***
     * Encode a String containing a GUID in Microsoft format (e.g.
     * "279f3ae6-2ce3-4d69-b216-0e63187b3a20") into a sequence of 16
     * backslash-escaped hex bytes, with the first three groups in
     * little-endian byte order.
     *
     * @param s The String containing a GUID in dashed string format
     * @return The String containing the converted GUID
     */
    public static String encodeGuid(String s) {
        StringBuffer sb = new StringBuffer();

        StringTokenizer st = new StringTokenizer(s, "-");
        String part5 = null, part4 = null, part3 = null, part2 = null, part1 = null, token = null;
        int i = 1;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            switch (i) {
                case 1:
                    part1 = token;
                    break;
                case 2:
                    part2 = token;
                    break;
                case 3:
                    part3 = token;
                    break;
                case 4:
                    part4 = token;
                    break;
                case 5:
                    part5 = token;
                    break;
            }
            i++;
        }

        sb.append("\\" + part1.substring(6, 8));
        sb.append("\\" + part1.substring(4, 6));
        sb.append("\\" + part1.substring(2, 4));
        sb.append("\\" + part1.substring(0, 2));
        sb.append("\\" + part2.substring(2, 4));
        sb.append("\\" + part2.substring(0, 2));
        sb.append("\\" + part3.substring(2, 4));
        sb.append("\\" + part3.substring(0, 2));
        sb.append("\\" + part4.substring(0, 2));
        sb.append("\\" + part4.substring(2, 4));
        sb.append("\\" + part5.substring(0, 2));
        sb.append("\\" + part5.substring(2, 4));
        sb.append("\\" + part5.substring(4, 6));
        sb.append("\\" + part5.substring(6, 8));
        sb.append("\\" + part5.substring(8, 10));
        sb.append("\\" + part5.substring(10, 12));

        return sb.toString();
    }

    /**
     * Splits on every comma and returns the value of the first part that starts with exactly
     * "CN=". For example "CN=admins,OU=groups" gives "admins". The match is case-sensitive and
     * does not trim spaces, and the result is "" when no part matches.
     */
    public static String getCommonName(String dn) {
        String ret="";

        String parts[] = dn.split(",");
        for(int i=0;i<parts.length;i++) {
            if(parts[i].startsWith("CN=")) {
                ret = parts[i].substring(3);
                break;
            }
        }

        return ret;
    }

    /**
     * Parsing through LdapName decides the answer: a string that parses gives true, and one that
     * throws NamingException gives false.
     */
    public static boolean isDistinguishedName(String dn) {
       boolean ret=false;

       try {
            new LdapName(dn);
            ret = true;
       }
       catch(NamingException nex) {
            nex.toString();
       }
       
       return ret;
    }

    public static String join(ArrayList<String> al, String delimiter) {
        String [] arr = new String[al.size()];
        al.toArray(arr);
        return join(arr,delimiter);
    }

    /**
     * Puts the delimiter only between elements, so {"a","b","c"} with "," gives "a,b,c", and an
     * empty array gives "".
     */
    public static String join(String arr[], String delimiter) {
        String ret="";

        for(int i=0;i<arr.length;i++) {
            ret += arr[i];
            if (i<(arr.length-1)) {
                ret+=delimiter;
            }
        }

        return ret;
    }

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    public static boolean isEmptyString(String  str) {
        boolean ret=false;

        if(str==null || str.compareTo("")==0) {
            ret = true;
        }
        return ret;
    }
}
