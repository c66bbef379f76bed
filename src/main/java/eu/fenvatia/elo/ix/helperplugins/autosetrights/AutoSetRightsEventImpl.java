/*
 * Merges a sord's ACL with the ACL of the new parent it is referenced under, and writes the result
 * back. onBeforeRefSord filters by sord type (254 and up counts as a document) and by the mask
 * rules from AutoSetRightsSettings via isCorrectDocMask. It then takes an admin connection or one
 * for the caller from the Activator, loads any missing ACL data and asks the server to combine
 * both ACL lists. The sum passes through filterEveryoneUser and is checked in only when it differs
 * from the current ACL, optionally also onto one level of children.
 */
package eu.fenvatia.elo.ix.helperplugins.autosetrights;

import byps.RemoteException;

import de.elo.ix.client.AclItem;
import de.elo.ix.client.CombineAclOptions;
import de.elo.ix.client.CombineAclResult;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.EditInfoZ;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnIXServicePortIF_2;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.ix.helperplugins.Activator;
import eu.fenvatia.elo.ix.helperplugins.Tools;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSetRightsEventImpl {

	private static Logger log = LoggerFactory.getLogger(AutoSetRightsEventImpl.class);
	private AutoSetRightsSettings settings;
	private Activator activator;

	public AutoSetRightsEventImpl(Activator activator, AutoSetRightsSettings settings) {
		this.activator = activator;
		this.settings = settings;
	}
	
	/**
	 * 
	 * @param aclString Serialized ACL string  
	 * @return A string with the everyone user from the list removed
	 */
	public String filterEveryoneUser(String aclString) {
		// Null or empty input is returned as is; otherwise each entry is treated as a fixed
		// 6-character block.
		if (aclString != null && aclString.length() > 0) {
			// A length not divisible by 6 is only logged, and the string is returned unchanged.
			if (aclString.length() % 6 == 0) {
				ArrayList<String> newAcl = new ArrayList<String>();
				// split into chunks of 6 characters
				for (int i = 0; i < aclString.length(); i+=6) {
					String ace = aclString.substring(i, i + 6);
					// A block ending in this 4-character suffix is dropped. For example, in a
					// 12-character string whose second block ends with it, only the first 6
					// characters are kept.
					if (!ace.endsWith("PYJA")) {
						newAcl.add(ace);
					} else {
						log.warn("Found everyone user to filter");
					}
				}
				// rebuild the acl
				aclString = new String(Tools.join(newAcl.toArray(new String[0]), ""));
			} else {
				log.warn("Invalid ACL string. Not a pair of 6 characters");
			}
		}
	
		return aclString;
	}
	
	/**
	 * An empty applyForMasks map accepts every mask. Otherwise the result is false unless the
	 * first matching entry, in the map's iteration order, has the value "+". Matching entries with
	 * a value other than "+" or "-" are passed over and the scan goes on.
	 */
	private boolean isCorrectDocMask(Sord sord) {
		boolean correctDocMask = true;
		if (settings.getApplyForMasks().size() > 0) {
			correctDocMask = false;
			int totalCount = 0;
			
			for (Map.Entry<String, String> maskEntry : settings.getApplyForMasks().entrySet()) {
				String maskIdString = maskEntry.getKey();
				Integer maskId = -1;
				try {
					// A key that does not parse as an integer leaves maskId at -1 for the id
					// comparison; the name comparison still applies.
					maskId = Integer.parseInt(maskIdString);
				} catch (Exception ex) {
				}
				totalCount++;
				
				String modifier = maskEntry.getValue();	
				// A key matches either the numeric mask id or the mask name, ignoring case.
				if (maskId == sord.getMask() || maskIdString.equalsIgnoreCase(sord.getMaskName())) {
					if("+".equals(modifier)) {
						correctDocMask = true;
						break;
					} else if ("-".equals(modifier)) {
						correctDocMask = false;
						break;
					}
				}
			}
			
			if (totalCount == 0) {
				correctDocMask = true;
			}
		}

		return correctDocMask;
	}
	
	/**
	 * This event handler combines the acl items of the referenced sord with the acl items of the new parent
	 * @param ec
	 * @param parentSordOld The sord before the sord was referenced
	 * @param parentSordNew the Sord after the sord was attached to a folder / document referenced
	 * @param sord The Sord which was attached to the folder / document
	 * @param manSortIndex Sort Index
	 */
	public void onBeforeRefSord(
	        IXServerEventsContext ec, 
	        Sord parentSordOld,
	        Sord parentSordNew,
	        Sord sord,
	        int manSortIndex) throws RemoteException {


		IXConnection ixConn = null;
		// sord types from 254 upwards are documents
		boolean isDocument = sord.getType() >= 254;
		// Every type falls into exactly one of the two flags, so settings decide per flag which
		// kinds are handled.
		boolean isFolder = sord.getType() < 254;
		boolean correctSordType =  (settings.isApplyForDocuments() && isDocument) || (settings.isApplyForFolders() && isFolder);
		boolean correctDocMask = isCorrectDocMask(sord);
		// Settings choose whether all server calls below run on the admin connection or on one
		// derived from the event context.
		if (settings.isUseAdminConnection()) {
			ixConn = activator.getIxConnectAdmin();
		} else {
			ixConn = activator.getIxConnect(ec);
		}


		if (log.isInfoEnabled()) {
			log.info("CorrectSordType := " + correctSordType);
			log.info("CorrectDocMask := " + correctDocMask);
			log.info("DocMask := " + sord.getMaskName());
			log.info("DocMask-Id := " + sord.getMask());
		}

		IXConnIXServicePortIF_2 ix = ixConn.ix();

		if(sord != null && correctSordType && correctDocMask && parentSordNew != null) {

			try {
				// The new parent's own parent is loaded only to read its name. If that name equals
				// "Abteilungspostfach" in any case, the event is left without changes. Any failure
				// of this lookup is ignored and processing continues.
				Sord grandParentSord = ix.checkoutSord( Integer.toString(parentSordNew.getParentId()), SordC.mbLean, LockC.NO);			
				if (grandParentSord.getName().equalsIgnoreCase("Abteilungspostfach")) {
					// dont apply rights on the Abteilungspostfach
					log.info("Skipping reference to Abteilungspostfach");	
					return;
				}
						
			} catch (Exception ex) {
				
			}
			
			if (log.isDebugEnabled()) {
				log.debug("AutoSetRights combining ACL starting...");
			}
			AclItem[] sordAclItems = sord.getAclItems();
			String sordAclString = sord.getAcl();
			AclItem[] parentAclItems = parentSordNew.getAclItems();
			SordZ sordz = new SordZ(1099645845504L);
			EditInfoZ einfoz = EditInfoC.mbSord;
			
			// sord does not have the acl items, we need send a new request to get the details
			if (sordAclItems == null || sordAclString == null) {
				// Reloading happens when either the items or the string is absent, and both are
				// then taken from the reloaded sord.
				Sord detailedSord = ix.checkoutSord( Integer.toString(sord.getId()), einfoz, LockC.NO).getSord();
				sordAclItems = detailedSord.getAclItems();
				sordAclString = detailedSord.getAcl();
				
			}
			
			if (parentAclItems == null) {		
				// Only the parent's items are needed, since only they feed combineAcl.
				parentAclItems = ix.checkoutSord( Integer.toString(parentSordNew.getId()), einfoz, LockC.NO).getSord().getAclItems();
			}
			
			boolean sordAclMissing = sordAclItems == null;
			boolean parentAclMissing = parentAclItems == null;

			// If either list is still null after reloading, the event fails. The message gives the
			// sord flag first and the parent flag second.
			if (sordAclMissing || parentAclMissing) {
				throw new RemoteException("ACL item check error, " + sordAclMissing + ", " + parentAclMissing);
			}
			
			CombineAclResult res = ix.combineAcl(sordAclItems, parentAclItems, new CombineAclOptions());
			String sumAclStr = filterEveryoneUser(res.getSumAclStr());

			if (sumAclStr != null) {
				// The comparison ignores case. A missing current string forces the write, and an
				// equal one avoids a locked checkout and checkin.
				boolean setAcl = sordAclString == null ? true : !sumAclStr.equalsIgnoreCase(sordAclString);
				if (setAcl) {
					if (log.isInfoEnabled()) {
						log.info("ACL sum differs. Setting combined ACL from parent id " + parentSordNew.getId() + "...");
						log.info("ACL-String: " + sumAclStr);
					}
					
					sordz = new SordZ(134217728L);				
					// The sord is checked out again by GUID with a lock, and only its ACL string
					// is changed before checkin.
					Sord editSord = ix.checkoutSord(sord.getGuid(), einfoz, LockC.YES).getSord();				
					editSord.setAcl(sumAclStr);
					ix.checkinSord(editSord, sordz, LockC.YES);
					
					// re-apply rights to children, if option apply to children is activated
					// only one level
					if (isFolder && settings.isApplyForChildren()) {
						FindInfo fi = new FindInfo();
						fi.setFindChildren(new FindChildren());
						fi.getFindChildren().setParentId(Integer.toString(sord.getId()));
						SordZ sordZfi = SordC.mbMin;
						int idx = 0;
						// Children are read in pages of 1000 with minimal data. Each one gets
						// exactly the new ACL string, not a combination with its own ACL.
						FindResult findResult = ix.findFirstSords(fi, 1000, sordZfi);
						
						do {
							for (int i = 0; i < findResult.getSords().length; i++) {
								Sord editSordChild = ix.checkoutSord(Integer.toString(findResult.getSords()[i].getId()), einfoz, LockC.YES).getSord();
								editSordChild.setAcl(sumAclStr);
								ix.checkinSord(editSordChild, sordz, LockC.YES);
							}
							
							// When no more results remain, the search is closed and the loop ends.
							if (!findResult.isMoreResults()) {
								ix.findClose(findResult.getSearchId());
								findResult = null;
								break;
							}
							
							// Otherwise the offset grows by the page just read (1000 after a first
							// full page), and the next page starts there.
							idx += findResult.getSords().length;
							findResult = ix.findNextSords(findResult.getSearchId(), idx, 1000, sordZfi);
						} while (findResult != null);
							
					}
					
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("AutoSetRights combining ACL finished");
			}
		} else if (log.isInfoEnabled()) {
			// Also reached when the sord is null or fails the type or mask filter, not only when
			// the new parent is missing.
			log.info("AutoSetRights ignoring. No folder is used for reference.");
		}
	}
}
