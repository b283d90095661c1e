/*
 * Read-only view of a signature policy: its identifier, raw content, URL, mandated signed and
 * unsigned attributes, revocation-check requirements for signer and timestamp certificates, trust
 * points and a caution period. Most accessors can fail with PKIException, and the trust point
 * accessors can also fail with CertificateException.
 */
package pl.pelritec.android.cryptoapi.util.policy;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;

public interface PolicyInfo {

    public abstract String getPolicyId() throws PKIException;

    public abstract byte[] getContent() throws PKIException;

    public abstract String getPolicyURL();

    public abstract boolean hasSigningCertTrustCondition();

    public abstract boolean hasTimeStampTrustCondition();

    public abstract Collection<ObjectID> getMandatedSignedAttr() throws PKIException;

    public abstract Collection<ObjectID> getMandatedUnsignedAttr() throws PKIException;

    public abstract boolean isSignedPropertyRequired(ObjectID signedPropertyId) throws PKIException;

    public abstract boolean isUnsignedPropertyRequired(ObjectID unsignedPropertyId) throws PKIException;

    /**
     * Returns an int that PolicyInfoUtil turns into an EnuRevReq. If this throws UniETSIException,
     * PolicyInfoUtil falls back to a default chosen by the qualified flag.
     */
    public abstract int getCAEnuRevReqSigner() throws PKIException;

    public abstract int getCAEnuRevReqTTS() throws PKIException;

    public abstract int getEndEnuRevReqSigner() throws PKIException;

    public abstract int getEndEnuRevReqTTS() throws PKIException;

    public abstract DeltaTime getCautionPeriodTTS() throws PKIException;

    public abstract Collection<X509Certificate> getSignerTrustPoints() throws CertificateException, PKIException;

    public abstract Collection<X509Certificate> getTtsTrustPoints() throws CertificateException, PKIException;

    /**
     * When this returns true, PolicyInfoUtil's timestamp revocation lookups throw instead of
     * resolving a requirement.
     */
    public abstract boolean hasNonEmptyCommitmentRules() throws PKIException;
}
