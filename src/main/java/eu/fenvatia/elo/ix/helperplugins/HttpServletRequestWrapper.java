/*
 * Wraps a request passed as a plain Object and calls its getHeader, getMethod and getRemoteAddr
 * methods by reflection, so no servlet type is needed at compile time.
 */
package eu.fenvatia.elo.ix.helperplugins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This wrapper allows us to use the http servlet request without explicit dependencies
 *
 */
public class HttpServletRequestWrapper {
	
	private Object innerRequest = null;

	public HttpServletRequestWrapper(Object innerRequest) {
		this.innerRequest = innerRequest;
	}
	
	public String getHeader(String headerName) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		
		if (innerRequest != null) {
			Method method = null;
			
			// Unlike the other accessors, this one lets reflection failures reach the caller.
			method = innerRequest.getClass().getMethod("getHeader", String.class);
			
			return (String)method.invoke(innerRequest, headerName);
		}
		
		// Null when no request was wrapped.
		return null;
	}
	
	public String getMethod() {
		if (innerRequest != null) {
			Method method = null;
			try {
				method = innerRequest.getClass().getMethod("getMethod");
				// Any failure, including a missing method or a non-String result, is swallowed and
				// yields null.
				return (String)method.invoke(innerRequest);
			} catch (Exception e) {}
		}
		return null;
	}
	
	public String getRemoteAddr() {
		if (innerRequest != null) {
			Method method = null;
			try {
				method = innerRequest.getClass().getMethod("getRemoteAddr");
				return (String)method.invoke(innerRequest);
			} catch (Exception e) {}
		}
		return null;
	}
	
	public boolean hasRequest() {
		if (innerRequest != null) return true;
		return false;
	}
}
