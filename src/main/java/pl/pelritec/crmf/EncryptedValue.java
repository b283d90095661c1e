/*
 * Holds an encrypted value together with optional algorithm identifiers, an encrypted symmetric
 * key and a hint, and converts it to and from an ASN.1 SEQUENCE. In that SEQUENCE, context-tagged
 * optional members 0 to 4 come before the mandatory encValue bit string. One encryption route
 * generates a fresh 3DES key, encrypts the data under it and wraps that key with RSA. The other
 * derives the symmetric key from a Diffie-Hellman key pair through DHKeyExchange and stores no
 * encrypted key. Each setEncryptedValue records symmAlg (carrying the IV as its parameter) and
 * keyAlg, which the matching getDecryptedValue later reads back. blockFormatting adds padding
 * before encryption and, on the DH route, strips it after decryption.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.DESParameterSpec;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import pl.pelritec.pki.cryptomanager.CryptoManagerException;
import pl.pelritec.pki.cryptomanager.DHKeyExchange;

/**
 * CMP specific class EncryptedValue datatype
 *
 */
public class EncryptedValue implements ASN1Type {
                
    /**
     * The bracketed numbers are the context tags used by toASN1Object and decode. Every optional
     * member is written implicitly tagged, so decode must force the inner type back before reading
     * it.
     */
    private AlgorithmID intendedAlg;                // [0] OPTIONAL
    /**
     * Both decrypt methods read the IV from this identifier's OCTET_STRING parameter, which the
     * setEncryptedValue methods attach when the cipher produced one.
     */
    private AlgorithmID symmAlg;                    // [1] OPTIONAL
    /**
     * Filled only by the RSA route, with the 3DES session key encrypted under the recipient's RSA
     * key; the DH route leaves this field as it was.
     */
    private BIT_STRING encSymmKey;                  // [2] OPTIONAL
    /**
     * The setEncryptedValue methods set this to rsa or dhKeyAgreement; getDecryptedValue(Key)
     * accepts only rsa or rsaEncryption here.
     */
    private AlgorithmID keyAlg;                     // [3] OPTIONAL
    private OCTET_STRING valueHint;                 // [4] OPTIONAL
    /**
     * The only mandatory member. toASN1Object always appends it last, and decode takes whatever
     * component follows the recognised optional ones as this bit string.
     */
    private BIT_STRING encValue;


/**
 * Creates ASN.1 object with no fields set
 */
    public EncryptedValue() {
      /*
       * Intentionally empty.
       */
    }

/**
 * Creates ASN.1 object encrypted value field 
 * @param  encValue                 BIT_STRING representing encrypted value
 */
    public EncryptedValue(BIT_STRING encValue) {
        // Every optional field stays null, so toASN1Object emits a SEQUENCE holding just this bit
        // string.
        this.encValue = encValue;
    }

/**
 * Decodes supplied ASN.1 object
 * @param  encryptedValue           ASN1Object to be decoded
 * @throws CodingException          Thrown when ASN.1 object cannot be redeemed
 */
    public EncryptedValue(ASN1Object encryptedValue) throws CodingException {
        // Delegates to decode, so the same ordering rules for the tagged members apply.
        decode(encryptedValue);
    }

/**
 * Sets intendedAlg field
 * @param  intendedAlg              AlgorithmID of intendedAlg
 */
    public void setIntendedAlg(AlgorithmID intendedAlg) {
        this.intendedAlg = intendedAlg;
    }

/**
 * Gets intendedAlg field
 * @return                          AlgorithmID : value of intendedAlg
 */
    public AlgorithmID getIntendedAlg() {
        return intendedAlg;
    }

/**
 * Sets symmAlg field
 * @param  symmAlg                  AlgorithmID indicating symmAlg used for encryption
 */
    public void setSymmAlg(AlgorithmID symmAlg) {
        this.symmAlg = symmAlg;
    }

/**
 * Gets symmAlg field
 * @return                          AlgorithmID : value of symmAlg
 */
    public AlgorithmID getSymmAlg() {
        return symmAlg;
    }

/**
 * Sets encSymmKey field
 * @param  encSymmKey               BIT_STRING representing encrypted symmetric key
 */
    public void setEncSymmKey(BIT_STRING encSymmKey) {
        this.encSymmKey = encSymmKey;
    }

/**
 * Gets encSymmKey field
 * @return                          BIT_STRING : value of encSymmKey
 */
    public BIT_STRING getEncSymmKey() {
        return encSymmKey;
    }

/**
 * Sets keyAlg field
 * @param  keyAlg                   AlgorithmID indicating keyAlg used for encryption
 */
    public void setKeyAlg(AlgorithmID keyAlg) {
        this.keyAlg = keyAlg;
    }

/**
 * Gets keyAlg field
 * @return                          AlgorithmID : value of keyAlg
 */
    public AlgorithmID getKeyAlg() {
        return keyAlg;
    }

/**
 * Sets valueHint field
 * @param  valueHint                OCTET_STRING representing value hint
 */
    public void setValueHint(OCTET_STRING valueHint) {
        this.valueHint = valueHint;
    }

/**
 * Gets valueHint field
 * @return                          OCTET_STRING : value of valueHint
 */
    public OCTET_STRING getValueHint() {
        return valueHint;
    }

/**
 * Gets encValue field
 * @return                          BIT_STRING : value of encValue
 */
    public BIT_STRING getEncValue() {
        return encValue;
    }

/**
 * Converts EncryptedValue object into ASN1 structure.
 * @return                          ASN1Object : ASN1 representation of EncryptedValue
 * @throws CodingException          thrown when EncryptedValue cannot be coded
 */
    public ASN1Object toASN1Object() throws CodingException {
        // Optional members are added in ascending tag order, which is the only order decode
        // recognises. The third CON_SPEC argument true makes each tag implicit, replacing the
        // inner type's own tag.
        SEQUENCE sequence = new SEQUENCE();
        if(intendedAlg != null)
            sequence.addComponent(new CON_SPEC(0, intendedAlg.toASN1Object(), true));
        if(symmAlg != null)
            sequence.addComponent(new CON_SPEC(1, symmAlg.toASN1Object(), true));
        if(encSymmKey != null)
            sequence.addComponent(new CON_SPEC(2, encSymmKey, true));
        if(keyAlg != null)
            sequence.addComponent(new CON_SPEC(3, keyAlg.toASN1Object(), true));
        if(valueHint != null)
            sequence.addComponent(new CON_SPEC(4, valueHint, true));
        // Added untagged and last, with no null check, unlike the optional members above.
        sequence.addComponent(encValue);
        return sequence;
    }

/**
 * Decodes supplied ASN.1 object
 * @param  encryptedValue           ASN1Object to be decoded
 * @throws CodingException          Thrown when ASN.1 object cannot be redeemed
 */
    public void decode(ASN1Object encryptedValue) throws CodingException {
        // Walks the components with a single cursor that advances only when a tag matches at the
        // current position. A member out of order is therefore not recognised and its field stays
        // null.
        int i = 0;
        int size = encryptedValue.countComponents();
        if(i < size && encryptedValue.getComponentAt(i) instanceof CON_SPEC)
        {
            CON_SPEC cs = (CON_SPEC)encryptedValue.getComponentAt(i);
            if(cs.getAsnType().getTag() == 0)
            {
                // The members were written implicitly tagged, so the parser cannot tell the inner
                // type; forcing SEQUENCE lets getValue return the AlgorithmID structure.
                cs.forceImplicitlyTagged(ASN.SEQUENCE);
                intendedAlg = new AlgorithmID((ASN1Object)(cs.getValue()));
                i++;
            }
        }
        
        if(i < size && encryptedValue.getComponentAt(i) instanceof CON_SPEC)
        {
            CON_SPEC cs = (CON_SPEC)encryptedValue.getComponentAt(i);
            if(cs.getAsnType().getTag() == 1)
            {
                cs.forceImplicitlyTagged(ASN.SEQUENCE);
                symmAlg = new AlgorithmID((ASN1Object)(cs.getValue()));
                i++;
            }
        }
        
        if(i < size && encryptedValue.getComponentAt(i) instanceof CON_SPEC)
        {
            CON_SPEC cs = (CON_SPEC)encryptedValue.getComponentAt(i);
            if(cs.getAsnType().getTag() == 2)
            {
                // The implicit content here is a bit string, so BIT_STRING is forced before the
                // cast.
                cs.forceImplicitlyTagged(ASN.BIT_STRING);
                encSymmKey = (BIT_STRING)cs.getValue();
                i++;
            }
        }
        
        if(i < size && encryptedValue.getComponentAt(i) instanceof CON_SPEC)
        {
            CON_SPEC cs = (CON_SPEC)encryptedValue.getComponentAt(i);
            if(cs.getAsnType().getTag() == 3)
            {
                cs.forceImplicitlyTagged(ASN.SEQUENCE);
                keyAlg = new AlgorithmID((ASN1Object)(cs.getValue()));
                i++;
            }
        }
        
        if(i < size && encryptedValue.getComponentAt(i) instanceof CON_SPEC)
        {
            CON_SPEC cs = (CON_SPEC)encryptedValue.getComponentAt(i);
            if(cs.getAsnType().getTag() == 4)
            {
                // The same implicit-tag handling as above, with OCTET_STRING as the forced type
                // for the hint.
                cs.forceImplicitlyTagged(ASN.OCTET_STRING);
                valueHint = (OCTET_STRING)cs.getValue();
                i++;
            }
        }
        
        // Example with components [0], [2], BIT STRING. Tag 0 matches, so i becomes 1. Component 1
        // has tag 2, not 1, so i stays. Tag 2 then matches and i becomes 2. Components 3 and 4 are
        // not CON_SPEC, so encValue is taken from position 2.
        encValue = (BIT_STRING)encryptedValue.getComponentAt(i);
    }

/**
 * Gives view of class's fields
 * @return                          String
 */
    public String toString() {
        // Every label is printed even when its field is null, so unset members show an empty
        // value; the two bit strings are rendered with getBinaryString.
        StringBuffer sbIntendedAlg = new StringBuffer("\nintendedAlg: ");
        if(intendedAlg != null)
        {
            sbIntendedAlg.append(getIntendedAlg().toString());
        }
            
        StringBuffer sbSymmAlg = new StringBuffer("\nsymmAlg: ");
        if(symmAlg != null)
        {
            sbSymmAlg.append(getSymmAlg().toString());
        }
            
        StringBuffer sbEncSymmKey = new StringBuffer("\nencSymmKey: ");
        if(encSymmKey != null)
        {
            sbEncSymmKey.append(getEncSymmKey().getBinaryString());
        }
            
        StringBuffer sbKeyAlg = new StringBuffer("\nkeyAlg: ");
        if(keyAlg != null)
        {
            sbKeyAlg.append(getKeyAlg().toString());
        }
            
        StringBuffer sbValueHint = new StringBuffer("\nvalueHint: ");
        if(valueHint != null)
        {
            try{
                // getWholeValue can throw IOException, which toString cannot declare, so it is
                // rethrown as an unchecked exception.
                byte[] bytes = getValueHint().getWholeValue();
                sbValueHint.append(bytes + " bytes=" +Util.toString(bytes));
            }
            catch(IOException ex) {
                throw new RuntimeException(ex.toString());
            }
        }
            
        StringBuffer sbEncValue = new StringBuffer("\nencValue: ");
        if(encValue != null)
        {
            sbEncValue.append(getEncValue().getBinaryString());
        }
            
        // The parts are joined in the same order as the ASN.1 members.
        String string = sbIntendedAlg.toString() + sbSymmAlg.toString() + sbEncSymmKey.toString() +
                        sbKeyAlg.toString() + sbValueHint.toString() + sbEncValue.toString();
        return string;
    }

/**
 * Gets decrypted encrypted value from encrypted value field
 * @param  key                      Key used to decrypt
 * @return                          BIT_STRING containing decrypted data
 * @throws CodingException          thrown when EncryptedValue cannot be redeemed
 */
    public BIT_STRING getDecryptedValue(Key key)
        throws CodingException, 
        NoSuchAlgorithmException, 
        NoSuchPaddingException, 
        InvalidKeyException, 
        IllegalBlockSizeException, 
        BadPaddingException, 
        NoSuchProviderException, 
        InvalidAlgorithmParameterException 
    {
        // The symmetric key and the IV both come from these two fields, so decryption cannot start
        // without them.
        if(symmAlg == null || encSymmKey == null)
            throw new CodingException("symmALg and/or encSymmKey is empty");
        
        // Accepted only when keyAlg is rsa or rsaEncryption and symmAlg is des_EDE3_CBC, which is
        // the pair setEncryptedValue(BIT_STRING, Key) writes.
        if(!keyAlg.equals(AlgorithmID.rsa) && 
           !keyAlg.equals(AlgorithmID.rsaEncryption) ||
           !symmAlg.equals(AlgorithmID.des_EDE3_CBC))
            throw new CodingException("Algorithm not supported.");

        // dekodowanie klucza symetrycznego
        Cipher asymmCipher = Cipher.getInstance(keyAlg.getImplementationName(),"IAIK");
        // The asymmetric cipher comes from keyAlg's implementation name on the IAIK provider. The
        // key must be the private counterpart of the RSA key used for wrapping.
        asymmCipher.init(Cipher.DECRYPT_MODE,key);
        byte[] value = (byte[])(byte[])encSymmKey.getValue();
        // Unwrapping the bit string's bytes yields the raw session key material, which is then
        // paired with symmAlg's implementation name.
        byte[] symmKeyRaw = asymmCipher.doFinal((byte[])(byte[])encSymmKey.getValue());
        
        // dekodowanie encrypted value
        SecretKey symmKey = new SecretKey(symmKeyRaw, symmAlg.getImplementationName());
        Cipher symmCipher  = Cipher.getInstance(symmAlg.getImplementationName(),"IAIK");
        // The IV is stored as symmAlg's OCTET_STRING parameter; any other parameter type makes
        // this cast throw ClassCastException.
        OCTET_STRING symmAlgParam = (OCTET_STRING)symmAlg.getParameter();
        byte[] ivParam = (byte[])(byte[])symmAlgParam.getValue();
        // Only the IV is supplied; the first two arguments are passed as null.
        DESParameterSpec paramSpec = new DESParameterSpec(null, null, ivParam);
        symmCipher.init(Cipher.DECRYPT_MODE, symmKey, paramSpec);
        return new BIT_STRING(symmCipher.doFinal((byte[])(byte[])encValue.getValue()));
    }

/**
 * Sets encrypted value field
 * @param  decValue                 BIT_STRING containing decrypted data
 * @param  key                      Key used to encrypt
 * @throws NoSuchAlgorithmException
 * @throws NoSuchPaddingException 
 * @throws InvalidKeyException 
 * @throws IllegalBlockSizeException 
 * @throws BadPaddingException 
 * @throws NoSuchProviderException 
 */
    public void setEncryptedValue(BIT_STRING decValue,Key key) 
        throws NoSuchAlgorithmException,
        NoSuchPaddingException,
        InvalidKeyException,
        IllegalBlockSizeException,
        BadPaddingException,
        NoSuchProviderException 
    {
        
        // generowanie klucza 3DES dla danych
        KeyGenerator desKeyGenerator = KeyGenerator.getInstance("3DES", "IAIK");
        // A fresh random 3DES session key is generated on every call. The cipher uses NoPadding,
        // so blockFormatting must first extend the input to a whole number of blocks.
        SecretKey desKey = (SecretKey)desKeyGenerator.generateKey();
        Cipher symmCipher = Cipher.getInstance("3DES/CBC/NoPadding", "IAIK");
        // No IV is passed, so the provider chooses one. It is read back with getIV below and
        // stored in symmAlg so that decryption can reuse it.
        symmCipher.init(Cipher.ENCRYPT_MODE, desKey);
        
        // zakodowanie wartosci wejsciowej
        byte[] formatedDecValue = blockFormatting((byte[])(byte[])decValue.getValue(), symmCipher.getBlockSize(), true);
        // Example: a 20-byte input with the 8-byte 3DES block gives 20 % 8 = 4, so four bytes each
        // holding 4 are appended, and 24 bytes are encrypted.
        encValue = new BIT_STRING(symmCipher.doFinal(formatedDecValue));
        
        // zakodowanie sesyjnego klucza 3DES z wykorzystaniem RSA
        Cipher asymmCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "IAIK");
        asymmCipher.init(Cipher.ENCRYPT_MODE, key);
        // Only the encoded session key is RSA-encrypted, with PKCS#1 padding; key is used as the
        // recipient's encryption key.
        byte[] encSymmKeyBytes = asymmCipher.doFinal(desKey.getEncoded());
        encSymmKey = new BIT_STRING(encSymmKeyBytes);
        
