/*
 * Extends the IAIK extended key usage extension with a smart card logon OID and with static
 * helpers that turn arrays of OIDs into display names through ObjectID.getFriendlyName, keeping
 * the input order; ObjectID in turn compares OIDs against this class's inherited purpose constants
 * and smartCardLogon.
 */
package pl.pelritec.android.cryptoapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExtendedKeyUsage extends iaik.x509.extensions.ExtendedKeyUsage {

    public static final iaik.asn1.ObjectID smartCardLogon = new iaik.asn1.ObjectID("1.3.6.1.4.1.311.20.2.2", "Logowanie karty inteligentnej");

    public ExtendedKeyUsage() { 
        //nothing
    }
    
    public ExtendedKeyUsage(iaik.asn1.ObjectID oid) {
        super(oid);
    }

    public ExtendedKeyUsage(iaik.asn1.ObjectID[] oids) {
        super(oids);
    }

    /**
     * Parses each string into an IAIK OID and names it with the default locale; an empty array
     * gives an empty result.
     */
    public static String[] getDescriptions(String[] oids) {
        List<String> descriptions = new ArrayList<String>();
        for (int i = 0; i < oids.length; i++) {
            descriptions.add(ObjectID.getFriendlyName(new iaik.asn1.ObjectID(oids[i])));
        }
        
        return descriptions.toArray(new String[descriptions.size()]);
    }
    
    public static String[] getDescriptions(iaik.asn1.ObjectID[] oids) {
        return getDescriptions(oids, Locale.getDefault());
    }
    
    public static String[] getDescriptions(iaik.asn1.ObjectID[] oids, Locale locale) {
        // A null locale falls back to the default, so both overloads behave alike.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        
        List<String> descriptions = new ArrayList<String>();
        for (int i = 0; i < oids.length; i++) {
            descriptions.add(ObjectID.getFriendlyName(oids[i], locale));
        }
        
        return descriptions.toArray(new String[descriptions.size()]);
    }
}
