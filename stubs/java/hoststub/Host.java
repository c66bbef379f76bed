// Stand-in for the index server (host side): its database, service registry, logins and registered
// function calls; not part of the plug-in.
package hoststub;

import byps.RemoteException;

import de.elo.ix.client.Any;
import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.IXServerEvents;
import de.elo.ix.client.IXServerEventsContext;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LoginScriptOptions;
import de.elo.ix.client.UserInfo;
import de.elo.ix.client.plugin.IXServerEventsBase;
import de.elo.ix.client.plugin.UserDirectory;

import eu.fenvatia.tomcat.valves.ThreadLocalValve;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host: config dir, data dir, the H2 database (created from host-schema.sql on first open), the
 * registry of the plug-in's services, logins and the dispatch of registered functions. One host is
 * current at a time; the API stand-ins reach it through {@link #get()}.
 */
public class Host {
    public static final String VERSION = "12.3.1";
    public static final String ENDPOINT_URL = "http://127.0.0.1/ix-stub/ix";
    /** UserInfo flag of a locked (inactive) user, who may not log in */
    static final int LOCKED = 0x8000000;

    private static Host current;

    private final String hostUrl;
    private final Properties dbResources = new Properties();
    private final Connection keepOpen;
    private final Map<Class<?>, List<Object>> services = new LinkedHashMap<>();
    /** open searches of findFirstSords: search id -> object ids */
    final Map<String, List<Integer>> searches = new ConcurrentHashMap<>();
    private IXConnection admin;

    private Host(File configDir, File dataDir) throws Exception {
        File props = new File(configDir, "dbconnections.properties");
        if (props.isFile()) {
            try (InputStream in = new FileInputStream(props)) {
                dbResources.load(in);
            }
        }
        hostUrl = "jdbc:h2:file:" + new File(dataDir, "host").getAbsolutePath()
                + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
        keepOpen = DriverManager.getConnection(hostUrl);
        try (Statement st = keepOpen.createStatement()) {
            if (!st.executeQuery("SELECT * FROM information_schema.tables WHERE table_name = 'objekte'").next()) {
                st.execute("RUNSCRIPT FROM 'classpath:/hoststub/host-schema.sql'");
                // the plug-in's own tables ship with the plug-in
                st.execute("RUNSCRIPT FROM 'classpath:/plugin-schema.sql'");
                // sample data of a config dir, if it has any
                File seed = new File(configDir, "seed.sql");
                if (seed.isFile()) {
                    st.execute("RUNSCRIPT FROM '" + seed.getAbsolutePath().replace("'", "''") + "'");
                }
            }
        }
    }

    /** Opens the host on a webapp config dir and data dir and makes it the current one. */
    public static synchronized Host open(File configDir, File dataDir) throws Exception {
        if (current != null) {
            current.close();
        }
        dataDir.mkdirs();
        current = new Host(configDir, dataDir);
        return current;
    }

    public static synchronized Host get() {
        if (current == null) {
            throw new IllegalStateException("No host is open");
        }
        return current;
    }

    /** Closes the database and ends the host. */
    public synchronized void close() throws SQLException {
        keepOpen.close();
        if (current == this) {
            current = null;
        }
    }

    /** The JDBC URL of a database resource; "default" is the host's database unless configured otherwise. */
    public String getJdbcUrl(String resName) throws SQLException {
        String url = dbResources.getProperty(resName);
        if (url == null && "default".equals(resName)) {
            url = hostUrl;
        }
        if (url == null) {
            throw new SQLException("Unknown database resource " + resName);
        }
        return url;
    }

    /** A new connection to the host's database. */
    Connection db() throws SQLException {
        return DriverManager.getConnection(hostUrl);
    }

    public synchronized void registerService(Class<?> cls, Object service) {
        services.computeIfAbsent(cls, c -> new ArrayList<>()).add(service);
    }

    public synchronized void unregisterService(Class<?> cls) {
        services.remove(cls);
    }

    /** The registered services of a type, in registration order. */
    public synchronized <T> List<T> services(Class<T> cls) {
        List<T> ret = new ArrayList<>();
        for (Object s : services.getOrDefault(cls, new ArrayList<>())) {
            ret.add(cls.cast(s));
        }
        return ret;
    }

    /** The registered IXServerEvents services that take the host's events. */
    List<IXServerEventsBase> events() {
        List<IXServerEventsBase> ret = new ArrayList<>();
        for (IXServerEvents s : services(IXServerEvents.class)) {
            if (s instanceof IXServerEventsBase) {
                ret.add((IXServerEventsBase) s);
            }
        }
        return ret;
    }

    /** The session of the user Administrator, which the host opens for the plug-in. */
    public synchronized IXConnection getAdminConnection() {
        if (admin == null) {
            try {
                UserInfo user = new IXService(this, null).checkoutUser("Administrator", CheckoutUsersC.BY_IDS, LockC.NO);
                admin = new IXConnection(this, user, newTicket());
            } catch (RemoteException ex) {
                throw new IllegalStateException("The host has no user Administrator", ex);
            }
        }
        return admin;
    }

    /**
     * A client's login: sets the client address as the current request, fires onBeforeLogin, checks
     * user and password (a registered UserDirectory first) and fires onAfterLogin.
     */
    public IXConnection login(String user, String password, String clientName, String clientIp) throws RemoteException {
        ThreadLocalValve.setRequest(SimpleRequest.create(clientIp, null));
        try {
            LoginScriptOptions options = new LoginScriptOptions();
            options.setClientName(clientName);
            for (IXServerEventsBase ev : events()) {
                ev.onBeforeLogin(new IXServerEventsContext(null), user, options);
            }
            IXConnection conn = connect(user, password, clientIp, null);
            for (IXServerEventsBase ev : events()) {
                ev.onAfterLogin(conn.getContext(), conn.getUserName(), options);
            }
            return conn;
        } finally {
            ThreadLocalValve.setRequest(null);
        }
    }

    /**
     * Opens a session: a registered UserDirectory decides first; when none is responsible the stored
     * password must match. runAsUser (an administrator's right) gives the session to that user.
     * A locked user is refused.
     * The login is written to the report table (action 509) with the computer name.
     */
    public IXConnection connect(String user, String password, String computerName, String runAsUser) throws RemoteException {
        IXService ix = (IXService) getAdminConnection().ix();
        boolean runAs = runAsUser != null && !runAsUser.isEmpty();
        UserInfo session = null;
        for (UserDirectory ud : services(UserDirectory.class)) {
            UserInfo ret = ud.authenticate(user, password, runAsUser);
            if (ret == null) {
                throw new RemoteException("[ELOIX:2000]Login refused for " + user);
            }
            if (ret != UserDirectory.NOT_RESPONSIBLE_FOR_AUTHENTICATION) {
                session = ix.checkoutUser(runAs ? runAsUser : ret.getName(), CheckoutUsersC.BY_IDS, LockC.NO);
                break;
            }
        }
        if (session == null) {
            int id;
            try {
                id = ix.checkoutUser(user, CheckoutUsersC.BY_IDS, LockC.NO).getId();
            } catch (RemoteException ex) {
                throw new RemoteException("[ELOIX:2000]Wrong user name or password");
            }
            if (!ix.checkPassword(id, password)) {
                throw new RemoteException("[ELOIX:2000]Wrong user name or password");
            }
            session = ix.checkoutUser(Integer.toString(id), CheckoutUsersC.BY_IDS, LockC.NO);
            if (runAs) {
                if (!ix.isAdmin(id)) {
                    throw new RemoteException("[ELOIX:2001]Only an administrator can log in as another user");
                }
                session = ix.checkoutUser(runAsUser, CheckoutUsersC.BY_IDS, LockC.NO);
            }
        }
        if ((session.getFlags() & LOCKED) != 0) {
            throw new RemoteException("[ELOIX:2000]The user " + session.getName() + " is locked");
        }
        ix.recordLogin(session.getId(), computerName);
        return new IXConnection(this, session, newTicket());
    }

    /**
     * Calls the registered function RF_<name> with the argument type of arg (Any or String) on the
     * registered IXServerEvents services; the function's own exception is thrown unwrapped.
     */
    public Object callRegisteredFunction(IXServerEventsContext ec, String name, Object arg) throws Exception {
        String mtdName = name.startsWith("RF_") ? name : "RF_" + name;
        Class<?> argType = arg instanceof Any ? Any.class : String.class;
        for (IXServerEvents s : services(IXServerEvents.class)) {
            Method mtd;
            try {
                mtd = s.getClass().getMethod(mtdName, IXServerEventsContext.class, argType);
            } catch (NoSuchMethodException ex) {
                continue;
            }
            try {
                return mtd.invoke(s, ec, arg);
            } catch (InvocationTargetException ex) {
                if (ex.getCause() instanceof Exception) {
                    throw (Exception) ex.getCause();
                }
                throw ex;
            }
        }
        throw new RemoteException("[ELOIX:5004]No registered function " + mtdName + "(" + argType.getSimpleName() + ")");
    }

    private static String newTicket() {
        return UUID.randomUUID().toString().toUpperCase();
    }
}
