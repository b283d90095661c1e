/*
 * Helpers that turn DER-encoded ASN.1 data, handled with the IAIK ASN.1 classes, into plain values
 * and display text. getValueFromTLV strips the tag and length header from one complete TLV and
 * returns its content bytes. x500PrincipalToGeneralName re-parses a JDK X500Principal as an IAIK
 * GeneralName of the directory-name choice. decodeStringFromASN1HexString and
 * getAttributeValueString build readable strings from a hex-encoded ASN.1 string or sequence, and
 * from certificate attribute values. The methods are static and independent and share only the
 * logger, so they can be called in any order.
 */
package pl.pelritec.android.cryptoapi.util.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.attr.attributes.Role;

import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.util.HexUtil;

public class ASN1Utils {
    
    protected static final Logger log = LoggerFactory.getLogger(ASN1Utils.class.getSimpleName());
    
    /**
     * Odczytanie wartości z danej sekwencji ASN1 (TLV)
     * @param tlv wejściowa sekwencja
     * @return wyodrębniona wartość
     */
    public static byte[] getValueFromTLV(byte[] tlv) throws CodingException {
        
        // An empty array has no tag byte to read, so it is rejected before any indexing.
        if(tlv==null||tlv.length==0) {
            throw new IllegalArgumentException("tlv is null or empty");
        }

        int nSize = 0;
        // uTLVLenght counts the bytes not yet consumed and ends as the content length; it must
        // match the declared length exactly, so bytes trailing after the value make the input
        // invalid.
        int uTLVLenght = tlv.length;

        int nSizeFieldSize = 0;

        int bCount=0;
        int b = tlv[bCount];

        // A tag whose low five bits are all set uses the multi-byte tag form, which this parser
        // does not handle; only one-byte tags are accepted.
        if((b&0x1f)==0x1f){
            throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
        }

        // bCount now points at the first length byte, and the decrement below accounts for the tag
        // byte already consumed.
        b = tlv[++bCount];

        --uTLVLenght;
        // With the high bit set, the low seven bits give how many following bytes hold the length;
        // at most four are accepted, so the big-endian result fits in an int.
        if ((b & 0x80) != 0) { //dlugi format
            if ((b & 0x80) == 0) {
                throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
            } else {

                nSizeFieldSize = (b & 0x7f);
                if ((nSizeFieldSize > 4) || (nSizeFieldSize > uTLVLenght)) {
                    throw new CodingException("Invalid DER");
                }
                --uTLVLenght;
                // Consumes the count byte and moves to the first length byte.
                b = tlv[++bCount];

                for (int i = 0; i < nSizeFieldSize; ++i) {
                    if (i != 0) {
                        nSize = nSize << 8;
                    }
                    // Java bytes are signed, so a length byte such as 0x80 arrives as -128;
                    // masking with 0xff restores 128 before it is OR-ed into the low eight bits.
                    if (b < 0) {
                        b &= 0xff;
                    }
                    nSize |= b;
                    --uTLVLenght;
                    // After the last length byte, this leaves bCount on the first content byte.
                    b = tlv[++bCount];
                }
                if (uTLVLenght == 0) {
                    throw new CodingException("Invalid DER");
                }

                // Example: 30 81 80 followed by 128 bytes has 131 bytes in total, leaving 128
                // after the tag, count and length bytes; nSize is 128, so the check passes and the
                // value starts at index 3.
                if (nSize != uTLVLenght) {
                    throw new CodingException("Invalid DER");
                }
            }
        } else { //krotki format
            // Short form: the length byte itself holds the content length (0 to 127). Example: 04
            // 03 41 42 43 has 5 bytes, 3 remain after the tag and length, which matches 0x03, and
            // 41 42 43 is copied from index 2.
            --uTLVLenght;
            if (uTLVLenght != (b & 0x7f)) {
                throw new CodingException("Invalid DER");
            }
            ++bCount;
        }

        // The checks above make tlv.length minus bCount equal uTLVLenght, so the copy fills the
        // array exactly; TLVs nested inside the content stay encoded.
        byte[] retValue = new byte[uTLVLenght];
        for (int i = bCount,j=0; i < (tlv.length); i++,j++) {
            retValue[j]=tlv[i];
        }

        return retValue;
    }
    
    

    /**
     * Kodowanie X500Principal jako GeneralName
     * @param x500Principal obiekt X500Principal który należy przekształcić
     */

    public static GeneralName x500PrincipalToGeneralName(X500Principal x500Principal) throws CodingException {
        if(x500Principal==null) {
                    throw new IllegalArgumentException("'x500Principal' mustn't be null");
                }
                
                // The DER encoding is handed straight to the IAIK Name parser, so the name is
                // carried over without passing through its string form.
                byte[] x500PrincBytes = x500Principal.getEncoded();
        
                Name name = new Name(x500PrincBytes);
                // directoryName selects the GeneralName choice that carries an X.500 distinguished
                // name.
                GeneralName gn = new GeneralName(GeneralName.directoryName, name);

        return gn;
    }
    
