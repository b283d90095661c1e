/*
 * Turns X.509 certificates into display strings and small values: subject and serial text, hex key
 * dumps, certificate policy qualifiers, basic constraints, Netscape type flags, CRL distribution
 * points, authority info access, key length, friendly names and role attributes. Methods that read
 * extensions first bring the certificate to the IAIK class with CertificateUtils.convert and then
 * call getExtension. Methods that read the subject or issuer go the other way: they turn IAIK
 * certificates into a factory-built certificate before taking its X500Principal. Most extension
 * readers log or swallow decode errors and return an empty string, null or an empty array instead
 * of throwing. The user-facing labels are fixed Polish texts, and the class keeps no state besides
 * its logger.
 */
package pl.pelritec.android.cryptoapi.util.cert;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.attributes.Role;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.netscape.NetscapeCertType;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.util.HexUtil;
import pl.pelritec.android.cryptoapi.util.asn1.ASN1Utils;
import pl.pelritec.android.cryptoapi.util.principal.PrincipalUtils;

public class CertificateInfoUtil
{
    private static final Logger log = LoggerFactory.getLogger(CertificateInfoUtil.class.getSimpleName());

    /**
     * Builds the subject DN formatted by PrincipalUtils.format, then the separator, then the label
     * Numer seryjny= and the spaced hex serial from getSerialNumberString. A null certificate
     * gives an empty string rather than an exception.
     */
    public static String getSubjectAndSerialNumberString(X509Certificate cert, String separator)
    {
        String result;
        if (cert == null)
        {
            result = "";
        }
        else
        {
            // An IAIK certificate is re-parsed through CertificateUtils.convert into a factory
            // certificate before its subject principal is read; other certificates are used as
            // given.
            if (cert instanceof iaik.x509.X509Certificate)
            {
                cert = CertificateUtils.convert((iaik.x509.X509Certificate) cert);
            }
            // Example: with separator ", " and serial 0x1A2B3, the text is the formatted DN
            // followed by ", Numer seryjny=" and the grouping of the padded digits 01A2B3.
            result =  PrincipalUtils.format(cert.getSubjectX500Principal(), separator) + separator + "Numer seryjny" + "=" + getSerialNumberString(cert);
        }
        return result;
    }

    /**
     * Uses ", " as the separator between DN and serial.
     */
    public static String getSubjectAndSerialNumberString(X509Certificate cert)
    {
        return getSubjectAndSerialNumberString(cert, ", ");
    }

    /**
     * Funkcja generuje łancuch zawierający informacje o DN oraz numer seryjnych
     * certyfikatu zawartych w danym zbiorze certyfikatów.
     *
     * @param certs
     *            zbiór certyfikatów, dla których generowane są informacje
     * @return łancuch z informacjami o DN oraz numer seryjnych certyfikatu zawartych
     *         w danym zbiorze certyfikatów
     */
    public static String getSubjectAndSerialNumberString(Collection<X509Certificate> certs)
    {
        // Wraps each certificate's text in brackets and joins the entries with "; " inside outer
        // brackets, for example [[A]; [B]]. An empty collection gives [] and a null collection
        // gives the literal text null. A null element becomes [] because the single-certificate
        // overload returns an empty string for it.
        if (certs != null)
        {
            StringBuilder res = new StringBuilder("[");

            boolean first = true;
            for (X509Certificate cert : certs)
            {
                // The first flag keeps the separator out of the first position only.
                if (!first)
                {
                    res.append("; ");
                }
                res.append("[" + getSubjectAndSerialNumberString(cert) + "]");
                first = false;
            }
            res.append("]");

            return res.toString();
        }
        else
        {
            return "null";
        }
    }

    /**
     * Unlike the string-building overloads, this one rejects a null certificate with
     * IllegalArgumentException instead of returning an empty string.
     */
    public static String getSerialNumberString(X509Certificate cert)
    {
        if (cert == null)
        {
            throw new IllegalArgumentException("cert is null");
        }

        BigInteger serial = cert.getSerialNumber();
        return getBigIntegerHexString(serial);
    }

