/*
 * Models a certificate extension whose value is one BMPString naming a certificate template, tied
 * to the fixed OID built in the static block. toASN1Object hands out the held string, and init
 * replaces it with a parsed one. Every construction registers that OID with X509Extensions. The
 * no-arg constructor starts from "DomainController", which the string constructor then overwrites.
 */
package pl.pelritec.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Extensions;

public class CertificatTemplate extends V3Extension
{
    public static final ObjectID oid;

    private BMPString certificatTemplate = new CTBMPString();

    //---------------------------------------------------------------------------
    public CertificatTemplate()
    {
        super();
        certificatTemplate.setValue("DomainController");
        // Runs on every construction, not once, so the OID is mapped to this class in the library
        // registry as soon as any instance exists.
        X509Extensions.register(oid,CertificatTemplate.class);
    }

    //---------------------------------------------------------------------------
    public CertificatTemplate(String certTemplate)
    {
        this();
        // The default set by this() is discarded here and replaced by a string built from the
        // argument.
        certificatTemplate = new CTBMPString(certTemplate);
    }

    //---------------------------------------------------------------------------
    public String toString()
    {
        return certificatTemplate.toString();
    }

    //---------------------------------------------------------------------------
    public ASN1Object toASN1Object()
    {
        return certificatTemplate;
    }

    //---------------------------------------------------------------------------
    public void init(ASN1Object asn1object)
    {
        // A value of any other ASN.1 type fails here with ClassCastException.
        certificatTemplate = (BMPString)asn1object;
    }

    //---------------------------------------------------------------------------
    public int hashCode()
    {
        // Based only on the OID, so all instances share one hash code whatever template name they
        // hold.
        return oid.hashCode();
    }

    //---------------------------------------------------------------------------
    public ObjectID getObjectID()
    {
        return oid;
    }

    static
    {
        oid = new ObjectID("1.3.6.1.4.1.311.20.2","CertificatTemplate");
    }

    class CTBMPString extends BMPString
    {
        public CTBMPString()
        {
            super();
        }

        public CTBMPString(String str)
        {
            super(str);
        }

        /**
         * Widens each ASCII byte into a two-byte big-endian unit and stores the result directly as
         * the raw value; for example "DC" (0x44, 0x43) becomes 0x00 0x44 0x00 0x43.
         */
        public void setValue(Object obj)
        {
            byte[] in = Util.toASCIIBytes((String)obj);
            byte[] out = new byte[in.length*2];
            for (int i=0; i!=in.length; i++)
            {
                out[i*2] = (byte)(in[i]>>8);
                out[i*2+1] = in[i];
            }
            this.value = out;
        }
    }

}
