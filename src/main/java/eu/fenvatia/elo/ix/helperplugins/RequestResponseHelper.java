/*
 * Locates a Tomcat valve class by name through the servlet API's class loader and calls its static
 * getRequest and getResponse methods by reflection, so the current request and response can be
 * reached without a servlet parameter. getRequest and getResponse both go through
 * getThreadLocalValveClass, and getClientIpAddress builds on getRequest. Failures are logged and
 * turned into null results, so every public method can return null and callers must check for it.
 */
package eu.fenvatia.elo.ix.helperplugins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class RequestResponseHelper {

	private static Logger log = LoggerFactory.getLogger(RequestResponseHelper.class);
	
	/**
	 * Set after the first lookup exception is logged, so later failures in
	 * getThreadLocalValveClass stay silent; it is static and shared by all callers.
	 */
	private static boolean threadLocalValveMissingReported = false;
	private static Class<?> localValveClass = null;
	
	/**
	 * Checked in this order by getClientIpAddress; the first header with a usable value wins over
	 * every later one and over the socket address.
	 */
	private static final String[] HEADERS_TO_TRY = { 
      "X-Forwarded-For",
      "Proxy-Client-IP",
      "WL-Proxy-Client-IP",
      "HTTP_X_FORWARDED_FOR",
      "HTTP_X_FORWARDED",
      "HTTP_X_CLUSTER_CLIENT_IP",
      "HTTP_CLIENT_IP",
      "HTTP_FORWARDED_FOR",
      "HTTP_FORWARDED",
      "HTTP_VIA",
      "REMOTE_ADDR" };
	
	/**
	 * Returns the valve class or null. Class.forName is called with initialize set to false, so
	 * the valve's static initializers are not run here; any exception from the lookup, such as
	 * ClassNotFoundException, is caught below and reported only once.
	 */
	public static Class<?> getThreadLocalValveClass() {
		Class<?> ret = null;
		String className = "eu.fenvatia.tomcat.valves.ThreadLocalValve";

		try {
			if (localValveClass == null) {
				// Look up the valve through the servlet API's class loader
				ClassLoader cl = null;

				// Catching Error as well covers the case where the javax servlet classes are
				// absent and touching the class literal fails with a linkage error such as
				// NoClassDefFoundError; the jakarta lookup below then gets its turn.
				try {
					cl = HttpServletRequest.class.getClassLoader();
				} catch (Exception | Error ex) {
				}
				if (cl == null) {
					// javax does not work try jakarta
					try {
						cl = jakarta.servlet.http.HttpServletRequest.class.getClassLoader();
					} catch (Exception | Error ex) {
					}
				}				
				if (cl != null) {
					log.info("Found Servlet Request ClassLoader: " + cl.getName() + ", " + cl.getClass().getName());
					ret = Class.forName(className, false, cl);
					if (ret == null) {
						log.info("Cannot find class " + className);
					}
				} else {
					
					if (log.isInfoEnabled()) {
						log.info("Cannot find Servlet Request classloader");
					}
				}
			} else {
				ret = localValveClass;
			}
	
			if (ret == null) {
				log.warn("Cannot find class " + className);
			}
		} catch (Exception ex) {
			// Report the missing valve only once
			if (threadLocalValveMissingReported == false) {
				if (log.isWarnEnabled()) {
					log.warn("Cannot find eu.fenvatia.tomcat.valves.ThreadLocalValve. Cannot extract HttpServletRequest ("
							+ ex.getMessage() + ".");
				}
				threadLocalValveMissingReported = true;
			}

		}
		return ret;
	}

	public static HttpServletRequestWrapper getRequest() {
		HttpServletRequestWrapper request = null;
		
		try {
			Class<?> clazz = getThreadLocalValveClass();
			if (clazz != null) {
				// getRequest is looked up as a public method and invoked with a null target, so it
				// must be static on the valve; whatever it returns, even null, is handed to the
				// wrapper, which is why callers check hasRequest.
				Method mtd = clazz.getMethod("getRequest");
				request = new HttpServletRequestWrapper(mtd.invoke(null));
			}
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException ex) {
			if (log.isWarnEnabled()) {
				log.warn("Error getting request: ", ex);
			}
		}

		return request;
	}

	public static HttpServletResponseWrapper getResponse() {
		HttpServletResponseWrapper response = null;
		try {

			Class<?> clazz = getThreadLocalValveClass();
			if (clazz != null) {
				// Same reflective static call as in getRequest, for the response.
				Method mtd = clazz.getMethod("getResponse");
				response = new HttpServletResponseWrapper(mtd.invoke(null));
			}
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException ex) {
			if (log.isWarnEnabled()) {
				log.warn("Error getting response: ", ex);
			}
		}

		return response;

	}

	public static String getClientIpAddress() {

		HttpServletRequestWrapper request = null;

		request = getRequest();

		// Both a missing valve and a wrapper without a request skip straight to the null result.
		if (request != null && request.hasRequest()) {
			String ip;
			try {
				if (log.isInfoEnabled()) {
					log.info("Trying to extract IP from servlet request");
				}
				for (String header : HEADERS_TO_TRY) {
					ip = request.getHeader(header);
					if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
						return ip;
					}
				}

				// Reached only when none of the headers has a usable value.
				return request.getRemoteAddr();
			} catch (Exception ex) {
				// An exception from the wrapper is logged, and the method falls through to return
				// null.
				if (log.isInfoEnabled()) {
					log.info("Error getting IP from request " + ex.getMessage());
				}
			}
		}

		return null;
	}

}