    /**
     * Metoda dokonuje konwersji zadanego obiektu BigInteger do postaci Stringu. Postać wynikowa jest jest stringiem hexadecymalnym.
     * String ten dzielony jest na "sekcje" po dwie cyfry hex oddzielone spacjami. W przypadku, gdy kodowanie heksadecymalne zawiera liczbę znaków nieparzystą, wtedy
     * na lewo stringa dodawane jest zero.
     * @param bi wejściowy large integer
     * @return string hexadecymalny umieszczony w "sekcjach" puzielonych spacjami
     */
    public static String getBigIntegerHexString(BigInteger bi)
    {
        // Digits come from HexUtil.biToHex and are upper-cased before padding and grouping.
        String hexSerial = HexUtil.biToHex(bi).toUpperCase();
        // An odd digit count gets one leading zero so every group holds two digits: 0x1A2B3 gives
        // 1A2B3, which is padded to 01A2B3 before grouping.
        if (hexSerial.length() % 2 != 0)
        {
            //dodaj zero
            hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
        }
        return pl.pelritec.android.cryptoapi.util.StringUtils.addSpaces(hexSerial, 2);
    }

    /**
     * Metoda dla zadanego certyfikatu pobiera zakodowany klucz publiczny i zwraca go jako string hexadecymalny.
     * String ten dzielony jest na "sekcje" po dwie cyfry hex oddzielone spacjami. W przypadku, gdy kodowanie heksadecymalne zawiera liczbę znaków nieparzystą, wtedy
     * na lewo stringa dodawane jest zero.
     * W przypadku, gdy przekazany certyfikat ma wartość null, metoda zwraca pusty string.
     * @param cert certyfikat, którego wartość publicKey jest konwertowana
     * @return string hexadecymalny umieszczony w "sekcjach" puzielonych spacjami
     */
    public static String getPublicKeyString(X509Certificate cert)
    {
        String result;

        if (cert == null)
        {
            result = "";
        }
        else
        {
            // Works on the bytes from the key's getEncoded and then pads and groups them like
            // getBigIntegerHexString. Here upper-casing happens after spacing, which gives the
            // same text because spaces are not changed.
            String publicKey = HexUtil.bytesToHex(cert.getPublicKey()
                    .getEncoded());
            if (publicKey.length() % 2 != 0)
            {
                // dodaj zero
                publicKey = StringUtils.leftPad(publicKey, publicKey.length() + 1, '0');
            }
            result = pl.pelritec.android.cryptoapi.util.StringUtils.addSpaces(publicKey, 2).toUpperCase();
        }

        return result;
    }

    /**
     * Metoda wydobywa z wejściowego stringu informację z pol oznaczonych wejściowym stringiem filtrującym.
     * @param attrsFilter
     *          filtr, np. CN C
     * @param input
     *          string wejściowy, np. CN=Generator certyfikatu,C=PL
     * @return string wyjściowy, np. Generator certyfikatu, PL ; jest to wynik dla powyższych przykładowych danych
     */
    @Deprecated
    public static String getAttributes(String attrsFilter, String input)
    {
        // A null filter or a null input returns an empty string.
        if ((attrsFilter==null) || (input==null))
        {
            return "";
        }

//        wyciagnij poszczegolne elemnty
        StringTokenizer stringTokenizer = new StringTokenizer(attrsFilter);
        // Filter names are split on whitespace, so "CN C" gives two names; a name listed twice
        // makes its matching value appear twice.
        List<String> attrs = new ArrayList<String>();
        while (stringTokenizer.hasMoreTokens())
        {
            attrs.add(stringTokenizer.nextToken());
        }

        // Splitting on commas means a value that itself holds a comma or an equals sign breaks
        // into pieces that fail the two-part check below and are logged and dropped. An input made
        // only of commas splits to an empty array and returns an empty string.
        String[] splitParams = input.split(",");
        if (splitParams.length<1)
        {
            return "";
        }

        StringBuffer result = new StringBuffer();

        // wyciagnij dane
        for (int i=0;i<splitParams.length;i++)
        {
            // Each piece must split into exactly a name and a value. Example: " C=PL" gives [" C",
            // "PL"]; the name is trimmed to C and compared case-insensitively, so the filter "c"
            // yields PL.
            String[] parts = splitParams[i].split("=");

            if (parts.length!=2)
            {
                log.error("Bad data format. Input='"+input+"'"+". Filter='"+Arrays.toString(attrs.toArray(new String[0])) + "'");
            }
            else
            {
                String attr = parts[0].trim();

                // The output follows the order of the input pairs, not the filter order. The value
                // is appended untrimmed, so "CN= Gen" contributes " Gen".
                for (int l=0;l<attrs.size();l++)
                {
                    String attrToFind = attrs.get(l);
                    if (attr.equalsIgnoreCase(attrToFind))
                    {
                        // Values after the first are separated by ", ".
                        if (result.length()>0)
                        {
                            // oddzielaj przecinkami
                            result.append(", ");
                        }
                        if (parts.length>0)
                        {
                            result.append(parts[1]);
                        }
                        else
                        {
                            result.append("");
                        }
                    }
                }
            }

        }

        return result.toString();
    }

