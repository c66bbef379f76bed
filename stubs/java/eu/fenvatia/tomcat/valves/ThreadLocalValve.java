// Stand-in for the Tomcat valve the host's web container runs (host side); not part of the plug-in.
package eu.fenvatia.tomcat.valves;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ThreadLocalValve {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static void setRequest(HttpServletRequest request) { REQUEST.set(request); }
    public static HttpServletRequest getRequest() { return REQUEST.get(); }
    // the stand-in has no servlet response
    public static HttpServletResponse getResponse() { return null; }
}
