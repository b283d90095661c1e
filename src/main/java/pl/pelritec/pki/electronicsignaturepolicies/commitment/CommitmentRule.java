/*
 * Holds one commitment rule of a signature policy and converts it to and from an ASN.1 SEQUENCE
 * using the IAIK ASN.1 classes. The first SEQUENCE element is the selected commitment types. Up to
 * six optional parts follow, each wrapped in a context-specific tag from 0 to 5. decode uses that
 * tag to tell the parts apart, and toASN1Object writes them back in ascending tag order. The
 * optional parts start as null and are filled either by decode or by the setters, and toString
 * prints "null" for any part left unset.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.attrs.AttributeTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CommitmentRule extends ParentStructure
{

	// Attributes
	private SelectedCommitmentTypes m_selCommitmentTypes;

	/**
	 * Each optional field maps to one context tag in declaration order: 0 for this one, then 1 to
	 * 5 for the next five fields. A null value means the part is absent, so toASN1Object leaves it
	 * out.
	 */
	private SignerAndVerifierRules m_signerAndVerifierRules=null;

	private SigningCertTrustCondition m_signingCertTrustCondition=null;

	private TimestampTrustCondition m_timeStampTrustCondition=null;

	private AttributeTrustCondition m_attributeTrustCondition=null;
	
	private AlgorithmConstraintSet m_algorithmConstraintSet=null;
	
	private SignPolExtensions m_signPolExtenstions=null;


	//CONSTRUCTORS
	public CommitmentRule(ASN1Object obj) throws CodingException
	{
		
		// Any exception from decode propagates out of the constructor, so no partly decoded rule
		// reaches the caller.
		decode(obj);
		
	}

	public CommitmentRule(SelectedCommitmentTypes selCommitmentTypes)
	{
		// Only the mandatory part is set here, and it is stored as given. Passing null makes
		// toASN1Object and toString throw NullPointerException later. Attach optional parts with
		// the setters before encoding.
		this.m_selCommitmentTypes=selCommitmentTypes;
		
	}

	//Get methods
	public SelectedCommitmentTypes getSelCommitmentTypes()
	{
	
		return m_selCommitmentTypes;
	}

	public SignerAndVerifierRules getSignerAndVerifierRules()
	{
	
		return m_signerAndVerifierRules;
	}

	public SigningCertTrustCondition getSigningCertTrustCondition()
	{
	
		return m_signingCertTrustCondition;
	}

	public TimestampTrustCondition getTimestampTrustCondition()
	{
	
		return m_timeStampTrustCondition;
	}

	public AttributeTrustCondition getAttributeTrustCondtion()
	{
	
		return m_attributeTrustCondition;
	}

	public AlgorithmConstraintSet getAlgorithmConstraintSet()
	{
		return m_algorithmConstraintSet;
	}

	public SignPolExtensions getSignPolExtensions()
	{
		return m_signPolExtenstions;
	}

	
	//Set methods
	public void setSignerAndVerifierRules(SignerAndVerifierRules signerAndVerifierRules)
	{
		this.m_signerAndVerifierRules=signerAndVerifierRules;
	}
	public void setSigningCertTrustCondition(SigningCertTrustCondition signingCertTrustCondition)
	{
		this.m_signingCertTrustCondition=signingCertTrustCondition;
	}
	public void setTimestampTrustCondition(TimestampTrustCondition timestampTrustCondition)
	{
		this.m_timeStampTrustCondition=timestampTrustCondition;
	}
	public void setAttributeTrustCondition(AttributeTrustCondition attributeTrustCondition)
	{
		this.m_attributeTrustCondition=attributeTrustCondition;
	}
	
	public void setAlgorithmConstraintSet(
			AlgorithmConstraintSet algorithmConstraintSet)
	{
		this.m_algorithmConstraintSet = algorithmConstraintSet;
	}

	public void setSignPolExtensions(SignPolExtensions signPolExtenstions)
	{
		this.m_signPolExtenstions = signPolExtenstions;
	}


	/**Method to decode an object into a CommitmentRule object*/
	public void decode(ASN1Object seq) throws CodingException
	{
		// num counts the mandatory first element too, so the loop below runs num-1 times and
		// covers only the optional elements.
		int num=seq.countComponents();


		// Fields whose tag is absent from the input are not reset, so decoding into an already
		// populated object keeps their old values.
		m_selCommitmentTypes=new SelectedCommitmentTypes(seq.getComponentAt(0));

		for (int i=1;i<num;i++)
		{
			// Every element after the first must be a context-specific tagged value; anything else
			// makes this cast throw ClassCastException.
			CON_SPEC cs=(CON_SPEC)seq.getComponentAt(i);

			// The tag picks the target field. A tag above 5 is skipped silently, and a repeated
			// tag overwrites the earlier value. For example, elements tagged [2] then [4] fill
			// only the timestamp condition and the algorithm constraint set.
			if (cs.getAsnType().getTag()==0)
			{
				this.m_signerAndVerifierRules=new SignerAndVerifierRules((ASN1Object)cs.getValue());
			}else
				if (cs.getAsnType().getTag()==1)
				{
					this.m_signingCertTrustCondition=new SigningCertTrustCondition((ASN1Object)cs.getValue());
				}else
					if (cs.getAsnType().getTag()==2)
					{
						this.m_timeStampTrustCondition=new TimestampTrustCondition((ASN1Object)cs.getValue());
					}else
						if (cs.getAsnType().getTag()==3)
						{
							this.m_attributeTrustCondition=new AttributeTrustCondition((ASN1Object)cs.getValue());
						}
						else if(cs.getAsnType().getTag()==4)
						{
							this.m_algorithmConstraintSet=new AlgorithmConstraintSet((ASN1Object)cs.getValue());
						}
						else if(cs.getAsnType().getTag()==5)
						{
							this.m_signPolExtenstions=new SignPolExtensions((ASN1Object)cs.getValue());
						}
		}
	}
	/**Method used to get back the CommitmentRule object as an ASN1Object*/
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE res=new SEQUENCE();

		// toASN1Object is called on the selected commitment types without a null check; it is set
		// by decode or by the second constructor.
		res.addComponent(m_selCommitmentTypes.toASN1Object());
		// Optional parts are emitted in tag order 0 to 5, whatever order they were decoded or set
		// in. A rule holding only the timestamp and algorithm parts encodes as SEQUENCE { types,
		// [2], [4] }.
		if (this.m_signerAndVerifierRules!=null)
		{
			// The same false flag is used for all six tags. decode reads each value back by
			// casting getValue to ASN1Object, so the two sides must stay consistent.
			res.addComponent(new CON_SPEC(0,this.m_signerAndVerifierRules.toASN1Object(),false));
		}
		if (this.m_signingCertTrustCondition!=null)
		{
			res.addComponent(new CON_SPEC(1,this.m_signingCertTrustCondition.toASN1Object(),false));
		}
		if (this.m_timeStampTrustCondition!=null)
		{
			res.addComponent(new CON_SPEC(2,this.m_timeStampTrustCondition.toASN1Object(),false));
		}
		if (this.m_attributeTrustCondition!=null)
		{
			res.addComponent(new CON_SPEC(3,this.m_attributeTrustCondition.toASN1Object(),false));
		}
		if (this.m_algorithmConstraintSet!=null)
		{
			res.addComponent(new CON_SPEC(4,this.m_algorithmConstraintSet.toASN1Object(),false));
		}
		if (this.m_signPolExtenstions!=null)
		{
			res.addComponent(new CON_SPEC(5,this.m_signPolExtenstions.toASN1Object(),false));
		}


		return res;

	}

	//toString
	public String toString()
	{
		StringBuffer res=new StringBuffer();

		res.append("\nselCommitmentTypes: ");
		// Unlike the optional parts, the selected commitment types are printed without a null
		// check.
		res.append(m_selCommitmentTypes.toString());
		res.append("\tsignerAndVerifierRules: ");
		if (m_signerAndVerifierRules!=null)
		{
			res.append(m_signerAndVerifierRules.toString());
		}
		else res.append("null");
		res.append("\nsigningCertTrustCondition: ");
		if (m_signingCertTrustCondition!=null)
		{
			res.append(m_signingCertTrustCondition.toString());
		}
		else res.append("null");
		res.append("\ntimeStampTrustCondition: ");

		if (m_timeStampTrustCondition!=null)
		{
			res.append(m_timeStampTrustCondition.toString());
		}
		else res.append("null");
		res.append("\nattributeTrustCondition: ");

		if (m_attributeTrustCondition!=null)
		{
			res.append(m_attributeTrustCondition.toString());
		}
		else res.append("null");
		res.append("\nalgorithmConstraintSet: ");

		if (m_algorithmConstraintSet!=null)
		{
			res.append(m_algorithmConstraintSet.toString());
		}
		else res.append("null");
		
		res.append("\nsignPolExtenstions: ");

		if (m_signPolExtenstions!=null)
		{
			res.append(m_signPolExtenstions.toString());
		}
		else res.append("null");

		return res.toString();
	}
}
