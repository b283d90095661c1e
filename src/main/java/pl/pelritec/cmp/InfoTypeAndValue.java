/*
 * Pairs a type OID with an ASN.1 value. All encoding, decoding and field access are passed to
 * AttributeTypeAndValue, and the only added behaviour is in toString. For two known types,
 * toString decodes the value into a PKIMessage or an EEIdentityData so it can be printed;
 * otherwise it uses the parent's text.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import pl.pelritec.crmf.AttributeTypeAndValue;
import pl.pelritec.crmf.EEIdentityData;

public class InfoTypeAndValue extends AttributeTypeAndValue implements ASN1Type
{
  private static final String id_it = "1.3.6.1.5.5.7.4";
  
  /**
   * Built by appending ".15" to the id_it prefix, giving 1.3.6.1.5.5.7.4.15.
   */
  public static final ObjectID OrigPKIMessage = new ObjectID(id_it + ".15", "OrigPKIMessage");
  public static final ObjectID EEIdentityData = new ObjectID("1.2.616.1.113527.2.3.1", "EEIdentityData");
  public static final ObjectID SCEP = new ObjectID("1.2.616.1.113527.2.3.2", "SCEP");

  public InfoTypeAndValue()
  {
  }
  
  
  public InfoTypeAndValue(ASN1Object InfoTypeAndValue)
    throws CodingException
  {
    super(InfoTypeAndValue);
  }


  public InfoTypeAndValue(ObjectID type, ASN1Object value)  
  {
    super(type, value);
  }


  public ObjectID getType()
  {
    return super.getType();
  }
  
  
  public ASN1Object getValue()
  {
    return super.getValue();
  }
  
  
  public ASN1Object toASN1Object()
    throws CodingException
  {
    return super.toASN1Object();
  }
  
  
  public void decode(ASN1Object InfoTypeAndValue)
    throws CodingException
  {
    super.decode(InfoTypeAndValue);
  }
  
  
  /**
   * If the value fails to decode as the type it claims, the stack trace is printed and the
   * parent's plain text is returned instead of an exception.
   */
  public String toString()
  {
    try
    {
      if (getType().equals(OrigPKIMessage)) {
        PKIMessage pki = new PKIMessage(getValue());
      
        return "[InfoTypeAndValue:\ninfoType=" + getType() + 
                          ", infoValue=\n" + pki + " ]";  
      }
      else if (getType().equals(EEIdentityData)) {
        // EEIdentityData is decoded through its no-argument constructor and decode, not a decoding
        // constructor.
        EEIdentityData eei = new EEIdentityData();
        eei.decode(getValue());
      
        return "[InfoTypeAndValue:\ninfoType=" + getType() + 
                          ", infoValue=\n" + eei + " ]";  
      }
    } 
    catch (CodingException e)
    {
      		e.printStackTrace();
      
    }
    return super.toString();
  }
}
