/*
 * Carries a private key either as an EncryptedValue or as PKCS#7 EnvelopedData, a choice held in
 * two fields that getTag, getEncryptedKey, toASN1Object and toString test in the same order,
 * encryptedValue first. Encoding writes EncryptedValue as its own SEQUENCE and EnvelopedData under
 * an implicit [0] tag, and decode uses that tag to pick the parser. setEnvelopedData encrypts a
 * PKCS#8 key for one RSA certificate holder and re-parses the result. getEnvelopedData decrypts it
 * with the holder's private key.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.EnvelopedData;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * The EncryptedKey is a CHOICE between an EncryptedValue and an EnvelopedData.
 * <p>The <code>EncryptedValue</code> is encoded as a SEQUENCE, the
 * <code>EnvelopedData</code> is tagged with <code>[0]</code>.
 */
public class EncryptedKey implements ASN1Type
{
    /**
     * These selector numbers are returned by getTag and taken by the (int, ASN1Object)
     * constructor; they are distinct from the [0] context tag used when encoding EnvelopedData.
     */
    public static final int ENCRYPTED_VALUE = 0;    
    public static final int ENVELOPED_DATA = 1;
    
    private EncryptedValue  encryptedValue;
    private EnvelopedData      envelopedData;
    
    public EncryptedKey() 
    {
        super();
    }
    
    /**
     * The object goes straight to the chosen parser, so for ENVELOPED_DATA it must be the plain
     * EnvelopedData SEQUENCE without the [0] wrapper; any other tag throws.
     */
    public EncryptedKey(int tag, ASN1Object encryptedKeyAttribute)
        throws CodingException, PKCSParsingException
    {
        switch(tag) 
        {
            case ENCRYPTED_VALUE:
                encryptedValue = new EncryptedValue(encryptedKeyAttribute); break;
            case ENVELOPED_DATA:
                envelopedData = new EnvelopedData(encryptedKeyAttribute); break;
            default:
                throw new CodingException("Uknown tag: " + tag);
        }
    }
    
    public EncryptedKey(ASN1Object encryptedKey)
        throws CodingException
    {
        this.decode(encryptedKey);
    }
    
    /**
     * Get the <code>EncryptedKey</code> tag.
     * @return the tag of <code>EncryptedKey</code> {0., 1.}.
     * @throws CodingException if none field is set
     */
    public int getTag()
        throws CodingException 
    {
        // encryptedValue is tested first, so if both fields were set the result would be 0.
        if (this.encryptedValue != null)
            return 0;
        else if (this.envelopedData != null)
            return 1;
        else 
            throw new CodingException("None field is set.");
    }

    /**
     * Get the <code>EncryptedKey</code>.
     * @return the real value of <code>EncryptedKey</code> 
     * ({@link EncryptedValue} or {@link EnvelopedData}).
     * @throws CodingException in case of the problems with coding or field is not set.
     */
    public ASN1Object getEncryptedKey()
        throws CodingException
    {
        try 
        {
            // Unlike toASN1Object, this returns the EnvelopedData encoding without the [0]
            // wrapper.
            if (this.encryptedValue != null)
                return this.encryptedValue.toASN1Object();
            else if (this.envelopedData != null)
                return this.envelopedData.toASN1Object();
            else 
                throw new CodingException("None field is set.");
        } 
        catch (PKCSException ex) 
        {
            throw new CodingException(ex.toString());
        }
    }
    
     
    public ASN1Object toASN1Object()
        throws CodingException
    {
        try
        {
            if (this.encryptedValue != null)
                return this.encryptedValue.toASN1Object();
            else if (this.envelopedData != null)
                return new CON_SPEC(0, this.envelopedData.toASN1Object(), true);
            else 
                throw new CodingException("None field is set.");
        }
        catch(PKCSException ex)
        {
            throw new CodingException(ex.toString());
        } 
    }
    
    public void decode(ASN1Object encryptedKey)
        throws CodingException
    {
        // A SEQUENCE is read as EncryptedValue; a [0] CON_SPEC has its SEQUENCE type restored
        // before parsing as EnvelopedData. Other inputs, including a CON_SPEC with another tag,
        // leave both fields as they were.
        if (encryptedKey instanceof SEQUENCE)
            this.encryptedValue = new EncryptedValue(encryptedKey);
        else if (encryptedKey instanceof CON_SPEC)
        {
            try
            {
                CON_SPEC cs = (CON_SPEC)encryptedKey;
                if (cs.getAsnType().getTag() == 0)
                {
                    cs.forceImplicitlyTagged(ASN.SEQUENCE);
                    this.envelopedData = new EnvelopedData((ASN1Object)cs.getValue());
                }
            }
            catch (PKCSParsingException ex)
            {
                throw new CodingException(ex.toString());
            }
        }
    }
    
    public void setEnvelopedData(PrivateKey privateKey, X509Certificate certificate)
        throws CodingException
    {
        // Triple-DES in CBC mode is the default content-encryption algorithm.
        this.setEnvelopedData(privateKey, certificate, AlgorithmID.des_EDE3_CBC);
    }
    
    public void setEnvelopedData(PrivateKey privateKey, X509Certificate certificate, AlgorithmID contentEA)
        throws CodingException
    {
        try
        {
            // Clearing encryptedValue makes getTag report 1 and encoding choose the envelope.
            this.encryptedValue = null;
            PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo)privateKey;
            // There is a single recipient whose content-encryption key is wrapped with RSA under
            // the certificate's public key; getEnvelopedData relies on it being at index 0.
            RecipientInfo[] recipients = new RecipientInfo[] 
                {new RecipientInfo(certificate, AlgorithmID.rsaEncryption)};
            
            // The enveloped content is the key's PKCS#8 encoding, which the key object must supply
            // through PrivateKeyInfo, or the cast above throws.
            this.envelopedData = new EnvelopedData(privateKeyInfo.getEncoded(), contentEA);
            this.envelopedData.setRecipientInfos(recipients);
            // envelopedData is replaced with the object parsed back from its own [0]-tagged
            // encoding.
            this.decode(this.toASN1Object());
        }
        catch(Exception e)
        {
            // Every exception is reported with this same fixed message.
            throw new CodingException("An error occured during creating EnvelopedData");
        }
    }

    public PrivateKey getEnvelopedData(PrivateKey privateKey)
        throws CodingException
    {
        try
        {
            // Recipient index 0 matches the single RecipientInfo written by setEnvelopedData, and
            // privateKey must belong to that recipient's certificate. The decrypted content is
            // PKCS#8 bytes, which PrivateKeyInfo turns back into a PrivateKey.
            this.envelopedData.setupCipher(privateKey, 0);
            return PrivateKeyInfo.getPrivateKey(this.envelopedData.getContent());
        }
        catch(Exception ex)
        {
            throw new CodingException(ex.getMessage());
        }
    }
    
    public String toString()
    {
        StringBuffer sbEncryptedKey = new StringBuffer();

        // With neither field set, toString throws instead of returning text.
        if (this.encryptedValue != null)
            sbEncryptedKey.append("\nencryptedValue: " + this.encryptedValue.toString());
        else if (this.envelopedData != null)
        {
            sbEncryptedKey.append("\nenvelopedData: " + this.envelopedData.toString(true));
        }
        else
            throw new RuntimeException("None field is set.");
        return sbEncryptedKey.toString();
    }
}
