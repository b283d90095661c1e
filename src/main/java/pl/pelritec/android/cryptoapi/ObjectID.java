/*
 * Catalogue of OID constants for certificate extensions and signature attributes, plus two static
 * helpers. isOID checks that a string looks like an OID and can be DER-encoded as one.
 * getFriendlyName turns an OID into a localized label from the Messages resource bundle by testing
 * it against these constants, OIDs inherited from the IAIK base class and the purposes of
 * ExtendedKeyUsage. Unknown OIDs fall back to their short name, and neither helper keeps state
 * apart from the logger.
 */
package pl.pelritec.android.cryptoapi;

import iaik.asn1.DerCoder;
import iaik.x509.attr.attributes.Role;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa obsługi OID rozszerzeń i atrybutów certyfikatów 
 */
public class ObjectID extends iaik.asn1.ObjectID {

    /**
     * Logger named by the simple class name; isOID reports each rejected value through it at error
     * level.
     */
    private static final Logger log = LoggerFactory.getLogger(ObjectID.class.getSimpleName());
    /*
     * Rejestr przydzielonych OID
     */
    /**
     * Rozszerzenie: Identyfikator klucza podmiotu
     */
    public static final ObjectID subjectKeyIdentifier = new ObjectID("2.5.29.14", "subjectKeyIdentifier");
    /**
     * Rozszerzenie: Identyfikator klucza urzędu
     */
    public static final ObjectID authorityKeyIdentifier = new ObjectID("2.5.29.35", "authorityKeyIdentifier");
    /**
     * Rozszerzenie: Punkty dystrybucji listy CRL
     */
    public static final ObjectID cRLDistributionPoints = new ObjectID("2.5.29.31", "cRLDistributionPoints");
    /**
     * Rozszerzenie: Alternatywne nazwy podmiotu
     */
    public static final ObjectID subjectAltName = new ObjectID("2.5.29.17", "subjectAltName");

    /**
     * Identyfikator polityki
     */
    public static final ObjectID policyId = new ObjectID("1.2.840.113549.1.9.16.2.15", "policy-id");
    /**
     * Identyfikator URI
     */
    public static final ObjectID id_spq_ets_sqt_uri = new ObjectID("1.2.840.113549.1.9.16.5.1", "id-spq-ets-sqt-uri");
    public static final ObjectID id_spq_ets_sqt_unotice = new ObjectID("1.2.840.113549.1.9.16.5.2", "id-spq-ets-sqt-unotice");
    
    /**
     * Atrybut: certificateRefs
     */
    public static final ObjectID id_aa_ets_certificaterefs = new ObjectID("1.2.840.113549.1.9.16.2.21", "id-aa-ets-CertificateRefs");
    public static final ObjectID id_aa_ets_revocationRefs = new ObjectID("1.2.840.113549.1.9.16.2.22", "id_aa_ets_revocationRefs");
    public static final ObjectID id_aa_ets_certValues = new ObjectID("1.2.840.113549.1.9.16.2.23", "id_aa_ets_certValues");
    public static final ObjectID id_aa_ets_revocationValues = new ObjectID("1.2.840.113549.1.9.16.2.24", "id_aa_ets_revocationValues");
    public static final ObjectID id_aa_ets_escTimeStamp = new ObjectID("1.2.840.113549.1.9.16.2.25", "id_aa_ets_escTimeStamp");
    public static final ObjectID id_aa_ets_certCRLTimestamp = new ObjectID("1.2.840.113549.1.9.16.2.26", "id_aa_ets_certCRLTimestamp");
    public static final ObjectID id_aa_ets_archiveTimestamp = new ObjectID("1.2.840.113549.1.9.16.2.27", "id_aa_ets_archiveTimestamp");
    public static final ObjectID id_aa_ets_attrCertificateRefs = new ObjectID("1.2.840.113549.1.9.16.2.44", "id_aa_ets_attrCertificateRefs");
    public static final ObjectID id_aa_ets_attrRevocationRefs = new ObjectID("1.2.840.113549.1.9.16.2.45", "id_aa_ets_attrRevocationRefs");
    public static final ObjectID id_aa_ets_archiveTimestamp2 = new ObjectID("1.2.840.113549.1.9.16.2.48", "id_aa_ets_archiveTimestamp2");
    public static final ObjectID id_aa_ets_signerLocation = new ObjectID("1.2.840.113549.1.9.16.2.17", "id_aa_ets_signerLocation");
    public static final ObjectID id_aa_ets_signerAttr = new ObjectID("1.2.840.113549.1.9.16.2.18", "id_aa_ets_signerAttr");
    
