package pl.pelritec.android.cryptoapi.pdf;

import com.lowagie.text.Rectangle;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.pelritec.android.cryptoapi.SignatureInfo;
import pl.pelritec.android.cryptoapi.SignedDataReference;

/**
 * Klasa implementująca interfejs {@link pl.pelritec.android.cryptoapi.SignatureInfo} ,
 * zawierająca dodatkowe informacje dotyczące podpisu znajdującego się w podpisywanym dokumencie.
 * 
 */
public class PDFSignatureInfo implements SignatureInfo {

	private String id;
	private Date signingTime;
	private X509Certificate certificate;
	private List<byte[]> signatureTimeStamps;
	/**
	 * Held by reference and independent of signatureTimeStamps; setting one does not update the
	 * other.
	 */
	private byte[] firstTimeStamp;
	private List<SignedDataReference> signedDataReferences;

	private SignaturePosition signaturePosition;



	/**
	 * {@inheritDoc} W przypadku klasy {@link PDFSignatureInfo} zawsze zwraca null.
	 */

	@Override
	public String getContentFileName() {
		return null;
	}

    /**
     *  Zwraca listę podpisów kontrasygnujących, ponieważ dla formatu podpisu PDF jest zawsze pusta,
     *  zwraca pustą listę.
     *
     * @return Listę podpisów kontrasygnujących.
     */

	@Override
	public List<SignatureInfo> getCounterSignatures() {
		// This class never holds countersignatures, so the result is always empty and immutable.
		return Collections.emptyList();
	}

    /**
     * Zwraca pierwszy znacznik czasu.
     *
     * @return Tablica bajtów zawierającą pierwszy znacznik czasu.
     */

	@Override
	public byte[] getFirstTimeStamp() {
		return firstTimeStamp;
	}

    /**
     * Ustawia pierwszy znacznik czasu.
     *
     * @param firstTimeStamp Tablica bajtów zawierająca dane pierwszego znacznika czasu.
     */
	public void setFirstTimeStamp(byte[] firstTimeStamp) {
		this.firstTimeStamp = firstTimeStamp;
	}

    /**
     * Zwraca identyfikator podpisu.
     *
     * @return Identyfikator podpisu.
     */
	@Override
	public String getId() {
		return id;
	}

    /**
     * Ustawia identyfikator podpisu.
     *
     * @param id Identyfikator podpisu.
     */
	public void setId(String id) {
		this.id = id;
	}

    /**
     * Zwraca listę wartości OCSP.
     *
     * @return Lista wartości OCSP dla danego podpisu.
     */
	@Override
	public List<byte[]> getOCSPValues() {
		// The immutable empty list throws UnsupportedOperationException if a caller tries to add
		// to it, unlike the lazily created lists.
		return Collections.emptyList();
	}

    /**
     * Zwraca znaczniki czasu dla podpisu.
     *
     * @return Lista znaczników czasu dla podpisu.
     */

	@Override
	public List<byte[]> getSignatureTimeStamps() {
		// Created on first call so callers never get null. The stored list itself is returned, so
		// adding to it changes this object.
		if (signatureTimeStamps == null) {
			signatureTimeStamps = new ArrayList<byte[]>();
		}
		return signatureTimeStamps;
	}

    /**
     * Ustawia listę znaczników czasu dla podpisu.
     *
     * @param signatureTimeStamps Lista znaczników czasu.
     */
	public void setSignatureTimeStamps(List<byte[]> signatureTimeStamps) {
		// Keeps the caller's list reference. Passing null makes the next getter call replace it
		// with a new empty list.
		this.signatureTimeStamps = signatureTimeStamps;
	}

    /**
     * Zwraca listę referencji kontenerowych podpisu.
     *
     * @return Lista referencji kontenerowych podpisu.
     */

	@Override
	public List<SignedDataReference> getSignedDataReferences() {
		// Same lazy rule as the timestamp list: never null, and the returned list is live.
		if (signedDataReferences == null) {
			signedDataReferences = new ArrayList<SignedDataReference>();
		}
		return signedDataReferences;
	}

