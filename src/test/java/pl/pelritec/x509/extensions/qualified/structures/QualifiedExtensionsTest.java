/*
 * Tests the SubjectAltName and SubjectDirectoryAttributes wrappers in two ways. First, each
 * wrapper's main must print its sample decoding and write nothing to System.err. Second, a value
 * built through the setters must survive a round trip: toASN1Object, DER encoding, decoding into
 * the IAIK extension class, then wrapping it again. runMain swaps both standard streams for UTF-8
 * buffers and always restores them. This keeps a failing main from leaving later tests writing
 * into a buffer.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.asn1.DerCoder;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.junit.Test;

public class QualifiedExtensionsTest {

    /** Runs the main and returns what it printed; a stack trace on System.err fails. */
    private static String runMain(Runnable main) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // Autoflush is on so every print is in the buffer before it is read back.
        System.setOut(new PrintStream(o, true, "UTF-8"));
        System.setErr(new PrintStream(e, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // This runs only after the real streams are back, so a failure reports normally. If main
        // throws, this check is skipped and the exception propagates instead.
        assertEquals("", e.toString("UTF-8"));
        return o.toString("UTF-8");
    }

    @Test
    public void subjectAlternativeNameFromDer() throws Exception {
        String printed = runMain(() -> SubjectAlternativeNameExtension.main(new String[0]));
        // The printed text is passed as the assertion message, so a failure shows what main
        // actually wrote. The GUID is expected as upper case hex.
        assertTrue(printed, printed.contains("user2@mail.example") && printed.contains("UPN.upn.UPN")
                && printed.contains("E28A6A7CE4CA4DB2BAD40B3B5394E132") && printed.contains("*** KONIEC ***"));

        SubjectAlternativeNameExtension s = new SubjectAlternativeNameExtension();
        s.setEmail("a@example.org");
        // A second setEmail adds rather than replaces: getEmails returns both addresses in the
        // order they were set.
        s.setEmail("b@example.org");
        s.setDns("www.example.org");
        s.setUri("http://example.org/");
        // Given as lower case hex; it comes back upper-cased.
        s.setGuid("e28a6a7ce4ca4db2bad40b3b5394e132");
        s.setUpn("user@example.org");
        SubjectAltName der = new SubjectAltName();
        // Encoding and decoding again makes the constructor read parsed structures rather than the
        // objects toASN1Object built.
        der.init(DerCoder.decode(DerCoder.encode(s.toASN1Object())));
        SubjectAlternativeNameExtension back = new SubjectAlternativeNameExtension(der);
        assertArrayEquals(new String[] { "a@example.org", "b@example.org" }, back.getEmails());
        assertEquals("www.example.org", back.getDns());
        assertEquals("http://example.org/", back.getUri());
        assertEquals("E28A6A7CE4CA4DB2BAD40B3B5394E132", back.getGuid());
        assertEquals("user@example.org", back.getUpn());
    }

    @Test
    public void subjectDirectoryAttributesFromDer() throws Exception {
        String printed = runMain(() -> SubjectDirectoryAttributesExtension.main(new String[0]));
        assertTrue(printed, printed.contains("Koluszki") && printed.contains("Prokurator generalny2")
                && printed.contains("*** KONIEC ***"));

        SubjectDirectoryAttributesExtension x = new SubjectDirectoryAttributesExtension();
        Date born = new Date(322000000000L);
        x.setGender("M");
        x.setDateOfBirth(born);
        // The non-ASCII letters check that the chosen utf8String type carries them intact.
        x.setPlaceOfBirth("Łódź");
        // The _asn1Type setters pick the string type used for encoding. The getter on the decoded
        // value reports the type found in the DER, so this must come back unchanged.
        x.setPlaceOfBirth_asn1Type("utf8String");
        x.setCountryOfCitizenships(new String[] { "PL", "DE" });
        x.setTitle("Dyrektor");
        x.setRole("http://example.org/role");
        x.setEmail("a@example.org");
        x.setEmail_asn1Type("ia5String");
        x.setTelephone("+48 1");
        SubjectDirectoryAttributes der = new SubjectDirectoryAttributes();
        der.init(DerCoder.decode(DerCoder.encode(x.toASN1Object())));
        SubjectDirectoryAttributesExtension back = new SubjectDirectoryAttributesExtension(der);
        assertEquals("M", back.getGender());
        assertEquals(born.getTime() / 1000, back.getDateOfBirth().getTime() / 1000); // milliseconds are not kept
        assertEquals("Łódź", back.getPlaceOfBirth());
        assertEquals("utf8String", back.getPlaceOfBirth_asn1Type());
        // Order and duplicates matter: the citizenships must come back as the same array, PL
        // before DE.
        assertArrayEquals(new String[] { "PL", "DE" }, back.getCountryOfCitizenships());
        assertEquals("Dyrektor", back.getTitle());
        assertEquals("http://example.org/role", back.getRole());
        assertEquals("a@example.org", back.getEmail());
        assertEquals("ia5String", back.getEmail_asn1Type());
        assertEquals("+48 1", back.getTelephone());
    }
}
