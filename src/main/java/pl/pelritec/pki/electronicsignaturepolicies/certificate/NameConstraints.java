/*
 * Decodes and re-encodes the NameConstraints structure of a signature policy. decode walks the
 * explicitly tagged components, turns each inner SEQUENCE into a Vector of GeneralSubtree, and
 * stores that Vector by tag. toASN1Object rebuilds the same tagged layout from whichever lists are
 * set. A list stays null when its field is absent, and the encoder and toString treat null as
 * absent rather than as empty.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:

	NameConstraints ::= SEQUENCE {
		permittedSubtrees	[0] GeneralSubtrees OPTIONAL,
		excludedSubtrees	[1] GeneralSubtrees OPTIONAL }
	GeneralSubtrees ::= SEQUENCE SIZE (1..MAX) OF GeneralSubtree
 </pre>
 */
public class NameConstraints extends ParentStructure {

	/**
	 * Null means the [0] field was absent; an empty Vector, by contrast, would still be encoded as
	 * an empty tagged SEQUENCE.
	 */
	private Vector<GeneralSubtree> m_permittedSubtrees = null;
	private Vector<GeneralSubtree> m_excludedSubtrees = null;

	public NameConstraints(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		// Every component must be a CON_SPEC or the cast throws ClassCastException. A component
		// tagged other than 0 or 1 is still decoded into subtrees but then dropped. Decoding again
		// leaves a list untouched when its tag is missing from seq.
		for (int i = 0; i < seq.countComponents(); i++) {
			CON_SPEC cs = (CON_SPEC) seq.getComponentAt(i);
			Vector<GeneralSubtree> subtrees = new Vector<GeneralSubtree>();
			ASN1Object trees = (ASN1Object) cs.getValue();
			for (int j = 0; j < trees.countComponents(); j++)
				subtrees.add(new GeneralSubtree(trees.getComponentAt(j)));
			if (cs.getAsnType().getTag() == 0)
				m_permittedSubtrees = subtrees;
			else if (cs.getAsnType().getTag() == 1)
				m_excludedSubtrees = subtrees;
		}
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		if (m_permittedSubtrees != null)
			seq.addComponent(new CON_SPEC(0, subtrees(m_permittedSubtrees), false));
		if (m_excludedSubtrees != null)
			seq.addComponent(new CON_SPEC(1, subtrees(m_excludedSubtrees), false));
		return seq;
	}

	/**
	 * Encodes each subtree in list order, so the order read by decode is kept.
	 */
	private static SEQUENCE subtrees(Vector<GeneralSubtree> subtrees) throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < subtrees.size(); i++)
			seq.addComponent(subtrees.get(i).toASN1Object());
		return seq;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\npermittedSubtrees: ");
		sb.append(m_permittedSubtrees != null ? m_permittedSubtrees.toString() : "null");
		sb.append("\nexcludedSubtrees: ");
		sb.append(m_excludedSubtrees != null ? m_excludedSubtrees.toString() : "null");
		return sb.toString();
	}
}
