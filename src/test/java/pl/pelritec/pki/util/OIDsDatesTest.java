package pl.pelritec.pki.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class OIDsDatesTest {

    @Test
    public void oidsBothWays() {
        assertEquals("1.3.6.1.5.5.8.1.2", OIDs.getOID("HMAC-SHA1"));
        assertEquals("PasswordBasedMac", OIDs.getOIDName("1.2.840.113533.7.66.13"));
        assertEquals("SHA256withRSA", OIDs.getOIDName("1.2.840.113549.1.1.11"));
        assertNull(OIDs.getOIDName("1.2.3.4"));
    }

    @Test
    public void generalizedTimeRoundTrip() throws Exception {
        long now = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(new Date(now), Dates.getDate(Dates.getGeneralizedTime(now)));
    }
}
