/*
 * Holds an ordered chain of X509 certificates: the target first, then intermediates, and the root
 * last. Callers build it by creating it with a target and appending certificates, then closing it
 * with addRootCertificate or complete(), which set the complete and qualified flags.
 * addTargetCertificate inserts at the front instead. getPath returns the live Vector, so changes
 * made through it change this path.
 */
package pl.pelritec.android.cryptoapi.certificatestoremanager;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.android.cryptoapi.util.HexUtil;

public class CertificationPath
{
	private static final Logger log = LoggerFactory.getLogger(CertificationPath.class.getSimpleName());
	
	/**
	 * Both flags stay false until addRootCertificate or complete() sets them; adding other
	 * certificates never changes them.
	 */
	private boolean complete  = false;
	private boolean qualified = false;
	
	/**
     * Tablica z certyfikatami
     */
    private Vector<X509Certificate> path = new Vector<X509Certificate>();
    
    /**
     * Leaves the path empty; getTargetCertificate and getRootCertificate throw
     * NoSuchElementException until a certificate is added.
     */
    public CertificationPath()
    {
    	// do nothing
    }
    
    public CertificationPath(X509Certificate targetCertificate)
    {
    	if(targetCertificate == null)
    		throw new IllegalArgumentException("Parameter targetCertificate is null");
    	
    	this.path.add(targetCertificate);
    }
    
    /**
     * Copies the collection in its iteration order, so that order must already be target first and
     * root last.
     */
    public CertificationPath(Collection<X509Certificate> certificateCollection, boolean qualified) throws UniCertificateStoreManagerException, PKIException
    {
    	if(certificateCollection == null)
			throw new IllegalArgumentException("Parameter certificateCollection is null");
		
		if(certificateCollection.size() == 0)
			throw new IllegalArgumentException("Parameter certificateCollection is empty");
		
		log.debug("Budowanie \u015bcie\u017cki certyfikacji z kolekcji certyfikat\u00f3w");
		path.addAll(certificateCollection);
    }
    
    public boolean isEmpty()
    {
    	return path.isEmpty();
    }
    
    public boolean isComplete()
    {
        return complete;
    }
    
    public boolean isQualified()
    {
        return qualified;
    }
    
    public X509Certificate getTargetCertificate()
    {
    	// With one certificate this and getRootCertificate return the same object.
    	return path.firstElement();
    }
    
    public X509Certificate getRootCertificate()
    {
    	return path.lastElement();
    }
    
    public void addTargetCertificate(X509Certificate certificate)
    {
    	if(certificate == null)
    		throw new IllegalArgumentException("Parameter certificate is null");
    	
    	// Shifts every existing entry one place later, so the certificate that was the target
    	// becomes second.
    	path.add(0, certificate);
    }
    
    public void addCertificate(X509Certificate certificate)
    {
    	if(certificate == null)
    		throw new IllegalArgumentException("Parameter certificate is null");
    	
        path.add(certificate);
    }

    public void addRootCertificate(X509Certificate certificate)
    {
        // A root added this way marks the path complete but not qualified.
        addRootCertificate(certificate, false);
    }

    public void addRootCertificate(X509Certificate certificate, boolean qualified)
    {
    	if(certificate == null)
    		throw new IllegalArgumentException("Parameter certificate is null");
    	
        // Appends without checking the certificate, then marks the path complete with the given
        // qualified value.
        this.path.add(certificate);
        this.qualified = qualified;
        this.complete = true;
    }
    
    public void complete(boolean qualified)
    {
        // Closes the path without adding a root, for example when the chain ends at a certificate
        // already in the path.
        this.complete = true;
        this.qualified = qualified;
    }
    
    public Vector<X509Certificate> getPath()
    {
        return path;
    }

    /**
     * Metoda zwraca tablicę z elementów wektora <code>path<code>
     * Najpierw elementy są certyfikatem właściwym, potem pośrednimi.
     * Ostatni element to certyfikat główny (root - także samopodpisany)
     */
    public X509Certificate[] toArray()
    {
        // The array is sized from the Vector, so it has the same elements in the same order,
        // target at index 0.
        return path.toArray(new X509Certificate[path.size()]);
    }

    @Override
    public String toString()
    {
        // Each certificate is written as its subject DN and its serial number in hex, with ",\n"
        // between entries.
        StringBuffer str = new StringBuffer("CertificationPath = [\n");

        Iterator<X509Certificate> iter = getPath().iterator();
        while(iter.hasNext())
        {
            X509Certificate element = iter.next();
            
            str.append(element.getSubjectDN().toString()).append(", ").append(HexUtil.biToHex(element.getSerialNumber()));
            if(iter.hasNext())
                str.append(",\n");
        }
        str.append("\n]");

        return str.toString();
    }
}
