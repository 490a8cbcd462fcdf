// Stand-in for the web sites the app talks to: one implementation answers for the host names of
// one real site, from the shared Catalogue and its own per-user state.
package sites;

import java.io.IOException;

/** One stand-in site. Register a new one with one line in SitesServer.SITES. */
public interface Site {

    /** True when this site answers for the host name (lower case, without port). */
    boolean handles(String host);

    /** Answers one request; any exception becomes a 500 reply. */
    void handle(Exchange exchange) throws IOException;
}
