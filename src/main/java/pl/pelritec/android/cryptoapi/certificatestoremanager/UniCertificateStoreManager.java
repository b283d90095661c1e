package pl.pelritec.android.cryptoapi.certificatestoremanager;

import iaik.cms.CertificateIdentifier;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import pl.pelritec.android.cryptoapi.exception.PKIException;

/**
 * Interfejs do zarządzania magazynami certyfikatów. Ta klasa umożliwia zarządzanie
 * zarówno magazynami znajdującymi się na komputerze użytkownika, jak i magazynami
 * na np. kartach chipowych.
 * 
 * Wywołanie metody: reset() powoduje wyczyszczenie stron pamięci podręcznej oraz
 * ponowne wczytanie listy magazynów z dysku oraz magazynów niestandardowych.
 * W przypadku, kiedy ta lista jest pusta - tworzone są magazyny standardowe:
 * JKS, PKCS12 i BKS (Bouncy Castle Keystore) w przypadku systemu mobilnego.
 */
public interface UniCertificateStoreManager
{	
	/**
	 * Dodaje magazyn certyfikatów do listy magazynów zarządzanych
	 * przez CertificateStoreManager.
	 * Tak dodany magazyn nie jest traktowany jako magazyn certyfikatów
	 * kwalifikowanych.
	 * 
	 * @param keyStore
	 *            <code>KeyStore</code> - magazyn certyfikatów.
	 * @param alias
	 *            <code>String</code> - alias <code>KeyStore</code>
	 * @throws UniCertificateStoreManagerException.
	 */
	public abstract void addCertificateStore(KeyStore keyStore, String alias)
			throws UniCertificateStoreManagerException;

	/**
	 * Dodaje magazyn certyfikatów do listy magazynów zarządzanych
	 * przez CertificateStoreManager.
	 * Jeśli parametr <code>qualified</code> ma wartość <code>true</code> to
	 * magazyn uznawany jest za zawierający certyfikaty kwalifikowane.
	 * 
	 * @param keyStore
	 *            <code>KeyStore</code> - magazyn certyfikatów.
	 * @param alias
	 *            <code>String</code> - alias <code>KeyStore</code>
	 * @param qualified
	 *            <code>boolean</code> - czy magazyn zawiera certyfkaty kwalifikowane
	 *            (true) czy nie (false).
	 * @throws UniCertificateStoreManagerException.
	 */
	public abstract void addCertificateStore(KeyStore keyStore, String alias,
			boolean qualified) throws UniCertificateStoreManagerException;

	/**
	 * Dodaje podany certyfikat do pamieci podrecznej.
	 * 
	 * Zaleca sie stosowanie metody dla dodawania certyfikatow, ktorych nie ma
	 * standardowo w systemie i nie moga byc potrzebne w wiekszej liczbie dzialan.
	 * Jesli chcemy wyczyscic cache nalezy skorzystac z metody {@link #clearCertificateCache}.
	 * 
	 * @param certificate
	 *            Dodawany certyfikat.
	 * 
	 * @throws PKIException
	 */
	public abstract void addCertificateToCache(X509Certificate certificate)
			throws PKIException;

	/**
	 * Resetuje cache certyfikatow. Obecny cache zastapiony jest nowym.
	 */
	public abstract void clearCertificateCache();

	/**
	 * Sprawdza czy posiada certyfikat. Nie starta obliczajac scieżki certyfikacji.
	 * 
	 * @param certificate
	 *            certyfikat
	 * @return
	 *         <code>true<code> jeśli <code>certificate<code> znajduje się w którymś 
	 *         z magazynów certyfikatów, <code>false<code> wpp
	 * @throws PKIException
	 */
	public abstract boolean findCertificate(X509Certificate certificate)
			throws PKIException;

	/**
	 * Sprawdza czy posiada certyfikat. Nie starta obliczajac scieżki certyfikacji.
	 * 
	 * @param certificate
	 *            certyfikat
	 * @param qualified
	 *            true, jeżeli szukany certyfikat istnieje w magazynie
	 *            certyfikatów kwalifikowanych
	 * @return
	 *         <code>true<code> jeśli <code>certificate<code> znajduje się w którymś 
	 *         z magazynów certyfikatów, <code>false<code> wpp
	 * @throws PKIException
	 */
	public abstract boolean findCertificate(X509Certificate certificate,
			boolean qualified) throws PKIException;

