/*
 * Represents a choice among three alternatives: an encrypted private key, key generation
 * parameters, or a boolean flag. Every method checks the fields in that order and uses only the
 * first non-null one, so with several set only the first takes effect. The two-argument
 * constructor fills one alternative from a selector constant, decode fills one from a
 * context-tagged element, and envelopeKey builds the encrypted-key alternative through
 * EncryptedKey. toASN1Object emits the chosen alternative tagged, while getPKIArchiveOptions
 * returns it bare.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.PrivateKey;

/**
 * CMP specific class PKIArchiveOptions datatype
 *
 */
public class PKIArchiveOptions implements ASN1Type {
    
    /**
     * Selector values for the two-argument constructor and for getTag; the context tags actually
     * encoded are chosen in toASN1Object.
     */
    public static final int ENCRYPTED_PRIV_KEY = 0;
    public static final int KEY_GEN_PARAMETERS = 1;
    public static final int ARCHIVE_REM_GEN_PRIV_KEY = 3;
    
    public static  final ObjectID OID = new ObjectID("1.3.6.1.5.5.7.5.1.4");
    
    /**
     * Each method tests these three in this order and acts on the first non-null one.
     */
    private EncryptedKey encryptedPrivKey;          // [0]
    private OCTET_STRING keyGenParameters;          // [1]
    private BOOLEAN archiveRemGenPrivKey;           // [2]


/**
 * Creates ASN.1 object with no fields set
 */
    public PKIArchiveOptions() {
      /*
       * Intentionally empty.
       */
    }

/**
 * Creates ASN.1 object with the field selected by tag set
 * @param  tag                      tag mark indicating ASN.1 object type
 * @param  pKIArchiveOptionsAttribute ASN1Object
 * @throws CodingException          Thrown when ASN.1 object cannot be redeemed
 */
    public PKIArchiveOptions(int tag, ASN1Object pKIArchiveOptionsAttribute) throws CodingException {
        // The attribute is stored as it is in the OCTET_STRING and BOOLEAN cases, where a
        // different type makes the cast throw ClassCastException; any other selector is rejected
        // with CodingException.
        switch(tag)
        {
            case ENCRYPTED_PRIV_KEY:
                // For the key alternative the object is parsed by EncryptedKey rather than stored
                // directly.
                encryptedPrivKey = new EncryptedKey(pKIArchiveOptionsAttribute);
                break;
            case KEY_GEN_PARAMETERS:
                keyGenParameters = (OCTET_STRING)pKIArchiveOptionsAttribute;
                break;
            case ARCHIVE_REM_GEN_PRIV_KEY:
                archiveRemGenPrivKey = (BOOLEAN)pKIArchiveOptionsAttribute;
                break;
            default:
                throw new CodingException("Uknown tag: " + String.valueOf(tag));
        }
    }

/**
 * Decodes supplied ASN.1 object
 * @param  pKIArchiveOptions        ASN1Object to be decoded
 * @throws CodingException          Thrown when ASN.1 object cannot be redeemed
 */
    public PKIArchiveOptions(ASN1Object pKIArchiveOptions) throws CodingException {
        decode(pKIArchiveOptions);
    }

/**
 * Gets tag mark of class's field 
 * @return tag
 * @throws CodingException          Thrown when all fields are unset
 */
    public int getTag() throws CodingException {
        // Returns the selector of the first set field; with none set it throws instead of
        // returning a default.
        int tag;
        if(encryptedPrivKey != null)
            tag = ENCRYPTED_PRIV_KEY;
        else if(keyGenParameters != null)
            tag = KEY_GEN_PARAMETERS;
        else if(archiveRemGenPrivKey != null)
            tag = ARCHIVE_REM_GEN_PRIV_KEY;
        else
            throw new CodingException("None field is set.");
        return tag;
    }

/**
 * Sets class's field
 * @param  privateKey               private key to be enveloped
 * @param  certificate              certificate used for enveloping
 * @throws CodingException          Thrown when EncryptedKey cannot be coded
 */
    public void envelopeKey(PrivateKey privateKey, 
                            X509Certificate certificate) 
        throws CodingException
    {
        // Replaces any existing encrypted key. The other two fields are left alone but lose
        // precedence to this one everywhere.
        encryptedPrivKey = new EncryptedKey();
        encryptedPrivKey.setEnvelopedData(privateKey, certificate);
    }

/**
 * Gets PrivateKey from class's field
 * @param  privkey                  PrivateKey used to deenvelop
 * @throws CodingException          Thrown when EncryptedKey cannot be coded
 * @return                          PrivateKey
 */
    public PrivateKey deEnvelopeKey(PrivateKey privkey) 
        throws CodingException
    {
        // Precondition: encryptedPrivKey must already be set, by envelopeKey, the tag-0
        // constructor or decode of tag 0.
        return encryptedPrivKey.getEnvelopedData(privkey);
    }

/**
 * Gets ASN1Object from class's fields 
 * @return                          ASN1Object
 * @throws CodingException          Thrown when all field are unset
 */
    public ASN1Object getPKIArchiveOptions() throws CodingException {
        // Unlike toASN1Object, this returns the chosen alternative without a context tag; toString
        // uses it for the non-parameter cases.
        ASN1Object pKIArchiveOptions;
        if(encryptedPrivKey != null)
            pKIArchiveOptions = encryptedPrivKey.toASN1Object();
        else if(keyGenParameters != null)
            pKIArchiveOptions = (ASN1Object)keyGenParameters;
        else if(archiveRemGenPrivKey != null)
            pKIArchiveOptions = (ASN1Object)archiveRemGenPrivKey;
        else
            throw new CodingException("None field is set.");
        return pKIArchiveOptions;
    }

/**
 * Converts PKIArchiveOptions object into ASN1 structure.
 * @return                          ASN1Object : ASN1 representation of PKIArchiveOptions
 * @throws CodingException          thrown when PKIArchiveOptions cannot be coded
 */
    public ASN1Object toASN1Object() throws CodingException {
        ASN1Object pKIArchiveOptions;
        // The key alternative is wrapped explicitly, so decode reads it with getValue directly.
        // The other two are wrapped implicitly, which is why decode forces their types back.
        if(encryptedPrivKey != null)
            pKIArchiveOptions = new CON_SPEC(0, encryptedPrivKey.toASN1Object());
        else if(keyGenParameters != null)
            pKIArchiveOptions = new CON_SPEC(1, (ASN1Object)keyGenParameters, true);
        else if(archiveRemGenPrivKey != null)
            pKIArchiveOptions = new CON_SPEC(2, (ASN1Object)archiveRemGenPrivKey,true);
        else
            throw new CodingException("None field is set.");
        return pKIArchiveOptions;
    }

/**
 * Decodes supplied ASN.1 object
 * @param  pKIArchiveOptions        ASN1Object to be decoded
 * @throws CodingException          Thrown when ASN.1 object cannot be redeemed
 */
    public void decode(ASN1Object pKIArchiveOptions) throws CodingException {
        // Input that is not a CON_SPEC, or that carries a tag other than 0, 1 or 2, leaves every
        // field unchanged without raising an error.
        if(pKIArchiveOptions instanceof CON_SPEC) 
        {
            CON_SPEC cs = (CON_SPEC)pKIArchiveOptions; 
            if(cs.getAsnType().getTag() == 0)
                encryptedPrivKey = new EncryptedKey((ASN1Object)(cs.getValue()));
            else if(cs.getAsnType().getTag() == 1)
            {
                cs.forceImplicitlyTagged(ASN.OCTET_STRING);
                keyGenParameters = (OCTET_STRING)(cs.getValue());
            }
            else if(cs.getAsnType().getTag() == 2)
            {
                cs.forceImplicitlyTagged(ASN.BOOLEAN);
                archiveRemGenPrivKey = (BOOLEAN)(cs.getValue());
            }
        } 
    }

/**
 * Gives view of class's fields
 * @return                          String
 */
    public String toString() {
        // The label names the first set field. With nothing set, getTag throws and the
        // CodingException is rethrown below as a RuntimeException.
        String pKIArchiveOptionsStr = "";
        if(encryptedPrivKey != null)
            pKIArchiveOptionsStr = "\nencryptedPrivKey: ";
        else if(keyGenParameters != null)
            pKIArchiveOptionsStr = "\nkeyGenParameters: ";
        else if(archiveRemGenPrivKey != null)
            pKIArchiveOptionsStr = "\narchiveRemGenPrivKey: ";
        
        StringBuffer pKIArchiveOptions = new StringBuffer(pKIArchiveOptionsStr);
        try{
            // parametry generowania klucza
            if(getTag() == KEY_GEN_PARAMETERS)
            {   
                try{
                    // getWholeValue may throw IOException, which is wrapped unchecked because
                    // toString cannot declare it.
                    byte[] bytes = keyGenParameters.getWholeValue();
                    pKIArchiveOptions.append(bytes + " bytes=" + Util.toString(bytes));
                }
                catch(IOException ex) {
                    throw new RuntimeException(ex.toString());
                }
            }
            // pozostale pola
            else
                pKIArchiveOptions.append(getPKIArchiveOptions().getValue().toString());
        }
        catch(CodingException ex) {
            throw new RuntimeException(ex.toString());
        }
        return pKIArchiveOptions.toString();
    }
}