    /**
     * Parses a comma-separated name=value string into a map without trimming, so in "CN=X, C=PL"
     * the second pair is stored under the key " C". Malformed pieces are logged and skipped, a
     * later duplicate name overwrites an earlier one, and a null input gives an empty map.
     */
    public static Map<String, String> getAttributesMap(String input)
    {
        Map<String, String> result = new HashMap<String, String>();

        if (input==null)
        {
            return result;
        }

        String[] splitParams = input.split(",");
        if (splitParams.length<1)
        {
            return result;
        }

        // wyciagnij dane
        for (int i=0;i<splitParams.length;i++)
        {
            String[] parts = splitParams[i].split("=");

            if (parts.length!=2)
            {
                log.error("Bad data format. Input='"+input);
            }
            else
            {
                result.put(parts[0], parts[1]);
            }

        }

        return result;
    }


    /**
     * Funkcja służy do pobierania wartości elementu PolicyQualifierUserNotice.
     *
     * @param cert Certyfikat.
     * @return wartość PolicyQualifierUserNotice
     * @throws CertificateException w przypadku błędu konwersji certyfikatu
     */
    public static String getPolicyQualifierUserNotice(X509Certificate cert) throws CertificateException
    {
        // A conversion failure propagates as CertificateException, so an unparseable certificate
        // throws instead of returning an empty string.
        iaik.x509.X509Certificate iaikCert  = CertificateUtils.convert(cert);

        V3Extension v3Extension = null;
        String result;
        try
        {
            // A decode failure leaves v3Extension null, which leads to the empty-string branch.
            v3Extension = iaikCert.getExtension(CertificatePolicies.oid);
        }
        catch (X509ExtensionInitException e)
        {
            // nie udało się pobrać rozszerzenia
        }

        if (v3Extension != null && v3Extension instanceof CertificatePolicies)
        {
            CertificatePolicies certificatePolices = (CertificatePolicies) v3Extension;

            PolicyInformation[] policyInformations = certificatePolices.getPolicyInformation();
            // Stays empty when no policy carries a user notice qualifier.
            result = "";
            // The break below leaves only the qualifier loop of the current policy. A user notice
            // found in a later policy therefore replaces one found in an earlier policy.
            for (int i = 0; i < policyInformations.length; i++)
            {
                PolicyInformation pi = policyInformations[i];

                PolicyQualifierInfo[] pqInfos = pi.getPolicyQualifiers();

                if (pqInfos != null)
                {
                    for (int j = 0; j < pqInfos.length; j++)
                    {
                        PolicyQualifierInfo pqInfo = pqInfos[j];

                        ObjectID oid = pqInfo.getPolicyQualifier();

                        if (oid.equals(ObjectID.id_pkix_unotice))
                        {
                            // jeśli to oid PolicyQualifierUserNotice i jest to sekwencja (best practice)
                            ASN1Object obj = pqInfo.getQualifierValue();
                            try
                            {
                                // Reads the explicit text, the last component of the notice, as a
                                // string. A notice holding only its reference leaves result
                                // unchanged, and a cast or decode failure stores the exception
                                // message instead.
                                int count = obj.countComponents();
                                // Worked cases: with count 2, component 1 is read; with count 1,
                                // component 0 is read only when it is not a SEQUENCE; with count
                                // 0, nothing is read.
                                if (count > 1 || (count == 1 && !obj.getComponentAt(0).isA(ASN.SEQUENCE)))
                                {
                                    ASN1String vs = (ASN1String) obj.getComponentAt(count - 1);
                                    result = (String)vs.getValue();
                                }

                                // Reached only without an exception. After a failure the loop goes
                                // on to the next qualifier of the same policy, which may overwrite
                                // the stored error message.
                                break;
                            }
                            catch (Exception e)
                            {
                                log.error("Błąd dekodowania PolicyQualifierInfo", e);
                                result = e.getMessage();
                            }
                        }
                    }
                }
            }
        }
        else
        {
            result = "";
        }

        return result;
    }

