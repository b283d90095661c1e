/*
 * Property set that answers lookups from its own entries and its defaults chain first, and asks
 * the shared CommonProperties instance only when those give null; SignProperties and
 * VerifyProperties build on it.
 */
package pl.pelritec.android.cryptoapi;

import java.util.Properties;

import pl.pelritec.android.cryptoapi.internal.CommonProperties;

/**
 * Właściwości, które dla brakujących kluczy sięgają do CommonProperties.
 */
public class BaseProperties extends Properties {

    public BaseProperties() {
    }
    
    public BaseProperties(Properties defaults) {
        super(defaults);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String prop = super.getProperty(key);
        if (prop == null) {
            prop = CommonProperties.getInstance().getProperty(key, defaultValue);
        }
        
        return prop;
    }

    @Override
    public String getProperty(String key) {
        String prop = super.getProperty(key);
        if (prop == null) {
            prop = CommonProperties.getInstance().getProperty(key);
        }
        
        return prop;
    }

    /**
     * Overloads Hashtable.get(Object) rather than overriding it, so only calls with a String-typed
     * key reach this method; super.get also skips the defaults chain, unlike getProperty.
     */
    public Object get(String key) {
        Object obj = super.get(key);
        if (obj == null) {
            obj = CommonProperties.getInstance().getProperty(key);
        }
        
        return obj;
    }

    public void set(String key, Object value) {
        put(key, value);
    }
}
