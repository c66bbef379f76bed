/*
 * Manual check: loads a domain config file, binds to an LDAP server with fixed credentials, checks
 * the naming context, then prints the common name and account name of each group one user belongs
 * to.
 */
package eu.fenvatia.net.adsi;

import java.io.File;
import java.util.ArrayList;

public class ADSIConnectionTest {

	public static void main(String[] args) throws Exception{
		
		ADSISyncConfig.fromFile(new File("d:\\TestDaten\\LDAP\\ldap.json"));
		ADSIConnection c = new ADSIConnection("ldap://10.120.0.5:389","EXAMPLEDOMAIN\\administrator","<password>");
		c.checkNamingContext();
		c.getNamingContext();
		
		ArrayList<String> searchDNList = null;
		ADSIUserInfo user = c.getUserInfo("sample.user", null,searchDNList);
		for(ADSIGroupMembership grp : user.getGroups()) {
			
			System.out.println(grp.getCommonName());
			System.out.println(grp.getSAMAccountName());
		}
	}
}
