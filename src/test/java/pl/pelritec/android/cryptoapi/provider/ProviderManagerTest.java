/*
 * Expects setupProviders to put two providers at the front of the JCA list and to count repeated
 * calls. A second setup adds nothing, the first cleanup leaves both providers in place, and only
 * the second cleanup removes them.
 */
package pl.pelritec.android.cryptoapi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.Provider;
import java.security.Security;

import org.junit.Test;

/** Assumes that no other user holds the providers (every test class cleans up what it set up). */
public class ProviderManagerTest {

    @Test
    public void providerManagerSetsUpAndCleansUp() throws Exception {
        ProviderManager pm = ProviderManager.getInstance();
        pm.setupProviders();
        Provider[] providers = Security.getProviders();
        assertEquals("ProCertumDelegateProvider", providers[0].getName());
        assertEquals("IAIK", providers[1].getName());
        pm.setupProviders();
        assertEquals(providers.length, Security.getProviders().length);
        pm.cleanupProviders();
        assertEquals("IAIK", Security.getProviders()[1].getName());
        pm.cleanupProviders();
        assertNull(Security.getProvider("IAIK"));
        assertNull(Security.getProvider("ProCertumDelegateProvider"));
    }
}
