/*
 * Computes a keyed MAC over the DER encoding of a header and body held in a ProtectedPart and
 * keeps the result as a BIT_STRING. Call setHeader and setBody before getProtectionOnSecret,
 * because the MAC is taken over whatever protectedPart holds at that moment. toASN1Object returns
 * the last value computed or decoded.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.security.cipher.SecretKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

import pl.pelritec.pki.cryptomanager.CryptoManagerException;
import pl.pelritec.pki.cryptomanager.SecretSymmetricalKey;
import pl.pelritec.pki.util.OIDs;

public class PKIProtection implements ASN1Type
{
    private BIT_STRING pKIProtection;

    /**
     * Created fresh even when the object is built by decode, so a decoded instance holds no header
     * or body until the setters are called.
     */
    private ProtectedPart protectedPart = new ProtectedPart();

    public PKIProtection()
    {
        super();
    }


    public PKIProtection(ASN1Object pKIProtection) throws CodingException {
        decode(pKIProtection);
    }

    public void setHeader(PKIHeader header)
    {
        this.protectedPart.setHeader(header);
    }

    public void setBody(PKIBody body)
    {
        this.protectedPart.setBody(body);
    }


    /**
     * Derives the key from the secret and PBMParameter. Only the HMAC-SHA1 OID is accepted; any
     * other MAC returns null and leaves the stored protection unchanged. Library failures are
     * rethrown as CodingException.
     */
    public BIT_STRING getProtectionOnSecret(PBMParameter pBMParameter,
                                            byte[] secret) throws CodingException
    {
        Mac hMac = null;
        try
        {
            SecretSymmetricalKey secretSymmetricalKey = new SecretSymmetricalKey(secret, pBMParameter);
            SecretKey secretKey = secretSymmetricalKey.getSecretSymmetricalKey();

            String macOid = pBMParameter.getMac().getAlgorithm().getID();

            if (macOid.equals(OIDs.getOID("HMAC-SHA1"))) {
                hMac = Mac.getInstance("HMAC/SHA");
            }

            if (hMac == null) {
                return null;
            }

            hMac.init(secretKey);
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw new CodingException(ex.getMessage());
        }
        catch(CryptoManagerException ex)
        {
            throw new CodingException(ex.getMessage());
        }
        catch(IOException ex)
        {
            throw new CodingException(ex.getMessage());
        }
        catch(InvalidKeyException ex)
        {
            throw new CodingException(ex.getMessage());
        }


        // The MAC input is the DER-encoded ProtectedPart, so a verifier must encode the same
        // header and body to get matching bytes.
        byte[] protection = hMac.doFinal(DerCoder.encode(protectedPart.toASN1Object()));

        this.pKIProtection = new BIT_STRING(protection);
        return this.pKIProtection;
    }



    public ASN1Object toASN1Object() throws CodingException
    {
        // Null until getProtectionOnSecret succeeds or decode runs.
        return this.pKIProtection;
    }


    public void decode(ASN1Object pKIProtection) throws CodingException
    {
        // A value that is not a BIT_STRING fails here with ClassCastException.
        this.pKIProtection = (BIT_STRING) pKIProtection;
    }
}