	/**
	 * Finds a certificate by a CMS certificate identifier, the form a signed message uses to point
	 * at the signer's certificate. UniCertificateStoreManagerException extends PKIException, so a
	 * caller that catches PKIException handles both declared exceptions.
	 */
	public abstract X509Certificate getCertificate(
			CertificateIdentifier certificateIdentifier)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * Looks up by an authority key identifier, the extension in which a certificate names the key
	 * of its issuer. A match is therefore the issuer's certificate, not the certificate that
	 * carries the extension.
	 */
	public abstract X509Certificate getCertificate(
			AuthorityKeyIdentifier authorityKeyIdentifier)
			throws UniCertificateStoreManagerException, PKIException;
	
	/**
	 * Same lookup as the identifier-only overload, but the candidate certificates are supplied by
	 * the caller, as in the other availableCertificates overloads.
	 */
	public abstract X509Certificate getCertificate(
			Collection<X509Certificate> certificates,
			CertificateIdentifier certificateIdentifier)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * Authority key identifier lookup over caller-supplied candidates, for example the
	 * certificates carried inside a signed message.
	 */
	public abstract X509Certificate getCertificate(
			Collection<X509Certificate> certificates,
			AuthorityKeyIdentifier authorityKeyIdentifier)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * Metoda szuka i zwraca certyfikat o danym wystawcy i numerze seryjnym.
	 * 
	 * Jeśli nie znaleziono certyfikatu, zwracane jest <code>null<code>
	 * 
	 * @param lookforIssuer
	 *            <code>Principal</code> - wystawca certyfikatu
	 * @param serial
	 *            <code>BigInteger</code> - numer seryjny certyfikatu
	 * @return
	 *         <code>X509Certificate<code>
	 * @throws PKIException
	 */
	public abstract X509Certificate getCertificate(Principal lookforIssuer,
			BigInteger serial) throws PKIException;

	/**
	 * Metoda szuka i zwraca certyfikat o danym wystawcy i numerze seryjnym z datym kontekstem.
	 * 
	 * Jeśli nie znaleziono certyfikatu, zwracane jest <code>null<code>
	 * 
	 * @param availableCertificates dostępny kontekst certyfikatów
	 * @param lookforIssuer
	 *            <code>Principal</code> - wystawca certyfikatu
	 * @param serial
	 *            <code>BigInteger</code> - numer seryjny certyfikatu
	 * @return
	 *         <code>X509Certificate<code>
	 * @throws PKIException
	 */
	public abstract X509Certificate getCertificate(
			Collection<X509Certificate> availableCertificates,
			Principal lookforIssuer, BigInteger serial) throws PKIException;
	
	/**
	 * Metoda szuka i zwraca certyfikat na podstawie podanych bajtów
	 * z podanego kontekstu certyfikatów.
	 * 
	 * @param availableCertificates dostępny kontekst certyfikatów
	 * @param lookFor
	 *            <code>byte[]</code>
	 * @return
	 *         <code>X509Certificate<code>
	 * @throws PKIException
	 */
	public abstract X509Certificate getCertificate(
			Collection<X509Certificate> availableCertificates, byte[] lookFor)
			throws PKIException;

	/**
	 * Metoda szuka i zwraca certyfikat na podstawie podanych bajtów.
	 * 
	 * @param lookFor
	 *            <code>byte[]</code>
	 * @return
	 *         <code>X509Certificate<code>
	 * @throws PKIException
	 */
	public abstract X509Certificate getCertificate(byte[] lookFor)
			throws PKIException;

	/**
	 * Metoda zwraca <code>KeyStore<code> na podstawie podanego 
	 * aliasu magazynu certyfikatów.
	 * 
	 * Jeśli brak magazynu zwraca <code>null<code>
	 * 
	 * @param alias
	 *            - <code>String<code>
	 * @return
	 *         <code>KeyStore<code>
	 */
	public abstract KeyStore getCertificateStore(String alias);

	/**
	 * Metoda zwraca listę aliasów magazynów certyfikatów
	 * 
	 * @return
	 *         List<String>
	 */
	public abstract List<String> getCertificateStoreAliases();

	/**
	 * Metoda zwraca pełną listę certyfikatów odczytaną ze wszystkich
	 * magazynów certyfikatów
	 * 
	 * @return
	 *         Collection <X509Certificate>
	 */
	public abstract Collection<X509Certificate> getCertificates(String type)
			throws PKIException;

	/**
	 * Returns a collection because several certificates can share one subject name, such as a
	 * renewed certificate and its predecessor.
	 */
	public abstract Collection<X509Certificate> getCertificates(
			Principal subject) throws PKIException;

	/**
	 * Subject search over the given certificates.
	 */
	public abstract Collection<X509Certificate> getCertificates(
			Collection<X509Certificate> availableCertificates, Principal subject)
			throws PKIException;

