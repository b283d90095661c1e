/*
 * Installs a delegating provider and the IAIK provider at the front of the JCA provider list and
 * removes them again. A shared static counter tracks users, so nested setup and cleanup calls
 * share one installation. getInstance creates a single shared manager and, on that first creation,
 * sets the CMS security provider. The providers stay installed until cleanupProviders has been
 * called once for every setupProviders call.
 */
package pl.pelritec.android.cryptoapi.provider;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.provider.delegate.DelegateProvider;

/**
 * Menadżer providerów  
 *
 */
public class ProviderManager {

    private final static Logger             log             = LoggerFactory.getLogger(ProviderManager.class.getSimpleName());

	private static ProviderManager			instance		= null;

	/**
	 * Static reference count shared across all instances: incremented by setupProviders and
	 * decremented by cleanupProviders.
	 */
	private static int						users			= 0;

	private Provider delegateProvider = null;
	private Provider iaikProvider = null;

	public ProviderManager() {
		this.delegateProvider = new DelegateProvider();
		this.iaikProvider = new IAIK();
	}

	public static synchronized ProviderManager getInstance() {
		if (instance == null) {
			instance = new ProviderManager();
			
			//Domyslnie ustawiamy w SecurityProvider UniSecurityProvider
			SecurityProvider.setSecurityProvider(new UniSecurityProvider());
		}
		return instance;
	}

	public synchronized void setupProviders() {
		// When nobody is using the providers, any registered ones with the same names are removed
		// first, so the installation below places this manager's own provider objects.
		if (users == 0) {
            log.debug("Przywracanie początkowego stanu listy providerów"); 
			//usuwamy wszystkie providery, których używamy
			Provider[] providers = Security.getProviders();
			List<Provider> removalList = new ArrayList<Provider>();

			for (Provider p : providers) {
				if (p.getName().equals(delegateProvider.getName())) {
					removalList.add(p);
				}
				if (p.getName().equals(iaikProvider.getName())) {
					removalList.add(p);
				}
			}
			
			while (!removalList.isEmpty()) {
				Provider p = removalList.get(0);
				Security.removeProvider(p.getName());
				removalList.remove(0);
			}
		}

		log.debug("Instalowanie providerów DelegateProvider, IAIK, CryptoAPIProvider i XSec");
		
		users++;

        Provider[] providers;
        providers = Security.getProviders();
        boolean foundDelegateProvider = false;
        boolean foundIAIK = false;

        for (Provider p : providers) {
            if (p.getName().equals(delegateProvider.getName())) {
                foundDelegateProvider = true;
                continue;
            }

            if (p.getName().equals(iaikProvider.getName())) {
                foundIAIK = true;
                continue;
            }
        }
		
		log.debug("Instalowanie providerów:");
		log.debug("DelegateProvider: {}", BooleanUtils.toStringTrueFalse(!foundDelegateProvider));
		log.debug("IAIK: {}", BooleanUtils.toStringTrueFalse(!foundIAIK));
		// Position 1 is the highest priority. If both providers are missing, the delegate goes to
		// 1 and IAIK to 2; if only IAIK is missing, it goes to 1.
		int position = 1;
		if (!foundDelegateProvider) {
		    Security.insertProviderAt(delegateProvider, position++); 
		}
        if (!foundIAIK) {
        	
            Security.insertProviderAt(iaikProvider, position++);
        }

        if (log.isDebugEnabled()) {
            log.debug("Lista providerów po inicjalizacji:");
            Provider[] provs = Security.getProviders();
            for (int i = 0; i < provs.length; i++) {
                log.debug("["+i+"] " + provs[i]);
            }
        }
	}

	public synchronized void cleanupProviders() {
		users--;
		// Example: after two setupProviders calls the count is 2. The first cleanup leaves both
		// providers installed, and the second, reaching 0, removes them by name.
		if (users == 0) {
			log.debug("Usuwanie providerów DelegateProvider, IAIK, CryptoAPIProvider i XSec");
			Security.removeProvider(delegateProvider.getName());
			Security.removeProvider(iaikProvider.getName());

		}
	}
	
	/**
	 * Lists the names in preference order, with index 0 being the most preferred.
	 */
	public static void logProviders() {
	    log.debug("Lista Provider'ów:");
        Provider[] providers;
        providers = Security.getProviders();
        for (int idx = 0; idx < providers.length; idx++) {
            log.debug("[" +idx + "] " + providers[idx].getName());
        }
	}
	

}