    /**
     * Pobiera element CPS URI z CertificatePolicies
     *
     * @param cert Certyfikat
     * @return element CPS URI z CertificatePolicies
     * @throws CertificateException w przypadku błędu konwersji certyfikatu
     */
    public static String getPolicyQualifierCPSURI(X509Certificate cert) throws CertificateException
    {
        // Follows the same lookup pattern as getPolicyQualifierUserNotice: conversion errors
        // throw, and an undecodable or absent extension gives an empty string.
        iaik.x509.X509Certificate iaikCert  = CertificateUtils.convert(cert);

        V3Extension v3Extension = null;
        String result;
        try
        {
            v3Extension = iaikCert.getExtension(CertificatePolicies.oid);
        }
        catch (X509ExtensionInitException e)
        {
            // nie udało się pobrać rozszerzenia
        }

        if (v3Extension != null && v3Extension instanceof CertificatePolicies)
        {
            CertificatePolicies certificatePolices = (CertificatePolicies) v3Extension;

            PolicyInformation[] policyInformations = certificatePolices.getPolicyInformation();
            result = "";
            for (int i = 0; i < policyInformations.length; i++)
            {
                PolicyInformation pi = policyInformations[i];

                PolicyQualifierInfo[] pqInfos = pi.getPolicyQualifiers();

                if (pqInfos != null)
                {
                    for (int j = 0; j < pqInfos.length; j++)
                    {
                        PolicyQualifierInfo pqInfo = pqInfos[j];

                        ObjectID oid = pqInfo.getPolicyQualifier();

                        // Takes the first CPS qualifier of each policy, and a later policy's CPS
                        // URI overwrites an earlier one.
                        if (oid.equals(ObjectID.id_pkix_cps))
                        {
                            result = pqInfo.getCPSuri();

                            break;
                        }
                    }
                }
            }
        }
        else
        {
            result = "";
        }

        return result;
    }

    /**
     * Funkcja służy do sprawdzenia rozszerzenia BasicConstraints certyfikatu.
     * W przypadku certyfikatu zawierającego to rozszerzenie, sprawdzane jest to czy podmiot certyfikatu jest
     * jednostką certyfikującą oraz jaka jest wartość atrybutu PathLenConstraint.
     * Jeśli certyfikat nie posiada rozszerzenia BasicConstraints funkcja zwraca łancuch pusty.
     *
     * @param cert Certyfikat.
     * @return łańcuch z informacjami o typie podmiotu oraz o pathLenConstraint certyfikatu.
     */

    public static String getBasicConstraintsString(iaik.x509.X509Certificate cert)
    {
        // Takes an IAIK certificate directly, so callers holding another certificate class must
        // convert it first.
        V3Extension bc = null;

        ObjectID oid = BasicConstraints.oid;

        try
        {
            bc = cert.getExtension(oid);
        }
        catch (X509ExtensionInitException e)
        {
            // A decode failure is logged and then handled like an absent extension, which returns
            // an empty string.
            log.error("", e);
        }
        String result;

        if (bc != null && bc instanceof BasicConstraints)
        {

            BasicConstraints bac = (BasicConstraints) bc;

            // Example: ca true with path length 0 gives "Typ podmiotu=UC, Warunki ograniczające
            // długości ścieżki=0", and ca false gives the Jednostka końcowa label instead.
            boolean hasAuth = bac.ca();

            Integer pathLen = bac.getPathLenConstraint();

            if (hasAuth == true)
            {
                result = "Typ podmiotu=UC, Warunki ograniczające długości ścieżki=";
            }
            else
            {
                result = "Typ podmiotu=Jednostka końcowa, Warunki ograniczające długości ścieżki=";
            }

            // Any negative path length is printed as Brak instead of the number.
            if (pathLen.intValue() < 0)
            {
                result += "Brak";
            }
            else
            {
                result += pathLen.toString();
            }
        }
        else
        {
            result = "";
        }
        return result;
    }

    /**
     * Funkcja służy do sprawdzenia rozszerzenia NetscapeCertType certyfikatu.
     * Zwracana wartość jest łańcuchem zawierającym atrybuty bitów rozszerzenia NetscapeCertType.
     * Jeśli certyfikat nie posiada takiego rozszerzenia zwracany jest łańcuch pusty
     *
     * @param cert Certyfikat
     *
     * @return łancuch z informacjami o bitach rozszerzenia NetscapeCertType.
     */

