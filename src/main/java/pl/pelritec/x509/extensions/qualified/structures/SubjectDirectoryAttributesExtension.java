/*
 * Holds a certificate subject's personal attributes as plain Java fields and converts them to and
 * from an IAIK SubjectDirectoryAttributes extension. These attributes are gender, date of birth,
 * place of birth, title, countries of citizenship and residence, roles, e-mails, telephones and
 * faxes. Decoding runs from the second constructor or on demand through decode(), which walks the
 * extension's attributes and fills the fields. Encoding is lazy: getSubjectDirectoryAttributes,
 * toASN1Object and toString each rebuild the extension from the current fields through
 * createSubjectDirectoryAttributes before using it. Each text field has a companion *_asn1type
 * string that picks the ASN.1 string type written and records the type read, through getASN1Object
 * and getASN1Type.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SubjectDirectoryAttributesExtension
{
  /**
   * Single-valued fields; null means absent, and such a field is not encoded.
   */
  private String gender;
  private Date dateOfBirth;
  private String placeOfBirth;
  /**
   * Multi-valued fields start null. The single-value setters create them on first add, and the
   * array setters replace them. When encoding, each entry becomes its own attribute.
   */
  private ArrayList countryOfCitizenships;
  private ArrayList countryOfResidences;
  private String title;
  private ArrayList roles;
  private ArrayList emails;
  private ArrayList telephones;
  private ArrayList faxs;  

  /**
   * One type name per field, shared by every entry of a list field. Null or an unrecognised name
   * encodes as PrintableString. Accepted names, compared without case, are printableString,
   * teletextString, universalString, utf8String, bmpString and ia5String.
   */
  private String gender_asn1type;
  private String placeOfBirth_asn1type;
  private String countryOfCitizenship_asn1type;
  private String countryOfResidence_asn1type;
  private String title_asn1type;
  private String email_asn1type;
  private String telephone_asn1type;
  private String fax_asn1type;  

  /**
   * Copied from a decoded extension and applied to every extension rebuilt by
   * createSubjectDirectoryAttributes.
   */
  private boolean critical = false;
  /**
   * The last decoded or built extension. A rebuild that finds no field to encode leaves it
   * unchanged, so it may still hold an earlier value or stay null.
   */
  private SubjectDirectoryAttributes subjectDirectoryAttributes;

  /**
   * Konstruktor
   */
  public SubjectDirectoryAttributesExtension()
  {
    // do nothing
  }

  /**
   * Konstruktor
   *
   * @param subjectDirectoryAttributes
   *
   * @throws CodingException
   * @throws X509ExtensionException
   */
  public SubjectDirectoryAttributesExtension(SubjectDirectoryAttributes subjectDirectoryAttributes)
    throws CodingException, X509ExtensionException
  {
    // A null argument is accepted: decode then does nothing and the object starts empty, which
    // main relies on.
    this.subjectDirectoryAttributes = subjectDirectoryAttributes;
    decode();
  }

  public SubjectDirectoryAttributes getSubjectDirectoryAttributes()
  {
    // Rebuilds from the fields first, so later setter calls are reflected; returns null if nothing
    // was ever set or decoded.
    createSubjectDirectoryAttributes();

    return subjectDirectoryAttributes;
  }

  /**
   * Ustawiamy critical
   *
   * @param critical critical
   */
  public void setCritical(boolean critical)
  {
    this.critical = critical;
  }

  /**
   * isCritical
   *
   * @return critical
   */
  public boolean isCritical()
  {
    return critical;
  }

  public String getGender() 
  {
	  return gender;
  }

  public void setGender(String gender) 
  {
	  this.gender = gender;
  }

  public String getGender_asn1Type() 
  {
	  return gender_asn1type;
  }

  public void setGender_asn1Type(String gender_asn1type) 
  {
	  this.gender_asn1type = gender_asn1type;
  }

  public Date getDateOfBirth() 
  {
	  return dateOfBirth;
  }

  public void setDateOfBirth(Date dateOfBirth) 
  {
	  this.dateOfBirth = dateOfBirth;
  }

  public String getPlaceOfBirth() 
  {
	  return placeOfBirth;
  }

  public void setPlaceOfBirth(String placeOfBirth) 
  {
	  this.placeOfBirth = placeOfBirth;
  }

  public String getPlaceOfBirth_asn1Type() 
  {
	  return placeOfBirth_asn1type;
  }

  public void setPlaceOfBirth_asn1Type(String placeOfBirth_asn1type) 
  {
	  this.placeOfBirth_asn1type = placeOfBirth_asn1type;
  }

  public String getCountryOfCitizenship() 
  {
	// Returns only the first entry, and null both when the list was never created and when it is
	// empty.
	return (countryOfCitizenships==null || countryOfCitizenships.isEmpty())?null:(String) countryOfCitizenships.get(0);  
  }

  public String[] getCountryOfCitizenships() 
  {
	  String[] values = null;
	  
	  // Returns null, not an empty array, when no entry was ever added; otherwise a fresh array
	  // whose changes do not reach the list.
	  if(countryOfCitizenships==null)
	  {
		  values = null;
	  }
	  else
	  {
		 values = new String[countryOfCitizenships.size()]; 
		 countryOfCitizenships.toArray(values);
	  }
	  
	  return values;
  }

  public void setCountryOfCitizenship(String countryOfCitizenship) 
  {
	if(countryOfCitizenships==null)
	{
		countryOfCitizenships = new ArrayList();
	}	
	// Appends rather than replaces, so repeated calls, including those made by decode, accumulate
	// entries; a null argument is stored as an entry.
	countryOfCitizenships.add(countryOfCitizenship);
  }

  public String getCountryOfCitizenship_asn1Type() 
  {
	  return countryOfCitizenship_asn1type;
  }

  public void setCountryOfCitizenship_asn1Type(String countryOfCitizenship_asn1type) 
  {
	  this.countryOfCitizenship_asn1type = countryOfCitizenship_asn1type;
  }

  public void setCountryOfCitizenships(String[] values) 
  {
	  // A null array leaves the current list untouched. Any other array, even an empty one,
	  // replaces the list with a new one holding its entries.
	  if(values!=null)
	  {
		  countryOfCitizenships = new ArrayList();
		  for(int i=0; i<values.length; i++)
		  {
			  countryOfCitizenships.add(values[i]);
		  }
	  }
  }

  public String getCountryOfResidence() 
  {
	return (countryOfResidences==null || countryOfResidences.isEmpty())?null:(String) countryOfResidences.get(0);  
  }

  public String[] getCountryOfResidences() 
  {
	  String[] values = null;
	  
	  if(countryOfResidences==null)
	  {
		  values = null;
	  }
	  else
	  {
		 values = new String[countryOfResidences.size()]; 
		 countryOfResidences.toArray(values);
	  }
	  
	  return values;
  }

  public void setCountryOfResidence(String countryOfResidence) 
  {
	  if(countryOfResidences==null)
	  {
		  countryOfResidences = new ArrayList();
	  }
	  // Appends, like setCountryOfCitizenship; use setCountryOfResidences to replace the whole
	  // list.
	  countryOfResidences.add(countryOfResidence);
  }

  public String getCountryOfResidence_asn1Type() 
  {
	  return countryOfResidence_asn1type;
  }

  public void setCountryOfResidence_asn1Type(String countryOfResidence_asn1type) 
  {
	  this.countryOfResidence_asn1type = countryOfResidence_asn1type;
  }

  public void setCountryOfResidences(String[] values) 
  {
	  if(values!=null)
	  {
		  countryOfResidences = new ArrayList();
		  for(int i=0; i<values.length; i++)
		  {
			  countryOfResidences.add(values[i]);
		  }
	  }
  }

  public String getTitle() 
  {
	  return title;
  }

  public void setTitle(String title) 
  {
	  this.title = title;
  }

  public String getTitle_asn1Type() 
  {
	  return title_asn1type;
  }

  public void setTitle_asn1Type(String title_asn1type) 
  {
	  this.title_asn1type = title_asn1type;
  }

  public String getRole() 
  {
	return (roles==null || roles.isEmpty())?null:(String) roles.get(0);  
  }

  public String[] getRoles() 
  {
	  String[] values = null;
	  
	  if(roles==null)
	  {
		  values = null;
	  }
	  else
	  {
		 values = new String[roles.size()]; 
		 roles.toArray(values);
	  }
	  
	  return values;
  }

  public void setRole(String role) 
  {
	if(roles==null)
	{
		roles = new ArrayList();
	}	
	// Roles have no asn1type companion, because they are always encoded as a GeneralName rather
	// than a plain string.
	roles.add(role);
  }

  public void setRoles(String[] values) 
  {
	  if(values!=null)
	  {
		  roles = new ArrayList();
		  for(int i=0; i<values.length; i++)
		  {
			  roles.add(values[i]);
		  }
	  }
  }

  public String getEmail() 
  {
	return (emails==null || emails.isEmpty())?null:(String) emails.get(0);  
  }

  public String[] getEmails() 
  {
	  String[] values = null;
	  
	  if(emails==null)
	  {
		  values = null;
	  }
	  else
	  {
		 values = new String[emails.size()]; 
		 emails.toArray(values);
	  }
	  
	  return values;
  }

  public void setEmail(String email) 
  {
	if(emails==null)
	{
		emails = new ArrayList();
	}	
	emails.add(email);
  }

  public String getEmail_asn1Type() 
  {
	  return email_asn1type;
  }

  public void setEmail_asn1Type(String email_asn1type) 
  {
	  this.email_asn1type = email_asn1type;
  }

  public void setEmails(String[] values) 
  {
	  if(values!=null)
	  {
		  emails = new ArrayList();
		  for(int i=0; i<values.length; i++)
		  {
			  emails.add(values[i]);
		  }
	  }
  }

  public String getTelephone() 
  {
	return (telephones==null || telephones.isEmpty())?null:(String) telephones.get(0);  
  }

  public String[] getTelephones() 
  {
	  String[] values = null;
	  
	  if(telephones==null)
	  {
		  values = null;
	  }
	  else
	  {
		 values = new String[telephones.size()]; 
		 telephones.toArray(values);
	  }
	  
	  return values;
  }

  public void setTelephone(String telephone) 
  {
	if(telephones==null)
	{
		telephones = new ArrayList();
	}	
	telephones.add(telephone);
  }

  public String getTelephone_asn1Type() 
  {
	  return telephone_asn1type;
  }

  public void setTelephone_asn1Type(String telephone_asn1type) 
  {
	  this.telephone_asn1type = telephone_asn1type;
  }

  public void setTelephones(String[] values) 
  {
	  if(values!=null)
	  {
		  telephones = new ArrayList();
		  for(int i=0; i<values.length; i++)
		  {
			  telephones.add(values[i]);
		  }
	  }
  }

  public String getFax() 
  {
	return (faxs==null || faxs.isEmpty())?null:(String) faxs.get(0);  
  }

  public String[] getFaxs() 
  {
	  String[] values = null;
	  
	  if(faxs==null)
	  {
		  values = null;
	  }
	  else
	  {
		 values = new String[faxs.size()]; 
		 faxs.toArray(values);
	  }
	  
	  return values;
  }

  public void setFax(String fax) 
  {
	if(faxs==null)
	{
		faxs = new ArrayList();
	}	
	faxs.add(fax);
  }

  public String getFax_asn1Type() 
  {
	  return fax_asn1type;
  }

  public void setFax_asn1Type(String fax_asn1type) 
  {
	  this.fax_asn1type = fax_asn1type;
  }

  public void setFaxs(String[] values) 
  {
	  if(values!=null)
	  {
		  faxs = new ArrayList();
		  for(int i=0; i<values.length; i++)
		  {
			  faxs.add(values[i]);
		  }
	  }
  }
  
  /**
   * toASN1Object
   *
   * @return ASN1Object
   *
   * @throws CodingException
   */
  public ASN1Object toASN1Object()
    throws CodingException
  {
    // Any failure while building or encoding is rethrown as a CodingException without message or
    // cause. This includes the null extension left when no field is set and nothing was decoded.
    try
    {
    	createSubjectDirectoryAttributes();
    	
        return subjectDirectoryAttributes.toASN1Object();
    }
    catch(Exception e)
    {
      throw new CodingException();
    }
  }

  /**
   * Dekodowanie
   *
   * @exception CodingException
   */
  public void decode()
    throws CodingException
  {
    
	  // With no extension held, decode leaves every field unchanged.
	  if(this.subjectDirectoryAttributes!=null)
	  {
		  this.critical = subjectDirectoryAttributes.isCritical();
		  
		  Attribute[] attributes_ = subjectDirectoryAttributes.getAttributes();
		  
		  // Attribute types are tested independently, so unknown types are skipped and only the
		  // first value of each attribute is read. Single-valued fields keep the last matching
		  // attribute. List fields append through the add setters and are never cleared first, so
		  // decoding into an object that already holds entries adds to them.
		  for(int i=0; i<attributes_.length; i++)
		  {
			  if(attributes_[i].getType().equals(ObjectID.gender))
			  {
				 ASN1Object[] asn1Values = attributes_[i].getValue(); 
				 this.gender  = (String)asn1Values[0].getValue();
				 this.gender_asn1type  = getASN1Type(asn1Values[0]);
			  }
			  
			  if(attributes_[i].getType().equals(ObjectID.dateOfBirth))
			  {
				 // Expects at least 14 characters in yyyyMMddHHmmss order, applied in the default
				 // time zone. For example, 19800307090502Z gives year 1980, month index 2 (March,
				 // since Calendar months start at 0), day 7 and 09:05:02.
				 String dateOfBirthValue  = (String)attributes_[i].getValue()[0].getValue();
					    
				 Calendar calendar = Calendar.getInstance();
				 calendar.set(Calendar.YEAR, Integer.parseInt(dateOfBirthValue.substring(0, 4)));
				 calendar.set(Calendar.MONTH, Integer.parseInt(dateOfBirthValue.substring(4, 6))-1);
				 calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateOfBirthValue.substring(6, 8)));

				 calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateOfBirthValue.substring(8, 10)));
				 calendar.set(Calendar.MINUTE, Integer.parseInt(dateOfBirthValue.substring(10, 12)));
				 calendar.set(Calendar.SECOND, Integer.parseInt(dateOfBirthValue.substring(12, 14)));

	             // Fractional seconds are taken as the digits between the last '.' and the final
	             // character, which is dropped as the zone marker.
	             int idx=dateOfBirthValue.lastIndexOf('.');
	             
	             if(idx!=-1)
	             {
	               calendar.set(Calendar.MILLISECOND, Integer.parseInt(dateOfBirthValue.substring(idx+1, dateOfBirthValue.length()-1)));
	             }				
	             
	             this.dateOfBirth = calendar.getTime();
			  }

			  if(attributes_[i].getType().equals(ObjectID.placeOfBirth))
			  {
				 ASN1Object[] asn1Values = attributes_[i].getValue(); 
				 this.placeOfBirth  = (String)asn1Values[0].getValue();
				 this.placeOfBirth_asn1type  = getASN1Type(asn1Values[0]);
			  }

			  if(attributes_[i].getType().equals(ObjectID.countryOfCitizenship))
			  {
				 ASN1Object[] asn1Values = attributes_[i].getValue(); 
				 this.setCountryOfCitizenship( (String)asn1Values[0].getValue() );
				 this.countryOfCitizenship_asn1type  = getASN1Type(asn1Values[0]);
			  }

			  if(attributes_[i].getType().equals(ObjectID.countryOfResidence))
			  {
				 ASN1Object[] asn1Values = attributes_[i].getValue(); 
				 this.setCountryOfResidence( (String)asn1Values[0].getValue() );
				 this.countryOfResidence_asn1type  = getASN1Type(asn1Values[0]);
			  }

			  if(attributes_[i].getType().equals(ObjectID.title))
			  {
				 ASN1Object[] asn1Values = attributes_[i].getValue(); 
				 this.title  = (String)asn1Values[0].getValue();
				 this.title_asn1type  = getASN1Type(asn1Values[0]);
			  }

			  // The value must be a SEQUENCE whose first component is a context-specific tagged
			  // GeneralName, which is the shape createSubjectDirectoryAttributes writes for roles;
			  // the GeneralName's name joins the role list.
			  if(attributes_[i].getType().equals(new ObjectID("2.5.4.72")))
			  {
				 SEQUENCE seq = (SEQUENCE)attributes_[i].getValue()[0];
				 CON_SPEC conSpec = (CON_SPEC)seq.getComponentAt(0);
				 
	             GeneralName generalName = new GeneralName((ASN1Object)conSpec.getValue());
                 setRole((String)generalName.getName()); 
			  }

			  if(attributes_[i].getType().equals(ObjectID.emailAddress))
			  {
				 ASN1Object[] asn1Values = attributes_[i].getValue(); 
				 this.setEmail( (String)asn1Values[0].getValue() );
				 this.email_asn1type  = getASN1Type(asn1Values[0]);
			  }

			  // Read into the telephone list with the same string-type handling as e-mail.
			  if(attributes_[i].getType().equals(new ObjectID("2.5.4.20")))
			  {
				 ASN1Object[] asn1Values = attributes_[i].getValue(); 
				 this.setTelephone( (String)asn1Values[0].getValue() );
				 this.telephone_asn1type  = getASN1Type(asn1Values[0]);
			  }

			  // Read into the fax list with the same string-type handling as e-mail.
			  if(attributes_[i].getType().equals(new ObjectID("2.5.4.23")))
			  {
				 ASN1Object[] asn1Values = attributes_[i].getValue(); 
				 this.setFax( (String)asn1Values[0].getValue() );
				 this.fax_asn1type  = getASN1Type(asn1Values[0]);
			  }
			  
		  }
	  }
  }

  private void createSubjectDirectoryAttributes()
  {
	  // Attributes are collected in a fixed order: gender, date of birth, place of birth,
	  // citizenships, residences, title, roles, e-mails, telephones, faxes.
	  ArrayList list = new ArrayList();
	  
	  // Null or whitespace-only single values are skipped; list entries get no such check.
	  if(this.gender!=null && !this.gender.trim().equals(""))
	  {
	      ASN1Object genderValue = getASN1Object(this.gender_asn1type, this.gender);
	      list.add(new Attribute(ObjectID.gender, new ASN1Object[]{genderValue}));
	  }
	  
	  if(this.dateOfBirth!=null)
	  {
		  // Fields are read in the default time zone but suffixed 'Z', and milliseconds are
		  // dropped. For example, 7 March 1980 09:05:02.250 becomes 19800307090502Z, which decode
		  // reads back into the same local fields with no milliseconds.
		  Calendar local = Calendar.getInstance();
		  local.setTime(this.dateOfBirth);
		  
		  DecimalFormat FOUR_DF = new DecimalFormat("0000");
		  DecimalFormat TWO_DF = new DecimalFormat("00");		  
		  StringBuffer sb = new StringBuffer();
		  
		  sb.append(FOUR_DF.format(local.get(Calendar.YEAR)));
		  sb.append(TWO_DF.format((local.get(Calendar.MONTH)+1)));
		  sb.append(TWO_DF.format(local.get(Calendar.DAY_OF_MONTH)));
		  sb.append(TWO_DF.format(local.get(Calendar.HOUR_OF_DAY)));
		  sb.append(TWO_DF.format(local.get(Calendar.MINUTE)));
		  sb.append(TWO_DF.format(local.get(Calendar.SECOND)));
		  sb.append('Z');
		  
		  GeneralizedTime dateOfBirthValue = new GeneralizedTime(sb.toString());
	      list.add(new Attribute(ObjectID.dateOfBirth, new ASN1Object[]{dateOfBirthValue}));
	  }

	  if(this.placeOfBirth!=null && !this.placeOfBirth.trim().equals(""))
	  {
	      ASN1Object placeOfBirthValue = getASN1Object(this.placeOfBirth_asn1type, this.placeOfBirth);
	      list.add(new Attribute(ObjectID.placeOfBirth, new ASN1Object[]{placeOfBirthValue}));
	  }

	  if(( this.countryOfCitizenships != null) && ( this.countryOfCitizenships.size()>0 ) )
	  {
		  for(int i=0; i<this.countryOfCitizenships.size(); i++)
		  {
			  // Every entry uses the one shared countryOfCitizenship_asn1type.
			  ASN1Object countryOfCitizenshipValue = getASN1Object(this.countryOfCitizenship_asn1type, (String)this.countryOfCitizenships.get(i));
		      list.add(new Attribute(ObjectID.countryOfCitizenship, new ASN1Object[]{countryOfCitizenshipValue}));
		  }		  
	  }

	  if(( this.countryOfResidences != null) && ( this.countryOfResidences.size()>0 ) )
	  {
		  for(int i=0; i<this.countryOfResidences.size(); i++)
		  {
			  ASN1Object countryOfResidenceValue = getASN1Object(this.countryOfResidence_asn1type, (String)this.countryOfResidences.get(i));
		      list.add(new Attribute(ObjectID.countryOfResidence, new ASN1Object[]{countryOfResidenceValue}));
		  }		  
	  }

	  if(this.title!=null && !this.title.trim().equals(""))
	  {
	      ASN1Object titleValue = getASN1Object(this.title_asn1type, this.title);
	      list.add(new Attribute(ObjectID.title, new ASN1Object[]{titleValue}));
	  }

	  // An exception from any role stops the loop and is only printed. Roles already added stay in
	  // the list, the rest are left out, and the build continues with e-mails.
	  if(( this.roles != null) && ( this.roles.size()>0 ) )
	  {
		  try
		  {

			  for(int i=0; i<this.roles.size(); i++)
			  {
				  SEQUENCE seq = new SEQUENCE();  
				  // general name of type 6 (uniformResourceIdentifier)
				  GeneralName generalName = new GeneralName(6, (String)this.roles.get(i));
				  // GeneralName type 6 is wrapped in tag 1 as the first SEQUENCE component, which
				  // is exactly what decode unpacks with getComponentAt(0).
				  seq.addComponent(new CON_SPEC(1, generalName.toASN1Object()));

				  // Uses the same attribute type that decode matches to fill the role list.
				  list.add(new Attribute(new ObjectID("2.5.4.72"), new ASN1Object[]{seq}));
			  }		  
			  
		  }
		  catch(Exception ex)
		  {
			  ex.printStackTrace();
		  }
	  }

	  if(( this.emails != null) && ( this.emails.size()>0 ) )
	  {
		  for(int i=0; i<this.emails.size(); i++)
		  {
			  ASN1Object emailValue = getASN1Object(this.email_asn1type, (String)this.emails.get(i));
		      list.add(new Attribute(ObjectID.emailAddress, new ASN1Object[]{emailValue}));
		  }		  
	  }

	  if(( this.telephones != null) && ( this.telephones.size()>0 ) )
	  {
		  for(int i=0; i<this.telephones.size(); i++)
		  {
			  ASN1Object telephoneValue = getASN1Object(this.telephone_asn1type, (String)this.telephones.get(i));
			  list.add(new Attribute(new ObjectID("2.5.4.20"), new ASN1Object[]{telephoneValue}));
		  }		  
	  }

	  if(( this.faxs != null) && ( this.faxs.size()>0 ) )
	  {
		  for(int i=0; i<this.faxs.size(); i++)
		  {
			  ASN1Object faxValue = getASN1Object(this.fax_asn1type, (String)this.faxs.get(i));
		      list.add(new Attribute(new ObjectID("2.5.4.23"), new ASN1Object[]{faxValue}));
		  }		  
	  }
	  
	  // Only a non-empty list replaces the held extension, which then gets the current critical
	  // flag.
	  if(list.size() > 0)
	  {
		  Attribute[] attr = new Attribute[list.size()];
		  for(int i=0; i<attr.length; i++)
		  {
			  attr[i] = (Attribute)list.get(i);
		  }
		  
		  subjectDirectoryAttributes = new SubjectDirectoryAttributes(attr);
		  subjectDirectoryAttributes.setCritical(this.critical);
	  }
  }
  
  public String toString() 
  {
	  createSubjectDirectoryAttributes();
	  
	  // Returns an empty string when no extension exists after the rebuild.
	  return (subjectDirectoryAttributes==null)?"":subjectDirectoryAttributes.toString();
  }  
  
  /**
   * Maps a type name to the matching IAIK string class, ignoring case. Null or any other name
   * falls back to PrintableString, so "UTF8STRING" gives UTF8String while "utf-8" gives
   * PrintableString.
   */
  private ASN1Object getASN1Object(String asn1Type, String strValue)
  {
	  ASN1Object object = null;
	  
	  if(asn1Type==null)
	  {
		  object = new PrintableString(strValue);
	  }
	  else if(asn1Type.equalsIgnoreCase("printableString"))
	  {
		  object = new PrintableString(strValue);  
	  }
	  else if(asn1Type.equalsIgnoreCase("teletextString"))
	  {
		  object = new T61String(strValue);
	  }
	  else if(asn1Type.equalsIgnoreCase("universalString"))
	  {
		  object = new UNIString(strValue);
	  }
	  else if(asn1Type.equalsIgnoreCase("utf8String"))
	  {
		  object = new UTF8String(strValue);
	  }
	  else if(asn1Type.equalsIgnoreCase("bmpString"))
	  {
		  object = new BMPString(strValue);
	  }
	  else if(asn1Type.equalsIgnoreCase("ia5String"))
	  {
		  object = new IA5String(strValue);
	  }
	  else
	  {
		  object = new PrintableString(strValue);
	  }
	  
	  return object;
  }

  /**
   * Inverse of getASN1Object: returns the name that maps back to the same class, so a decoded
   * value is re-encoded with its original string type. Any other class reports printableString.
   */
  private String getASN1Type(ASN1Object aSN1Object)
  {
	  String aSN1Type = null;
	  
	  if(aSN1Object instanceof PrintableString)
	  {
		  aSN1Type="printableString";
	  }
	  else if(aSN1Object instanceof T61String)
	  {
	      aSN1Type="teletextString";  
	  }
	  else if(aSN1Object instanceof UNIString)
	  {
	      aSN1Type="universalString";  
	  }
	  else if(aSN1Object instanceof UTF8String)
	  {
	      aSN1Type="utf8String";  
	  }
	  else if(aSN1Object instanceof BMPString)
	  {
	      aSN1Type="bmpString";  
	  }
	  else if(aSN1Object instanceof IA5String)
	  {
	      aSN1Type="ia5String";  
	  }
	  else
	  {
		  aSN1Type="printableString";
	  }
	  
	  return aSN1Type;
  }

  /**
   * Demonstration that builds an extension from sample values, encodes it, decodes it back into
   * the same object and prints the rebuilt result. Because decode appends, the citizenships PL, DE
   * become PL, DE, PL, DE before toString re-encodes them. Residences, roles and e-mails double
   * the same way.
   */
  public static void main(String[] args) 
  {
	try
	{
	   SubjectDirectoryAttributesExtension subjectDirectoryAttributes = new SubjectDirectoryAttributesExtension(null);
	   subjectDirectoryAttributes.setGender("F");
	   subjectDirectoryAttributes.setDateOfBirth(new Date());
	   subjectDirectoryAttributes.setPlaceOfBirth("Koluszki");
	   subjectDirectoryAttributes.setCountryOfCitizenships(new String[] {"PL", "DE"});
	   subjectDirectoryAttributes.setCountryOfResidences(new String[] {"PL", "US"});
	   subjectDirectoryAttributes.setTitle("Dyrektor generalny");
	   subjectDirectoryAttributes.setRoles(new String[] {"Prokurator generalny", "Prokurator generalny2"});
	   subjectDirectoryAttributes.setEmails(new String[] {"user1@mail.example", "user2@mail.example"});
	   subjectDirectoryAttributes.getSubjectDirectoryAttributes();
	   subjectDirectoryAttributes.decode();
	   System.out.println(subjectDirectoryAttributes.toString());
	   System.out.println("*** KONIEC ***");
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
	}
  }
}