    /**
     * Znacznik czasu na danych 
     */
    public static final ObjectID id_aa_ets_contentTimestamp = new ObjectID("1.2.840.113549.1.9.16.2.20", "id_aa_ets_contentTimestamp");
    
    public static final ObjectID id_aa_ets_commitmentType = new ObjectID("1.2.840.113549.1.9.16.2.16", "id_aa_ets_commitmentType");
    
    public static final ObjectID dvcsSigning = new ObjectID("1.3.6.1.5.5.7.3.10", "dvcsSigning");
    
    /**
     * Carries the same OID string as id_aa_ets_contentTimestamp under a different name;
     * getFriendlyName tests this constant, not that one.
     */
    public static final ObjectID contentTimestamp = new ObjectID("1.2.840.113549.1.9.16.2.20", "contentTimestamp");
    
    /**
     * Rozszerzenie: Podpisywane pliki
     */
    public static final ObjectID signedFile = new ObjectID("1.2.616.1.113527.3.1.1.3.1", "signedFile");
    /**
     * Rozszerzenie: Oświadczenie podpisującego
     */
    public static final ObjectID signersDeclaration = new ObjectID("1.2.616.1.113527.3.1.1.3.2", "signersDeclaration");
    
    public static final ObjectID experimentalIssuerAndSerialNumber = new ObjectID("1.2.840.113549.1.9.10", "experimentalIssuerAndSerialNumber");
    
    public static final ObjectID signedFilename = new ObjectID("1.2.616.1.113615.20.10.10.10", "signedFilename");
    
    
    public ObjectID() {
    }

    public ObjectID(String oid, String name, String shortName) {
        super(oid, name, shortName);
    }

    public ObjectID(String oid, String name) {
        super(oid, name);
    }

