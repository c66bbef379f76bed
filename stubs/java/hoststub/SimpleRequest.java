// Stand-in for the servlet request the host's web container hands to the valve; not part of the plug-in.
package hoststub;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SimpleRequest {
    // answers getRemoteAddr and getHeader (from the map); other methods throw
    public static HttpServletRequest create(String remoteAddr, Map<String, String> headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(SimpleRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRemoteAddr": return remoteAddr;
                        case "getHeader": return headers == null ? null : headers.get((String) args[0]);
                        case "toString": return "SimpleRequest[" + remoteAddr + "]";
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
