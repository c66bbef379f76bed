/*
 * Creates a workflow node listener for a plugin path by reading its second path segment.
 * workflowCommentToFeedPlugin gives a feed-writing WorkflowNodeEventsCommentToFeedOrNote and
 * workflowCommentToNotePlugin a note-writing one, each a new instance sharing the factory's
 * Activator.
 */
package eu.fenvatia.elo.ix.helperplugins;

import byps.RemoteException;

import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.plugin.InitializePlugin;
import de.elo.ix.client.plugin.WorkflowNodeEvents;
import de.elo.ix.client.plugin.WorkflowNodeEventsFactory;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowNodeEventsFactoryImpl implements WorkflowNodeEventsFactory, InitializePlugin {

    private Activator activator;
    private static Logger log = LoggerFactory.getLogger(WorkflowNodeEventsFactoryImpl.class);

   public WorkflowNodeEventsFactoryImpl(Activator activator) {
        super();
        this.activator = activator;
    }

    @Override
    public WorkflowNodeEvents create(IXServerEventsContext ec, String path) throws RemoteException {
    	
    	WorkflowNodeEvents ret = null;
    	
		if (log.isInfoEnabled()) {
			log.info("WorkflowNodeEventsFactoryImpl --> " + path);
		}    	
    	// Splitting "/workflowCommentToNotePlugin/x" gives {"", "workflowCommentToNotePlugin",
    	// "x"}, so parts[1] holds the name, and matching ignores case. A path without any slash
    	// leaves only parts[0] and throws ArrayIndexOutOfBoundsException, and an unknown name
    	// returns null.
    	String[] parts = path.split(Pattern.quote("/"));
    	if (parts[1].equalsIgnoreCase("workflowCommentToFeedPlugin")) {
    		ret = new WorkflowNodeEventsCommentToFeedOrNote(activator, false);
    	} else if (parts[1].equalsIgnoreCase("workflowCommentToNotePlugin")) {
    		ret = new WorkflowNodeEventsCommentToFeedOrNote(activator, true);
    	}
        
        return ret;
    }


	@Override
	public void initialize(HashMap<String, String> indexserverOptions, String webappConfigDir, String webappDataDir)
			throws RemoteException {
	}

}
