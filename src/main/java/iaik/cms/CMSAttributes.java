/*
 * Decodes CMS attribute lists from ASN.1 objects or DER input streams into Attribute arrays,
 * turning each value into a typed AttributeValue when an implementation can be found.
 * parseAttributes walks the outer structure and hands each element to parseAttribute, which splits
 * it into its type OID and SET of values and decodes every value through decodeAttributeValue.
 * Value creation first asks Attribute.create; if that fails, a static OID-to-class-name table is
 * consulted, the named class is loaded and registered with Attribute, and creation is retried, so
 * known types are registered lazily on first use. Values with no implementation are kept as
 * UnknownAttributeValue, which resolveAttributeValue can later try to turn into a typed value.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.cms.com.fourthpass.ClassLookup;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.ContentReference;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MsgSigDigest;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Utility class to parse CMS Attributes.
 */
class CMSAttributes extends Attributes
{
  /**
   * Fallback table from attribute type OID to the fully qualified name of the class implementing
   * its value; read by createAttributeValue and resolveAttributeValue when Attribute has no
   * registration for the OID yet.
   */
  private static Hashtable attributeClassNames_ = new Hashtable(20);

  static {
    attributeClassNames_.put(CMSContentType.oid, "iaik.cms.attributes.CMSContentType");
    attributeClassNames_.put(CMSMessageDigest.oid, "iaik.cms.attributes.CMSMessageDigest");
    attributeClassNames_.put(SigningTime.oid, "iaik.cms.attributes.SigningTime");
    attributeClassNames_.put(CounterSignature.oid, "iaik.cms.attributes.CounterSignature");
    attributeClassNames_.put(SMIMECapabilities.oid, "iaik.smime.attributes.SMIMECapabilities");
    attributeClassNames_.put(SMIMEEncryptionKeyPreference.oid, "iaik.smime.attributes.SMIMEEncryptionKeyPreference");
    attributeClassNames_.put(SignatureTimeStampToken.oid, "iaik.smime.attributes.SignatureTimeStampToken");
    attributeClassNames_.put(MSOEEncryptionKeyPreference.oid, "iaik.smime.attributes.MSOEEncryptionKeyPreference");
    attributeClassNames_.put(ContentHints.oid, "iaik.smime.ess.ContentHints");
    attributeClassNames_.put(ContentIdentifier.oid, "iaik.smime.ess.ContentIdentifier");
    attributeClassNames_.put(ContentReference.oid, "iaik.smime.ess.ContentReference");
    attributeClassNames_.put(EquivalentLabels.oid, "iaik.smime.ess.EquivalentLabels");
    attributeClassNames_.put(ESSSecurityLabel.oid, "iaik.smime.ess.ESSSecurityLabel");
    attributeClassNames_.put(MLExpansionHistory.oid, "iaik.smime.ess.MLExpansionHistory");
    attributeClassNames_.put(MsgSigDigest.oid, "iaik.smime.ess.MsgSigDigest");
    attributeClassNames_.put(ReceiptRequest.oid, "iaik.smime.ess.ReceiptRequest");
    attributeClassNames_.put(SigningCertificate.oid, "iaik.smime.ess.SigningCertificate");
    attributeClassNames_.put(SigningCertificateV2.oid, "iaik.smime.ess.SigningCertificateV2");
  }

  CMSAttributes()
  {
    
  }
  
  /**
   * Fills the inherited attribute list in the order of the parsed structure; a CodingException
   * from any attribute aborts construction.
   */
  CMSAttributes(ASN1Object attributes)
    throws CodingException
  {
    Attribute[] a = parseAttributes(attributes);
    for (int i=0; i<a.length; i++) {
      attributes_.addElement(a[i]);
    }
  }

  /**
   * Reads one DER object from the stream and adds its parsed attributes; read errors reach the
   * caller as CodingException from readAttributes.
   */
  CMSAttributes(InputStream in)
    throws IOException, CodingException
  {
    Attribute[] a = readAttributes(in);
    for (int i=0; i<a.length; i++) {
      attributes_.addElement(a[i]);
    }
  }

  CMSAttributes(Attribute[] attribs) 
  {
    super(attribs);
  }