        // ustawienie wartosci szyfrowania
        AlgorithmID tripleDes = (AlgorithmID)AlgorithmID.des_EDE3_CBC.clone();
        tripleDes.setParameter(new OCTET_STRING(symmCipher.getIV()));
        setSymmAlg(tripleDes);
        // Marks the session key as RSA-wrapped, which is the value getDecryptedValue(Key) checks
        // for.
        setKeyAlg(AlgorithmID.rsa);
    }

/**
 * Gets decrypted encrypted value from encrypted value field (extended version). The symmetric
 * key is derived with DH from the supplied keys and used to decrypt the encValue field.
 * @param  dHPublicKey              key used for DH
 * @param  dHPrivateKey             key used for DH
 * @return                          BIT_STRING containing decrypted data
 * @throws CodingException          thrown when EncryptedValue cannot be redeemed
 * @throws CryptoManagerException
 * @throws NoSuchAlgorithmException
 * @throws NoSuchPaddingException
 * @throws InvalidKeyException 
 * @throws IllegalBlockSizeException 
 * @throws BadPaddingException 
 */
    public BIT_STRING getDecryptedValue(Key dHPublicKey, Key dHPrivateKey)
        throws CodingException,
        CryptoManagerException,
        NoSuchAlgorithmException, 
        NoSuchPaddingException, 
        InvalidKeyException, 
        IllegalBlockSizeException, 
        BadPaddingException
    {

        // szyfrowanie wykorzystuje tylko symmAlg
        if(symmAlg == null)
            throw new CodingException("symmALg is empty");

        // wyliczenie klucza symetrycznego z uzyciem DH
        byte[] symmKey = DHKeyExchange.generateSymmetricalKey(dHPublicKey, dHPrivateKey);
        
        // zainicjoaliowanie symmAlg
        Cipher symmCipher = null;
        // The cipher is chosen from symmAlg's algorithm name, whatever identifier was set or
        // decoded. Without the IAIK provider the trace is printed and the method returns null
        // instead of throwing.
        try {
            symmCipher = Cipher.getInstance(symmAlg.getAlgorithm().getName(), "IAIK");
        }
        catch(NoSuchProviderException ex) {
            ex.printStackTrace();
            return null;
        }
        
        // klucz zaczyna sie od wielkosci bloku; jesli iaik go odrzuci,
        // tablica jest powiekszana o jeden bajt
        byte[] symmKey2 = new byte[symmCipher.getBlockSize()];
        // The first attempt uses the first blockSize bytes of the DH secret. setEncryptedValue
        // grows its prefix the same way, so both sides arrive at the same key length for the same
        // secret.
        System.arraycopy(symmKey, 0, symmKey2, 0, symmKey2.length);

        // Each pass retries init with the current prefix. Only an InvalidKeyException while more
        // secret bytes remain leads to another pass.
        while(true) {
        // tworzenie i inicjalizacja klucza symmetrycznego    
        SecretKey symmSK = new SecretKey(symmKey2, symmAlg.getAlgorithm().getName());
            try {
                Object symmParam = symmAlg.getParameter();
                // An OCTET_STRING parameter is the IV written by setEncryptedValue. Without one
                // the cipher is initialised with no IV, as for a mode that needs none.
                if(symmParam instanceof OCTET_STRING)
                    symmCipher.init(Cipher.DECRYPT_MODE, symmSK,
                        new IvParameterSpec((byte[])((OCTET_STRING)symmParam).getValue()));
                else
                    symmCipher.init(Cipher.DECRYPT_MODE, symmSK);
            }
            catch(InvalidKeyException ex) {
                // The new prefix still starts at the beginning of the secret, so each retry keeps
                // the earlier bytes and adds the next one; for example, 8 bytes become 9.
                symmKey2 = new byte[symmKey2.length + 1];
                System.arraycopy(symmKey, 0, symmKey2, 0, symmKey2.length);
                if(symmKey2.length < symmKey.length)
                    continue;
            }
            catch(InvalidAlgorithmParameterException ex) {
                // Parameter errors are not retried; they surface as CodingException.
                throw new CodingException(ex.toString());
            }
            
            // wykonanie deszyfracji i formatowanie wartosci
            byte[] decValue = symmCipher.doFinal((byte[])(byte[])encValue.getValue());
            // blockFormatting strips the trailing padding added at encryption; for an impossible
            // pad length it yields null.
            return new BIT_STRING(blockFormatting(decValue, symmCipher.getBlockSize(), false));
        }
    }

