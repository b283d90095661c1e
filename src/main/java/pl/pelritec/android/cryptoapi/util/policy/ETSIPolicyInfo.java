/*
 * Wraps an ETSI SignaturePolicy and answers, through the PolicyInfo interface, the questions a
 * signature verifier asks of it: the issuer URL, revocation requirement levels for signer and
 * timestamp certificates, mandated signed and unsigned attributes, trust-point certificates, the
 * timestamp caution period and the encoded policy. Nearly every method walks the same path from
 * the stored policy through SignPolicyInfo, SignatureValidationPolicy and CommonRules down to
 * either the signing-certificate or the timestamp trust condition. Methods differ in how they
 * treat a missing link: some throw PKIException naming the absent field, some fall back to 3 or
 * null, and the attribute methods do not check at all. The two has-condition methods let a caller
 * test for a trust condition before asking for values beneath it.
 */
package pl.pelritec.android.cryptoapi.util.policy;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.android.cryptoapi.etsi.UniETSIException;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRule;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;

/**
 * Klasa ETSIPolicyInfo umożliwia dostęp do danych zawartych w SignaturePolicy zdefiniowanej w normie ETSI.
 *
 */
public class ETSIPolicyInfo implements PolicyInfo {
    /**
     * Polityka podpisu.
     */
    private SignaturePolicy signaturePolicy;

    /**
     * Rejecting null here lets every other method dereference signaturePolicy without its own
     * check; the policy is held for the object's lifetime and never replaced.
     */
    public ETSIPolicyInfo(SignaturePolicy signaturePolicy) {
        if (signaturePolicy == null)
            throw new IllegalArgumentException("Parameter signaturePolicy is null");

        this.signaturePolicy = signaturePolicy;
    }

    /* (non-Javadoc)
     * @see pl.pelritec.android.cryptoapi.util.policy.PolicyInfo#getPolicyURL()
     */
    @Override
    public String getPolicyURL() {
        String policyURL = null;

        // Returns the name of the first issuer GeneralName of URI type, or null if there is none.
        Enumeration enumeration = signaturePolicy.getSignPolicyInfo().getPolicyIssuerName().getNames();
        // Scans the issuer's GeneralNames in order and keeps only the first URI-type one; for
        // names [directory name, URI a, URI b] the result is a's string, and with no URI name the
        // result stays null. SignPolicyInfo and the issuer name are read without null checks.
        while (enumeration.hasMoreElements()){
                GeneralName element = (GeneralName)enumeration.nextElement();
                if (element.getType() == GeneralName.uniformResourceIdentifier){
                        policyURL = element.getName().toString();
                        break;
                }
        }

        return policyURL;
    }

    /* (non-Javadoc)
     * @see pl.pelritec.android.cryptoapi.util.policy.PolicyInfo#getPolicyId()
     */
    @Override
    public String getPolicyId() {
        return "";
    }

    /* (non-Javadoc)
     * @see pl.pelritec.android.cryptoapi.util.policy.PolicyInfo#getCAEnuRevReqTTS()
     */
    @Override
    public int getCAEnuRevReqTTS() throws PKIException{

        // Every link from SignPolicyInfo down to the timestamp CertRevReq must be present; the
        // first missing one throws PKIException with the field path as its argument, so a caller
        // sees a policy error rather than a NullPointerException.
        if (signaturePolicy.getSignPolicyInfo() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TimestampTrustCondition::ttsRevReq::caCerts");
        }
        CertRevReq certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq();

        // The check above stops at CertRevReq, so the CA-certificates part and its EnuRevReq are
        // used as returned; this reads the CA side, while getEndEnuRevReqTTS reads the end-entity
        // side of the same CertRevReq.
        return certRevReq.getCACerts().getEnuRevReq().getEnuRevReq();

    }

    /* (non-Javadoc)
     * @see pl.pelritec.android.cryptoapi.util.policy.PolicyInfo#getEndEnuRevReqTTS()
     */
    @Override
    public int getEndEnuRevReqTTS() throws PKIException{

        if (signaturePolicy.getSignPolicyInfo() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TimestampTrustCondition::ttsRevReq::endCertRevReq");
        }
        CertRevReq certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq();

        // Same checks as getCAEnuRevReqTTS; only the exception argument and the end-certificate
        // branch of CertRevReq differ.
        return certRevReq.getEndCertRevReq().getEnuRevReq().getEnuRevReq();

    }

