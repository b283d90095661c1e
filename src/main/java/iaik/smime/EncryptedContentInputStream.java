/*
 * Gives package code access to the cipher engine this encrypted content stream holds, cast from
 * the superclass's cipher_ field to InputStreamCipherEngine.
 */
package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.InputStreamCipherEngine;

import java.io.InputStream;

class EncryptedContentInputStream extends EncryptedContentInfoStream {

  EncryptedContentInputStream(ObjectID contentEncryptionAlgorithm,
      InputStream externalInputStream) {
    super(contentEncryptionAlgorithm, externalInputStream);
  }
  
  InputStreamCipherEngine getCipherEngine() {
    return (InputStreamCipherEngine)cipher_;
  }
  
}