    public static String getNetscapeCertTypeString(iaik.x509.X509Certificate cert)
    {

        V3Extension v3Extension = null;

        ObjectID oid = NetscapeCertType.oid;

        // Collects the labels of the set flags in bit order; they are joined with ", " at the end.
        List<String> result = new ArrayList<String>();

        try
        {
            v3Extension = cert.getExtension(oid);
        }
        catch (X509ExtensionInitException e)
        {
            log.error("", e);
        }

        String value;

        if (v3Extension != null && v3Extension instanceof NetscapeCertType)
        {

            NetscapeCertType netscapeCertType = (NetscapeCertType) v3Extension;

            Integer certType = netscapeCertType.getCertType();

            // pelne 32 bity, aby pozycje znakow odpowiadaly bitom
            String certString = StringUtils.leftPad(Integer.toBinaryString(Integer.reverseBytes(certType)), 32, '0');

            // Integer.reverseBytes moves the lowest byte of certType to the top, and the padding
            // keeps its leading zeros, so character i is bit 7-i of that byte. Example: certType
            // 0x80 puts '1' at index 0 (SSL client label), and 0x40 puts it at index 1 (SSL server
            // label).
            if (certString.charAt(0) == '1')
            {
                result.add("Uwierzytelnianie klienta SSL");
            }
            if (certString.charAt(1) == '1')
            {
                result.add("Uwierzytelnianie serwera SSL");
            }
            if (certString.charAt(2) == '1')
            {
                result.add("S/MIME");
            }
            if (certString.charAt(3) == '1')
            {
                result.add("Podpisywanie obiektu");
            }
            if (certString.charAt(5) == '1')
            {
                result.add("SSL CA");
            }
            if (certString.charAt(6) == '1')
            {
                result.add("S/MIME CA");
            }
            if (certString.charAt(7) == '1')
            {
                result.add("Podpisywanie obiektu CA");
            }

            value = pl.pelritec.android.cryptoapi.util.StringUtils.join(result, ", ");
        }
        else
        {
            // An absent or undecodable extension gives an empty string.
            value = "";
        }
        return value;
    }

    /**
     * Funkcja służy do pobrania rozszerzenia CRLDistributionPoints. Zwracany łancuch zawiera wszystkie adresy
     * punktów dystrybucji CRL.
     * Jeśli certyfikat nie posiada takiego rozszerzenia zwracany jest łancuch pusty
     *
     * @param jcert Certyfikat
     * @return łancuch z adresami URL punktu dystrybucji CRL.
     */

    public static String getCRLDistributionPointsString(X509Certificate jcert)
    {
        V3Extension v3Extension = null;

        List<String> result = new ArrayList<String>();

        // Conversion failures and extension decode failures are both logged, and both end in an
        // empty string.
        try
        {
            iaik.x509.X509Certificate cert  = CertificateUtils.convert(jcert);

            v3Extension = cert.getExtension(CRLDistributionPoints.oid);
        }
        catch (X509ExtensionInitException e)
        {
            log.error("", e);
        }
        catch (CertificateException e)
        {
            log.error("", e);
        }

        if (v3Extension != null && v3Extension instanceof CRLDistributionPoints)
        {

            // Numbers the distribution points from 1 for the [n] headers.
            Integer count = 1;
            CRLDistributionPoints crlDistributionPints = (CRLDistributionPoints) v3Extension;
            Enumeration enumeration = crlDistributionPints.getDistributionPoints();
            while (enumeration.hasMoreElements())
            {
                result.add("[" + count + "]Punkt dystrybucji CRL");

                DistributionPoint distPoint = (DistributionPoint) enumeration.nextElement();

                // The CRL issuer name is listed only when the point has one.
                Name name = distPoint.getCrlIssuerName();
                if (name != null)
                {
                    result.add("Pełna nazwa: " + name.getName());
                }

                // Each URI entry carries a trailing newline, and all entries, headers included,
                // are joined with ",". One point with one URI gives "[1]Punkt dystrybucji
                // CRL,Adres URL=" followed by the URI and a newline.
                String[] crlUris = distPoint.getDistributionPointNameURIs();

                for (int i = 0; i < crlUris.length; i++)
                {
                    result.add("Adres URL=" + crlUris[i] + "\n");
                }
                count++;
            }

            return pl.pelritec.android.cryptoapi.util.StringUtils.join(result, ",");
        }
        else
        {
            return "";
        }
    }


