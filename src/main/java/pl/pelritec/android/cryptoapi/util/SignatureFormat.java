/*
 * Lists the signature formats this package distinguishes, with one predicate per constant; UNKNOWN
 * marks files matching none.
 */
package pl.pelritec.android.cryptoapi.util;

public enum SignatureFormat {
    ETSI,
    PDF,
    XADES,
    UNKNOWN;

    public boolean isEtsi() {
        return equals(ETSI);
    }

    public boolean isPdf() {
        return equals(PDF);
    }

    public boolean isXades() {
        return equals(XADES);
    }

    public boolean isUnknown() {
        return equals(UNKNOWN);
    }
}