/**
 * Sets encrypted value field (extended version)
 * @param  privateKey               BIT_STRING to be encrypted
 * @param  symmAlg                  AlgorithmID of symmetric algorithm used for encryption
 * @param  dHPublicKey              key used for DH
 * @param  dHPrivateKey             key used for DH
 * @throws CryptoManagerException
 * @throws NoSuchAlgorithmException
 * @throws NoSuchPaddingException
 * @throws InvalidKeyException 
 * @throws IllegalBlockSizeException 
 * @throws BadPaddingException 
 */
    public void setEncryptedValue(BIT_STRING privateKey,
                                  AlgorithmID symmAlg,
                                  Key dHPublicKey, 
                                  Key dHPrivateKey)
        throws CryptoManagerException,
        NoSuchAlgorithmException, 
        NoSuchPaddingException, 
        InvalidKeyException, 
        IllegalBlockSizeException, 
        BadPaddingException 
    {
        
        // wyliczenie klucza symetrycznego z uzyciem DH
        byte[] symmKey = DHKeyExchange.generateSymmetricalKey(dHPublicKey, dHPrivateKey);
        
        // zainicjoaliowanie symmAlg
        Cipher symmCipher = null;
        // As in the decrypt path, a missing provider ends the method after printing the trace,
        // leaving every field unchanged.
        try {
            symmCipher = Cipher.getInstance(symmAlg.getAlgorithm().getName(), "IAIK");
        }
        catch(NoSuchProviderException ex) {
            ex.printStackTrace();
            return;
        }
        
        // klucz zaczyna sie od wielkosci bloku; jesli iaik go odrzuci,
        // tablica jest powiekszana o jeden bajt
        byte[] symmKey2 = new byte[symmCipher.getBlockSize()];
        System.arraycopy(symmKey, 0, symmKey2, 0, symmKey2.length);
        
        // The same growing-prefix search as getDecryptedValue(Key, Key). Starting from blockSize
        // and adding one byte per rejection lets sender and receiver settle on the same key.
        while(true) {

            // tworzenie i inicjalizacja klucza symmetrycznego    
            SecretKey symmSK = new SecretKey(symmKey2, symmAlg.getAlgorithm().getName());
            try {
                // ENCRYPT_MODE without parameters lets the provider pick an IV when the mode needs
                // one; the IV is read back after encryption.
                symmCipher.init(Cipher.ENCRYPT_MODE, symmSK);
            }
            catch(InvalidKeyException ex) {
                symmKey2 = new byte[symmKey2.length + 1];
                System.arraycopy(symmKey, 0, symmKey2, 0, symmKey2.length);
                if(symmKey2.length < symmKey.length)
                    continue;
            }
            break;
        }
        
        // zakodowanie wartosci wejsciowej 
        encValue = new BIT_STRING(symmCipher.doFinal(
            blockFormatting(
                (byte[])(byte[])privateKey.getValue(), 
                symmCipher.getBlockSize(), 
                true 
            )
        ));        
        
        // ustawienie parametrow
        byte[] iv = symmCipher.getIV();
        // getIV returns null for modes without an IV. symmAlg is then stored without a parameter,
        // and the decrypt side initialises without one.
        if(iv != null) {
            // Cloning keeps the caller's AlgorithmID unchanged; the IV goes onto the copy only.
            symmAlg = (AlgorithmID)symmAlg.clone();
            symmAlg.setParameter(new OCTET_STRING(iv));
        }
        setSymmAlg(symmAlg);
        // Records the DH route. encSymmKey is not written, because the receiver derives the key
        // again from its DH keys.
        setKeyAlg(AlgorithmID.dhKeyAgreement);
    }