    /**
     * Pobiera opis rozszerzenia AUTHORITY INFORMATION ACCESS
     *
     * @param cert certyfikat, ktorego opis dotyczy
     * @return opis AIA
     */
    public static String getAuthorityInfoAccessString(iaik.x509.X509Certificate cert)
    {
        // Builds a multi-line block per access description using the platform line separator. A
        // missing or undecodable extension yields an empty string.
        StringBuilder result = new StringBuilder();

        AuthorityInfoAccess authorityInfoAccess = null;
        try
        {
            authorityInfoAccess = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
        }
        catch (X509ExtensionInitException e)
        {
            log.error("", e);
        }
        if (authorityInfoAccess != null)
        {
            Enumeration accessDescriptions = authorityInfoAccess.getAccessDescriptions();

            int i = 1;
            while (accessDescriptions.hasMoreElements() == true)
            {
                result.append("[" + i + "]").append(SystemUtils.LINE_SEPARATOR);

                // Each description becomes [i], the access method and the URI. The two
                // access-method OIDs compared below get fixed Polish labels; any other OID is
                // shown as its dotted string.
                AccessDescription ad = (AccessDescription) accessDescriptions.nextElement();

                // metoda dostepu
                String soid = ad.getAccessMethod().getID();
                //dodaj tzw. friendly name
                if (soid.equals("1.3.6.1.5.5.7.48.1")==true)
                {
                    soid = "Protokół stanu certyfikatu online";
                }
                else
                {
                    if (soid.equals("1.3.6.1.5.5.7.48.2")==true)
                    {
                        soid = "Urząd certyfikacji - wystawca";
                    }
                }
                result.append("Metoda dostępu").append("=").append(soid).append(SystemUtils.LINE_SEPARATOR);
                // adres dostepu
                result.append("Adres URL").append("=").append(ad.getUriAccessLocation());

                // These two separators end the URI line and leave a blank line between entries.
                result.append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);

                i++;
            }

        }