    /**
     * Decodes hex text into one ASN.1 value and returns its string content; a SEQUENCE yields its
     * string members joined by "; ", and any other result ends in CodingException.
     */
    public static String decodeStringFromASN1HexString(String hexString) throws CodingException {
        byte[] bytes = HexUtil.hexToBytes(hexString);
        ASN1Object obj = null;
        // A decoding failure is only logged, which leaves obj null so that the raw-bytes fallback
        // below runs.
        try {
            obj = (ASN1Object) DerCoder.decode(bytes);
        } catch(CodingException e) {
            log.error("",e);
        }
        
        if(obj==null) {
            // ponowna proba: surowe bajty opakowane jako TeletexString (tag 0x14)
            byte[] t61Bytes = ArrayUtils.addAll(new byte[]{0x14, (byte)bytes.length}, bytes);
            try {
                obj = (ASN1Object) DerCoder.decode(t61Bytes);
            } catch(CodingException e) {
                log.error("",e);
            }            
        }//if(obj==null)

        // A single string type returns its value directly; the cast assumes that getValue yields a
        // String.
        if(obj instanceof ASN1String) {
            ASN1String asn1String = (ASN1String)obj;
            return (String)asn1String.getValue();
        }

        if(obj instanceof SEQUENCE) {
            SEQUENCE seq = (SEQUENCE)obj;
            Enumeration e = seq.getComponents();
            StringBuilder sb = new StringBuilder();
            while(e.hasMoreElements()) {
                Object element = e.nextElement();
                if(element instanceof ASN1String) {
                    sb.append(((ASN1String)element).getValue());
                    // Components that are not strings are skipped, but the separator depends only
                    // on whether any component follows, so a string followed only by non-strings
                    // still gets a trailing "; ".
                    if(e.hasMoreElements()) {
                        sb.append("; ");
                    }
                }
            }//while(e.hasMoreElements())
            return sb.toString();
        }//if(obj instanceof SEQUENCE)

        // Reached when both decodes failed (obj is still null) or the decoded value is neither a
        // string nor a SEQUENCE.
        throw new CodingException("Error decoding ASN1String");
    }
    
    /**
     * Łagodna konwersja AttributeValue do String
     */
    public static String getAttributeValueString(AttributeValue value) throws CodingException {
        
        StringBuilder sb= new StringBuilder();
        // The attribute type OID selects how the value is rendered; each branch appends to sb, and
        // the final trim removes trailing line separators and spaces.
        ObjectID oid = value.getAttributeType();

        if(oid.equals(Role.oid)) {
            // The Role attribute is parsed into a role name and a role authority; each part that
            // is present becomes one labelled line, and a missing part is left out.
            Role role = new Role(value.toASN1Object());
            GeneralNames roleAuthority = role.getRoleAuthority();
            GeneralName roleName = (GeneralName) role.getRoleName();
            if(roleName!=null) {
                sb.append("Rola: "+roleName.getName().toString()+SystemUtils.LINE_SEPARATOR);
            }
            if(roleAuthority!=null) {
                sb.append("Wystawca roli: "+roleAuthority.toString()+SystemUtils.LINE_SEPARATOR);
            }
        }//if(oid.equals(Role.oid))
        else
            if(oid.equals(pl.pelritec.android.cryptoapi.ObjectID.gender)) {
                ASN1String gender = (ASN1String) value.toASN1Object();
                // Gender is matched case-insensitively against M and F; any other value gives a
                // fixed invalid-gender text instead of an exception. The line separator added
                // after the male text is removed by the final trim.
                if(gender.getValue().toString().equalsIgnoreCase("M")) {
                    sb.append("Mężczyzna"+SystemUtils.LINE_SEPARATOR);
                }
                else if(gender.getValue().toString().equalsIgnoreCase("F")) {
                    sb.append("Kobieta");
                }
                else {
                    sb.append("Nieprawidłowa płeć");
                }
            }//else if(oid.equals(pl.pelritec.android.cryptoapi.ObjectID.gender))
        else
            if(oid.equals(pl.pelritec.android.cryptoapi.ObjectID.countryOfCitizenship) || oid.equals(pl.pelritec.android.cryptoapi.ObjectID.countryOfResidence)) {

                try {
                    // If the value is not an ASN1String, the cast fails; the exception is logged
                    // and the generic ASN.1 text of the value is used instead.
                    ASN1String country = (ASN1String) value.toASN1Object();
                    sb.append(country.getValue().toString());
                } catch (Exception e) {
                    log.error("", e);
                    sb.append( value.toASN1Object().toString() );
                }

            }
        else 
            if(oid.equals(pl.pelritec.android.cryptoapi.ObjectID.placeOfBirth)) {
                try {
                    // Same fallback as for the countries: a value that is not a string is shown
                    // through its ASN.1 toString.
                    ASN1String utf8String = (ASN1String) value.toASN1Object();
                    sb.append(utf8String.getValue());
                } catch(Exception e) {
                    log.error("",e);
                    sb.append( value.toASN1Object().toString() );
                }
            }
            else {
                // For any other type, strings give their value, GeneralizedTime gives the toString
                // of its decoded value, and anything else uses the ASN.1 object's own text.
                ASN1Object obj = value.toASN1Object();
                if(obj instanceof ASN1String) {
                    ASN1String asn1String = (ASN1String)obj;
                    sb.append(asn1String.getValue());
                }
                else if(obj instanceof GeneralizedTime) {
                    GeneralizedTime gt = (GeneralizedTime) obj;
                    Object gtValue = gt.getValue();
                    sb.append(gtValue.toString());
                }
                else {
                    sb.append( value.toASN1Object().toString() );
                }
                
            }
        
        return sb.toString().trim();
    }
    
}
