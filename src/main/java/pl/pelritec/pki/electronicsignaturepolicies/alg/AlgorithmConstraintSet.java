/*
 * Holds up to five algorithm constraint lists, one per context tag from 0 to 4, in an array
 * indexed by tag. decode reads each tagged component into a Vector of AlgAndLength. toASN1Object
 * rebuilds the SEQUENCE with explicit tags in ascending order and leaves out absent lists.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 <pre>
 Definicja struktury jest następująca:

	AlgorithmConstraintSet ::= SEQUENCE {
		signerAlgorithmConstraints		[0] AlgorithmConstraints OPTIONAL,
		eeCertAlgorithmConstraints		[1] AlgorithmConstraints OPTIONAL,
		caCertAlgorithmConstraints		[2] AlgorithmConstraints OPTIONAL,
		aaCertAlgorithmConstraints		[3] AlgorithmConstraints OPTIONAL,
		tsaCertAlgorithmConstraints		[4] AlgorithmConstraints OPTIONAL }
	AlgorithmConstraints ::= SEQUENCE OF AlgAndLength
 </pre>
 */
public class AlgorithmConstraintSet extends ParentStructure {

	/**
	 * Java forbids arrays of a generic type, so a raw Vector array is created and the unchecked
	 * warning suppressed. A null slot means that list is absent.
	 */
	@SuppressWarnings("unchecked")
	private Vector<AlgAndLength>[] m_constraints = new Vector[5];

	public AlgorithmConstraintSet(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public void decode(ASN1Object seq) throws CodingException
	{
		// Only tags present in seq are filled; the other slots keep their current value, which is
		// null in a new object.
		for (int i = 0; i < seq.countComponents(); i++) {
			CON_SPEC cs = (CON_SPEC) seq.getComponentAt(i);
			int tag = cs.getAsnType().getTag();
			// Tags outside 0 to 4 are skipped and are therefore lost on re-encoding; a repeated
			// tag replaces the earlier list.
			if (tag < 0 || tag >= m_constraints.length)
				continue;
			// The explicit tag's value is the inner SEQUENCE OF AlgAndLength.
			ASN1Object value = (ASN1Object) cs.getValue();
			Vector<AlgAndLength> algs = new Vector<AlgAndLength>();
			for (int j = 0; j < value.countComponents(); j++)
				algs.add(new AlgAndLength(value.getComponentAt(j)));
			m_constraints[tag] = algs;
		}
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		for (int tag = 0; tag < m_constraints.length; tag++) {
			if (m_constraints[tag] == null)
				continue;
			SEQUENCE algs = new SEQUENCE();
			for (int j = 0; j < m_constraints[tag].size(); j++)
				algs.addComponent(m_constraints[tag].get(j).toASN1Object());
			seq.addComponent(new CON_SPEC(tag, algs, false));
		}
		return seq;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int tag = 0; tag < m_constraints.length; tag++) {
			sb.append("\nalgorithmConstraints [" + tag + "]: ");
			// All five slots are printed, absent ones as "null".
			sb.append(m_constraints[tag] != null ? m_constraints[tag].toString() : "null");
		}
		return sb.toString();
	}
}
