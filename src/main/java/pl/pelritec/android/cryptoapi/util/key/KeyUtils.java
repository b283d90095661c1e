package pl.pelritec.android.cryptoapi.util.key;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Operacje na kluczach
 * 
 */
public class KeyUtils {
	/** Spradza czy dwa klucze sa takie same. 
	 * 
	 * @param	key1
	 * @param	key2
	 * @return	true jesli klucze sa dentyczne. W innymprzypadku false
	 */
	public static boolean areSameKeys(Key key1, Key key2) {
		// Algorithm names must match before any type check. The type of key1 then decides which
		// fields are compared, and key2 must implement the same interface.
		if(key2 == null || !key1.getAlgorithm().equals(key2.getAlgorithm())) {
			return false;
		} else if(key1 instanceof SecretKey) {
			if(!(key2 instanceof SecretKey)) {
				return false;
			}
			// Secret keys are equal when their encoded bytes are equal.
			return Arrays.equals(key1.getEncoded(), key2.getEncoded());
		} else if(key1 instanceof RSAPublicKey) {
			if(!(key2 instanceof RSAPublicKey)) {
				return false;
			}
			if(!((RSAPublicKey)key1).getModulus().equals(((RSAPublicKey)key2).getModulus())) {
				return false;
			}
			if(!((RSAPublicKey)key1).getPublicExponent().equals(((RSAPublicKey)key2).getPublicExponent())) {
				return false;
			}
			return true;
		} else if(key1 instanceof RSAPrivateCrtKey) {
			if(!(key2 instanceof RSAPrivateCrtKey)) {
				return false;
			}
			if(!((RSAPrivateCrtKey) key1).getModulus().equals(
				((RSAPrivateCrtKey) key2).getModulus())) {
				return false;
			}
			if(!((RSAPrivateCrtKey) key1).getPublicExponent().equals(
				((RSAPrivateCrtKey) key2).getPublicExponent())) {
				return false;
			}
			return true;
		} else if(key1 instanceof DSAPublicKey) {
			if(!(key2 instanceof DSAPublicKey)) {
				return false;
			}
			DSAParams key1Params = ((DSAPublicKey)key1).getParams();
			DSAParams key2Params = ((DSAPublicKey)key2).getParams();
			if(!key1Params.getG().equals(key2Params.getG())) {
				return false;
			}
			if(!key1Params.getP().equals(key2Params.getP())) {
				return false;
			}
			if(!key1Params.getQ().equals(key2Params.getQ())) {
				return false;
			}
			if(!((DSAPublicKey)key1).getY().equals(((DSAPublicKey)key2).getY())) {
				return false;
			}
			return true;
		}
		// Key types not handled above are reported as different, even if they are identical.
		return false;
	}
	
	/**
	 * Metoda sprawdza, czy istona relacja 'cert maty'
	 * dla podanej pary kluczy (prywatny, publiczny). Dla kluczy prywatnych innych
	 * niz RSA i DSA zwraca true (== metoda isKeyPair(privateKey, publicKey, true))
	 * 
	 * @param	privateKey klucz prywatny
	 * @param	publicKey klucz publiczny
	 * @return	true jesli podane pary kluczy tworza 'cert mate'
	 */
	public static boolean isKeyPair(Key privateKey, Key publicKey)
	{
		return isKeyPair(privateKey, publicKey, true);
	}

	/**
	 * Metoda sprawdza, czy istona relacja 'cert maty' (podpis/weryfikacja)
	 * dla podanej pary kluczy (prywatny, publiczny)
	 * 
	 * @param	privateKey klucz prywatny
	 * @param	publicKey klucz publiczny
	 * @param	allowDisableChecking jesli true, dla kluczy prywatnych innych niz RSA i DSA zwraca true
	 * @return	true jesli podane pary kluczy tworza 'cert mate'
	 */
	public static boolean isKeyPair(Key privateKey, Key publicKey, boolean allowDisableChecking)
	{

        // With allowDisableChecking set, any private key other than RSA CRT or DSA passes
        // unchecked. With it cleared, such keys fall through to false.
        if(allowDisableChecking && !(privateKey instanceof RSAPrivateCrtKey || privateKey instanceof DSAPrivateKey)) {
			return true;
        } else if(privateKey instanceof RSAPrivateCrtKey) {
			if(!(publicKey instanceof RSAPublicKey)) {
				return false;
			}
			// An RSA pair matches when modulus and public exponent are equal.
			if(!((RSAPrivateCrtKey)privateKey).getModulus().equals(((RSAPublicKey)publicKey).getModulus())) {
				return false;
			}
			if( !(((RSAPrivateCrtKey)privateKey).getPublicExponent()
					.equals(((RSAPublicKey)publicKey).getPublicExponent()))) {
				return false;
			}
			return true;
		} else if(privateKey instanceof DSAPrivateKey) {
			if(!(publicKey instanceof DSAPublicKey)) {
				return false;
			}
			DSAParams privateParams = ((DSAPrivateKey)privateKey).getParams();
			DSAParams publicParams = ((DSAPublicKey)publicKey).getParams();
			// A DSA pair matches when the parameters G, P and Q are equal and Y equals G^X mod P.
			if(!privateParams.getG().equals(publicParams.getG())) {
				return false;
			}
			if(!privateParams.getP().equals(publicParams.getP())) {
				return false;
			}
			if(!privateParams.getQ().equals(publicParams.getQ())) {
				return false;
			}
			BigInteger x;
			try {
				x = ((DSAPrivateKey)privateKey).getX();
			} catch(UnsupportedOperationException e) {
				// X of a key kept on a token cannot be read; only G, P and Q can be compared.
				return true;
			}
			if(!privateParams.getG().modPow(x, privateParams.getP())
					.equals(((DSAPublicKey)publicKey).getY())) {
				return false;
			}
			return true;
		}
		return false;
	}
}
