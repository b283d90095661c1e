/*
 * Holds an end entity's personal attributes, keyed by object identifier and limited by
 * addPersonalData to given name, surname, date of birth and place of birth, plus a map of national
 * identifier strings, and converts them to and from an ASN.1 SEQUENCE of two SEQUENCEs. Personal
 * entries are encoded through AttributeTypeAndValue, and national identifiers as pairs of
 * UTF8Strings. toASN1Object and the map constructor both require two non-null, non-empty maps via
 * checkMaps. decode resets both maps and rejects empty sequences. getPersonalData turns stored
 * ASN.1 values back into String or Date.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pl.pelritec.pki.util.Dates;
import pl.pelritec.pki.util.OIDs;

public class EEIdentityData implements ASN1Type
{
    /**
     * Identifiers are looked up by name through OIDs; these four are the only keys the
     * addPersonalData overloads accept.
     */
    public static final ObjectID NAME            = new ObjectID(OIDs.getOID("givenName"),     "givenName");
    public static final ObjectID SURNAME         = new ObjectID(OIDs.getOID("surname"),       "surname");
    public static final ObjectID DATE_OF_BIRTH   = new ObjectID(OIDs.getOID("dateOfBirth"),   "dateOfBirth");
    public static final ObjectID PLACE_OF_BIRTH  = new ObjectID(OIDs.getOID("placeOfBirth"),  "placeOfBirth");
    
    /**
     * Maps ObjectID to ASN1Object; addPersonalData stores only UTF8String or GeneralizedTime here,
     * while decode stores whatever AttributeTypeAndValue returns.
     */
    private Map personalData = new HashMap();
    /**
     * Maps identifier name to identifier value, both String, and each pair is encoded as two
     * UTF8Strings.
     */
    private Map nationalIdentifiers = new HashMap();
    
    public EEIdentityData()
    {
        super();
    }
    
    public EEIdentityData(ASN1Object aSN1Object) throws CodingException
    {
        super();
        this.decode(aSN1Object);
    }
    
    /**
     * Each value is cast to ASN1Object, which selects the checking overload of addPersonalData, so
     * a plain Date or String value here throws ClassCastException.
     */
    public EEIdentityData(Map aPersonalData, Map aNationalIdentifiers)
    {
        super();
        this.checkMaps(aPersonalData, aNationalIdentifiers);
        for(Iterator iter = aPersonalData.keySet().iterator(); iter.hasNext();)
        {
            ObjectID objectID = (ObjectID)iter.next();
            this.addPersonalData(objectID, (ASN1Object)aPersonalData.get(objectID));
        }
        for(Iterator iter = aNationalIdentifiers.keySet().iterator(); iter.hasNext();)
        {
            String id = (String)iter.next();
            this.addNI(id, (String)aNationalIdentifiers.get(id));
        }
    }
    
    /**
     * A later call with the same key replaces the earlier value; for example, DATE_OF_BIRTH with a
     * UTF8String fails the second check, while SURNAME with a GeneralizedTime fails the third.
     */
    public void addPersonalData(ObjectID objectID, ASN1Object value)
    {
        if (!objectID.equals(NAME) && !objectID.equals(SURNAME) && !objectID.equals(DATE_OF_BIRTH) && !objectID.equals(PLACE_OF_BIRTH))
            throw new IllegalArgumentException("Wrong value of objectID=" +  objectID);
        if (objectID.equals(DATE_OF_BIRTH) && !(value instanceof GeneralizedTime))
            throw new IllegalArgumentException("Wrong type of value");
        if ((objectID.equals(NAME) || objectID.equals(SURNAME) || objectID.equals(PLACE_OF_BIRTH)) && !(value instanceof UTF8String))
                throw new IllegalArgumentException("Wrong type of value");
        this.personalData.put(objectID, value);
    }
    
    /**
     * Overloads are chosen at compile time, so this variant runs only when the argument's static
     * type is not ASN1Object. A Date for DATE_OF_BIRTH becomes a GeneralizedTime from its
     * milliseconds, and a String for the other three keys becomes a UTF8String; any other pairing,
     * including an unknown key, leaves aSN1Object null and throws.
     */
    public void addPersonalData(ObjectID objectID, Object value)
    {
        ASN1Object aSN1Object = null;
        if (objectID.equals(DATE_OF_BIRTH) && value instanceof Date)
        {
            aSN1Object = Dates.getGeneralizedTime(((Date)value).getTime());
        }
        if ((objectID.equals(NAME) || objectID.equals(SURNAME) || objectID.equals(PLACE_OF_BIRTH)) && (value instanceof String) )
            aSN1Object = new UTF8String((String)value);
        if (aSN1Object == null)
            throw new IllegalArgumentException("Wrong parameters");
        this.personalData.put(objectID, aSN1Object);
    }
    
    /**
     * No checks are made, and a repeated id overwrites its earlier value.
     */
    public void addNI(String id, String value)
    {
        this.nationalIdentifiers.put(id, value);
    }
    
    public ASN1Object toASN1Object() throws CodingException
    {
        // Re-running checkMaps means an object that has no entries in either map cannot be
        // encoded.
        this.checkMaps(this.personalData, this.nationalIdentifiers);
        SEQUENCE eEIdentityData = new SEQUENCE();
        SEQUENCE pesonalDataSeq = new SEQUENCE();
        // Entries follow HashMap iteration order, not insertion order, so the order of elements in
        // the encoding is not fixed by the calls that added them.
        Iterator iter = this.personalData.keySet().iterator();
        while(iter.hasNext())
        {
            ObjectID objectID = (ObjectID)iter.next();
            ASN1Object aSN1Object = (ASN1Object)this.personalData.get(objectID);
            AttributeTypeAndValue atav = new AttributeTypeAndValue(objectID, aSN1Object);
            pesonalDataSeq.addComponent(atav.toASN1Object());
        }
        SEQUENCE nationalIdentifierSeq = new SEQUENCE();
        iter = this.nationalIdentifiers.keySet().iterator();
        while(iter.hasNext())
        {
            String id = (String)iter.next();
            String value = (String)this.nationalIdentifiers.get(id); 
            SEQUENCE niSeq = new SEQUENCE();
            niSeq.addComponent(new UTF8String(id));
            niSeq.addComponent(new UTF8String(value));
            nationalIdentifierSeq.addComponent(niSeq);
        }
        // The result has the form SEQUENCE { SEQUENCE { attribute... }, SEQUENCE { SEQUENCE {
        // UTF8String id, UTF8String value }... } }.
        eEIdentityData.addComponent(pesonalDataSeq);
        eEIdentityData.addComponent(nationalIdentifierSeq);
        return eEIdentityData;
    }
    
    public void decode(ASN1Object aSN1Object) throws CodingException
    {
        // Fresh maps mean decoding replaces previous contents rather than merging with them; an
        // exception midway leaves partly filled maps.
        this.personalData = new HashMap();
        this.nationalIdentifiers = new HashMap();
        int count = aSN1Object.countComponents();
        if (count != 2)
            throw new IllegalArgumentException("ASN1Object should contain 2 components");
        ASN1Object seq = null;
        seq = aSN1Object.getComponentAt(0);
        if (!seq.isA(ASN.SEQUENCE))
            throw new CodingException("personalData should be SEQUENCE!");
        count = seq.countComponents();
        if (count == 0)
            throw new IllegalArgumentException("personal Data is empty");
        // Values go straight into the map without the per-key type checks of addPersonalData, so
        // getPersonalData may meet types it does not convert.
        for (int i = 0; i < count; i++)
        {
            AttributeTypeAndValue atav = new AttributeTypeAndValue(seq.getComponentAt(i));
            this.personalData.put(atav.getType(), atav.getValue());
        }
        
        seq = aSN1Object.getComponentAt(1);
        if (!seq.isA(ASN.SEQUENCE))
            throw new CodingException("nationalIdentifiers should be SEQUENCE!");
        count = seq.countComponents();
        if (count == 0)
            throw new IllegalArgumentException("nationalIdentifiers is empty");
        for (int i = 0; i < count; i++)
        {
            ASN1Object nationalIdentifier = seq.getComponentAt(i);
            // Both components are cast to UTF8String, so a pair holding any other type throws
            // ClassCastException.
            if (nationalIdentifier.countComponents() != 2)
                throw new IllegalArgumentException("nationalIdentifiers should contain two fields");
            UTF8String id = (UTF8String)nationalIdentifier.getComponentAt(0);
            UTF8String value = (UTF8String)nationalIdentifier.getComponentAt(1);
            this.nationalIdentifiers.put((String)id.getValue(), (String)value.getValue());  
        }
    }
    
    /**
     * Returns the ASN.1 object which stored under given objectID
     * @param objectID identifier of type of returning object
     * @return ASN.1 object which stored under given objectID or null if 
     * ASN.1 object was not found
     */
    public Object getPersonalDataDer(ObjectID objectID)
    {
        return this.personalData.get(objectID);
    }
    
    /**
     * Returns the object which stored under given objectID. 
     * This method analyzes type of object and if it is possible transforms it
     * to specific type (eg. String for UTF8String).
     * @param objectID identifier of type of returning object
     * @return The object which stored under given objectId or null if there was no object 
     * or transformation can't be made.
     */
    public Object getPersonalData(ObjectID objectID)
    {
        // A UTF8String yields its String value, and a GeneralizedTime yields a Date from
        // Dates.getDate, with any failure rethrown unchecked. Missing keys and other value types
        // give null.
        Object result = null;
        Object value = this.personalData.get(objectID);
        if (value != null)
        {
            if (value instanceof UTF8String)
                result = ((UTF8String)value).getValue();
            else if (value instanceof GeneralizedTime)
            {
                try
                {
                    result = Dates.getDate((GeneralizedTime)value);
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e.toString());
                }
            }
        }
        return result;
    }
    
    
    public Set getPersonalDataOIDs()
    {
        // HashMap.keySet is a view backed by the map, so removing from it also removes the entry.
        return this.personalData.keySet();
    }
    
    public Map getNationalIdentifiers()
    {
        // The internal map itself is returned, so changes made by the caller change what
        // toASN1Object encodes.
        return this.nationalIdentifiers;
    }
    
    public String toString()
    {
        return "[" + this.personalData + ", " + this.nationalIdentifiers + "]";
    }
    
    private void checkMaps(Map aPersonalData, Map aNationalIdentifiers)
    {
        // A null map gives NullPointerException, and an empty one gives IllegalArgumentException.
        if (aPersonalData == null || aNationalIdentifiers == null)
            throw new NullPointerException();
        if (aPersonalData.isEmpty() || aNationalIdentifiers.isEmpty())
            throw new IllegalArgumentException("map is empty");
    }
}