        return result.toString();

    }

    /**
     * Takes the bit length of the IAIK RSA modulus or of the IAIK DSA prime p, so a 2048-bit
     * modulus gives 2048. Any other key class throws CertificateException.
     */
    public static int getPublicKeyLength(iaik.x509.X509Certificate cert) throws CertificateException
    {
        int bitLength;
        if (cert.getPublicKey() instanceof RSAPublicKey)
        {
            RSAPublicKey pk = (RSAPublicKey) cert.getPublicKey();
            bitLength = pk.getModulus().bitLength();
        }
        else if (cert.getPublicKey() instanceof DSAPublicKey)
        {
            DSAPublicKey pk = (DSAPublicKey) cert.getPublicKey();
            bitLength = pk.getParams().getP().bitLength();
        }
        else
        {
            throw new CertificateException("Nieprawidłowy typ klucza publicznego");
        }
        return bitLength;
    }

    /**
     * Converts an IAIK certificate to a factory certificate before reading the subject principal,
     * then applies getFriendlyName.
     */
    public static String getSubjectFriendlyName(X509Certificate cert)
    {
        if (cert instanceof iaik.x509.X509Certificate)
        {
            cert = CertificateUtils.convert((iaik.x509.X509Certificate) cert);
        }
        return getFriendlyName(cert.getSubjectX500Principal());
    }

    /**
     * Same as getSubjectFriendlyName but reads the issuer principal.
     */
    public static String getIssuerFriendlyName(X509Certificate cert)
    {
        if (cert instanceof iaik.x509.X509Certificate)
        {
            cert = CertificateUtils.convert((iaik.x509.X509Certificate) cert);
        }
        return getFriendlyName(cert.getIssuerX500Principal());
    }

    /**
     * Prefers the pseudonym values, prefixed with "Pseudonim: ", then the common name values, then
     * the whole DN from X500Principal.toString. Each fallback runs only when the previous result
     * is blank.
     */
    private static String getFriendlyName(X500Principal dn)
    {
        String ret = PrincipalUtils.getElementsValues(dn, ObjectID.pseudonym);
        if (StringUtils.isNotBlank(ret))
        {
            ret = "Pseudonim: " + ret;
        }
        if (StringUtils.isBlank(ret))
        {
            ret = PrincipalUtils.getElementsValues(dn, ObjectID.commonName);
        }
        if (StringUtils.isBlank(ret))
        {
            ret = dn.toString();
        }
        return ret;
    }

    /**
     * Wraps the JCA RSA key in the IAIK RSAPublicKey, encodes it and passes the encoding to
     * ASN1Utils.getValueFromTLV. An encoding error is logged and gives null.
     */
    public static byte[] getPkcs1PublicKeyV(X509Certificate cert)
    {
        // Throws ClassCastException for a non-RSA key.
        RSAPublicKey iaikRsaPK = new RSAPublicKey((java.security.interfaces.RSAPublicKey) cert.getPublicKey());

        byte[] valueFromTLV;
        try
        {
            valueFromTLV = ASN1Utils.getValueFromTLV(iaikRsaPK.encode());
        }
        catch (CodingException e)
        {
            log.error("", e);
            valueFromTLV = null;
        }
        return valueFromTLV;
    }

    /**
     * Wraps the key the same way as getPkcs1PublicKeyV but returns the full encode() output. A
     * non-RSA key fails the cast with ClassCastException.
     */
    public static byte[] getPkcs1PublicKeyTLV(X509Certificate cert)
    {
        RSAPublicKey iaikRsaPK = new RSAPublicKey((java.security.interfaces.RSAPublicKey) cert.getPublicKey());
        return iaikRsaPK.encode();
    }

    /**
     * Scans every Subject Directory Attributes value whose type is the Role OID and returns the
     * first role name found, as text. It returns null when the extension, a Role value or a role
     * name is absent. Any exception, including a failed conversion or a failed cast of the
     * extension, is logged and also gives null.
     */
    public static String getRoleName(X509Certificate cert)
    {
        String result = null;

        try
        {
            iaik.x509.X509Certificate iaikCrt = CertificateUtils.convert(cert);
            SubjectDirectoryAttributes sda = (SubjectDirectoryAttributes) iaikCrt.getExtension(SubjectDirectoryAttributes.oid);

            if (sda != null)
            {
                Attribute[] attrs = sda.getAttributes();

                for (int i = 0; i < attrs.length; i++)
                {
                    Attribute attr = attrs[i];

                    AttributeValue[] attrVals = attr.getAttributeValues();
                    for (int j = 0; j < attrVals.length; j++)
                    {
                        AttributeValue attrVal = attrVals[j];

                        if (attrVal.getAttributeType().equals(Role.oid))
                        {
                            Role role = new Role(attrVal.toASN1Object());

                            GeneralName roleName = role.getRoleName();
                            if (roleName != null)
                            {
                                return roleName.getName().toString();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("", e);
        }

        return result;
    }

    /**
     * Collects the role authority names of every Role value in the Subject Directory Attributes
     * extension, in attribute order. The list lives outside the try, so names gathered before an
     * exception are still returned. An absent extension gives an empty array.
     */
    public static String[] getRoleAuthorityNames(X509Certificate cert)
    {
        List<String> raNames = new ArrayList<String>();
        try
        {
            iaik.x509.X509Certificate iaikCrt = CertificateUtils.convert(cert);
            SubjectDirectoryAttributes sda = (SubjectDirectoryAttributes) iaikCrt.getExtension(SubjectDirectoryAttributes.oid);

            if (sda != null)
            {
                Attribute[] attrs = sda.getAttributes();

                for (int i = 0; i < attrs.length; i++)
                {
                    Attribute attr = attrs[i];

                    AttributeValue[] attrVals = attr.getAttributeValues();
                    for (int j = 0; j < attrVals.length; j++)
                    {
                        AttributeValue attrVal = attrVals[j];

                        if (attrVal.getAttributeType().equals(Role.oid))
                        {
                            Role role = new Role(attrVal.toASN1Object());

                            GeneralNames roleAuthority = role.getRoleAuthority();
                            if (roleAuthority != null)
                            {
                                Enumeration<GeneralName> names = roleAuthority.getNames();
                                while (names.hasMoreElements())
                                {
                                    GeneralName elem = names.nextElement();
                                    raNames.add(elem.getName().toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("", e);
        }

        return raNames.toArray(new String[0]);
    }

    /**
     * Formats the subject DN with ", " after converting IAIK certificates to a factory
     * certificate.
     */
    public static String getSubjectString(X509Certificate cert)
    {
        if (cert instanceof iaik.x509.X509Certificate)
        {
            cert = CertificateUtils.convert((iaik.x509.X509Certificate) cert);
        }
        return PrincipalUtils.format(cert.getSubjectX500Principal(), ", ");
    }

}