  /**
   * Any exception from the first Attribute.create counts as not registered. The fallback registers
   * the class found by name, so the next call for the same OID succeeds on the first create.
   * InstantiationException results when the OID is not in the table, the class lookup returns
   * null, or the class is not found.
   */
  static AttributeValue createAttributeValue(ObjectID attrType) 
    throws InstantiationException
  {
    
    AttributeValue value;
    
    try {
      value = Attribute.create(attrType);
    } catch (Exception use) {
      String name = (String) attributeClassNames_.get(attrType);
      if (name == null) {
        throw new InstantiationException("No Attribute implementation for " + attrType.getName());
      }
      try {
        Class attrClass = ClassLookup.findClass(name);
        if (attrClass == null) {
          throw new InstantiationException("No Attribute implementation for " + attrType.getName());
        }
        Attribute.register(attrType, attrClass);
        value = Attribute.create(attrType);
      } catch (ClassNotFoundException cnfe) {
        throw new InstantiationException(cnfe.toString());
      }
    }
    
    return value;

  }


  /**
   * An OID with no implementation does not fail: its value is decoded into an
   * UnknownAttributeValue, so unknown attributes survive parsing and only a decoding error throws.
   */
  static AttributeValue decodeAttributeValue(ObjectID attrType, ASN1Object attrValues)
    throws CodingException
  {
    
    AttributeValue attrValue = null;
  
    try {
      attrValue = CMSAttributes.createAttributeValue(attrType);
    } catch (InstantiationException ie) {
      attrValue = new UnknownAttributeValue(attrType);
    }
    
    attrValue.decode(attrValues);
    
    return attrValue;

  }


  /**
   * Tries to re-decode an unknown value with the class named in the table, using the value's own
   * ASN.1 encoding. A missing class or failed instantiation returns the unknown value as given; a
   * CodingException from the typed decode still propagates.
   */
  static AttributeValue resolveAttributeValue(UnknownAttributeValue unknownValue)
    throws CodingException
  {
    
    ObjectID attrType = unknownValue.getAttributeType();
    
    AttributeValue attrValue = null;
    
    String name = (String) attributeClassNames_.get(attrType);
    if (name != null) {
      try {
        Class attrClass = ClassLookup.findClass(name);
        if (attrClass != null) {
          Attribute.register(attrType, attrClass);
          attrValue = Attribute.create(attrType);
          attrValue.decode(unknownValue.toASN1Object());
         }
       } catch (ClassNotFoundException cnfe) {
      } catch (InstantiationException ie) {
      }      
    }
        
    return (attrValue == null) ? (AttributeValue) unknownValue : attrValue;
  }
  
  
  
  /**
   * An IOException from DER decoding is rewrapped as CodingException, keeping its text.
   */
  static Attribute[] readAttributes(InputStream in)
     throws CodingException
  {
    
    try {
      return parseAttributes(DerCoder.decode(in));
    } catch (IOException ioe) {
      throw new CodingException("Error parsing attributes: " + ioe.toString());
    }
  
  }
  
  
  /**
   * Expects component 0 to be the type OID and component 1 a SET of values; other shapes fail with
   * a ClassCastException. Values keep their SET order: a SET of three values yields an Attribute
   * built from the first value, with the second and third added in turn.
   */
  static Attribute parseAttribute(ASN1Object attribute)
     throws CodingException
  {

    ObjectID attributeType = (ObjectID) attribute.getComponentAt(0);
    SET attributeValues = (SET) attribute.getComponentAt(1);
    
    AttributeValue[] attrValues = new AttributeValue[attributeValues.countComponents()];
    
    for (int i=0; i<attributeValues.countComponents(); i++) {
      attrValues[i] = CMSAttributes.decodeAttributeValue(attributeType, attributeValues.getComponentAt(i));
    }
    
    Attribute attr;

    // An empty SET gives an Attribute made with the no-argument constructor, so the type OID read
    // above is not carried into it.
    if (attrValues.length != 0) {    
      attr = new Attribute(attrValues[0]);
      for (int i=1; i<attrValues.length; i++) {
        attr.addAttributeValue(attrValues[i]);
      }
    } else {
      attr = new Attribute();
    }
    
    return attr;
    
  }
  
  
  static Attribute[] parseAttributes(ASN1Object attrs) 
    throws CodingException
  {

    // Null fails fast with NullPointerException rather than CodingException.
    if (attrs == null) {
      throw new NullPointerException("Cannot parse null attributes!");
    }

    /*  
      Attributes ::= SEQUENCE SIZE (1..MAX) OF Attribute
      Attribute ::= SEQUENCE {
        attributetype      ATTRIBUTETYPE,
        attributevalues    SETOF ATTRIBUTEVALUE
      }
    */  
    
    int n = attrs.countComponents();
    // n counts the components of the outer structure; zero gives an empty array.
    Attribute[] attributes = new Attribute[n];
    
    for (int j=0; j<n; j++) {
      attributes[j] = parseAttribute(attrs.getComponentAt(j));
    }

    return attributes;
  }

  
  /**
   * Number of attributes currently held in the inherited list.
   */
  public int size() 
  {
    return attributes_.size();
  }


  
}
