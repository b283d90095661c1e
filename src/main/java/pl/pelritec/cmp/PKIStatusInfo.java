package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds a CMP status, optional free text and fail-info bits. It encodes as SEQUENCE { status,
 * statusString?, failInfo? }, and decode expects that same order.
 */
public class PKIStatusInfo implements ASN1Type {

	/**
	 * These constants mix two numbering spaces: status values (listed on the status field) and
	 * fail-info bit numbers for addFailInfo. Equal values such as ACCEPTED and BAD_ALG, both 0,
	 * belong to different fields.
	 */
	public static final int GRANTED_WITH_MODE = 1;
	
	public static final int ACCEPTED = 0;
	public static final int BAD_ALG = 0;
	public static final int BAD_MESSAGE_CHECK = 1;
	public static final int REJECTION = 2;
	public static final int WAITING = 3;
	public static final int REVOCATION_WARNING = 4;
	public static final int REVOCATION_NOTIFICATION = 5;
	public static final int KEY_UPDATE_WARNING = 6;
	public static final int WRONG_AUTHORITY = 6;
	public static final int CERT_CONFIRMED = 11;
	public static final int BAD_REQUEST = 2;
	public static final int BAD_TIME = 3;
	public static final int BAD_CERTID = 4;
	public static final int BAD_DATA_FORMAT = 5;
	public static final int INCORRECT_DATA = 7;
	public static final int MISSING_TIME_STAMP = 8;
	public static final int BAD_POP = 9;
	public static final int CERT_REVOKED = 10;
	public static final int WRONG_INTEGRITY = 12;
	public static final int BAD_RECIPIENT_NONCE = 13;
	public static final int TIME_NOT_AVAILABLE = 14;
	public static final int UNACCEPTED_POLICY = 15;
	public static final int UNACCEPTED_EXTENSION = 16;
	public static final int ADD_INFO_NOT_AVAILABLE = 17;
	public static final int BAD_SENDER_NONCE = 18;
	public static final int BAD_CERT_TEMPLATE = 19;
	public static final int SIGNER_NOT_TRUSTED = 20;
	public static final int TRANSACTION_ID_IN_USE = 21;
	public static final int UNSUPPORTED_VERSION = 22;
	public static final int NOT_AUTHORIZED = 23;
	public static final int SYSTEM_UNAVAIL = 24;
	public static final int SYSTEM_FAILURE = 25;
	public static final int DUPLICATE_CERT_REQ = 26;
	
	/**
	 * The value of STATUS can be one of the following:
	 * <ul>
	 * <li>{@link pl.pelritec.cmp.PKIStatusInfo#ACCEPTED}
	 * <li>{@link pl.pelritec.cmp.PKIStatusInfo#GRANTED_WITH_MODE}
	 * <li>{@link pl.pelritec.cmp.PKIStatusInfo#REJECTION}
	 * <li>{@link pl.pelritec.cmp.PKIStatusInfo#WAITING}
	 * <li>{@link pl.pelritec.cmp.PKIStatusInfo#REVOCATION_WARNING}
	 * <li>{@link pl.pelritec.cmp.PKIStatusInfo#REVOCATION_NOTIFICATION}
	 * <li>{@link pl.pelritec.cmp.PKIStatusInfo#KEY_UPDATE_WARNING}
	 * </ul>
	 */
	private INTEGER status = null;
	
	private PKIFreeText statusString;

	/**
	 * Object reprezentujący bity opisujące błąd i jest dostępny tylko w czasie 
	 * parsowania.
	 */
	private BIT_STRING failInfo;
	
	/**
	 * Po wypełnieniu zawiera te błędy, które wystąpiły.
	 */
	private boolean[] failInfoTab = new boolean[39];
	
	/**
	 * Leaves status null, and getStatus and toString need it set. The int constructor or decode
	 * sets it.
	 */
	public PKIStatusInfo(){}
	
	public PKIStatusInfo(int status){
		this.status = new INTEGER(status);
	}

	public PKIStatusInfo(ASN1Object asn1) throws CodingException{
		decode(asn1);
	}
	
	public void setStatusString(PKIFreeText statusString){
		this.statusString = statusString;
	}
	
	/**
	 * Ustawia wartość dla danego bitu w FailInfo. Pozostałe bity nie są zmieniane.
	 * Numery spoza zakresu 0..DUPLICATE_CERT_REQ są ignorowane.
	 * @param failNo numer bitu, który należy ustawić
	 */
	public void addFailInfo(int failNo){
		// Decode may still set bits up to 38, which is past DUPLICATE_CERT_REQ.
		if (failNo >= 0 && failNo <= PKIStatusInfo.DUPLICATE_CERT_REQ){
			failInfoTab[failNo] = true;
		}
	}
	
	/**
	 * Return the value of the status field.
	 */
	public int getStatus(){
		// Throws NullPointerException when status was never set. intValue keeps only the low 32
		// bits of a larger decoded value.
		return ((BigInteger)status.getValue()).intValue();
	}
	
	/**
	 * Return the value of the statusString field.
	 */
	public PKIFreeText getStatusString(){
		return statusString;
	}
	
