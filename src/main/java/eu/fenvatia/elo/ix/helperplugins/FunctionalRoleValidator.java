package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import eu.fenvatia.elo.ix.helperplugins.structures.FunctionalRole;
import eu.fenvatia.elo.ix.helperplugins.structures.FunctionalRoleTestResult;

import java.util.List;

import org.apache.http.util.TextUtils;

public abstract class FunctionalRoleValidator {
	
	/**
	 * Returns the group names for the given user
	 * @param userName user name. can stay null for current user
	 * @return
	 * @throws RemoteException
	 */
	public abstract List<String> getGroupNames(String userName) throws RemoteException;
	
	/**
	 * Checks all functional roles for membership of the current user
	 * @param roles functional roles
	 * @return FunctionalRoleTestResult
	 * @throws RemoteException
	 */
	public FunctionalRoleTestResult testRoles(List<FunctionalRole> roles) throws RemoteException {
		return testRoles(roles, null);
	}
	
	/**
	 * Checks all functional roles for membership of the given user
	 * @param roles functional roles
	 * @param userName user name. can stay null for current user
	 * @return FunctionalRoleTestResult
	 * @throws RemoteException
	 */
	public FunctionalRoleTestResult testRoles(List<FunctionalRole> roles, String userName) throws RemoteException {
		
		FunctionalRoleTestResult ret = new FunctionalRoleTestResult();

		List<String> groupNames = getGroupNames(userName);
		
		if (roles != null) {
			for (FunctionalRole fr : roles) {
				if (!TextUtils.isEmpty(fr.getUserGroupRegex())) {
					boolean isInRole = fr.isUserGroupExclude(); 
					
					for (String gn : groupNames) {
						//Now we have to check this group
						if (fr.isGroupMatch(gn)) {
							isInRole = !isInRole;
							break;
						}
					}
					if (isInRole) {
						ret.getRoles().add(fr);
					}
				}				
			}
			
		}
		
		return ret;
	}

}
