package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.security.cipher.SecretKey;
import iaik.utils.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Mac;

import pl.pelritec.pki.cryptomanager.CryptoManagerException;
import pl.pelritec.pki.cryptomanager.SecretSymmetricalKey;
import pl.pelritec.pki.util.OIDs;

/**
 * CMP PKIMessage made of a header, a body, optional protection in tag 0 and optional extraCerts in
 * tag 1. The stored protection is never recomputed when the header or body change, so it must be
 * set again after any change.
 */
public class PKIMessage implements ASN1Type
{
    private PKIHeader header;
    private PKIBody body;
    private BIT_STRING protection;
    private SEQUENCE extraCerts;


    /**
     * Creates an empty PKIMessage object.
     */
    public PKIMessage() {}


    /**
     * Creates a PKIMessage object with given header and body values.
     * @param header PKIHeader object
     * @param body PKIBody object
     */
    public PKIMessage(PKIHeader header, PKIBody body)
    {
        this.header = header;
        this.body = body;
    }

    /**
     * Creates a PKIMessage object from a PKIMessage ASN.1 object.
     * @param pKIMessage a PKIMessage ASN.1 object
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public PKIMessage(ASN1Object pKIMessage) throws CodingException {
        decode(pKIMessage);
    }


    /**
     * Creates a PKIMessage object from an InputStream.
     * @param istr InputStream with DER encoded PKIMessage
     * @throws IOException on IO error
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public PKIMessage(InputStream istr) throws IOException, CodingException {
        ASN1 asn = new ASN1(istr);
        decode(asn.toASN1Object());
    }

    /**
     * Creates a PKIMessage object from a byte buffer.
     * @param pkiMessageBytes DER encoded PKIMessage bytes
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public PKIMessage(byte[] pkiMessageBytes) throws CodingException {
      // Fails early with a clear message instead of inside the ASN.1 parser.
      if(pkiMessageBytes == null)
        throw new NullPointerException("Cannot parse PKIMessage from a null byte[]!");

        ASN1 asn = new ASN1(pkiMessageBytes);
        decode(asn.toASN1Object());
    }

    /**
     * Creates byte[] representation of this PKIObject.
     * @return DER encoded bytes of this PKIMessage Object
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public byte[] getEncoded() throws CodingException {
        return DerCoder.encode(this.toASN1Object());
    }

    /**
     * Dumps DER encoded PKIMessage object to given stream.
     * @param ostr destination stream
     * @throws IOException on IO error
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public void write(OutputStream ostr) throws IOException, CodingException {
        ASN1 asn = new ASN1(this.toASN1Object());
        asn.writeTo(ostr);
    }

    /**
     * Returns a PKIHeader object from the PKIMessage.
     * @return a PKIHeader object
     */
    public PKIHeader getHeader() {
        return this.header;
    }


    /**
     * Returns a PKIBody object from the PKIMessage.
     * @return a PKIBody object
     */
    public PKIBody getBody() {
        return this.body;
    }

    /**
     * Sets protection.
     * @param protection a protection value
     */
    public void setProtection(BIT_STRING protection) {
        this.protection = protection;
    }


    /**
     * Returns a protection from the PKIMessage.
     * @return a protection value
     */
    public BIT_STRING getProtection() {
        return this.protection;
    }


    /**
     * Returns header and body elements as byte array.
     * @return header and body elements in byte array format
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public byte[] getProtectionPart() throws CodingException {
        // Both parts are required because the protection is computed over them. The
        // CodingException carries no message.
        if (header == null || body == null) {
            throw new CodingException();
        }
        // The protected input is the DER of SEQUENCE { header, body }. protection and extraCerts
        // are not covered, so setting them does not alter it. Any header change, such as a nonce
        // or protectionAlg, does.
        SEQUENCE protectedPart = new SEQUENCE();
        protectedPart.addComponent(this.header.toASN1Object());
        protectedPart.addComponent(this.body.toASN1Object());

        return DerCoder.encode(protectedPart);
    }

    /**
     * Sets protection using given secret key.
     * @param secret secret key
     * @throws CodingException if an ASN.1 coding exception occure
     * @throws InvalidAlgorithmParameterException message protection algorithm not supported
     * @throws NoSuchAlgorithmException message protection algorithm not supported
     */
    public void setProtection(byte[] secret) throws CodingException,
                                                    InvalidAlgorithmParameterException,
                                                    NoSuchAlgorithmException
    {
        // The header must already hold a protectionAlg whose parameter is a PBMParameter. The salt
        // and other inputs are read from there.
        this.protection = createProtection(secret);
    }

