package eu.fenvatia.elo.ix.helperplugins;

/**
 * This wrapper allows us to use the http servlet response without explicit dependencies
 *
 */
public class HttpServletResponseWrapper {
	
	public HttpServletResponseWrapper(Object innerResponse) {
		
	}
	
}
