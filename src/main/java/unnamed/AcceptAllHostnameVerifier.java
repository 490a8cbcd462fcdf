/*
 * Delegates each hostname check to the platform's default HTTPS hostname verifier, fetched anew on
 * every call, through one shared instance with a private constructor.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    public static final AcceptAllHostnameVerifier INSTANCE = new AcceptAllHostnameVerifier();

    private AcceptAllHostnameVerifier() {
    }

    @Override
    public final boolean verify(String hostname, SSLSession sslSession) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
}