    /**
     * Verifies this PKIMessage protection using given secret key.
     * @param secret secret key
     * @throws CodingException if an ASN.1 coding exception occure
     * @throws ProtectionException message not protected or protection is corrupted
     * @throws InvalidAlgorithmParameterException message protection algorithm not supported
     * @throws NoSuchAlgorithmException message protection algorithm not supported
     */

    public void verify(byte[] secret) throws CodingException,
                                             ProtectionException,
                                             InvalidAlgorithmParameterException,
                                             NoSuchAlgorithmException
    {
        // Both checks run before any MAC or signature work, so an unprotected message fails with
        // ProtectionException and a missing algorithm fails with NoSuchAlgorithmException.
        if (this.protection == null) {
            throw new ProtectionException("Cannot verify this PKIMessage. First it has to be protected.");
        }

        if (this.getHeader().getProtectionAlg() == null) {
          throw new NoSuchAlgorithmException("Cannot verify PKIMessage. Protection algorithm is not set.");
        }

        // Recomputes the MAC with the parameters in this message's own header and compares it with
        // the stored bytes.
        BIT_STRING calcProtection = createProtection(secret);

        byte[] protectionBytes = (byte[]) this.protection.getValue();
        byte[] calcProtectionBytes = (byte[]) calcProtection.getValue();

        if (!CryptoUtils.equalsBlock(protectionBytes, calcProtectionBytes)) {
            throw new ProtectionException("Protection is corrupted.");
        }
    }

    /**
     * Verifies this PKIMessage protection using given public key.
     * @param key public key
     * @throws CodingException if some of coding errors occur
     * @throws ProtectionException message not protected or protection is corrupted
     * @throws NoSuchAlgorithmException message protection algorithm not supported
     */

    public void verify(PublicKey key) throws CodingException,
                                             ProtectionException,
                                             NoSuchAlgorithmException
    {
        if (this.protection == null) {
            throw new ProtectionException("Cannot verify this PKIMessage. First it has to be protected.");
        }

        if (this.getHeader().getProtectionAlg() == null) {
          throw new NoSuchAlgorithmException("Cannot verify PKIMessage. Protection algorithm is not set.");
        }

        try {

          // The signature algorithm name comes from the protectionAlg OID.
          // NoSuchAlgorithmException passes through unchanged. Every other exception becomes a
          // ProtectionException with the same message, including the one thrown just below and any
          // CodingException from getProtectionPart.
          Signature sig = Signature.getInstance(OIDs.getOIDName(this.getHeader().getProtectionAlg().getAlgorithm().getID()));

          byte[] protectionBytes = (byte[]) this.protection.getValue();
          byte[] protectionPart  = this.getProtectionPart();

          sig.initVerify(key);
          sig.update(protectionPart);
          if(!sig.verify(protectionBytes))
            throw new ProtectionException("Cannot verify protection!");

        }catch(NoSuchAlgorithmException e) { throw e; }
        catch(Exception e) { throw new ProtectionException(e.getMessage()); }

    }

    /**
     * Creates PKIMessage protection using given secret key.
     * @param secret secret key
     * @throws CodingException if some of the methods throw an exception
     * @throws InvalidAlgorithmParameterException message protection algorithm not supported
     * @throws NoSuchAlgorithmException message protection algorithm not supported
     */
    private BIT_STRING createProtection(byte[] secret) throws CodingException,
                                                              InvalidAlgorithmParameterException,
                                                              NoSuchAlgorithmException
    {
        Mac hMac = null;
        try
        {
            // The MAC key is derived from secret together with the PBM parameters carried in the
            // header.
            PBMParameter pBMParameter = new PBMParameter(header.getProtectionAlg().getParameter());
            SecretSymmetricalKey secretSymmetricalKey = new SecretSymmetricalKey(secret, pBMParameter);
            SecretKey secretKey = secretSymmetricalKey.getSecretSymmetricalKey();

            String macOid = pBMParameter.getMac().getAlgorithm().getID();

            // HMAC-SHA1 is the only accepted MAC. Any other MAC OID leaves hMac null and gives
            // InvalidAlgorithmParameterException.
            if (macOid.equals(OIDs.getOID("HMAC-SHA1"))) {
                hMac = Mac.getInstance("HMAC/SHA");
            }

            if (hMac == null) {
              throw new InvalidAlgorithmParameterException("No such mac algorithm.");
            }

            hMac.init(secretKey);
        }
        catch(CryptoManagerException ex) { throw new CodingException(ex.getMessage()); }
        catch(IOException ex) { throw new CodingException(ex.getMessage()); }
        catch(InvalidKeyException ex) { throw new CodingException(ex.getMessage()); }

        // hMac is non-null here because of the check above.
        byte[] protectionBytes = hMac.doFinal(this.getProtectionPart());
        return new BIT_STRING(protectionBytes);
    }

