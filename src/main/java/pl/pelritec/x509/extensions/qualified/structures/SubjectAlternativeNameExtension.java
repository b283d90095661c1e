/*
 * Keeps the entries of a subject alternative name extension in separate lists by kind: email, DNS
 * name, URI, and two otherName kinds (GUID and UPN) keyed by configurable OIDs. It converts
 * between those lists and an IAIK SubjectAltName. decode walks an existing SubjectAltName and
 * appends each recognised name to its list. createSubjectAltName builds a fresh SubjectAltName
 * from the lists whenever getSubjectAltName, toASN1Object or toString is called. The OID fields
 * and the critical flag serve both directions, so they should be set before decoding or encoding.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectAltName;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;

public class SubjectAlternativeNameExtension
{
   /**
    * Source for decode and also the result of the last createSubjectAltName; it keeps its old
    * value when the lists hold no names.
    */
   private SubjectAltName subjectAltName;
   private ObjectID guidOid;
   /**
    * GUIDs as hex text, two characters per byte; decoded GUIDs come out in uppercase.
    */
   private ArrayList guid;
   private ObjectID upnOid;
   private ArrayList upn;
   /**
    * Each list stays null until its first value is added, and its getters then return null rather
    * than an empty result.
    */
   private ArrayList email;
   private ArrayList dns;
   private ArrayList uri;
   /**
    * Copied onto each built SubjectAltName; decode overwrites it with the flag of the extension it
    * reads.
    */
   private boolean critical;

   //---------------------------------------------------------------------------
   public SubjectAlternativeNameExtension()
   {
      guidOid = new ObjectID("1.3.6.1.4.1.311.25.1");
      upnOid = new ObjectID("1.3.6.1.4.1.311.20.2.3");
      critical = false;
   }

   //---------------------------------------------------------------------------
   public SubjectAlternativeNameExtension(SubjectAltName s)
      throws CodingException, X509ExtensionException
   {
      guidOid = new ObjectID("1.3.6.1.4.1.311.25.1");
      upnOid = new ObjectID("1.3.6.1.4.1.311.20.2.3");
      critical = false;
      subjectAltName = s;
      // Decoding happens here with the default OIDs, so changing the OIDs afterwards affects only
      // later decodes and encodes.
      decode();
   }

   //---------------------------------------------------------------------------
   public void setCritical(boolean critical)
   {
      this.critical = critical;
   }

   //---------------------------------------------------------------------------
   public String getEmail()
   {
      // Returns only the first email, or null when none was added.
      return email == null ? null : (String) email.get(0);
   }

   //---------------------------------------------------------------------------
   public String[] getEmails()
   {
      String[] t;
      if (email == null)
      {
         t = null;
      }
      else
      {
         // The array is a fresh snapshot; changing it does not change the list.
         t = new String[email.size()];
         email.toArray(t);
      }
      return t;
   }

   //---------------------------------------------------------------------------
   public void setEmail(String e)
   {
      // Appends rather than replaces, so repeated calls collect several addresses in call order;
      // the other set methods behave the same way.
      if (email == null)
      {
         email = new ArrayList();
      }
      email.add(e);
   }

   //---------------------------------------------------------------------------
   public String getDns()
   {
      return dns == null ? null : (String) dns.get(0);
   }

   //---------------------------------------------------------------------------
   public String[] getDnss()
   {
      String[] t;
      if (dns == null)
      {
         t = null;
      }
      else
      {
         t = new String[dns.size()];
         dns.toArray(t);
      }
      return t;
   }

   //---------------------------------------------------------------------------
   public void setDns(String d)
   {
      if (dns == null)
      {
         dns = new ArrayList();
      }
      dns.add(d);
   }

   //---------------------------------------------------------------------------
   public String getUri()
   {
      return uri == null ? null : (String) uri.get(0);
   }

   //---------------------------------------------------------------------------
   public String[] getUris()
   {
      String[] t;
      if (uri == null)
      {
         t = null;
      }
      else
      {
         t = new String[uri.size()];
         uri.toArray(t);
      }
      return t;
   }

   //---------------------------------------------------------------------------
   public void setUri(String u)
   {
      if (uri == null)
      {
         uri = new ArrayList();
      }
      uri.add(u);
   }

   //---------------------------------------------------------------------------
   public String getGuid()
   {
      return guid == null ? null : (String) guid.get(0);
   }

   //---------------------------------------------------------------------------
   public String[] getGuids()
   {
      String[] t;
      if(guid == null)
      {
         t = null;
      }
      else
      {
         t = new String[guid.size()];
         guid.toArray(t);
      }
      return t;
   }

   //---------------------------------------------------------------------------
   public void setGuid(String g)
   {
      // Expects hex text with an even number of characters, because createSubjectAltName parses it
      // two characters at a time.
      if (guid == null)
      {
         guid = new ArrayList();
      }
      guid.add(g);
   }

   //---------------------------------------------------------------------------
   public ObjectID getGuidOid()
   {
      return guidOid;
   }

   //---------------------------------------------------------------------------
   public void setGuidOid(ObjectID guidOid)
   {
      // Changes which otherName OID decodeOtherName reads as a GUID and which OID
      // createSubjectAltName writes for each GUID.
      this.guidOid = guidOid;
   }

   //---------------------------------------------------------------------------
   public String getUpn()
   {
      return upn == null ? null : (String) upn.get(0);
   }

   //---------------------------------------------------------------------------
   public String[] getUpns()
   {
      String[] t;
      if (upn == null)
      {
         t = null;
      }
      else
      {
         t = new String[upn.size()];
         upn.toArray(t);
      }
      return t;
   }

   //---------------------------------------------------------------------------
   public void setUpn(String u)
   {
      if (upn == null)
      {
         upn = new ArrayList();
      }
      upn.add(u);
   }

   //---------------------------------------------------------------------------
   public ObjectID getUpnOid()
   {
      return upnOid;
   }

   //---------------------------------------------------------------------------
   public void setUpnOid(ObjectID upnOid)
   {
      // Same role as the GUID OID, for UPN entries.
      this.upnOid = upnOid;
   }

   //---------------------------------------------------------------------------
   public void decode() throws CodingException
   {
      // With no wrapped SubjectAltName, as after the no-arg constructor, decode does nothing.
      if (subjectAltName != null)
      {
         critical = subjectAltName.isCritical();
         GeneralNames generalNames = subjectAltName.getGeneralNames();
         Enumeration names = generalNames.getNames();
         if (names != null)
         {
            // Each recognised name is appended, so decoding again, or decoding after values were
            // set, adds those entries once more.
            while(names.hasMoreElements())
            {
               GeneralName gn = (GeneralName)names.nextElement();
               switch(gn.getType())
               {
                  case 0: // otherName
                     decodeOtherName(gn);
                     break;
                  case 1: // rfc822Name
                     setEmail((String)gn.getName());
                     break;
                  case 2: // dNSName
                     setDns((String)gn.getName());
                     break;
                  case 6: // uniformResourceIdentifier
                     setUri((String)gn.getName());
                     break;
                  // Names of other types are dropped, so a SubjectAltName rebuilt from the lists
                  // no longer contains them.
                  default:
                     break;
               }
            }
         }
      }
   }

   //---------------------------------------------------------------------------
   private void decodeOtherName(GeneralName gn)
   {
      // An otherName holds a type OID followed by a context-tagged value; these casts sit outside
      // the try below, so a differently shaped name throws out of decode.
      SEQUENCE seq = (SEQUENCE)gn.getName();
      ObjectID objectID = (ObjectID)seq.getComponentAt(0);
      CON_SPEC cs = (CON_SPEC)seq.getComponentAt(1);
      if (objectID != null && cs != null)
      {
         try
         {
            // Only the two configured OIDs are read; any other otherName is ignored.
            if (objectID.equals(guidOid))
            {
               OCTET_STRING asnValue = (OCTET_STRING)cs.getValue();
               byte[] bytes = asnValue.getWholeValue();
               String value = "";
               for (int i=0; i<bytes.length; i++)
               {
                  // l takes the top four bits and h the bottom four, and each becomes an uppercase
                  // hex digit: 0 to 9 add 48 for '0' to '9', and 10 to 15 add 55 for 'A' to 'F'.
                  // For byte 0xE2, l is 14 and becomes 69 ('E'), and h is 2 and becomes 50 ('2'),
                  // so "E2" is appended.
                  byte l = (byte)((bytes[i] >> 4) & 0x0f);
                  byte h = (byte)(bytes[i] & 0x0f);

                  if (l < 10)
                  {
                     l += 48;
                  }
                  else
                  {
                     l += 65 - 10;
                  }

                  if (h < 10)
                  {
                     h += 48;
                  }
                  else
                  {
                     h += 65 - 10;
                  }

                  byte[] c = new byte[2];
                  c[0] = l;
                  c[1] = h;

                  value += new String(c);
               }
               // The hex text is also printed to standard output before it is stored.
               System.out.println(value);
               setGuid(value);
            }
            else if (objectID.equals(upnOid))
            {
               UTF8String asnValue = (UTF8String)cs.getValue();
               setUpn((String)asnValue.getValue());
            }
         }
         catch(Exception ex)
         {
            // Any failure while reading the value, such as an unexpected type, is printed and that
            // name is skipped, so decoding goes on with the next name.
            ex.printStackTrace();
         }
      }
   }

   //---------------------------------------------------------------------------
   public SubjectAltName getSubjectAltName()
   {
      // Rebuilds from the lists first; returns null if no names were ever added and none was
      // passed to the constructor.
      createSubjectAltName();
      return subjectAltName;
   }

   //---------------------------------------------------------------------------
   public ASN1Object toASN1Object() throws CodingException
   {
      ASN1Object asn1 = null;
      try
      {
         createSubjectAltName();
         asn1 = subjectAltName.toASN1Object();
      }
      catch (Exception e)
      {
         // Every failure, including a null SubjectAltName when no names exist, is reported as a
         // CodingException without its cause.
         throw new CodingException();
      }
      return asn1;
   }

   //---------------------------------------------------------------------------
   private void createSubjectAltName()
   {
      // Names come out grouped by kind in a fixed order (emails, DNS names, URIs, GUIDs, then
      // UPNs), whatever order the set methods were called in.
      ArrayList generalNames = new ArrayList();
      String value;
      GeneralName gn;

      if (email != null && email.size() > 0)
      {
         for (int i=0; i<email.size(); i++)
         {
            value = (String)email.get(i);
            gn = new GeneralName(1,value); // rfc822Name
            generalNames.add(gn);
         }
      }

      if (dns != null && dns.size() > 0)
      {
         for (int i=0; i<dns.size(); i++)
         {
            value = (String)dns.get(i);
            gn = new GeneralName(2,value); // dNSName
            generalNames.add(gn);
         }
      }

      if (uri != null && uri.size() > 0)
      {
         for (int i=0; i<uri.size(); i++)
         {
            value = (String)uri.get(i);
            gn = new GeneralName(6,value); // uniformResourceIdentifier
            generalNames.add(gn);
         }
      }

      if (guid != null && guid.size() > 0)
      {
         for (int i=0; i<guid.size(); i++)
         {
            value = (String)guid.get(i);
            byte[] bytes = new byte[value.length()/2];
            for (int j=0; j<value.length(); j+=2)
            {
               // Each pair of hex characters is parsed in base 16 and narrowed to a byte: for
               // "e2", BigInteger gives 226 and byteValue gives -30, the byte 0xE2. An odd-length
               // string makes the last substring call throw.
               BigInteger bi = new BigInteger(value.substring(j,j+2),16);
               bytes[j/2] = bi.byteValue();
            }
            OCTET_STRING asnValue = new OCTET_STRING(bytes);
            SEQUENCE seq = new SEQUENCE();
            seq.addComponent(guidOid);
            // The value goes under a context-specific [0] tag after the OID, which is the same
            // layout decodeOtherName reads back.
            seq.addComponent(new CON_SPEC(0,asnValue));
            gn = new GeneralName(0,seq); // otherName
            generalNames.add(gn);
         }
      }

      if (upn != null && upn.size() > 0)
      {
         for (int i=0; i<upn.size(); i++)
         {
            value = (String)upn.get(i);
            UTF8String asnValue = new UTF8String(value);
            SEQUENCE seq = new SEQUENCE();
            seq.addComponent(upnOid);
            seq.addComponent(new CON_SPEC(0,asnValue));
            gn = new GeneralName(0,seq); // otherName
            generalNames.add(gn);
         }
      }

      // With no names at all, the existing SubjectAltName, possibly null, is kept unchanged.
      if (generalNames.size() > 0)
      {
         GeneralNames gns = new GeneralNames();
         for (int i=0; i<generalNames.size(); i++)
         {
            gns.addName((GeneralName)generalNames.get(i));
         }
         subjectAltName = new SubjectAltName(gns);
         subjectAltName.setCritical(critical);
      }
   }

   //---------------------------------------------------------------------------
   public String toString()
   {
      createSubjectAltName();
      // Gives an empty string when nothing could be built.
      return subjectAltName == null ? "" : subjectAltName.toString();
   }

   //---------------------------------------------------------------------------
   public static void main(String[] _args)
   {
      try
      {
         // Runs a round trip: sets one value of each kind plus a second email, builds the
         // extension, decodes it back into the same lists, and prints the result next to the
         // uppercase GUID for comparison.
         SubjectAlternativeNameExtension s = new SubjectAlternativeNameExtension();
         s.setDns("www.dns.pl");
         s.setEmail("user1@company.example");
         s.setEmail("user2@mail.example");
         s.setUri("URI.uri.URI");
         s.setUpn("UPN.upn.UPN");
         String g = "e28a6a7ce4ca4db2bad40b3b5394e132";
         s.setGuid(g);
         s.getSubjectAltName();

         s.decode();
         System.out.println(s.toString());
         System.out.println(g.toUpperCase());

         System.out.println("*** KONIEC ***");
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }
}