	/**
	 * Zwraca tablicę int'ów, które identyfikują błędy zdefiniowane w pliku 
	 * PKIFailureInfo.properties. Jeżeli nie ustawiony został żaden bit w 
	 * failInfo to zwracana jest wartość null. Wartości te (identyfikujące błędy 
	 * ustawione w obiekcie PKIStatusInfo) na pozycjach tablicy występują po 
	 * sobie rosnąco.
	 */
	public int[] getFailInfo(){
		int[] codeTab;
		int failCount = 0;
		int i;
		// The first pass counts set bits so the result array has exactly that size. Example: bits
		// 1 and 9 set gives {1, 9}.
		for (i = 0; i < failInfoTab.length; i++){
			if(failInfoTab[i]){
				failCount++;
			}
		}
		if (failCount == 0){
			codeTab = null;
		}
		else{
			codeTab = new int[failCount];
			int currentCode = 0;
			for (i = 0; i < failInfoTab.length; i++){
				if(failInfoTab[i]){
					codeTab[currentCode] = i;
					currentCode++;
				}
			}
		}
		return codeTab;
	}
	
	/**
	 * Zwraca tablicę opisów błędów pobranych z pliku FailureInfoDesc.properties. 
	 * Wartości te (opisy) na pozycjach tablicy występują po sobie rosnąco na podstawie 
	 * wartości błędów definiujących te opisy.	
	 */	
	public String[] getFailInfoDesc(){
		int[] codeTab = getFailInfo();
		String[] descTab;
		if (codeTab == null || codeTab.length == 0){
			descTab = null;
		}
		else{
			// The bundle is loaded only when at least one bit is set. A set bit with no key in the
			// bundle makes getString throw MissingResourceException, and nothing here catches it.
			ResourceBundle failureInfoDesc = ResourceBundle.getBundle("pl.pelritec.cmp.FailureInfoDesc");
			descTab = new String[codeTab.length];
			for (int i = 0; i < codeTab.length; i++){
				descTab[i] = failureInfoDesc.getString(Integer.toString(codeTab[i]));
			}
		}
		return descTab;
	}

	/**
	 * 
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE pkiStatusInfo = new SEQUENCE();
		pkiStatusInfo.addComponent(status);
		if (statusString != null){
			pkiStatusInfo.addComponent(statusString.toASN1Object());
		}
		// failInfo is written only when at least one bit is set, so an empty bit set encodes as an
		// absent field.
		boolean setedAnyFail = false;
		for (int i = 0; i < failInfoTab.length; i++){
			if(failInfoTab[i]){
				setedAnyFail = true;
				break;
			}
		}
		if (setedAnyFail){
			pkiStatusInfo.addComponent(new BIT_STRING(failInfoTab));
		}
		return pkiStatusInfo;
	}

	/**
	 * 
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object pkiStatusInfo) throws CodingException {
		int i = 0;
		int size = pkiStatusInfo.countComponents();
		this.status = (INTEGER)pkiStatusInfo.getComponentAt(i++);
		// Optional fields are recognised by type, not by tag: a SEQUENCE here is read as
		// statusString and a BIT_STRING as failInfo. i advances only when statusString is present.
		if (i < size && pkiStatusInfo.getComponentAt(i) instanceof SEQUENCE){
			statusString = new PKIFreeText(pkiStatusInfo.getComponentAt(i++));
		}
		// Character j of the binary string maps to bit j, so "01" sets bit 1 (BAD_MESSAGE_CHECK).
		// Bits beyond the 39-slot table are ignored. Earlier bits are never cleared, so a second
		// decode adds to them.
		if (i < size && pkiStatusInfo.getComponentAt(i) instanceof BIT_STRING){
			failInfo = (BIT_STRING)pkiStatusInfo.getComponentAt(i);
			String binaryString = failInfo.getBinaryString();
			int maxFailLength = failInfoTab.length;
			if (binaryString.length() < maxFailLength){
				maxFailLength = binaryString.length();
			}
			for (int j = 0; j < maxFailLength; j++){
				if (binaryString.charAt(j) == '1'){
					failInfoTab[j] = true;
				}
			}
		}
	}

	/**
	 * @return String
	 */
	public String toString() {
		// Both bundles are loaded on every call. A missing key prints as "unknown (n)" instead of
		// throwing.
		ResourceBundle pKIFailureInfo = ResourceBundle.getBundle("pl.pelritec.cmp.PKIFailureInfo");
		ResourceBundle pKIStatus = ResourceBundle.getBundle("pl.pelritec.cmp.PKIStatus");
		StringBuffer sbStatus = new StringBuffer("\nstatus: ");
		int statusNo = getStatus();
		try{
			sbStatus.append(pKIStatus.getString(String.valueOf(statusNo)) + " (" + statusNo + ")");	
		} catch (MissingResourceException ex){
			sbStatus.append("unknown (" + statusNo + ")");	
		}
		StringBuffer sbStatusString = new StringBuffer("\nstatusString: ");
		if (statusString != null){
			sbStatusString.append(getStatusString().toString());
		}
		StringBuffer sbFailInfo = new StringBuffer("\nfailInfo:");
		// Fail info is printed only for decoded objects, because only decode sets failInfo. Bits
		// added with addFailInfo alone do not appear.
		if (failInfo != null){
			int[] codes = getFailInfo();
			// a decoded failInfo may have no bit set
			if (codes != null){
				for (int i = 0; i < codes.length; i++){
					try {
						sbFailInfo.append("\n" + pKIFailureInfo.getString(String.valueOf(codes[i])) + " (" + codes[i] + ")");
					} catch (MissingResourceException ex){
						sbFailInfo.append("\nunknown (" + codes[i] + ")");
					}
					
				}
			}
		}
		String string =  sbStatus.toString() + sbStatusString.toString() + sbFailInfo.toString();
		return string;
	}
}