    /**
     * Sets extra certificates.
     * @param extraCerts extra certificates
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public void setExtraCerts(CMPCertificate[] extraCerts) throws CodingException {
      // Replaces every stored certificate at once.
      this.extraCerts = (SEQUENCE) ASN.createSequenceOf(extraCerts);
    }


    /**
     * Gets extra certificates.
     * @return extra certificates
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public CMPCertificate[] getExtraCerts() throws CodingException {
        CMPCertificate[] certs;

        // Unset gives null; an empty SEQUENCE gives an array of length 0.
        if (extraCerts == null) {
          certs = null;
        } else {
              ASN1Type[] parsed = ASN.parseSequenceOf(extraCerts, CMPCertificate.class);
            certs = new CMPCertificate[parsed.length];
            for(int i = 0; i < parsed.length; i++)
              certs[i] = (CMPCertificate) parsed[i];
        }

        return certs;
    }

    /**
     * Creates PKIMessage ASN.1 object representing the current value of
     * PKIMessage object.
     * @return PKIMessage ASN.1 object
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public ASN1Object toASN1Object() throws CodingException
    {
        // header and body must be non-null. Optional parts follow in tag order 0 then 1, which is
        // what decode expects.
        SEQUENCE pKIMessage = new SEQUENCE();

        pKIMessage.addComponent(this.header.toASN1Object());
        pKIMessage.addComponent(this.body.toASN1Object());

        if (this.protection != null) {
            pKIMessage.addComponent(new CON_SPEC(0, this.protection));
        }

        if (this.extraCerts != null) {
            pKIMessage.addComponent(new CON_SPEC(1, extraCerts));
        }

        return pKIMessage;
    }


    /**
     * Initializes the PKIMessage object with the specified ASN.1 object.
     * @param pKIMessage a PKIMessage ASN.1 object
     * @throws CodingException if an ASN.1 coding exception occure
     */
    public void decode(ASN1Object pKIMessage) throws CodingException {
        // header and body are taken by position. Optional parts are read only as tag 0 followed by
        // tag 1, and a component with any other tag is skipped.
        int i = 0;
        int size = pKIMessage.countComponents();

        this.header = new PKIHeader(pKIMessage.getComponentAt(i++));
        this.body = new PKIBody(pKIMessage.getComponentAt(i++));

        if (i < size) {
            if (pKIMessage.getComponentAt(i) instanceof CON_SPEC) {
                // 0
                CON_SPEC cs = (CON_SPEC) pKIMessage.getComponentAt(i);
                if (cs.getAsnType().getTag() == 0) {
                    this.protection = (BIT_STRING) cs.getValue();
                    i++;
                }
            }
        }

        if (i < size) {
            if (pKIMessage.getComponentAt(i) instanceof CON_SPEC) {
                // 1
                CON_SPEC cs = (CON_SPEC) pKIMessage.getComponentAt(i);
                if (cs.getAsnType().getTag() == 1) {
                    this.extraCerts = (SEQUENCE) cs.getValue();
                    i++;
                }
            }
        }
    }

  /**
   * Creates String representation of all PKMessage fields.
   */
  public String toString()
  {
    StringBuffer sbHeader = new StringBuffer("\nheader: ");
    sbHeader.append(header.toString());
    StringBuffer sbBody = new StringBuffer("\nbody: ");
    sbBody.append(body.toString());

    StringBuffer sbProtection = new StringBuffer("\nprotection: ");
    if(this.protection != null)
      sbProtection.append(this.protection.getValue().toString());

    StringBuffer sbExtraCerts = new StringBuffer("\nextraCerts: ");
    if (extraCerts != null) {
      try {
        CMPCertificate[] cMPCertificates = this.getExtraCerts();
        for(int i = 0; i < cMPCertificates.length; i++)
          sbExtraCerts.append("\n" + cMPCertificates[i].toString());
      }
      catch(CodingException e) {
        // toString cannot throw the checked CodingException, so it is rethrown unchecked.
        throw new RuntimeException("iaik.asn1.CodingException");
      }
    }

    String result = (
        sbHeader.toString() +
        sbBody.toString() +
        sbProtection.toString() +
        sbExtraCerts.toString());

    return result;
  }


}
