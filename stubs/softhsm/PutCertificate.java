// Part of setup-token.sh: writes an X.509 certificate object into a SoftHSM2 token through the
// JDK's PKCS#11 wrapper. Arguments: module tokenLabel userPin certificate.der idHex label.
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;

public class PutCertificate {
  public static void main(String[] args) throws Exception {
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new FileInputStream(args[3]));
    byte[] id = HexFormat.of().parseHex(args[4]);
    PKCS11 p11 = PKCS11.getInstance(args[0], "C_GetFunctionList", null, false);
    for (long slot : p11.C_GetSlotList(true)) {
      if (!new String(p11.C_GetTokenInfo(slot).label).trim().equals(args[1])) continue;
      long session = p11.C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
      p11.C_Login(session, CKU_USER, args[2].toCharArray());
      // The serial number is stored as the bytes of the number, as the app and the provider
      // search for it.
      p11.C_CreateObject(session, new CK_ATTRIBUTE[] {
          new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
          new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509),
          new CK_ATTRIBUTE(CKA_TOKEN, true),
          new CK_ATTRIBUTE(CKA_PRIVATE, false),
          new CK_ATTRIBUTE(CKA_ID, id),
          new CK_ATTRIBUTE(CKA_LABEL, args[5].toCharArray()),
          new CK_ATTRIBUTE(CKA_SUBJECT, cert.getSubjectX500Principal().getEncoded()),
          new CK_ATTRIBUTE(CKA_ISSUER, cert.getIssuerX500Principal().getEncoded()),
          new CK_ATTRIBUTE(CKA_SERIAL_NUMBER, cert.getSerialNumber().toByteArray()),
          new CK_ATTRIBUTE(CKA_VALUE, cert.getEncoded())});
      p11.C_Logout(session);
      p11.C_CloseSession(session);
      return;
    }
    throw new IllegalStateException("No token labelled " + args[1]);
  }
}
