/*
 * Checks the OIDs lookup in both directions (name to dotted number and back) and the Dates
 * conversions between epoch milliseconds, Date and GeneralizedTime.
 */
package pl.pelritec.pki.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import iaik.asn1.GeneralizedTime;

import java.util.Date;

import org.junit.Test;

public class OIDsDatesTest {

    @Test
    public void oidsBothWays() {
        assertEquals("1.3.6.1.5.5.8.1.2", OIDs.getOID("HMAC-SHA1"));
        assertEquals("PasswordBasedMac", OIDs.getOIDName("1.2.840.113533.7.66.13"));
        assertEquals("SHA256withRSA", OIDs.getOIDName("1.2.840.113549.1.1.11"));
        // An OID with no registered name must give null rather than throw.
        assertNull(OIDs.getOIDName("1.2.3.4"));
    }

    @Test
    public void generalizedTimeRoundTrip() throws Exception {
        // Cut to whole seconds because the GeneralizedTime round trip is only exact to the second;
        // 1709164800123 becomes 1709164800000, so the two Dates can compare equal.
        long now = System.currentTimeMillis() / 1000 * 1000;
        assertEquals(new Date(now), Dates.getDate(Dates.getGeneralizedTime(now)));
    }

    /** A GeneralizedTime as certificates carry it: hours 00-23, in UTC, ending in Z. */
    @Test
    public void standardGeneralizedTime() throws Exception {
        long midnight = 1709164800000L; // 2024-02-29 00:00:00 UTC
        assertEquals("20240229000000Z", Dates.getGeneralizedTime(midnight).getValue());
        // The test requires the trailing Z to be read as UTC, whatever the JVM's default time
        // zone.
        assertEquals(new Date(midnight), Dates.getDate(new GeneralizedTime("20240229000000Z")));
    }
}
