/*
 * Tests reading ETSI signature policies. DER policy files from the classpath are parsed into
 * SignaturePolicy, re-encoded, and queried through ETSIPolicyInfo and PolicyInfoUtil for mandated
 * attributes, trust points and revocation requirements. A policy with commitment rules is built by
 * copying the parsed one with a new validation policy. Name constraints are checked on a
 * hand-built DER structure.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ASN1;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.io.InputStream;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import pl.pelritec.android.cryptoapi.etsi.UniETSIException;
import pl.pelritec.android.cryptoapi.util.policy.ETSIPolicyInfo;
import pl.pelritec.android.cryptoapi.util.policy.PolicyInfoUtil;
import pl.pelritec.android.cryptoapi.x509.EnuRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.NameConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRule;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.SelectedCommitmentTypes;

public class SignaturePolicyTest {

    /**
     * Reads a classpath resource into bytes, and closes the stream even when reading fails.
     */
    private static byte[] resource(String name) throws Exception {
        InputStream is = SignaturePolicyTest.class.getClassLoader().getResourceAsStream(name);
        try {
            return IOUtils.toByteArray(is);
        } finally {
            is.close();
        }
    }

    @Test
    public void defaultPoliciesParsedAndRulesRead() throws Exception {
        byte[] der = resource("policy/cades.spol");
        SignaturePolicy sp = new SignaturePolicy(new ASN1(der).toASN1Object());
        // Re-encoding gives the file back byte for byte, so parsing loses nothing that encoding
        // needs.
        assertArrayEquals(der, sp.getEncoded());

        ETSIPolicyInfo info = new ETSIPolicyInfo(sp);
        assertTrue(info.getMandatedSignedAttr().contains(ObjectID.signingTime));
        assertTrue(info.isSignedPropertyRequired(ObjectID.signingCertificate));
        assertTrue(info.getMandatedUnsignedAttr().isEmpty());
        // The default policy has no commitment rules, and the next test shows that the revocation
        // queries reject a policy that has them.
        assertFalse(info.hasNonEmptyCommitmentRules());
        assertTrue(info.getSignerTrustPoints().isEmpty());
        // The certificate reference requirement is read straight from the parsed structure rather
        // than through ETSIPolicyInfo.
        assertEquals(1, sp.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
                .getSignerAndVerifierRules().getSignerRules().getMandatedCertificateRef().getCertRefReq());
        // For the default policy both queries give eitherCheck, with the boolean arguments passed
        // as they stand.
        assertEquals(EnuRevReq.eitherCheck, PolicyInfoUtil.getApplicableEndEnuRevReqSigner(info, true));
        assertEquals(EnuRevReq.eitherCheck, PolicyInfoUtil.getApplicableCAEnuRevReqTTS(info, false));

        SignaturePolicy qualified = new SignaturePolicy(new ASN1(resource("policy/cades_qualified.spol")).toASN1Object());
        // These methods return an int, so the expected enum is compared by its ordinal.
        assertEquals(EnuRevReq.clrCheck.ordinal(), PolicyInfoUtil.getCAEnuRevReqSigner(qualified));
        assertEquals(EnuRevReq.clrCheck.ordinal(), PolicyInfoUtil.getEndEnuRevReqTTS(qualified));
    }

    @Test
    public void commitmentRulesAreRejected() throws Exception {
        SignaturePolicy sp = new SignaturePolicy(new ASN1(resource("policy/cades.spol")).toASN1Object());
        SignPolicyInfo spi = sp.getSignPolicyInfo();
        SignatureValidationPolicy svp = spi.getSignatureValidationPolicy();
        // The selected commitment type is a SEQUENCE holding a single NULL.
        SEQUENCE anyType = new SEQUENCE();
        anyType.addComponent(new NULL());
        Vector<CommitmentRule> rules = new Vector<CommitmentRule>();
        rules.add(new CommitmentRule(new SelectedCommitmentTypes(anyType)));
        // Every field except the commitment rules is copied from the parsed policy.
        SignaturePolicy withRules = new SignaturePolicy(sp.getSignPolicyHashAlg(), new SignPolicyInfo(
                spi.getSignPolicyIdentifier(), spi.getDateOfIssue(), spi.getPolicyIssuerName(),
                spi.getFiledOfApplication(), new SignatureValidationPolicy(svp.getSigningPeriod(),
                        svp.getCommonRules(), new CommitmentRules(rules))));

        // The new policy is encoded and parsed again, so the rules are read from DER.
        SignaturePolicy parsed = new SignaturePolicy(new ASN1(withRules.getEncoded()).toASN1Object());
        assertTrue(new ETSIPolicyInfo(parsed).hasNonEmptyCommitmentRules());
        try {
            // With non-empty commitment rules, this query throws UniETSIException.
            PolicyInfoUtil.getApplicableEndEnuRevReqTTS(new ETSIPolicyInfo(parsed), false);
            fail("a policy with commitment rules was accepted");
        } catch (UniETSIException expected) {
        }
    }

    /** DER leaves out minimum when it is its DEFAULT 0, with or without a maximum. */
    @Test
    public void nameConstraintsWithDefaultMinimumRead() throws Exception {
        // A subtree with only a base name, and no minimum or maximum.
        SEQUENCE baseOnly = new SEQUENCE();
        baseOnly.addComponent(new GeneralName(GeneralName.dNSName, "example.org").toASN1Object());
        SEQUENCE withMaximum = new SEQUENCE();
        withMaximum.addComponent(new GeneralName(GeneralName.dNSName, "example.com").toASN1Object());
        // The maximum is under context tag 1 with value 2, and no minimum component is written.
        withMaximum.addComponent(new CON_SPEC(1, new INTEGER(2), false));
        SEQUENCE subtrees = new SEQUENCE();
        subtrees.addComponent(baseOnly);
        subtrees.addComponent(withMaximum);
        SEQUENCE der = new SEQUENCE();
        // The subtrees are placed under context tag 0, the permittedSubtrees field, with no
        // excluded subtrees.
        der.addComponent(new CON_SPEC(0, subtrees, false));

        // toString lists each subtree as name, minimum and maximum separated by tabs. An absent
        // minimum reads as 0, and an absent maximum as null.
        String read = new NameConstraints(DerCoder.decode(DerCoder.encode(der))).toString();
        assertTrue(read, read.contains("example.org\tminimum: 0\tmaximum: null"));
        assertTrue(read, read.contains("example.com\tminimum: 0\tmaximum: 2"));
    }
}