    /* (non-Javadoc)
     * @see pl.pelritec.android.cryptoapi.util.policy.PolicyInfo#getCAEnuRevReqSigner()
     */
    @Override
    public int getCAEnuRevReqSigner() throws PKIException{
        // Unlike the timestamp variants, a missing signer condition is not an error: the value 3
        // is returned whenever any link up to SignerRevReq is absent, and is replaced only when
        // the whole chain exists.
        int enuRevReq = 3;

        if (signaturePolicy.getSignPolicyInfo() != null
                && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null
                && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null
                && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null
                && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null) {
                CertRevReq certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq();
                // Reads the CA-certificates side of the signer requirement; getEndEnuRevReqSigner
                // reads the end-certificate side of the same CertRevReq with the same fallback.
                enuRevReq = certRevReq.getCACerts().getEnuRevReq().getEnuRevReq();
        }

        return enuRevReq;

    }

    /* (non-Javadoc)
     * @see pl.pelritec.android.cryptoapi.util.policy.PolicyInfo#getEndEnuRevReqSigner()
     */
    @Override
    public int getEndEnuRevReqSigner() throws PKIException{
        // Same fallback of 3 and the same chain test as getCAEnuRevReqSigner.
        int enuRevReq = 3;

        if (signaturePolicy.getSignPolicyInfo() != null
                && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null
                && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null
                && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null
                && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null) {
                CertRevReq certRevReq = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq();
                enuRevReq = certRevReq.getEndCertRevReq().getEnuRevReq().getEnuRevReq();
        }

        return enuRevReq;

    }

    /**
     * Metoda sprawdzająca czy podany atrybut należy do atrybutów wymaganych przez SignaturePolicy.
     *
     * @param oid	ObjectID atrybutu
     * @return	true, jeśli atrybut jest wymagany
     */
    @Override
    public boolean isSignedPropertyRequired(ObjectID oid)
    {
       // The chain down to the mandated signed attributes is read with no null checks, so a policy
       // lacking any link throws NullPointerException rather than PKIException; oid must be
       // non-null because equals is called on it.
       Vector<ObjectID> mandatedSignedAttrs = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedSignedAttr().getObjectsIDs();
       Iterator<ObjectID> iter = mandatedSignedAttrs.iterator();
       while(iter.hasNext()) {
    	   ObjectID element = iter.next();
           // Linear scan using ObjectID.equals; the first match returns true, and an empty vector
           // gives false.
           if(oid.equals(element)) {
               return true;
       	  }
       }
       return false;
    }

    /**
     * Metoda sprawdzająca czy podany atrybut należy do atrybutów wymagaych przez SignaturePolicy.
     *
     * @param oid	ObjectID atrybutu
     * @return	true, jeśli atrybut jest wymagany
     */
    @Override
    public boolean isUnsignedPropertyRequired(ObjectID oid)
    {
    	// Mirrors isSignedPropertyRequired but reads the mandated unsigned attributes, with the
    	// same unchecked chain and the same non-null requirement on oid.
    	Vector<ObjectID> mandatedUnsignedAttrs = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedUnsignedAttr().getObjectsIDs();
        Iterator<ObjectID> iter = mandatedUnsignedAttrs.iterator();
        while(iter.hasNext()) {
     	   ObjectID element = iter.next();
            if(oid.equals(element)) {
         	  return true;
        	  }
        }
        return false;

    }

    /**
     * Metoda umożliwiająca pobranie List ID atrybutów będących mandatowymi.
     *
     * @return	identyfikatory wymaganych atrybutów podpisanych
     */
    @Override
    public Collection<ObjectID> getMandatedSignedAttr()
    {
        // Returns whatever getObjectsIDs yields, without wrapping it, and reads the chain with no
        // null checks, as isSignedPropertyRequired does.
        return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedSignedAttr().getObjectsIDs();
    }

    /**
     * Metoda umożliwiająca pobranie List ID nieopcjonalnych atrybutów niesygnowanych.
     *
     * @return	identyfikatory wymaganych atrybutów niepodpisanych
     */
    @Override
    public Collection<ObjectID> getMandatedUnsignedAttr()
    {
        return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedUnsignedAttr().getObjectsIDs();
    }

    /*
     * (non-Javadoc)
     * @see pl.pelritec.android.cryptoapi.util.policy.PolicyInfo#getSignerTrustPoints()
     */
    @Override
    public Collection<X509Certificate> getSignerTrustPoints()
        throws PKIException
    {

        // Here a missing link anywhere from SignPolicyInfo down to the trust-point vector is an
        // error, unlike getTtsTrustPoints, which tolerates absent trust trees.
        if (signaturePolicy.getSignPolicyInfo() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees() == null
                        || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints() == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "signerTrustTrees-CertificateTrustTrees-trustpoint");
        }

        Vector<CertificateTrustPoint> trustPoints = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints();

