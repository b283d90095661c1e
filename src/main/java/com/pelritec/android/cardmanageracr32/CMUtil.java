package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.ArrayList;

/**
 * Klasa pomocnicza. Zawiera metody narzędzia.
 */
public class CMUtil {
	
	/**
	 * Metoda konwertuje string zawierający liczby szesnastkowe na dane binarne (tablicę bajtów).
	 * @param txt <p>dane szesnastkowe, które mają zostać przkonwertowane na dane binarne, format stringa:</p>
	 * 				<p><ul>
	 * 					 <li>Char			Definicja</li>
	 * 					 <li>[0..9]			liczby 0-9</li>
	 * 					 <li>[A..F]			liczby szesnastkowe</li>
	 * 					 <li>[a..f]			j/w</li>
	 * 					 <li>	 			spacja - separator</li>
	 * 					 <li>,				przecinek - separator</li>
	 * 					 <li>-				myślnik - separator</li>
	 * 					 <li>;				średnik - separator</li>
	 *				  </ul>
	 * 				</p>
	 * <p>
	 * Separatory są pomijane. Nieznany symbol spowoduje zwrócenie wartości
	 * {@code null} (format stringa jest nieprawidłowy).
	 * </p>
	 * <p>
	 * Jeżeli liczba cyfr szesnastkowych jest nieparzysta, {@code acceptNonParityString} określa
	 * czy metoda powinna uzupełnić dane o wiodące zero i zwrócić wynik, czy zwrócić {@code null}.
	 * </p>
	 * @param acceptNonParityString <p>rodzaj zachowania przy nieparzystej ilości cyfr szesnastkowych,
	 * 								{@code true} - dodanie wiodącego zera, {@code false} - zwrócenie
	 * 								wartości {@code null}</p> 
	 */
	public static byte[] txt2bin(String txt, boolean acceptNonParityString) {
		byte[] none = null;
		// Each input character yields at most one digit, so the input length is enough. A null txt
		// throws here.
		char[] hexDigits = new char[txt.length()];
		byte[] result = none;
		int i  = 0;
		int hexLen = 0;
		
		for (i = 0; i < txt.length(); i++) {
			switch (txt.toCharArray()[i]) {
			case ',':
			case ';':
			case '-':
			case ' ':
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				hexDigits[hexLen] = txt.toCharArray()[i];
				hexLen++;
				break;
			case 'A':
			case 'a':
				// Lowercase letters are stored as uppercase, so decoding below only has to handle
				// '0'-'9' and 'A'-'F'.
				hexDigits[hexLen] = 'A';
				hexLen++;
				break;
			case 'B': 
			case 'b':
				hexDigits[hexLen] = 'B';
				hexLen++;
			    break;
			case 'C':
			case 'c':
				hexDigits[hexLen] = 'C';
				hexLen++;
				break;
			case 'D':
			case 'd':
				hexDigits[hexLen] = 'D';
				hexLen++;
				break;
			case 'E': 
			case 'e':
				hexDigits[hexLen] = 'E';
				hexLen++;
				break;
			case 'F': 
			case 'f':
				hexDigits[hexLen] = 'F';
				hexLen++;	
				break;
			default:
				// Any character that is neither a digit nor a separator returns null, because
				// result is still null at this point.
				return result;
			}
		}
		
		// With an odd digit count a leading zero is added, so "ABC" becomes 0x0A 0xBC.
		if (hexLen % 2 == 1) {
			if (acceptNonParityString == false) {
				return none;
			}
			char[] templ = new char[hexLen + 1];
			
			templ[0] = '0';
			System.arraycopy(hexDigits, 0, templ, 1, hexLen);
			hexDigits = templ;
			hexLen++;
		}
		
		// Empty or separator-only input gives an empty array, not null.
		result = new byte[hexLen / 2];
			
		for (i = 0; i < result.length; i++)
		{
			if (hexDigits[i * 2] >= '0' && hexDigits[i * 2] <= '9') {
				result[i] = (byte)((hexDigits[i * 2] - '0') << 4);
			} else {
				// 'A'..'F' map to 10..15 before shifting into the high nibble.
				result[i] = (byte)(((hexDigits[i * 2] - 'A') + 10) << 4);
			}
			
			if (hexDigits[i * 2 + 1] >= '0' && hexDigits[i * 2 + 1] <= '9') {
				// The compound add wraps back to a byte, e.g. "F0" is 0xF0 and "7f" is 0x70 + 0x0F
				// = 0x7F.
				result[i] += (byte)(hexDigits[i * 2 + 1] - '0');
			} else {
				result[i] += (byte)((hexDigits[i * 2 + 1] - 'A') + 10);
			}
		}
		return result;
	}

	/**
	 * Metoda konwertuje dane binarne (tablicę bajtów) na dane w formacie szesnastkowym. Wynik zwracany 
	 * jest jako {@link String}.
	 * @param bin <p>tablica bajtów, która ma zostać przekonwertowana</p>
	 * @param spaceChar <p>separator używany do oddzielenia kolejnych bajtów w stringu</p>
	 */
	public static String bin2txt(byte[] bin, char spaceChar) {
		char[] chars;

		// A zero spaceChar means no separator. Otherwise one separator goes between bytes, giving
		// 3n-1 characters.
		if (spaceChar == 0 || bin.length == 0) {
			chars = new char[bin.length * 2];
		} else {
			chars = new char[bin.length * 3 - 1];
		}

		int templ = 0;
		
		for (int i = 0; i < bin.length; i++) {
			short bin_i = bin[i];
			// Converts the signed byte to 0..255, e.g. -1 becomes 255, so the nibbles below are 15
			// and 15.
			if (bin_i < 0) {
				bin_i += 256;
			}
			
			chars[templ] = (char)(bin_i / 16 + '0');
			if (chars[templ] > '9') {
				// Adding 7 skips the punctuation between '9' and 'A', so a nibble of 10 prints as
				// 'A'. The output is uppercase.
				chars[templ] += 7;
			}
			
			templ++;
			
			chars[templ] = (char) (bin_i%16+'0');
			if (chars[templ] > '9') {
				chars[templ] += 7;
			}
			
			templ++;
			
			// No separator follows the last byte, which matches the 3n-1 size.
			if (spaceChar != 0 && i != bin.length - 1) {
				chars[templ] = spaceChar;
				templ++;
			}
		}
		String str = new String(chars);
		return str;
	}

