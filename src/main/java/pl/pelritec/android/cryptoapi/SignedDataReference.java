/*
 * Holder for one piece of signed data, with its URI, digest, id and an optional content file name,
 * set by the constructors and exposed only through getters.
 */
package pl.pelritec.android.cryptoapi;

import java.net.URI;

public class SignedDataReference {
       private URI uri;
       private byte[] digest;
       private String id;
       private String contentFileName;
       
       public SignedDataReference(URI uri, byte[] digest, String id) {
        this(uri, digest, id, null);
       }
       
       public SignedDataReference(URI uri, byte[] digest, String id, String contentFileName) {
        this.uri = uri;
        this.digest = digest;
        this.id = id;
        this.contentFileName = contentFileName;
       }
       
       /**
        * Digest-only form; uri, id and contentFileName stay null.
        */
       public SignedDataReference(byte[] digest) {
           this.digest = digest;
       }
       
       public URI getURI() { 
           return uri; 
       }
       
       public byte[] getDigest() {
           // Returns the stored array itself, so changes a caller makes reach this object.
           return digest;
       }
       
       public String getId() {
           return id;
       }
       
       public String getContentFileName() {
        return contentFileName;
       }
}