        // Null entries in the vector are skipped, but an entry whose certificate is null aborts
        // the call; for trust points [t1 with c1, null, t2 with c2] the result is [c1, c2], while
        // a t2 with no certificate throws instead.
        ArrayList<X509Certificate> res = new ArrayList<X509Certificate>(trustPoints.size());
        for(Object o: trustPoints){
    	    CertificateTrustPoint certTrustPoint = (CertificateTrustPoint)o;
    	    if(certTrustPoint != null){
        		X509Certificate cert = ((CertificateTrustPoint)o).getTrustPoint();
        		if(cert == null){
        		    throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "signerTrustTrees-CertificateTrustTrees-trustpoint");
        		}
        		res.add(cert);
    	    }
        }

        return res;
    }

    /*
     * (non-Javadoc)
     * @see pl.pelritec.android.cryptoapi.util.policy.PolicyInfo#getTtsTrustPoints()
     */
    @Override
    public Collection<X509Certificate> getTtsTrustPoints()
            throws PKIException
    {

        // Only the chain up to the timestamp trust condition is required; the trust trees beneath
        // it are optional.
        if (signaturePolicy.getSignPolicyInfo() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null
                || signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() == null) {
                throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsTrustTrees-CertificateTrustTrees-trustpoint");
        }

        // res stays null when the TTS trust trees or their trust-point vector are absent, so a
        // caller receives null, not an empty list, and must check for it.
        ArrayList<X509Certificate> res = null;
        if (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSCertifcateTrustTrees() != null
                && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSCertifcateTrustTrees().getCertificateTrustPoints() != null) {
                Vector<CertificateTrustPoint> trustPoints = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSCertifcateTrustTrees().getCertificateTrustPoints();

                res = new ArrayList<X509Certificate>(trustPoints.size());
                // Same rule as getSignerTrustPoints: null entries are skipped, while an entry
                // without a certificate throws with the TTS field path.
                for(Object o: trustPoints){
            	    CertificateTrustPoint certTrustPoint = (CertificateTrustPoint)o;
            	    if(certTrustPoint != null){
                		X509Certificate cert = ((CertificateTrustPoint)o).getTrustPoint();
                		if(cert == null){
                		    throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsTrustTrees-CertificateTrustTrees-trustpoint");
                		}
                		res.add(cert);
            	    }
                }
        }
        return res;
    }

    /*
     * (non-Javadoc)
     * @see pl.pelritec.android.cryptoapi.util.policy.PolicyInfo#getContent()
     */
    @Override
    public byte[] getContent() throws PKIException
    {
        byte[] policyContent;
        try {
                // A CodingException from encoding is wrapped as PKIException with CODING_ERROR and
                // the "SignaturePolicy" argument, so callers handle only PKIException.
                policyContent = signaturePolicy.getEncoded();
        } catch (CodingException e) {
                throw new PKIException(e, PKIErrorCode.CODING_ERROR, "SignaturePolicy");
        }
        return policyContent;
    }

    @Override
    public DeltaTime getCautionPeriodTTS() throws PKIException{

        // Walks the same chain as getCAEnuRevReqTTS but returns null when any link, or the caution
        // period itself, is missing instead of throwing; the final getter is called twice, once to
        // test and once to return.
        return signaturePolicy.getSignPolicyInfo() != null
        && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null
        && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null
        && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null
        && signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getCautionPeriod() != null ?
        signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getCautionPeriod() : null;

    }

    @Override
    public boolean hasSigningCertTrustCondition(){
        // Descends one level at a time and returns true only when CommonRules holds a
        // signing-certificate trust condition; a true result means the first four checks in
        // getSignerTrustPoints pass, though trust trees may still be missing.
        SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
        if(signPolicyInfo != null){
            SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
            if(signatureValidationPolicy != null){
                CommonRules commonRules = signatureValidationPolicy.getCommonRules();
                if(commonRules != null && commonRules.getSigningCertTrustCondition() != null){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasTimeStampTrustCondition(){
        // Same walk for the timestamp trust condition; when true, getTtsTrustPoints passes its
        // opening check, and getCautionPeriodTTS may still return null if no caution period is
        // set.
        SignPolicyInfo signPolicyInfo = signaturePolicy.getSignPolicyInfo();
        if(signPolicyInfo != null){
            SignatureValidationPolicy signatureValidationPolicy = signPolicyInfo.getSignatureValidationPolicy();
            if(signatureValidationPolicy != null){
                CommonRules commonRules = signatureValidationPolicy.getCommonRules();
                if(commonRules != null && commonRules.getTimestampTrustCondition() != null){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasNonEmptyCommitmentRules() throws UniETSIException{
        // The rules come from PolicyInfoUtil.getCommitmentRules, which may throw UniETSIException;
        // its result is dereferenced directly before the vector is read.
        Vector<CommitmentRule> commRulesVec = PolicyInfoUtil.getCommitmentRules(signaturePolicy).getCommitmentRules();
        boolean res = false;
        // A null vector and an empty vector both give false; only a vector holding at least one
        // rule gives true.
        if(commRulesVec != null){
            if(commRulesVec.isEmpty()){
                res = false;
            } else
                res = true;
        }
        return res;
    }

}