	/**
	 * Metoda dodaje spacje do szesnastkowego numeru seryjnego karty.
	 * @param sn <p>Numer seryjny karty, w formacie szesnastkowym, bez spacji.</p>
	 * <p>Format wyjściowy - co 4 cyfry są oddzielone spacją.</p>
	 */
	public static String spaceCardSerialNr(String sn) {
        String ret = sn;
        StringBuilder builder = new StringBuilder(ret);
        // Each insert shifts later characters right, so positions 4, 9 and 14 give
        // "0123456789ABCDEF" -> "0123 4567 89AB CDEF". Input of four or fewer characters is
        // unchanged, and digits past the sixteenth get no more spaces.
        if (builder.length() > 4)
            builder.insert(4, ' ');
        if (builder.length() > 9)
            builder.insert(9, ' ');
        if (builder.length() > 14)
            builder.insert(14, ' ');
        ret = builder.toString();
        return ret;
	}

	/**
	 * Metoda przekształca tablicę wartości logicznych w tablicę bajtów: kolejne wartości
	 * wypełniają bity bajtów, począwszy od najstarszego bitu.
	 * 
	 * @param bits	<p>tablica wartości true/false, które mają zostać przetworzone</p>
	 */
	public static byte[] bitString2bin(boolean[] bits)
	{
		ArrayList<Byte> bList = new ArrayList<Byte>();
		
		byte current = 0;
		for (int i=0; i < bits.length; i++)
		{
			if (bits[i]) {
				// The first bit of each group of eight is the most significant, e.g.
				// {true,false,true} -> 0xA0.
				current = (byte)((1 << (7 - i % 8)) | current);
			}
			
			// A byte is emitted after every eighth bit, then the accumulator restarts.
			if (i % 8 == 7) {
				bList.add(current);
				current = 0;
			}
		}
		
		// A partial final byte keeps its unused low bits zero. An empty input gives an empty
		// array.
		if (bits.length % 8 != 0) {
			bList.add(current);
		}

		
		byte[] returnValue = new byte[bList.size()];
		
		for (int i = 0; i < returnValue.length; i++)	{
			returnValue[i] = bList.get(i);	
		}

		return returnValue;
	}

	/**
	 * Metoda porównuje wybrane elementy dwóch tablic.
	 * @param arr1 {@code byte[]} pierwsza tablica do porównania
	 * @param arr1index {@code int} indeks od którego rozpoczyna się porównywanie w {@code arr1}
	 * @param arr2 {@code byte[]} druga tablica do porównania
	 * @param arr2index {@code int} indeks od którego rozpoczyna się porównywanie w {@code arr2}
	 * @param len {@code int} liczba elementów do porównania
	 */
	public static boolean byteArrayCmp(byte[] arr1, int arr1index,
			byte[] arr2, int arr2index, int len) {
		boolean matches = true;
		for (int i = 0; i < len; i++) {
			// Reaching past the end of either array counts as a mismatch rather than throwing.
			// When len <= 0 the result is true.
			if (arr1.length > arr1index + i
					&& arr2.length > arr2index + i
					&& arr1[arr1index + i] == arr2[arr2index + i]) {
				matches = true;
			} else {
				matches = false;
				break;
			}
		}
		return matches;
	}
	
	/**
	 * Metoda sprawdza orientację oraz rotację obecnie wyświetlanych ekranów i blokuje 
	 * zmianę orientacji oraz rotacji. Do weryfikacji rotacji używane są wartości zwracane przez 
	 * {@link android.view.Display#getRotation()}:
	 * <br />
	 * <br />
	 * {@link Surface#ROTATION_0}<br />
	 * {@link Surface#ROTATION_90}<br />
	 * {@link Surface#ROTATION_180}<br />
	 * {@link Surface#ROTATION_270}<br />
	 * 
	 * @param act
	 */
	public static void lockScreenOrientation(Activity act) {
		int orientation = act.getApplicationContext().getResources().getConfiguration().orientation;
		int rotation = act.getWindowManager().getDefaultDisplay().getRotation();
		
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Rotation together with the current orientation picks the fixed orientation, including
		// the reverse variants, that matches what is on screen, so locking does not flip the
		// display.
		if (rotation == Surface.ROTATION_0) {
			// Any orientation other than portrait or landscape leaves the requested orientation
			// unchanged.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (rotation == Surface.ROTATION_90) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {					
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {			
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (rotation == Surface.ROTATION_180) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {					
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {				
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		} else if (rotation == Surface.ROTATION_270) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {					
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {				
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}
	
	/**
	 * Odblokowuje możliwość zmiany orientacji oraz rotacji ekranu przeprowadzonej 
	 * za pomocą metody {@link CMUtil#lockScreenOrientation(Activity)}, zmiany te 
	 * zależą od ustawień urządzenia.
	 * 
	 * @param act {@code Activity}, którego orientacja oraz rotacja ekranu ma zostać odblokowana 
	 */
	public static void unlockScreenOrientation(Activity act) {
		// Switches to sensor-driven orientation instead of restoring what was requested before the
		// lock.
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
