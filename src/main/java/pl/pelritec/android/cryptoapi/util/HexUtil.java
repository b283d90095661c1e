package pl.pelritec.android.cryptoapi.util;

import java.math.BigInteger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Klasa zawierająca przydatne narzędzia do obrobki hex-ów i bajtów.
 */
public class HexUtil {

	private HexUtil() {}
	
	/**
	 * Konwertuje przekazaną tablicę bajtów na hex.
	 *
	 * @param bytes - bajty do przekonwertowania
	 * @return Ciąg znaków w formacie HEX
	 */
	public static final String bytesToHex(byte[] bytes) {
        String s = new String(Hex.encodeHex(bytes));
        return s;
    }
		
	/**
	 * Konwertuje przekazany hex na tablicę bajtów.
	 *
	 * @param s - hex do przekonwertowania
	 * @return Tablica bajtów
	 * @throws IllegalArgumentException Gdy przekonwertowanie się nie powiedzie.
	 */
	public static final byte[] hexToBytes(String s) {
        try {
        	// jeśli s ma nieparzystą ilość znaków, 
        	//	uzupełniamy je początkowym 0
        	if (s.length() % 2 != 0) {
        		// Padding at the front keeps the value the same. For example "abc" becomes "0abc",
        		// which decodes to {0x0a, 0xbc}.
        		s = '0' + s;
        	}
			return Hex.decodeHex(s.toCharArray());
		} 
        catch (DecoderException e) {
			// The checked DecoderException becomes unchecked, and only its message is kept.
			throw new IllegalArgumentException("Can't decode hex string: " + e.getMessage());
		}
    }

	/**
	 * Pobiera BigInteger i zwraca ciąg znaków reprezentujący go w HEX-ie.
	 * @param bi big integer do przekonwertowania
	 * @return Ciąg znaków "bi" w postaci HEX.
	 */
	public static String biToHex(BigInteger bi) {
		// toByteArray gives two's complement with a sign byte where needed. For example 128 gives
		// "0080", and -1 gives "ff".
		return bytesToHex(bi.toByteArray());
	}
	
}
