/*
 * Implements a signature service that chooses a real provider from the key at init time and
 * forwards every later call to a Signature obtained from it. engineInitSign or engineInitVerify
 * must run first. They create the delegate for the algorithm that the subclass constructor set.
 * The update, sign, verify and parameter calls all go to that delegate. Keys held on a PKCS#11
 * token use their token manager's provider, and any other key uses the installed provider
 * registered under the IAIK provider's name.
 */
package pl.pelritec.android.cryptoapi.provider.delegate;

import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.security.provider.IAIK;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DelegateSignature extends SignatureSpi {

    protected static final Logger log = LoggerFactory.getLogger(DelegateSignature.class.getSimpleName());

    /**
     * Algorithm name passed to Signature.getInstance; each concrete subclass sets it in its
     * constructor.
     */
    protected String algorithm;
    /**
     * Delegate that receives all forwarded calls; each init call replaces it, and it stays null
     * until the first init.
     */
    protected Signature signature;

    /**
     * A token key gets the provider of its own token manager, so the operation runs in the
     * provider bound to that token; any other key gets the default.
     */
    protected static Provider getDelegatedProvider(Key k) {
        log.debug("Szukanie dedykowanego security providera dla klucza typu: " + k.getClass().getName());
        if (k instanceof IAIKPKCS11Key) {
            Provider provider = ((IAIKPKCS11Key) k).getTokenManager().getProvider();
            String pName = provider.getName();
            log.debug("Znaleziono provider: " + pName);
            return provider;
        } else {
            String pName = new IAIK().getName();
            log.debug("Nie znaleziono providera. Zwracamy provider domyślny: " + pName);
            // Returns the instance installed in Security, looked up by name; the freshly created
            // IAIK object serves only to supply that name.
            return Security.getProvider(new IAIK().getName());
        }
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        log.debug("Wywołanie metody setParameter SPI");
        signature.setParameter(param, value);
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        log.debug("Wywołanie metody getParameter SPI");
        return signature.getParameter(param);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        log.debug("Wywołanie metody engineInitSign SPI");
        try {
            log.debug("Szukamy security providera dla przekazanego klucza");
            Provider provider = getDelegatedProvider(privateKey);
            // A new delegate replaces any earlier one, so initialising again with another key also
            // switches to that key's provider.
            signature = Signature.getInstance(algorithm, provider);
            signature.initSign(privateKey);
        } catch (NoSuchAlgorithmException ex) {
            // A provider lacking the algorithm is reported as InvalidKeyException, the checked
            // exception this SPI method declares.
            throw new InvalidKeyException(ex);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        log.debug("Wywołanie metody engineInitVerify SPI");
        try {
            log.debug("Szukamy security providera dla przekazanego klucza");
            Provider provider = getDelegatedProvider(publicKey);
            signature = Signature.getInstance(algorithm, provider);
            signature.initVerify(publicKey);
        } catch (NoSuchAlgorithmException ex) {
            throw new InvalidKeyException(ex);
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        log.debug("Wywołanie metody engineUpdate(byte) SPI");
        signature.update(b);
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset, int length) throws SignatureException {
        log.debug("Wywołanie metody engineUpdate(byte[] int, int) SPI");
        signature.update(bytes, offset, length);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        log.debug("Wywołanie metody engineSign SPI");
        return signature.sign();
    }

    @Override
    protected boolean engineVerify(byte[] signed) throws SignatureException {
        log.debug("Wywołanie metody engineVerify(byte[]) SPI");
        return signature.verify(signed);
    }

    /**
     * Concrete service registered by DelegateProvider; it only fixes the algorithm name and
     * inherits all behaviour.
     */
    public static class SHA1withRSA extends DelegateSignature {

        public SHA1withRSA() {
            log.debug("Tworzenie instancji DelegateSignature realizującej tworzenie i weryfikacje podpisu SHA1withRSA");
            algorithm = "SHA1withRSA";
        }
    }
}
