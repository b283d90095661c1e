/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs7;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

/**
 * A PKCS#7 EnvelopedData: data encrypted with a content encryption key, which is encrypted for
 * each recipient (key transport). A new object is encrypted when it is encoded.
 */
public class EnvelopedData {
  private final AlgorithmID contentEncryptionAlgorithm;
  private RecipientInfo[] recipientInfos = new RecipientInfo[0];
  private byte[] content;
  private byte[] encryptedContent;

  /** Creates an EnvelopedData to encrypt content with the given algorithm (e.g. DES-EDE3-CBC). */
  public EnvelopedData(byte[] content, AlgorithmID contentEncryptionAlgorithm) {
    this.content = content;
    this.contentEncryptionAlgorithm = (AlgorithmID) contentEncryptionAlgorithm.clone();
  }

  /** Decodes an EnvelopedData; setupCipher() then decrypts it. */
  public EnvelopedData(ASN1Object envelopedData) throws PKCSParsingException {
    try {
      org.bouncycastle.asn1.cms.EnvelopedData data = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(
          org.bouncycastle.asn1.ASN1Object.fromByteArray(DerCoder.encode(envelopedData)));
      recipientInfos = new RecipientInfo[data.getRecipientInfos().size()];
      for (int i = 0; i < recipientInfos.length; i++) {
        recipientInfos[i] = new RecipientInfo(KeyTransRecipientInfo.getInstance(
            org.bouncycastle.asn1.cms.RecipientInfo.getInstance(data.getRecipientInfos().getObjectAt(i)).getInfo()));
      }
      EncryptedContentInfo info = data.getEncryptedContentInfo();
      contentEncryptionAlgorithm = toAlgorithmID(info.getContentEncryptionAlgorithm());
      encryptedContent = info.getEncryptedContent().getOctets();
    } catch (IOException | RuntimeException ex) {
      throw new PKCSParsingException("Invalid EnvelopedData: " + ex);
    }
  }

  static AlgorithmID toAlgorithmID(AlgorithmIdentifier algorithm) throws IOException {
    try {
      return new AlgorithmID(DerCoder.decode(algorithm.getDEREncoded()));
    } catch (CodingException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  static AlgorithmIdentifier toAlgorithmIdentifier(AlgorithmID algorithm) throws IOException {
    return AlgorithmIdentifier.getInstance(
        org.bouncycastle.asn1.ASN1Object.fromByteArray(DerCoder.encode(algorithm.toASN1Object())));
  }

  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    this.recipientInfos = recipientInfos.clone();
  }

  /** Decrypts the content with the key of the recipient at the given index. */
  public void setupCipher(PrivateKey privateKey, int recipientInfoIndex) throws GeneralSecurityException {
    SecretKey key = new SecretKeySpec(recipientInfos[recipientInfoIndex].decryptKey(privateKey),
        contentEncryptionAlgorithm.getRawImplementationName());
    Cipher cipher = contentEncryptionAlgorithm.getCipherInstance();
    cipher.init(Cipher.DECRYPT_MODE, key, contentEncryptionAlgorithm.getAlgorithmParameters());
    content = cipher.doFinal(encryptedContent);
  }

  /** The content: as given, or as decrypted by setupCipher(). */
  public byte[] getContent() {
    return content;
  }

  /** Encodes this EnvelopedData; a new one is encrypted for its recipients first. */
  public ASN1Object toASN1Object() throws PKCSException {
    try {
      if (encryptedContent == null) {
        KeyGenerator generator = KeyGenerator.getInstance(contentEncryptionAlgorithm.getRawImplementationName());
        SecretKey key = generator.generateKey();
        Cipher cipher = contentEncryptionAlgorithm.getCipherInstance();
        cipher.init(Cipher.ENCRYPT_MODE, key);
        encryptedContent = cipher.doFinal(content);
        contentEncryptionAlgorithm.setAlgorithmParameters(cipher.getParameters());
        for (RecipientInfo recipientInfo : recipientInfos) {
          recipientInfo.encryptKey(key);
        }
      }
      ASN1EncodableVector recipients = new ASN1EncodableVector();
      for (RecipientInfo recipientInfo : recipientInfos) {
        recipients.add(recipientInfo.toRecipientInfo());
      }
      EncryptedContentInfo info = new EncryptedContentInfo(PKCSObjectIdentifiers.data,
          toAlgorithmIdentifier(contentEncryptionAlgorithm), new DEROctetString(encryptedContent));
      return DerCoder.decode(
          new org.bouncycastle.asn1.cms.EnvelopedData(null, new DERSet(recipients), info, null).getDEREncoded());
    } catch (GeneralSecurityException | IOException | CodingException ex) {
      throw new PKCSException("Cannot encode EnvelopedData: " + ex);
    }
  }

  /** @param detailed true to list the recipients */
  public String toString(boolean detailed) {
    StringBuilder text = new StringBuilder("EnvelopedData: ").append(recipientInfos.length)
        .append(" recipient(s), content encrypted with ").append(contentEncryptionAlgorithm.getName());
    for (int i = 0; detailed && i < recipientInfos.length; i++) {
      text.append("\n  ").append(recipientInfos[i]);
    }
    return text.toString();
  }
}
