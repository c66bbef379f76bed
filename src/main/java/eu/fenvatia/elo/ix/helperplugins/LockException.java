package eu.fenvatia.elo.ix.helperplugins;

/**
 * Exception class for lock operations
 *
 */
public class LockException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public LockException (String msg) {
		super(msg);
	}
}
