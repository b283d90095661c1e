/*
 * Holds an optional start time and end time and maps them to and from an ASN.1 SEQUENCE. Each
 * present time is wrapped in an explicitly tagged context element, [0] for notBefore and [1] for
 * notAfter. decode reads the components in that order with a single cursor, and toString prints
 * the dates of whichever bounds are set.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;

/**
 * CMP specific class OptionalValidity datatype
 *
 */
public class OptionalValidity implements ASN1Type {
    
    /**
     * The two bounds are independent; either or both may stay null, and an object with neither set
     * encodes as an empty SEQUENCE.
     */
    private ChoiceOfTime notBefore; // [0] OPTIONAL
    private ChoiceOfTime notAfter;  // [1] OPTIONAL

/**
 * Creates ASN.1 object with no fields set
 */
    public OptionalValidity() {
      /*
       * Intentionally empty.
       */
    }

/**
 * Decodes supplied ASN.1 object
 * @param  optionalValidity         ASN.1 object to be decoded
 * @throws CodingException          Thrown when ASN.1 object cannot be redeemed
 */
    public OptionalValidity(ASN1Object optionalValidity) throws CodingException {
        decode(optionalValidity);
    }

/**
 * Sets notBefore field
 * @param  notBefore                 ChoiceOfTime of notBefore
 */
    public void setNotBefore(ChoiceOfTime notBefore) {
        this.notBefore = notBefore;
    }

/**
 * Gets notBefore field
 * @return                          ChoiceOfTime : value of notBefore
 */
    public ChoiceOfTime getNotBefore() {
        return notBefore;
    }

/**
 * Sets notAfter field
 * @param  notAfter                 ChoiceOfTime of notAfter
 */
    public void setNotAfter(ChoiceOfTime notAfter) {
        this.notAfter = notAfter;
    }

/**
 * Gets notAfter field
 * @return                          ChoiceOfTime : value of notAfter
 */
    public ChoiceOfTime getNotAfter() {
        return notAfter;
    }

/**
 * Converts OptionalValidity object into ASN1 structure.
 * @return                          ASN1Object : ASN1 representation of OptionalValidity
 * @throws CodingException          thrown when OptionalValidity cannot be coded
 */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        if(notBefore != null)
            sequence.addComponent(new CON_SPEC(0, notBefore.toASN1Object()));
        if(notAfter != null)
            sequence.addComponent(new CON_SPEC(1, notAfter.toASN1Object()));
        return sequence;
    }

/**
 * Decodes supplied ASN.1 object
 * @param  optionalValidity         ASN.1 object to be decoded
 * @throws CodingException          Thrown when ASN.1 object cannot be redeemed
 */
    public void decode(ASN1Object optionalValidity) throws CodingException {
        int i = 0;
        int size = optionalValidity.countComponents();
        // The cursor moves past position 0 only when [0] was found there. A SEQUENCE holding only
        // [1] therefore still fills notAfter, and any components after these two are ignored.
        if(i < size && optionalValidity.getComponentAt(i) instanceof CON_SPEC)
        {
            CON_SPEC cs = (CON_SPEC)optionalValidity.getComponentAt(i);
            if(cs.getAsnType().getTag() == 0)
            {
                notBefore = new ChoiceOfTime((ASN1Object)(cs.getValue()));
                i++;
            }
        }
        
        if(i < size && optionalValidity.getComponentAt(i) instanceof CON_SPEC)
        {
            CON_SPEC cs = (CON_SPEC)optionalValidity.getComponentAt(i);
            if(cs.getAsnType().getTag() == 1)
            {
                // No cursor increment follows, since nothing after [1] is read.
                notAfter = new ChoiceOfTime((ASN1Object)(cs.getValue()));
            }
        }
    }

/**
 * Gives view of class's fields
 * @return                          String
 */
    public String toString() {
        StringBuffer sbNotBefore = new StringBuffer("\nnotBefore: ");
        if(notBefore != null)
        {
            // The bound is printed through its java.util.Date form; an unset bound keeps just its
            // label.
            sbNotBefore.append(notBefore.getDate().toString());
        }
            
        StringBuffer sbNotAfter = new StringBuffer("\nnotAfter: ");
        if(notAfter != null)
        {
            sbNotAfter.append(notAfter.getDate().toString());
        }
            
        return sbNotBefore.toString() + sbNotAfter.toString();
    }
}