    /**
     * Ustawia liste referencji kontenerowych podpisu.
     *
     * @param signedDataReference Lista referencji kontenerowych podpisu.
     */
	public void setSignedDataReferences(List<SignedDataReference> signedDataReference) {
		this.signedDataReferences = signedDataReference;
	}

    /**
     * Zwraca czas podpisania dokumentu.
     *
     * @return Data podpisania dokumentu.
     */
	@Override
	public Date getSigningTime() {
		return signingTime;
	}

    /**
     * Ustawia datę podpisania dokumentu.
     *
     * @param signingTime Data podpisania dokumentu.
     */
	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

    /**
     * Zwraca listę znaczników czasu archiwizacji.
     * W przypadku formatu PDF->PAdES zawsze zwraca pustą listę.
     *
     * @return Lista znaczników czasu archiwizacji podpisu.
     */
	@Override
	public List<byte[]> getArchiveTimeStamps() {
		return Collections.emptyList();
	}

    /**
     * Ustawia pozycję podpisu w dokumencie.
     *
     * @param signaturePosition Pozycja podpisu w dokumencie.
     */
	public void setSignaturePosition(SignaturePosition signaturePosition) {
		this.signaturePosition = signaturePosition;
	}

    /**
     * Zwraca pozycję podpisu w dokumencie.
     *
     * @return Pozycja podpisu w dokumencie.
     */
	public SignaturePosition getSignaturePosition() {
		return signaturePosition;
	}

    /**
     * Zwraca certyfikat podpisu.
     *
     * @return Informacja o certyfikacie podpisu.
     */
	@Override
	public X509Certificate getCertificate() {
		return certificate;
	}

    /**
     * Ustawia certyfikat podpisu.
     *
     * @param certificate Informacja o certyfikacie podpisu.
     */
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

    /**
     * Klasa wewnętrzna {@link pl.pelritec.android.cryptoapi.pdf.PDFSignatureInfo},
     * zawierająca wszelkie informacje odnośnie pozycji na docelowym dokumencie, gdzie ma
     * nastąpić umieszczenie podpisu.
     *
     */
	public static class SignaturePosition {
		private final int page;
		private final Rectangle bounds;

		/**
		 * The array must hold at least five values: the page first, then the corners passed to
		 * Rectangle as lower-left x, lower-left y, upper-right x, upper-right y. Fewer values
		 * throw ArrayIndexOutOfBoundsException. The page is truncated toward zero, so 2.9f becomes
		 * page 2.
		 */
		SignaturePosition(float[] positions) {
			this.page = Float.valueOf(positions[0]).intValue();
			this.bounds = new Rectangle(
					positions[1],
					positions[2],
					positions[3],
					positions[4]);
		}

        /**
         * Zwraca numer strony podpisu.
         *
         * @return Numer strony podpisu.
         */
		public int getPage() {
			return page;
		}

        /**
         * Zwraca pozycję podpisu w dokumencie.
         *
         * @return Pozycja podpisu w dokumencie.
         */
		public Rectangle getBounds() {
			return bounds;
		}

		/**
		 * Uses the same two fields as equals, so equal positions give equal hashes. If a field is
		 * added to one method, add it to the other.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((bounds == null) ? 0 : bounds.hashCode());
			result = prime * result + page;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SignaturePosition other = (SignaturePosition) obj;
			if (bounds == null) {
				if (other.bounds != null)
					return false;
			} else if (!bounds.equals(other.bounds))
				return false;
			if (page != other.page)
				return false;
			return true;
		}

		@Override
		public String toString() {
			// The constructor always builds a new Rectangle and the field is final, so bounds is
			// never null here. The null branches in equals and hashCode only guard this rule.
			return String.format("Signature Position - Page: %d %s",page, bounds.toString());
		}
	}
}
