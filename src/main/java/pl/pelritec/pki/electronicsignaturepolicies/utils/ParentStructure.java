package pl.pelritec.pki.electronicsignaturepolicies.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Klasa rodzic dla wszystkich struktur skłądajacych się z obiektów ASN1
 */
public abstract class ParentStructure implements ASN1Type
{
	/**
	 * Dekoduje strukturę ze strumienia in
	 * @param in strumień z zakodowaną strukturą
	 * @throws CodingException Problem z dekodowaniem
	 * @throws IOException Problem z dostępem do strumienia
	 */
	public void decode(InputStream in) throws CodingException, IOException
    {
        // Any other stream is wrapped so DerCoder reads from a DerInputStream. A stream that
        // already is one is used as is.
        if(!(in instanceof DerInputStream)) {
            in = new DerInputStream(in);
        }
		
        // Exactly one DER object is read and passed to the subclass's decode(ASN1Object), so
        // subclasses implement only the object form.
        ASN1Object obj = DerCoder.decode(in);
        decode(obj);
    }

	/**
	 * Zwraca strukturę w formacie DER
	 * @return struktura w formacie DER
	 * @throws CodingException Problem z kodowaniem
	 */
    public byte[] getEncoded() throws CodingException
    {
        // Encoding always goes through toASN1Object, so the component order there fixes the byte
        // layout.
        return DerCoder.encode(toASN1Object());
    }

	/**
	 * Dekoduje strukturę na podstawie obiektu ASN1Object
	 * @param seq obiekt ASN1Object zawierający dane
	 * @throws CodingException Problem z dekodowaniem
	 */
    public abstract void decode(ASN1Object seq) throws CodingException;

	/**
	 * Zwraca obiekt ASN1Object z danymi struktury
	 * @return obiekt ASN1Object z danymi struktury
	 * @throws CodingException Problem z kodowaniem
	 */
    public abstract ASN1Object toASN1Object() throws CodingException;
	
	/**
	 * Zwraca reprezentację stringową struktury
	 * @return reprezentacja stringowa struktury
	 */
	public abstract String toString();
}
