package pl.pelritec.android.cryptoapi;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * A read-only view of one signature.
 */
public interface SignatureInfo {
       
       /**
        * @return Identyfikator podpisu
        */
       public String getId();
       
       /**
        * @return pierwszy znacznik czasu
        */
       public byte[] getFirstTimeStamp();

       /**
        * Pobranie listy znaczników czasu podpisu.
        */
       public List<byte[]> getSignatureTimeStamps();
       
       /**
        * Pobranie listy odpowiedzi OCSP.
        */
       public List<byte[]> getOCSPValues();

       /**
        * Pobranie listy archiwalnych znaczników czasu (ArchiveTimeStamp).
        */
       public List<byte[]> getArchiveTimeStamps();
       
   public Date getSigningTime();
   
   public X509Certificate getCertificate();

   /**
    * Each counter-signature is itself a SignatureInfo, so counter-signatures can nest.
    */
   public List<SignatureInfo> getCounterSignatures();
   
   public List<SignedDataReference> getSignedDataReferences();

   public String getContentFileName();

}
