#!/bin/sh
# Stand-in for the crypto card: creates a SoftHSM2 token holding an RSA key pair and its
# certificate (same CKA_ID, labels set), and a folder of links that gives the token's driver the
# file names of the two card vendor drivers the app loads (libcrypto3PKCS-2.0.0.39-ACR.so and
# libcryptoCertum3PKCS-2.0.0.43-ACR.so; both reach the same token).
# Needs Debian's softhsm2, openssl and a JDK 17. Usage: setup-token.sh [folder]
# (default: target/softhsm of the project). The folder gets:
#   softhsm2.conf  - export SOFTHSM2_CONF=<folder>/softhsm2.conf before the tests or the app start
#   tokens/        - the token (made anew on every run)
#   lib/           - the driver links: put it on java.library.path (-Djava.library.path=<folder>/lib)
set -e
USER_PIN=123456
SO_PIN=12345678
TOKEN_LABEL="MobileSign"
KEY_LABEL="MobileSign Test"
KEY_ID=01
SOFTHSM_LIB=/usr/lib/softhsm/libsofthsm2.so

HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${1:-$HERE/../../target/softhsm}
mkdir -p "$DIR"
DIR=$(cd "$DIR" && pwd)
rm -rf "$DIR/tokens" "$DIR/lib" "$DIR/work"
mkdir -p "$DIR/tokens" "$DIR/lib" "$DIR/work"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
ln -s "$SOFTHSM_LIB" "$DIR/lib/libcrypto3PKCS-2.0.0.39-ACR.so"
ln -s "$SOFTHSM_LIB" "$DIR/lib/libcryptoCertum3PKCS-2.0.0.43-ACR.so"

W="$DIR/work"
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/C=PL/O=MobileSign Test/CN=$KEY_LABEL" \
  -keyout "$W/key.pem" -out "$W/cert.pem" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$W/key.pem" -out "$W/key.p8"
openssl x509 -in "$W/cert.pem" -outform DER -out "$W/cert.der"

softhsm2-util --init-token --free --label "$TOKEN_LABEL" --so-pin "$SO_PIN" --pin "$USER_PIN" >/dev/null
softhsm2-util --import "$W/key.p8" --token "$TOKEN_LABEL" --label "$KEY_LABEL" --id "$KEY_ID" --pin "$USER_PIN" >/dev/null
cat > "$W/PutCertificate.java" <<'JAVA'
// Writes the certificate into the token through the JDK's PKCS#11 wrapper.
// Arguments: module tokenLabel userPin certificate.der idHex label.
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
JAVA
java --add-modules jdk.crypto.cryptoki --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
  "$W/PutCertificate.java" "$SOFTHSM_LIB" "$TOKEN_LABEL" "$USER_PIN" "$W/cert.der" "$KEY_ID" "$KEY_LABEL"
rm -rf "$W"
echo "SoftHSM2 token \"$TOKEN_LABEL\" (user PIN $USER_PIN) in $DIR; SOFTHSM2_CONF=$SOFTHSM2_CONF; driver folder $DIR/lib"
