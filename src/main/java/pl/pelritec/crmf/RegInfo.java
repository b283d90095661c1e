package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * <p>
 * Implements regInfo object.
 * </p>
 * 
 *  RegInfo ::= SEQUENCE
 *   {
 *
 *      attributeTypeAndValue AttributeTypeAndValue
 *   }
 */
public class RegInfo implements ASN1Type
{
    
    
    // Components:

    private Hashtable regInfo = new Hashtable();


    /**
     *  Creates a new RegInfo object.
     */
    public RegInfo() {
        super();
    }

    /**
     *  Creates a new RegInfo object from the ASN1Object.
     * 
     *  @param  regInfo the ASN1Object containing RegInfo, has to have the correct structure.
     *  @exception  CodingException 
     *                         If <code>regInfo</code> is not a valid AttributeTypeAndValue
     *                         SEQUENCE.
     *  @exception  NullPointerException
     *                         If <code>regInfo</code> is <code>null</code>.
     */
    public RegInfo( ASN1Object regInfo) throws CodingException {
    	this.decode( regInfo);
    }
    
    
    /**
     *  Adds new item to the Reg Info collection.
     * 
     *  @param  oid the ObjectID used as a key in the Reg Info collection. If OID was 
     *              the same before the new pair is appended to the previous value. 
     */
    public void addComponent( ObjectID oid, String name, String value) {
		// Values are stored as one string per OID, each pair appended as "name?value%". For
		// example, adding ("a","b") and then ("c","d") gives "a?b%c?d%". Names and values must not
		// contain '?' or '%', or getComponents will split them differently.
		String oldValue = (String) regInfo.get(oid);
		if (oldValue == null)
			oldValue = new String();
		oldValue += name+"?"+value+"%";	
		regInfo.put( oid, oldValue);
    }
    
    /**
     *  Returns Reg Info specified by the oid. Value of OID is a list of Reg Info component
     *  name and value pairs: NAME?VALUE%. A value containing NAME=VALUE items separated
     *  by commas is returned as a Hashtable.
     * 
     *  @param  oid the ObjectID used as a key in the Reg Info collection.
     *  @return components an Hashtable of component values keyed by component name.
     */
    public Hashtable getComponents( ObjectID oid) {
		Hashtable components = new Hashtable();
		// An OID with no entry gives null here, and the StringTokenizer constructor then throws
		// NullPointerException.
		String wholeValue = (String) regInfo.get(oid);
		StringTokenizer one = new StringTokenizer(wholeValue, "%");
		while (one.hasMoreTokens()) {
			String oneToken = one.nextToken().trim();
			StringTokenizer two = new StringTokenizer(oneToken, "?");
			if (two.hasMoreTokens()) {
				String key = two.nextToken().trim();
				Object o = null;
				// A pair with no value, such as "a?%", is dropped at the put below because o stays
				// null.
				if (two.hasMoreTokens()) {
					o = two.nextToken().trim();
					// A value such as "cn=x,o=y" becomes a Hashtable {cn=x, o=y}. Items without
					// '=' are skipped, and sub-keys are not trimmed.
					StringTokenizer three = new StringTokenizer((String)o, ",");
					Hashtable subComponents = new Hashtable();
					while (three.hasMoreTokens()) {
						String threeToken = three.nextToken().trim();
						StringTokenizer four = new StringTokenizer(threeToken, "=");
						if (four.hasMoreTokens()) {
							String subKey = four.nextToken();
							String s = null;
							if (four.hasMoreTokens()) s = four.nextToken();
							if ((subKey != null) && (s != null)) subComponents.put(subKey, s);
						}
					}
					// The value becomes a Hashtable only if at least one NAME=VALUE item was
					// parsed. Otherwise the trimmed string itself is kept.
					if (!subComponents.isEmpty()) o = subComponents;
				}
				if ((key != null) && (o != null)) {
					components.put(key, o);
				}
			} 
		}
		return components;
	}
    
    /**
     * Returns all OIDs defined for the reg info.
     * 
     * @return array of OIDs.
     */
    public ObjectID[] getOids() {
		// The order follows Hashtable enumeration, not insertion order. The array is never null;
		// an empty RegInfo gives length 0.
		ObjectID[] oids = new ObjectID[regInfo.size()];
		Enumeration e = regInfo.keys();
		int i = 0;
		while (e.hasMoreElements()) {
			oids[i]  = (ObjectID) e.nextElement();
			i++;
		}
		return oids;
    } 
    
    /**
     *  Encodes this RegInfo into an ASN1 Object.
     * 
     *  @return the ASN1 SEQUENCE.
     *  @exception CodingException CodingException 
     */
    public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		ObjectID[] oids = getOids();
		if (oids != null){
			for (int i = 0; i < oids.length; i++) {
				// The whole concatenated string for an OID is encoded as one UTF8String, so decode
				// gets back the same "name?value%" format.
				UTF8String value = new UTF8String((String)regInfo.get(oids[i]));
				AttributeTypeAndValue atv = new AttributeTypeAndValue(oids[i], value);				
				seq.addComponent(atv.toASN1Object());
			}
		}
		return seq;
	}
	
	/**
	* Decodes an ASN1 Object into this RegInfo.<br>
	*
	* @param  regInfo the ASN1Object containing RegInfo, has to have the correct structure.
	* @exception  CodingException 
	*             If <code>regInfo</code> is not a valid AttributeTypeAndValue
	*             SEQUENCE.
	*/
	public void decode( ASN1Object regInfo) throws CodingException {
		// Entries are added to any existing ones. A repeated OID replaces the earlier value, and a
		// value that is not a UTF8String throws ClassCastException.
		for (int i = 0; i < regInfo.countComponents(); i++){
			AttributeTypeAndValue atv = new AttributeTypeAndValue(regInfo.getComponentAt(i));
			UTF8String value = (UTF8String)atv.getValue();
			this.regInfo.put(atv.getType(), (String)value.getValue() );
		}
	}




    public String toString() {
    	StringBuffer sbRegInfo = new StringBuffer();
		ObjectID[] oids = getOids();
		if (oids == null){
			sbRegInfo.append("Reg info contain nothing.");
		} else {				
			for (int i = 0; i < oids.length; i++) {
				sbRegInfo.append("\ntype: ");
				sbRegInfo.append(oids[i].getName()+" "+oids[i].getID());
				sbRegInfo.append(" - value: "+regInfo.get(oids[i]));
			}
		}			
    	
        return sbRegInfo.toString();
    }
   
}
