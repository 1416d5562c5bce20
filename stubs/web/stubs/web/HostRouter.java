// Host router for the outside web services the app calls (geocoders, router, tile server, sign-in,
// licence database, update feed, crash reports). Replacement used by tests and the start command
// only: it sends the app's fixed https URLs for those hosts to the local WebStandIns server.
package stubs.web;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Set;

public final class HostRouter {
    /** Hosts answered by WebStandIns (lower case). Every other host goes to the JDK's own handler. */
    public static final Set<String> HOSTS = Set.of(
            "photon.komoot.io", "nominatim.openstreetmap.org", "overpass-api.de",
            "router.project-osrm.org", "server.arcgisonline.com",
            "identitytoolkit.googleapis.com", "securetoken.googleapis.com",
            "license-db.example", "licencias-db.example",
            "your-project-id-default-rtdb.firebaseio.com", "your_project_id-default-rtdb.firebaseio.com",
            "crash-reports.example");

    /** JVM-wide, so a copy of this class in another class loader (Robolectric) routes to the newest server. */
    private static final String PORT_PROPERTY = "stubs.web.port";
    private static WebStandIns server;
    private static boolean installed;

    private HostRouter() {}

    public static synchronized void install() {
        if (server == null) server = WebStandIns.start();
        System.setProperty(PORT_PROPERTY, Integer.toString(server.port()));
        if (installed) return;
        URL http = url("http://unrouted.invalid/"), https = url("https://unrouted.invalid/");
        try {
            // URLs made before the factory is set keep the JDK's handlers; new URL(template, spec)
            // reuses them for the hosts that are not routed.
            URL.setURLStreamHandlerFactory(protocol ->
                    "https".equals(protocol) ? new Routed(https) : "http".equals(protocol) ? new Routed(http) : null);
        } catch (Error alreadySet) {
            // Set before, by this class in another class loader, or by someone else: check it routes.
            String host;
            try {
                host = url("https://photon.komoot.io/").openConnection().getURL().getHost();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (!"127.0.0.1".equals(host)) throw new IllegalStateException("another URLStreamHandlerFactory is installed", alreadySet);
        }
        installed = true;
    }

    public static synchronized int port() {
        install();
        return server.port();
    }

    public static synchronized WebStandIns server() {
        install();
        return server;
    }

    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Routed extends URLStreamHandler {
        private final URL template;

        Routed(URL template) { this.template = template; }

        @Override protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            String host = u.getHost().toLowerCase(Locale.ROOT);
            if (HOSTS.contains(host)) {
                String file = u.getFile().isEmpty() ? "/" : u.getFile();   // path and ?query as written
                URL local = new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/" + host + file);
                return local.openConnection(Proxy.NO_PROXY);
            }
            URL real = new URL(template, u.toExternalForm());
            return proxy == null ? real.openConnection() : real.openConnection(proxy);
        }

        @Override protected int getDefaultPort() { return template.getDefaultPort(); }
    }
}
