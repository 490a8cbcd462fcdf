/*
 * Maps a certificate to the trusted certificate whose key signed it, or to null when no such
 * certificate is found. Two strategies implement the single abstract lookup. One reflectively
 * calls a lookup method on a trust manager and unwraps the trust anchor it returns. The other
 * builds an in-memory index of certificates keyed by subject name and tests signatures against the
 * candidates whose subject matches the certificate's issuer. Both define equals and hashCode over
 * their fields, so two indexes built from equal inputs compare equal.
 */
package okhttp3.internal.tls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/** Finds the trusted certificate that issued and signed a given certificate. */
public abstract class TrustRootIndex {
    /**
     * Both implementations here return null, rather than throwing, when no trusted issuer matches.
     */
    public abstract X509Certificate findByIssuerAndSignature(X509Certificate p0);

    /** Asks the trust manager for the trust anchor through a reflectively invoked lookup method. */
    public static final class AndroidTrustRootIndex extends TrustRootIndex {
        // The lookup method invoked on the trust manager.
        public final Method a;
        // The trust manager that holds the trust anchors.
        public final X509TrustManager a_2;

        public AndroidTrustRootIndex(X509TrustManager trustManager, Method findTrustAnchorMethod) {
            this.a = findTrustAnchorMethod;
            this.a_2 = trustManager;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof AndroidTrustRootIndex)) {
                return false;
            } else {
                AndroidTrustRootIndex other = (AndroidTrustRootIndex) o;
                return this.a_2.equals(other.a_2) && this.a.equals(other.a);
            }
        }

        /**
         * Invokes the lookup method on the trust manager with the certificate. A null anchor
         * yields null, and so does an exception thrown inside the lookup. An access failure
         * becomes an AssertionError.
         */
        @Override
        public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
            X509Certificate result = null;

            try {
                X509Certificate selected = null;
                TrustAnchor trustAnchor = (TrustAnchor) this.a.invoke(this.a_2, cert);
                if (trustAnchor != null) {
                    selected = trustAnchor.getTrustedCert();
                }
                result = selected;
            } catch (IllegalAccessException e) {
                throw new AssertionError();
            } catch (InvocationTargetException e) {
                return null;
            }
            return result;
        }

        /**
         * Computes 31 times the trust manager's hash plus the method's hash, covering the same two
         * fields that equals compares.
         */
        @Override
        public int hashCode() {
            int hashCode = this.a_2.hashCode();
            return this.a.hashCode() + (31 * hashCode);
        }
    }

    /** Indexes the given certificates by subject and checks signatures against them. */
    public static final class BasicTrustRootIndex extends TrustRootIndex {
        // Certificates grouped by their subject.
        public final Map<X500Principal, Set<X509Certificate>> a = new LinkedHashMap<>();

        /**
         * Groups the certificates by subject. Certificates sharing a subject go into one
         * insertion-ordered set, and equal duplicates collapse into one entry. An empty argument
         * leaves the map empty, so every lookup returns null.
         */
        public BasicTrustRootIndex(X509Certificate... cert) {
            int i = 0;
            int length = cert.length;
            while (i < length) {
                X509Certificate certificate = cert[i];
                X500Principal subjectX500Principal = certificate.getSubjectX500Principal();
                Set<X509Certificate> set = this.a.get(subjectX500Principal);
                if (set == null) {
                    set = new LinkedHashSet<>(1);
                    this.a.put(subjectX500Principal, set);
                }
                set.add(certificate);
                i++;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            return (o instanceof BasicTrustRootIndex) && ((BasicTrustRootIndex) o).a.equals(this.a);
        }

        /**
         * Fetches the candidates whose subject equals the certificate's issuer, then tries each
         * candidate's public key in insertion order. The first key that verifies the signature
         * wins, and any exception from verify just moves on to the next candidate.
         */
        @Override
        public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
            X500Principal issuerX500Principal = cert.getIssuerX500Principal();
            Set<X509Certificate> certificatesForSubject = this.a.get(issuerX500Principal);
            if (certificatesForSubject == null) {
                return null;
            }
            Iterator<X509Certificate> it = certificatesForSubject.iterator();
            while (it.hasNext()) {
                X509Certificate trustedCert = it.next();
                PublicKey publicKey = trustedCert.getPublicKey();
                try {
                    cert.verify(publicKey);
                    return trustedCert;
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        public int hashCode() {
            return this.a.hashCode();
        }
    }
}
