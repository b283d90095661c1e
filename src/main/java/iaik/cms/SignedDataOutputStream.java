/*
 * Writes a CMS SignedData structure incrementally to an underlying stream while content bytes
 * arrive. The first write or flush emits the header (version, digest algorithm set, content type),
 * so algorithms and version changes made after that point no longer reach the header. Content
 * bytes travel through contentOut, a chain that embeds them in implicit mode or drops them in
 * explicit mode, wrapped by digest streams that hash them for each registered algorithm. close
 * ends the content, then writes optional certificates and revocation information, the signer infos
 * and the closing octets. The version is recomputed whenever certificates, revocation information
 * or signers change.
 */
package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class SignedDataOutputStream extends OutputStream implements ContentSource {

    /**
     * Mode value in which the content is written into the output; EXPLICIT leaves it out.
     */
    public static final int IMPLICIT = 0x01;
    public static final int EXPLICIT = 0x02;

    private static boolean debug = DebugCMS.getDebugMode()
            && SignedDataOutputStream.debug;

    private int version = 1;
    /**
     * Holds each digest algorithm and the digest computed or set for it.
     */
    private DigestEntryList digests = new DigestEntryList(this);
    private Vector signerInfos = new Vector();
    private int mode = IMPLICIT;

    private CertificateSet certificates = new CertificateSet();

    private RevocationInfoChoices revocationInfos = new RevocationInfoChoices();

    private OutputStream out;
    /**
     * Head of the content chain; each digest wrapper added by addSignerInfo sits on top, so bytes
     * written here are hashed before reaching the embedding or discarding stream.
     */
    private OutputStream contentOut;

    private ObjectID contentType;

    private SecurityProvider securityProvider;

    /**
     * When true, close also closes the underlying stream.
     */
    private boolean passThroughClose = true;

    /**
     * Guards writeHeader so the header goes out at most once.
     */
    private boolean headerWritten;

    private SignedDataOutputStream() {
    }

    public SignedDataOutputStream(OutputStream out, int mode) {
        this(out, ObjectID.cms_data, mode, null);
    }

    public SignedDataOutputStream(OutputStream out, ObjectID contentType,
            int mode) {
        this(out, contentType, mode, null);
    }

    public SignedDataOutputStream(OutputStream out, ObjectID contentType,
            int mode, SecurityProvider securityProvider) {
        this();

        if (out == null) {
            throw new NullPointerException(
                    "Output stream must not be null!");
        }

        if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
            throw new IllegalArgumentException(
                    "Illegal mode specification: "
                            + mode
                            + "! Expected "
                            + IMPLICIT
                            + " (implicit) or "
                            + EXPLICIT
                            + " (explicit)");
        }
        this.contentType = contentType;
        this.out = out;
        // In implicit mode content goes to out through a DataOutputStream; in explicit mode it is
        // discarded, so only the digest wrappers see it.
        this.contentOut = (mode == IMPLICIT)
                ? new DataOutputStream(out, false)
                : new NullOutputStream();

        this.mode = mode;
        // A content type other than id-data starts the version at 3.
        if (!this.contentType.equals(ObjectID.cms_data)) {
            this.version = 3;
        }
        this.securityProvider = securityProvider;
    }

    /**
     * Package-level access to the provider of a given stream.
     */
    static SecurityProvider securityProviderOf(SignedDataOutputStream sdOutStream) {
        return sdOutStream.securityProvider;
    }

    /**
     * Starts from 1; other certificate or revocation formats force 5; otherwise attribute
     * certificate type 2 gives 4 and type 1 gives 3; a version-3 signer or a non-data content type
     * then lifts any value below 3 to 3. Example: id-data, plain certificates and one version-1
     * signer give 1, and adding a version-3 signer gives 3 through the loop.
     */
    private void updateVersion() {
        version = 1;
        if (certificates.containsOtherCertificates()
                || revocationInfos.containsOtherRevocationInfos()) {
            version = 5;
        } else {
            int certType = certificates.getAttributeCertificateType();
            if (certType == 2) {
                version = 4;
            } else if (certType == 1) {
                version = 3;
            }
            if (version < 3) {
                for (Enumeration sIsEnum = signerInfos.elements(); sIsEnum
                        .hasMoreElements();) {
                    if (((SignerInfo) sIsEnum.nextElement()).getVersion() == 3) {
                        version = 3;
                        break;
                    }
                }
            }
            if ((version < 3) && (!contentType.equals(ObjectID.cms_data))) {
                version = 3;
            }
        }
    }

    private void writeHeader() throws IOException {
        // Emits the version, the digest algorithms known at this moment and the content type.
        if (!headerWritten) {
            try {
                out.write(new byte[] {});
                out.write(DerCoder.encode(new INTEGER(version)));
                out.write(DerCoder.encode(ASN.createSetOf(this.digests
                        .getAlgorithms())));
                out.write(new byte[] {});
                out.write(DerCoder.encode(contentType));
                if (this.mode == IMPLICIT) {
                    out.write(new byte[] {});
                }
                headerWritten = true;
            } catch (CodingException ce) {
                throw new IOException(ce.toString());
            }
        }
    }

    public void addCRLs(X509CRL[] crls) {
        // Null or empty input is ignored and leaves the version untouched.
        if ((crls != null) && (crls.length > 0)) {
            revocationInfos.addRevocationInfos(crls);
            updateVersion();
        }
    }

    public void addCertificates(Certificate[] certs) {
        if ((certs != null) && (certs.length > 0)) {
            certificates.addCertificates(certs);
            updateVersion();
        }
    }

    public void addSignerInfo(SignerInfo signerInfo)
            throws NoSuchAlgorithmException {
        signerInfo.setContent(this);
        if (signerInfo.getSecurityProvider() == null) {
            signerInfo.setSecurityProvider(this.securityProvider);
        }
        AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
        // A signer already carrying a signature value needs no hash of the content.
        boolean computeDigest = signerInfo.getSignatureValue() == null;
        // Only when addAlgorithm returns true and a digest is needed is contentOut wrapped; bytes
        // written before this call are not hashed by the new wrapper.
        if (this.digests
                .addAlgorithm(digestAlgorithm, computeDigest) && computeDigest) {
            contentOut = digests.wrapStream(contentOut, false);
        }
        this.signerInfos.addElement(signerInfo);

        if ((version < 3) && (signerInfo.getVersion() == 3)) {
            version = 3;
        }
    }

    @Override
    public void close() throws IOException {
        // Ensures the header exists even when no content was written.
        writeHeader();
        // The content chain is closed before anything that follows the content is written.
        contentOut.close();
        // end-of-contents octets
        if (mode == IMPLICIT) {
            // The extra pair in implicit mode matches the extra element writeHeader opens for
            // embedded content.
            out.write(new byte[2]);
        }
        out.write(new byte[2]);

        try {
            // Certificates go under context tag 0 and revocation information under tag 1, each
            // skipped when empty.
            if ((this.certificates != null) && (!certificates.isEmpty())) {

                out.write(DerCoder
                        .encode(new CON_SPEC(0, certificates.toASN1Object(), true)));

            }
            if ((this.revocationInfos != null) && (!revocationInfos.isEmpty())) {
                out.write(DerCoder
                        .encode(new CON_SPEC(1, revocationInfos.toASN1Object(), true)));
            }

            // Signer infos are encoded only now, after the content chain has been closed.
            out.write(DerCoder.encode(ASN.createSetOf(signerInfos)));
            // Final end-of-contents pair for the outermost level.
            out.write(new byte[2]);

            if (passThroughClose) {
                out.close();
            }
        } catch (CodingException ce) {
            throw new IOException(ce.toString());
        }
    }

    @Override
    public void flush() throws IOException {
        writeHeader();
        contentOut.flush();
    }

    @Override
    public byte[] getMessageDigest(AlgorithmID algorithm) throws CMSRuntimeException, NoSuchAlgorithmException {
        // Signers linked through setContent(this) can obtain the digest for their algorithm
        // through this method.
        return this.digests.getDigest(algorithm);
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    public boolean isPassThroughClose() {
        return this.passThroughClose;
    }

    public void setCRLs(X509CRL[] crls) {
        // Null or empty clears all revocation information; unlike addCRLs the version is always
        // recomputed.
        if ((crls == null) || (crls.length == 0)) {
            revocationInfos.removeAllRevocationInfos();
        } else {
            revocationInfos.setRevocationInfos(crls);
        }
        updateVersion();
    }

    public void setCertificateSet(CertificateSet certs) {
        // Null clears the current set; otherwise the given set object itself is stored, not
        // copied.
        if (certs == null) {
            certificates.removeAllCertificates();
        } else {
            this.certificates = certs;
        }
        updateVersion();
    }

    public void setCertificates(Certificate[] certs) {
        if ((certs == null) || (certs.length == 0)) {
            certificates.removeAllCertificates();
        } else {
            certificates.setCertificates(certs);
        }
        updateVersion();
    }

    public void setMessageDigest(AlgorithmID algorithm, byte[] digestValue)
            throws NoSuchAlgorithmException {
        // Sets a digest computed elsewhere for the given algorithm.
        this.digests.setDigest(algorithm, digestValue);
    }

    public void setPassThroughClose(boolean passThrough) {
        this.passThroughClose = passThrough;
    }

    public void setRevocationInfoChoices(RevocationInfoChoices revInfo) {
        if (revInfo == null) {
            revocationInfos.removeAllRevocationInfos();
        } else {
            this.revocationInfos = revInfo;
        }
        updateVersion();
    }

    public void setSecurityProvider(SecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
        // Only signers without a provider receive the new one; those with their own keep it.
        if (signerInfos != null) {
            Object[] signerInfoArray = Util.toArray(signerInfos);
            for (int i = 0; i < signerInfoArray.length; i++) {
                SignerInfo signerInfo = (SignerInfo) signerInfoArray[i];
                if (signerInfo.getSecurityProvider() == null) {
                    signerInfo.setSecurityProvider(this.securityProvider);
                }
            }
        }
    }

    public void setSignerInfos(SignerInfo[] signerInfos)
            throws NoSuchAlgorithmException {
        // Existing signers are dropped, but algorithms they registered stay in digests and any
        // wrappers stay on contentOut.
        this.signerInfos.removeAllElements();
        if (signerInfos != null) {
            for (int i = 0; i < signerInfos.length; i++) {
                // Null entries are skipped.
                if (signerInfos[i] != null) {
                    addSignerInfo(signerInfos[i]);
                }
            }
        }
        updateVersion();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean verbose) {
        StringBuffer sb = new StringBuffer();
        sb.append("Version: " + this.version + "\n");
        AlgorithmID[] digestAlgorithms = this.digests.getAlgorithms();
        if (digestAlgorithms.length > 0) {
            sb.append("DigestAlgorithms: ");
            for (int i = 0; i < digestAlgorithms.length; i++) {
                sb.append(digestAlgorithms[i].getName() + ",");
            }
            sb.setLength(sb.length() - 1);
            sb.append("\n");
        }
        sb.append("EncapsulatedContentInfo: {\n");

        // Shows the content type and whether the content is embedded, following the mode.
        Utils.printIndented("ContentType: "
                + this.contentType.getName()
                + ((mode == IMPLICIT) ? ", content included\n"
                        : ", no content\n"), true, sb);

        if ((this.certificates != null) && (!certificates.isEmpty())) {
            sb.append(certificates);
        }
        if ((this.revocationInfos != null) && (!revocationInfos.isEmpty())) {
            sb.append(revocationInfos);
        }
        sb.append("SignerInfos: " + this.signerInfos.size() + "\n");
        if (verbose) {
            int n = 1;
            for (Enumeration en = this.signerInfos.elements(); en
                    .hasMoreElements();) {
                sb.append("SignerInfo " + n + ": {\n");
                Utils.printIndented(((SignerInfo) en.nextElement())
                        .toString(true), true, sb);
                sb.append("\n}\n");
                n++;
            }
        }
        return sb.toString();
    }

    @Override
    public void write(int b) throws IOException {
        // Keeps the low 8 bits and routes through the array form, so the header is written first.
        write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
    }

    @Override
    public void write(byte[] data) throws IOException {
        // A null array throws NullPointerException from data.length.
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // The first content write triggers the header.
        writeHeader();
        contentOut.write(data, offset, length);
    }
}
