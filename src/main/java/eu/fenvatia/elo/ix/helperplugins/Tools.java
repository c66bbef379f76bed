/*
 * Static helpers shared by the plugin classes: deleting and reading files, decrypting passwords,
 * small value conversions, converting FindInfo to and from JSON with Gson, and mapping a server
 * WFNode to the WorkflowNode structure. The methods keep no state and do not call each other,
 * except convertWfNode, which uses getWfNodeType for the node type.
 */
package eu.fenvatia.elo.ix.helperplugins;

import com.google.gson.Gson;

import de.elo.ix.client.FindInfo;
import de.elo.ix.client.WFNode;
import de.elo.utils.sec.DesEncryption;

import eu.fenvatia.elo.ix.helperplugins.structures.WorkflowNode;
import eu.fenvatia.elo.ix.helperplugins.structures.WorkflowNodeType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Random;

public class Tools {

	/**
	 * Deletes depth first, so each directory is empty before its own delete. For a plain file
	 * listFiles returns null and only the file is deleted. The result reports only the top-level
	 * delete, so a child that fails to delete makes it false without stopping the walk.
	 */
	public static boolean deleteDirectory(File directoryToBeDeleted) {
		File[] allContents = directoryToBeDeleted.listFiles();
		if (allContents != null) {
			for (File file : allContents) {
				deleteDirectory(file);
			}
		}
		return directoryToBeDeleted.delete();
	}

	/**
	 * Returns the input unchanged when it is null, empty, not recognised as encrypted, or when
	 * decryption throws.
	 */
	public static String decryptPassword(String pwd) {
		if (pwd != null && pwd.length() > 0) {
			// Assume we have a password
			if (DesEncryption.isEncrypted(pwd)) {
				try {
					DesEncryption des = new DesEncryption();
					pwd = des.decrypt(pwd);
				} catch (Exception ex) {
					// Ignore me or decrypt error
				}
			}
		}
		return pwd;
	}

	public static String readFileAsString(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		return new String(data, "UTF-8");
	}

	/**
	 * Only an actual Boolean is read; any other object, such as the string "true", gives false,
	 * and so does null.
	 */
	public static boolean parseBool(Object obj) {
		
		boolean ret = false;

		if (obj != null) {
			if (obj instanceof Boolean) {
				ret = (boolean)obj;
			}
		}

		return ret;
	}

	/**
	 * Null entries are replaced by "" in the caller's own array before joining. For example, {"a",
	 * null, 3} with "," gives "a,,3" and leaves the array as {"a", "", 3}.
	 */
	public static String join(Object[] arr, String delimiter) {
	    
	    String[] strings = new String[arr.length];
	    for (int i=0; i<arr.length;i++) {
	    	if (arr[i] == null) {
	    		arr[i] = "";
	    	}
	    	strings[i]= arr[i].toString();
	    }
	    return String.join(delimiter, strings);		
	}

	/**
	 * len is the number of random bytes; decoding them as UTF-8 can yield a string of a different
	 * length.
	 */
	public static String genRandomString(int len) {
		byte[] array = new byte[len]; 
		new Random().nextBytes(array);
	
		return new String(array, Charset.forName("UTF-8"));
	}
	
	/**
	 * Gson writes out the FindInfo's fields, and getFindInfoFromJson reads such JSON back into a
	 * FindInfo.
	 */
	public static String getJsonFromFindInfo(FindInfo fi) {
		Gson gson = new Gson();
		return gson.toJson(fi);			
	}

	public static FindInfo getFindInfoFromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, FindInfo.class);			
	}

	public static WorkflowNode convertWfNode(WFNode wfNode) {
		WorkflowNode sn = new WorkflowNode();
		sn.setId(wfNode.getId());
		sn.setName(wfNode.getName());
		sn.setUserName(wfNode.getUserName());
		sn.setScriptOptions(wfNode.getProperties());
		sn.setType(getWfNodeType(wfNode.getType()));
		return sn;	
	}

	/**
	 * Codes without a case below, such as 3 or 8, map to Invalid.
	 */
	public static WorkflowNodeType getWfNodeType(int t) {
		WorkflowNodeType ret = WorkflowNodeType.Invalid;
		if (t==1) {
			ret = WorkflowNodeType.Begin;
		} else if (t==9) {
			ret = WorkflowNodeType.CallSubWorkflow;
		} else if (t==5) {
			ret = WorkflowNodeType.Collect;
		} else if (t==7) {
			ret = WorkflowNodeType.Cycle;
		} else if (t==6) {
			ret = WorkflowNodeType.Finish;
		} else if (t==4) {
			ret = WorkflowNodeType.IfNode;
		} else if (t==2) {
			ret = WorkflowNodeType.Person;
		}
		
		return ret;
	}

	public static boolean isEmptyString(String str) {
		boolean ret = false;
		if (str==null || str.length()==0) {
			ret = true;
		}
		
		return ret;
	}
	
}