/**
 * Performs named operation on supplied data. If encryption is set, data is formatet
 * to suit block cipher. Otherwise, returned is fragment of supplied data.
 * @param  value                    data to be formatted
 * @param  blockSize                block size
 * @param  encryption               specifies type of operation 
 * @return                          formated data
 */
    private byte[] blockFormatting(byte[] value, int blockSize, boolean encryption) {
        // Always appends between 1 and blockSize bytes, each holding the pad length, so an already
        // aligned input gains a full block. Example: 16 bytes with block 8 give 16 % 8 = 0, so
        // index becomes 8 and the result is 24 bytes, the last eight each 8.
        if(encryption) {
            int index = value.length % blockSize;
            if(index == 0)
                index = blockSize;
            else
                index = blockSize - index;
            byte[] unpaddedValue = new byte[value.length + index];
            System.arraycopy(value, 0, unpaddedValue, 0, value.length);
            for(int i = value.length; i < unpaddedValue.length; i++)
                unpaddedValue[i] = (byte)index;
            return unpaddedValue;
        }
        else {
            // Only the last byte is read as the pad length; for example, 24 bytes ending in 4 give
            // 20 bytes back. A pad byte at least as large as the array, or one negative as a
            // signed byte (0x80 and above), returns null. A zero pad byte returns the whole array.
            int index = value.length - value[value.length - 1];
            if(index <= 0 || index > value.length)
                return null;
            byte[] unpaddedValue = new byte[index];
            System.arraycopy(value, 0, unpaddedValue, 0, unpaddedValue.length);
            return unpaddedValue;
        }
    }
}