    public ObjectID(String oid) {
        super(oid);
    }
 
    
    /**
     * Returns false for null, empty or whitespace-only input and for values whose first or last
     * character is not a digit, then accepts only values that IAIK can build and DER-encode; for
     * example "1.2.840" passes both steps and yields true, while "1.2." fails the last-character
     * test and ".5" fails the first.
     */
    public static boolean isOID(final String value) {
        boolean valid = false;
        if (!StringUtils.isBlank(value)) {
            try {
                // Integer.parseInt on a single character throws NumberFormatException for any
                // non-digit such as '.', which the catch below turns into false.
                int firstDigit = Integer.parseInt(String.valueOf(value.charAt(0)));
                if (firstDigit < 0 || firstDigit > 9) {
                    log.error("Niepoprawny OID: " + value);
                    return valid;
                }
                
                int lastDigit = Integer.parseInt(String.valueOf(value.charAt(value.length() - 1)));
                if (lastDigit < 0 || lastDigit > 9) {
                    log.error("Niepoprawny OID: " + value);
                    return valid;
                }
                
            } catch (NumberFormatException ex) {
                log.error("Niepoprawny OID: " + value, ex);
                return valid;
            }
            
            try {
                // Only NumberFormatException is caught here; any other exception thrown by the
                // constructor or the encoder reaches the caller instead of producing false.
                iaik.asn1.ObjectID oid = new iaik.asn1.ObjectID(value);
                // test kodowania OID
                @SuppressWarnings("unused")
                byte[] derValue = DerCoder.encode(oid);
                valid = true;
            } catch (NumberFormatException ex) {
                log.error("Niepoprawny OID: " + value, ex);
            } 
        }
        
        return valid;
    }
    
    
    public static String getFriendlyName(final iaik.asn1.ObjectID oid) {
        return getFriendlyName(oid, Locale.getDefault());
    }

    
    /**
     * Picks a label by testing the OID against a fixed sequence of known identifiers, where the
     * first match wins and its Polish text is the resource key looked up in the bundle for the
     * given or default locale.
     */
    public static String getFriendlyName(final iaik.asn1.ObjectID oid, Locale locale) {
        //TODO: zapewnić pobieranie właściwego folderu (en vs pl)
        ResourceBundle labels = ResourceBundle.getBundle("pl/pelritec/procertum/Messages", locale == null ? Locale.getDefault() : locale);
        
        // A null oid throws NullPointerException here.
        if (oid.equals(subjectKeyIdentifier)) {
            return labels.getString("Identyfikator klucza podmiotu"); 
        } else if (oid.equals(authorityKeyIdentifier)) {
            return labels.getString("Identyfikator klucza urzędu"); 
        } else if (oid.equals(SubjectDirectoryAttributes.oid)) {
            return labels.getString("Dodatkowe atrybuty podmiotu"); 
        } else if (oid.equals(placeOfBirth)) {
            return labels.getString("Miejsce urodzenia");
        } else if (oid.equals(dateOfBirth)) {
            return labels.getString("Data urodzenia");
        } else if (oid.equals(emailAddress)) {
            return labels.getString("Adres poczty elektronicznej");
        } else if (oid.equals(Role.oid)) {
            return labels.getString("Pełniona rola");
        } else if (oid.equals(dvcsSigning)) {
            return labels.getString("Podpisywanie odpowiedzi DVCS");
        } else if (oid.equals(ocsp)) {
            return labels.getString("Podpisywanie odpowiedzi OCSP");
        } else if (oid.equals(subjectAltName)) {
            return labels.getString("Alternatywne nazwy podmiotu");
        } else if (oid.equals(gender)) {
            return labels.getString("Płeć");
        } else if (oid.equals(countryOfCitizenship)) {
            return labels.getString("Obywatelstwo (kraj)");
        } else if (oid.equals(countryOfResidence)) {
            return labels.getString("Miejsce zamieszkania (kraj)");
        } else if (oid.equals(title)) {
            return labels.getString("Stanowisko");
        } else if (oid.equals(contentTimestamp)) {
            return labels.getString("Znacznik czasu z danych");
        } else if (oid.equals(ExtendedKeyUsage.serverAuth)) {
            return labels.getString("Uwierzytelnienie serwera");
        } else if (oid.equals(ExtendedKeyUsage.clientAuth)) {
            return labels.getString("Uwierzytelnienie klienta");
        } else if (oid.equals(ExtendedKeyUsage.codeSigning)) {
            return labels.getString("Podpisywanie kodu");
        } else if (oid.equals(ExtendedKeyUsage.emailProtection)) {
            return labels.getString("Bezpieczna poczta e-mail");
        } else if (oid.equals(ExtendedKeyUsage.timeStamping)) {
            return labels.getString("Znakowanie czasem");
        } else if (oid.equals(ExtendedKeyUsage.ocspSigning)) {
            return labels.getString("Podpisywanie odpowiedzi OCSP");
        } else if (oid.equals(ExtendedKeyUsage.smartCardLogon)) {
            return labels.getString("Logowanie karty inteligentnej");
        } else if (oid.equals(signedFilename)) {
            // Unlike the other branches, this key is the English constant name rather than Polish
            // text.
            return labels.getString("signedFilename");
        } else {
            // Unknown OIDs are not looked up in the bundle; the short name from the IAIK object is
            // returned as is, whatever the locale.
            return oid.getShortName();
        }
    }
}
