/*
 * Models a certificate extension carrying one position-number string, identified by a fixed OID
 * from the static block. toASN1Object writes the string out as a PrintableString, and init reads
 * it back from the value of a parsed ASN.1 object. The string constructor and setPositionNumber
 * both reject null. Each construction registers the OID with X509Extensions, linking the class to
 * it in the library registry.
 */
package pl.pelritec.x509.extensions.qualified;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.x509.V3Extension;
import iaik.x509.X509Extensions;

public class QualifiedCertificatePositionNumber extends V3Extension
{
    public static final ObjectID oid;
    /**
     * Stays null after the no-arg constructor until init or setPositionNumber runs; toString and
     * getPositionNumber then return null.
     */
    private String positionNumber;

    //---------------------------------------------------------------------------
    public QualifiedCertificatePositionNumber()
    {
        super();
        X509Extensions.register(oid, QualifiedCertificatePositionNumber.class);
    }

    //---------------------------------------------------------------------------
    public QualifiedCertificatePositionNumber(String newPositionNumber)
    {
        // this() runs first, so the OID is already registered even when the null check below
        // throws.
        this();
        if (newPositionNumber == null)
        {
            throw new IllegalArgumentException(
                    "positionNumber can't be null");
        }
        this.positionNumber = newPositionNumber;
    }

    //---------------------------------------------------------------------------
    public String toString()
    {
        return positionNumber;
    }
    //---------------------------------------------------------------------------
    public ASN1Object toASN1Object()
    {
        return new PrintableString(positionNumber);
    }
    //---------------------------------------------------------------------------
    public void init(ASN1Object asn1object)
    {
        // Accepts any ASN.1 object whose value is a String, not only a PrintableString; a
        // non-string value throws ClassCastException.
        this.positionNumber = ((String)asn1object.getValue());
    }

    //---------------------------------------------------------------------------
    public int hashCode()
    {
        // Depends only on the OID, so every instance hashes alike whatever number it carries.
        return oid.hashCode();
    }
    //---------------------------------------------------------------------------
    public ObjectID getObjectID()
    {
        return oid;
    }
    //---------------------------------------------------------------------------
    static
    {
        oid = new ObjectID("1.2.616.1.113527.2.4.101",
                "QualifiedCertificatePositionNumber");
    }

    public String getPositionNumber()
    {
        return positionNumber;
    }
    //---------------------------------------------------------------------------
    public void setPositionNumber(String newPositionNumber)
    {
        // The same null rule as the constructor, so a value set through either path is never null.
        if (newPositionNumber == null)
        {
            throw new IllegalArgumentException(
                    "positionNumber can't be null");
        }
        this.positionNumber = newPositionNumber;
    }
}
