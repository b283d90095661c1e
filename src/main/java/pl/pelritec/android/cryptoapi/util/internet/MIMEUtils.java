package pl.pelritec.android.cryptoapi.util.internet;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

/**
 * Zaiawansowane metody tworzenia opisów pól nagłówka MIME
 * 
 */
public class MIMEUtils {

	/**
	 * Pobiera nazwę pliku ze stringa zawierającego opis załącznika
	 * 
	 * @param	contentDesc	opis załącznika wejściowego
	 * @return	zwraca nazwę pliku (pole filename)
	 */
	public static String getContentDispositionFilename
		(String contentDesc)
	{
		// Null, empty or whitespace-only input gives null without reading any lines.
		if(StringUtils.isBlank(contentDesc)){
			return null;
		}

		LineIterator it = new LineIterator(new StringReader(contentDesc));
		while(it.hasNext()){
			String line = it.next();
			if(line.startsWith("Content-Disposition")){
				// Only the quoted form directly after "Content-Disposition: " matches. For
				// example, Content-Disposition: filename="a.txt" yields a.txt. The first matching
				// line wins, and the result is null if no line matches.
				Pattern p = Pattern.compile("Content-Disposition: filename=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(line);
				if(m.find()){
					return m.group(1);
				}
			}
		}
		return null;
	}

    /**
     * Tworzy opis podpisywanej treści
     *
     * Opis treści, jeśli zawiera znaki spoza ASCII, jest kodowany
     * przy użyciu kodowania ISO-8859-2
     *
     * Dodatkowo można wstawić opis treści podpisywanej wraz z jej typem.
     * Pola te mogą być także ustawione na null
     *
     * @param       filename                nazwa pliku
     * @param       contentType             typ treści podpisywanej, jesli nie podano to zostanie uzyty typ ogolny: octet-stream
     * @param       description             opis treści podpisywanej
     * @return      wstępnie przygotowany opis załącznika
     * @throws      IllegalArgumentException brak nazwy pliku (null)
     * @throws      EncoderException zwraca jeśli nie jest możliwe zakodowanie opisu treści.
     */
    public static String createMimeContentDescription(String filename, String contentType, String description)
            throws EncoderException
    {
	if (filename == null)
		throw new IllegalArgumentException("filename is null");

            List<Header> desc = new ArrayList<Header>();
            desc.add(new Header("MIME-Version","1.0"));
            // A null or blank type falls back to application/octet-stream, so a Content-Type
            // header is always present.
            if (StringUtils.isNotBlank(contentType)){
                    desc.add(new Header("Content-Type",contentType));
            } else if (StringUtils.isBlank(contentType)){
                    desc.add(new Header("Content-Type","application/octet-stream"));
            }
            desc.add(new Header("Content-Transfer-Encoding","binary"));


            if (StringUtils.isNotBlank(description)){
                    String encodedDesc = description;
                    // Q-encoding with ISO-8859-2 is applied only when the description holds a
                    // character outside printable ASCII. Plain text is kept as given.
                    if(!StringUtils.isAsciiPrintable(description)){
                            encodedDesc = new QCodec("ISO-8859-2").encode(description);
                    }
                    desc.add(new Header("Content-Description",encodedDesc));
            }

            String encodedFilename = filename;
            // The filename goes inside the quotes exactly as passed.
            desc.add(new Header("Content-Disposition","filename=\""+encodedFilename+"\""));

            return pl.pelritec.android.cryptoapi.util.StringUtils.join(desc, "\n");
    }
}
