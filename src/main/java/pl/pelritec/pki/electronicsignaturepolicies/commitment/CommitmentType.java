/*
 * Represents one commitment type as an ASN.1 SEQUENCE: a mandatory object identifier, then an
 * optional field of application under context tag 0 and optional semantics under tag 1. Both
 * optional texts are held as DirectoryString wrappers around one of five IAIK string classes.
 * decode picks the wrapper constructor by the runtime class of the tagged value, and toASN1Object
 * unwraps it again through getDirectoryString.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;

import pl.pelritec.pki.electronicsignaturepolicies.string.DirectoryString;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CommitmentType extends ParentStructure
{
	private DirectoryString m_fieldOfApplication=null;
	private DirectoryString m_semantics=null;
	/**
	 * Mandatory part of the structure; toString dereferences it without a null check.
	 */
	private ObjectID m_identifier;
	
	//Constructors
	public CommitmentType(ASN1Object obj) throws CodingException
	{
		
		decode(obj);
		
	}
	
	public CommitmentType(ObjectID identifier)
	{
		this.m_identifier=identifier;
		
	}
		
	
	//Getters
	public ObjectID getIdentifier()
	{
		return this.m_identifier;
	}
	
	public DirectoryString getFieldOfApplication()
	{
		return this.m_fieldOfApplication;
	}
	
	public DirectoryString getSemantics()
	{
		return this.m_semantics;
	}
	
	//Setters
	public void setFieldOfApplication(DirectoryString fieldOfApplication)
	{
		this.m_fieldOfApplication=fieldOfApplication;
	}
	
	public void setSemantics(DirectoryString semantics)
	{
		this.m_semantics=semantics;
	}
		
		
		public void decode(ASN1Object obj) throws CodingException
		{

			int num=obj.countComponents();
			
			// The first component must itself be an ObjectID; any other type fails this cast with
			// ClassCastException.
			this.m_identifier=(ObjectID)obj.getComponentAt(0);
			
			for (int i=1;i<num;i++)
			{
				
				
				CON_SPEC cs=(CON_SPEC)obj.getComponentAt(i);
				
				if (cs.getAsnType().getTag()==0)
				{
					Object temp=cs.getValue();
					// If the value is none of the five listed string types, the field keeps its
					// previous value (null on a fresh object) and no error is raised.
					if (temp instanceof T61String) m_fieldOfApplication=new DirectoryString((T61String)temp);
					else if (temp instanceof PrintableString) m_fieldOfApplication=new DirectoryString((PrintableString)temp);
					else if (temp instanceof UNIString) m_fieldOfApplication=new DirectoryString((UNIString)temp);
					else if (temp instanceof UTF8String) m_fieldOfApplication=new DirectoryString((UTF8String)temp);
					else if (temp instanceof BMPString) m_fieldOfApplication=new DirectoryString((BMPString)temp);
									
				}
				else if (cs.getAsnType().getTag()==1)
				{
					Object temp=cs.getValue();
					if (temp instanceof T61String) m_semantics=new DirectoryString((T61String)temp);
					else if (temp instanceof PrintableString) m_semantics=new DirectoryString((PrintableString)temp);
					else if (temp instanceof UNIString) m_semantics=new DirectoryString((UNIString)temp);
					else if (temp instanceof UTF8String) m_semantics=new DirectoryString((UTF8String)temp);
					else if (temp instanceof BMPString) m_semantics=new DirectoryString((BMPString)temp);
				}
				
				
			}
		}

		
		public ASN1Object toASN1Object() throws CodingException
		{
			SEQUENCE res=new SEQUENCE();

			// The identifier goes first and untagged, which is what decode relies on when it reads
			// component 0 as an ObjectID.
			res.addComponent(this.m_identifier);
			
			if (this.m_fieldOfApplication!=null)
			{
				res.addComponent(new CON_SPEC(0,(ASN1Object)m_fieldOfApplication.getDirectoryString(),false));
			}
			if (this.m_semantics!=null)
			{
				res.addComponent(new CON_SPEC(1,(ASN1Object)m_semantics.getDirectoryString(),false));
			}

			return res;
		}

		public String toString()
		{
			StringBuffer res=new StringBuffer();

			res.append("\nidentifier: ");
			res.append(m_identifier.toString());
			res.append("\tfieldOfApplication: ");
			if (m_fieldOfApplication!=null) res.append(m_fieldOfApplication.toString());
			else res.append("null");
			res.append("\tsemantics: ");
			if (m_semantics!=null)  res.append(m_semantics.toString());
			else res.append("null");

			return res.toString();
		}
}