	/**
	 * Zwraca ścieżkę certyfikacji certyfikatu.
	 * 
	 * @param certificate
	 *            certyfikat, dla którego szukana jest ścieżka certyfikacji.
	 * @return
	 *         <code>CertificationPath<code>.
	 * @throws PKIException
	 */
	public abstract CertificationPath getCertificationPath(
			X509Certificate certificate)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * Zwraca ścieżkę certyfikacji certyfikatu z podanego kontekstu certyfikatow.
	 * 
	 * @param availableCertificates Dostępny kontekst certyfikatów.
	 * @param certificate
	 *            certyfikat, dla którego szukana jest ścieżka certyfikacji.
	 * @return
	 *         <code>CertificationPath<code>.
	 * @throws PKIException
	 */
	public abstract CertificationPath getCertificationPath(
			Collection<X509Certificate> availableCertificates,
			X509Certificate certificate)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * Metoda zwraca ścieżkę certyfikacji budowaną na podstawie
	 * certyfikatów przesłanych w wiadomości podpisanej.
	 * 
	 * @param certColl
	 *            kolekcja certyfikatów z wiadomości CMSu
	 * @return <code>CertificationPath<code>
	 * @throws UniCertificateStoreManagerException
	 */
	public abstract CertificationPath getCertificationPathFromCollection(
			Collection<X509Certificate> certColl)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * Metoda zwraca ścieżkę certyfikacji wybranego certyfikatu
	 * budowaną na podstawie certyfikatów przesłanych w wiadomości
	 * podpisanej.
	 * 
	 * @param certColl
	 *            kolekcja certyfikatów z wiadomości CMSu
	 * @param cert
	 *            certyfikat dla którego ma zostać zbudowana ścieżka
	 * @return <code>CertificationPath<code>
	 * @throws UniCertificateStoreManagerException
	 */
	public abstract CertificationPath getCertificationPathFromCollection(
			Collection<X509Certificate> certColl, X509Certificate cert)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * Metoda szuka certyfikatu wystawcy danego certyfikatu oraz zwraca go
	 * 
	 * Jeśli nie odnaleziono certyfikatu wystawcy zwracany jest null
	 * 
	 * @param certificate
	 *            <code>X509Certificate<code> -
	 *            certyfikat, dla którego szukamy wystawcy
	 * @return
	 *         <code>X509Certificate<code> - certyfikat wystawcy
	 * @throws PKIException
	 */
	public abstract X509Certificate getIssuerCertificate(
			X509Certificate certificate)
			throws UniCertificateStoreManagerException, PKIException;

	/**
	 * Metoda szuka certyfikatu wystawcy w podanym kontekście certyfikatow oraz zwraca go.
	 * 
	 * Jeśli nie odnaleziono certyfikatu wystawcy zwracany jest null
	 *
	 * @param availableCertificates dostępny kontekst certyfikatów
	 * @param certificate
	 *            <code>X509Certificate<code> -
	 *            certyfikat, dla którego szukamy wystawcy
	 * @return
	 *         <code>X509Certificate<code> - certyfikat wystawcy
	 * @throws PKIException
	 */
	public abstract X509Certificate getIssuerCertificate(
			Collection<X509Certificate> availableCertificates,
			X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException;

	/**
	 * Metoda szuka w znanych magazynach certyfikatów
	 * klucz prywatny dla certyfikatu <code>certificate<code>.
	 * 
	 * @param certificate
	 *            <code>X509Certificate<code> certyfikat klucza prywatnego
	 * @param password - hasło do magazynu
	 * @return
	 *         <code>PrivateKey<code> klucz prywatny powiązany z certyfikatem,
	 *         null jeśli nie znaleziono
	 * @throws PKIException
	 */
	public abstract PrivateKey getPrivateKey(X509Certificate certificate, char[] password)
			throws PKIException;

	/**
	 * Metoda usuwa magazyn certyfikatów o podanym aliasie
	 * 
	 * @param alias
	 *            - <code>String<code>
	 */
	public abstract void removeCertificateStore(String alias);

	/**
	 * Metoda usuwa z pamięci wszystkie magazyny certyfikatów
	 */
	public abstract void removeCertificateStores();

	/**
	 * Powoduje wyczyszczenie pamieci podrecznej oraz ponowne wczytanie listy magazynow
	 * z dysku oraz magazynow niestandardowych.
	 * 
	 * W przypadku, kiedy ta lista jest pusta - tworzone sa magazyny standardowe:
	 * JKS, PKCS12 i BKS (Bouncy Castle Keystore).
	 * 
	 * @throws PKIException
	 */
	public abstract void reset() throws PKIException;

}
