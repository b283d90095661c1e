/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs7;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

/** A PKCS#7 RecipientInfo: the content encryption key encrypted for one certificate's key. */
public class RecipientInfo {
  private final IssuerAndSerialNumber recipient;
  private final AlgorithmID keyEncryptionAlgorithm;
  private X509Certificate certificate;
  private byte[] encryptedKey;

  public RecipientInfo(X509Certificate certificate, AlgorithmID keyEncryptionAlgorithm) throws IOException {
    X509CertificateStructure structure =
        X509CertificateStructure.getInstance(ASN1Object.fromByteArray(certificate.getEncoded()));
    this.recipient = new IssuerAndSerialNumber(structure.getIssuer(), structure.getSerialNumber().getValue());
    this.keyEncryptionAlgorithm = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.certificate = certificate;
  }

  RecipientInfo(KeyTransRecipientInfo info) throws IOException {
    recipient = IssuerAndSerialNumber.getInstance(info.getRecipientIdentifier().getId());
    keyEncryptionAlgorithm = EnvelopedData.toAlgorithmID(info.getKeyEncryptionAlgorithm());
    encryptedKey = info.getEncryptedKey().getOctets();
  }

  void encryptKey(SecretKey contentEncryptionKey) throws GeneralSecurityException {
    Cipher cipher = keyEncryptionAlgorithm.getCipherInstance();
    cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
    encryptedKey = cipher.doFinal(contentEncryptionKey.getEncoded());
  }

  byte[] decryptKey(PrivateKey privateKey) throws GeneralSecurityException {
    Cipher cipher = keyEncryptionAlgorithm.getCipherInstance();
    cipher.init(Cipher.DECRYPT_MODE, privateKey);
    return cipher.doFinal(encryptedKey);
  }

  org.bouncycastle.asn1.cms.RecipientInfo toRecipientInfo() throws IOException {
    return new org.bouncycastle.asn1.cms.RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(recipient),
        EnvelopedData.toAlgorithmIdentifier(keyEncryptionAlgorithm), new DEROctetString(encryptedKey)));
  }

  public String toString() {
    return "RecipientInfo: issuer " + recipient.getName() + ", serial " + recipient.getSerialNumber().getValue()
        + ", " + keyEncryptionAlgorithm.getName();
  }
}
