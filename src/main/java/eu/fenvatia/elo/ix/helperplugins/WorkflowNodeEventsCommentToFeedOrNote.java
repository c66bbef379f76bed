/*
 * Workflow node listener that copies the comment of a finished step of type 2, which getWfNodeType
 * maps to Person. The comment goes either into a note on the workflow's object or into that
 * object's feed as a user comment, as useNote chooses. Only onExitWorkflowNode does any work, and
 * both event methods return null.
 */
package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Note;
import de.elo.ix.client.NoteC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFNode;
import de.elo.ix.client.feed.Action;
import de.elo.ix.client.feed.ActionC;
import de.elo.ix.client.feed.EActionType;
import de.elo.ix.client.feed.FeedServiceAuth;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.client.plugin.WorkflowNodeEvents;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowNodeEventsCommentToFeedOrNote implements WorkflowNodeEvents, InitializePlugin {

	private static Logger log = LoggerFactory.getLogger(WorkflowNodeEventsCommentToFeedOrNote.class);

	private Activator activator;
	/**
	 * True writes comments as notes and false writes them to the feed; the factory fixes it for
	 * each instance.
	 */
	private boolean useNote;
	public WorkflowNodeEventsCommentToFeedOrNote(Activator activator, boolean useNote) {
		
		this.activator = activator;
		this.useNote = useNote;
		
	}
	@Override
	public Object onEnterWorkflowNode(IXServerEventsContext ec, WFDiagram workflow, int nodeId) throws RemoteException {
		return null;
	}

	@Override
	public Object onExitWorkflowNode(IXServerEventsContext ec, WFDiagram workflow, int nodeId) throws RemoteException {
		
		WFNode wfNode = null;
		
		if (log.isInfoEnabled()) {
			log.info("WorkflowNodeEventsImpl, onExitWorkflowNode");
		}

		// Connection obtained from the activator for this event's context; both the note path and
		// the feed path use it.
		IXConnection ixConnect = activator.getIxConnect(ec);

		// Linear search for the node with the exiting id; if none matches, nothing is written.
		for (WFNode n :workflow.getNodes()) {

			if (n.getId()==nodeId) {
				wfNode = n;
				break;
			}
		
		}
		
		if (wfNode!=null) {	
			if (wfNode.getType()==2) {	
				// Normal workflow step with comment
				if (wfNode.getComment()!=null && wfNode.getComment().length() > 0) {
					if (useNote) {
						// insert comment as note of the workflow's sord
						Note note = ixConnect.ix().createNote(workflow.getObjId());
						note.setDesc(wfNode.getComment());
						note.setType(3);
						// Unlike the feed path below, a RemoteException here is not caught and
						// propagates out of the event method.
						ixConnect.ix().checkinNotes(workflow.getObjId(), new Note[]{note}, NoteC.mbAll, LockC.NO);
						return null;
					}
					// insert comment to feed	
					try {
						FeedServiceAuth feedAuth = ixConnect.getFeedService();
	
						String eloObjId = workflow.getObjId();
						// Only the GUID is fetched, because the feed action is tied to the object
						// by GUID, not by object id.
						Sord sord = ixConnect.ix().checkoutSord(eloObjId, SordC.mbOnlyGuid, LockC.NO);
						Action action = feedAuth.createAction(EActionType.UserComment, sord.getGuid());
						action.setText(wfNode.getComment());
						
						feedAuth.checkinAction(action, ActionC.mbAll);	
					} catch (RemoteException ex) {
						// Only the workflow GUID is logged, not the exception; the event still
						// completes normally.
						if (log.isErrorEnabled()) {
							log.error("Error while creating feed entry for workflow " + workflow.getGuid());
						}
					}
					
				}
			}

		}
		return null;
	}

	@Override
	public void initialize(HashMap<String, String> indexserverOptions, String webappConfigDir, String webappDataDir)
			throws RemoteException {
		if (log.isInfoEnabled()) {
			log.info("WorkflowNodeEventsImpl, initialize");
		}		
	}

}
