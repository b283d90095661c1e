#!/bin/sh
# Stand-in for the crypto card: creates a SoftHSM2 token holding an RSA key pair and its
# certificate (same CKA_ID, labels set), and a folder of links that gives the token's driver the
# file name of the card's vendor driver the app loads (libcrypto3PKCS-2.0.0.39-ACR.so; the app's
# other driver, libcryptoCertum3PKCS-2.0.0.43-ACR.so, is left absent).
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

W="$DIR/work"
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/C=PL/O=MobileSign Test/CN=$KEY_LABEL" \
  -keyout "$W/key.pem" -out "$W/cert.pem" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$W/key.pem" -out "$W/key.p8"
openssl x509 -in "$W/cert.pem" -outform DER -out "$W/cert.der"

softhsm2-util --init-token --free --label "$TOKEN_LABEL" --so-pin "$SO_PIN" --pin "$USER_PIN" >/dev/null
softhsm2-util --import "$W/key.p8" --token "$TOKEN_LABEL" --label "$KEY_LABEL" --id "$KEY_ID" --pin "$USER_PIN" >/dev/null
java --add-modules jdk.crypto.cryptoki --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
  "$HERE/PutCertificate.java" "$SOFTHSM_LIB" "$TOKEN_LABEL" "$USER_PIN" "$W/cert.der" "$KEY_ID" "$KEY_LABEL"
rm -rf "$W"
echo "SoftHSM2 token \"$TOKEN_LABEL\" (user PIN $USER_PIN) in $DIR; SOFTHSM2_CONF=$SOFTHSM2_CONF; driver folder $DIR/lib"
