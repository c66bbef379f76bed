package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

/**
 * Class to check, if a user is part of a group
 *
 */
public class ELOFunctionalRoleValidator extends FunctionalRoleValidator {

	private IXConnection ixConnection;
	
	public ELOFunctionalRoleValidator(IXConnection iXConnection) {
		this.ixConnection = iXConnection;
	}
	
	/**
	 * Gets a list of all group names this user is part of
	 * @param userName user name. can stay null for current user
	 * @return group names
	 * @throws RemoteException
	 */
	@Override
	public List<String> getGroupNames(String userName) throws RemoteException {
		
		ArrayList<String> groupNames = new ArrayList<String>();
		UserInfo uinfo = null;
		
		if (!TextUtils.isEmpty(userName)) {
			uinfo = ixConnection.ix().checkoutUser(userName, CheckoutUsersC.BY_IDS, LockC.NO);
		} else {
			uinfo = ixConnection.ix().checkoutUser(ixConnection.getUserName(), CheckoutUsersC.BY_IDS, LockC.NO);
		}
		
		//get the groups
		if (uinfo.getGroupList() != null) {
			UserInfo ginfo = null;
			for (Integer gid : uinfo.getGroupList()) {
				ginfo = null;
				ginfo = ixConnection.ix().checkoutUser(Integer.toString(gid), CheckoutUsersC.BY_IDS_RAW, LockC.NO);
				
				groupNames.add(ginfo.getName());		
			}
		}
		
		return groupNames;
		
	}

}
