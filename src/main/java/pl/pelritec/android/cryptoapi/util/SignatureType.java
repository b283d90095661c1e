/*
 * Classifies signatures as EXPLICIT, IMPLICIT or UNKNOWN; isExternal tests for EXPLICIT and
 * isInternal for IMPLICIT.
 */
package pl.pelritec.android.cryptoapi.util;

public enum SignatureType {
    EXPLICIT,
    IMPLICIT,
    UNKNOWN;

    public boolean isExternal() {
        return equals(EXPLICIT);
    }

    public boolean isInternal() {
        return equals(IMPLICIT);
    }

    public boolean isUnknown() {
        return equals(UNKNOWN);
    }
}
