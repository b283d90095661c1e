/*
 * Keeps two separate sets of state: crls and ocsps hold the CRL and OCSP values that the
 * constructors supply for encoding, and crlRefs and ocspRefs hold the hash references filled in by
 * decode. Each list index matches one entry of the outer SEQUENCE; inside an entry, CRL references
 * sit under context tag [0] and OCSP references under [1]. Because encoding and decoding use
 * different fields, a decoded object has null crls and ocsps, and an object built from values
 * returns null from getCRLRefs and getOCSPRefs.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CompleteRevocationRefs implements ASN1Type {

    public static final ObjectID CompleteRevocationRefsID =
            new ObjectID("1.2.840.113549.1.9.16.2.22");

    private List< Collection<CrlValidatedID> > crlRefs;

    private List< Collection<OcspResponsesID> > ocspRefs;

    private List< Collection<X509CRL> > crls;

    private List< Collection<OCSPResponse> > ocsps;

    /**
     * Leaves all four lists null.
     */
    public CompleteRevocationRefs() {

    }

    public CompleteRevocationRefs(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * The raw Vectors become the single entry; for toASN1Object, their elements must be X509CRL
     * and OCSPResponse or BasicOCSPResponse.
     */
    public CompleteRevocationRefs(Vector crlVals, Vector ocspVals) {
	crls = new ArrayList< Collection<X509CRL> >();
	ocsps = new ArrayList< Collection<OCSPResponse> >();
	crls.add(crlVals);
	ocsps.add(ocspVals);
    }
    
    /**
     * Stores the lists themselves; index i of crlVals pairs with index i of ocspVals.
     */
    public CompleteRevocationRefs(List< Collection<X509CRL> > crlVals, List< Collection<OCSPResponse> > ocspVals) {
    	this.crls = crlVals;
    	this.ocsps = ocspVals;
    }

    public void decode(ASN1Object obj) throws CodingException {

        // Fresh lists on each call, so a second decode replaces the earlier results.
        crlRefs = new ArrayList< Collection<CrlValidatedID> >();

        ocspRefs = new ArrayList< Collection<OcspResponsesID> >();

        SEQUENCE completeRevRefs = (SEQUENCE)obj;

        // Each component is one CRL/OCSP pair, and both lists get an entry for it, even an empty
        // one, so their indices stay aligned.
        for(int k=0;k<completeRevRefs.countComponents();k++) {

            List<CrlValidatedID> crlList = new ArrayList<CrlValidatedID>();
            List<OcspResponsesID> ocspList = new ArrayList<OcspResponsesID>();

            SEQUENCE crlOcspRef = (SEQUENCE)completeRevRefs.getComponentAt(k);

            // i points at the next unread component and moves on only when a tagged part is
            // consumed, so an entry holding only [1] is still found by the second check.
            int i=0;

            int size= crlOcspRef.countComponents();

            // If the first element carries tag 1, this block leaves i at 0 and the OCSP block
            // below reads that element.
            if( i<size && crlOcspRef.getComponentAt(i) instanceof CON_SPEC) {

                    CON_SPEC cs = (CON_SPEC)crlOcspRef.getComponentAt(i);

                    if(cs.getAsnType().getTag() == 0) {

                        // The [0] wrapper holds a SEQUENCE whose first component is the SEQUENCE
                        // of CrlValidatedID entries; any further components are ignored.
                        SEQUENCE crlListID = (SEQUENCE)cs.getComponentAt(0);

                        SEQUENCE crlValidatedIDs = (SEQUENCE)crlListID.getComponentAt(0);

                        for(int j=0;j<crlValidatedIDs.countComponents();j++) {

                            CrlValidatedID crlID = new CrlValidatedID(crlValidatedIDs.getComponentAt(j));

                            crlList.add(crlID);
                        }

                        i++;

                    } //CrlValidatedID

            } //CON_SPEC

            if( i<size && crlOcspRef.getComponentAt(i) instanceof CON_SPEC) {

                    CON_SPEC cs = (CON_SPEC)crlOcspRef.getComponentAt(i);

                    if(cs.getAsnType().getTag() == 1) {

                        // Same two-level layout as the CRL branch, with OcspResponsesID entries
                        // under tag [1].
                        SEQUENCE ocspListID = (SEQUENCE)cs.getComponentAt(0);

                        SEQUENCE ocspResponsesIDs = (SEQUENCE)ocspListID.getComponentAt(0);

                        for(int j=0;j<ocspResponsesIDs.countComponents();j++) {

                            OcspResponsesID ocspID = new OcspResponsesID(ocspResponsesIDs.getComponentAt(j));

                            ocspList.add(ocspID);
                        }

                        i++;

                    } //OCSPResponseID

            } //CON_SPEC

            crlRefs.add(crlList);

            ocspRefs.add(ocspList);
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        try {
            SEQUENCE completeRevRefs = new SEQUENCE();

            Iterator crlsIter = crls.iterator();
            Iterator ocspsIter = ocsps.iterator();

            Collection crlsElement;
            Collection ocspsElement;

            // Stops at the shorter list; with 3 CRL collections and 2 OCSP collections, only 2
            // entries are written.
            while( crlsIter.hasNext() && ocspsIter.hasNext()) {

            	crlsElement = (Collection) crlsIter.next();
            	ocspsElement = (Collection) ocspsIter.next();

                SEQUENCE crlOcspRef = new SEQUENCE();

                // A null collection is skipped, and an empty one adds no [0] part; an entry with
                // neither part becomes an empty SEQUENCE.
                if( crlsElement != null ) {

                    SEQUENCE crlValidatedID = new SEQUENCE();

                    SEQUENCE crlListID = new SEQUENCE();

                    Iterator i = crlsElement.iterator();

                    while( i.hasNext() ) {

                        Object o = i.next();

                        // Each CRL is hashed by the CrlValidatedID constructor; a non-X509CRL
                        // element throws ClassCastException, which is wrapped below.
                        crlValidatedID.addComponent(new CrlValidatedID((X509CRL)o).toASN1Object());
                    }

                    if(crlValidatedID.countComponents() > 0) {

                        crlListID.addComponent(crlValidatedID);

                        crlOcspRef.addComponent(new CON_SPEC(0,crlListID));
                    }
                }

                if( ocspsElement != null ) {

                    SEQUENCE ocspResponsesID = new SEQUENCE();

                    SEQUENCE ocspListID = new SEQUENCE();

                    Iterator i = ocspsElement.iterator();

                    while( i.hasNext() ) {

                        Object o = i.next();

                        // Any element that is not an OCSPResponse is cast to BasicOCSPResponse.
                        if( o instanceof OCSPResponse ) {
                            ocspResponsesID.addComponent(new OcspResponsesID((OCSPResponse)o).toASN1Object());
                        } else {
                            ocspResponsesID.addComponent(new OcspResponsesID((BasicOCSPResponse)o).toASN1Object());
                        }
                    }

                   	if(ocspResponsesID.countComponents() > 0) {

                        ocspListID.addComponent(ocspResponsesID);

                        crlOcspRef.addComponent(new CON_SPEC(1,ocspListID));
                    }
                }

                completeRevRefs.addComponent(crlOcspRef);
            }

            return completeRevRefs;

        } catch (Exception ex) {
            throw new CodingException(ex.getMessage());
        }
    }

    /**
     * Null unless decode has run.
     */
    public List< Collection<CrlValidatedID> > getCRLRefs() {
        return crlRefs;
    }

    public List< Collection<OcspResponsesID> > getOCSPRefs() {
        return ocspRefs;
    }
}
