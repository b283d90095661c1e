package pl.pelritec.android.cryptoapi.util.keyidentifier;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import pl.pelritec.android.cryptoapi.util.Digest;
import pl.pelritec.android.cryptoapi.util.HexUtil;
import pl.pelritec.android.cryptoapi.util.StringUtils;
import pl.pelritec.android.cryptoapi.util.cert.CertificateInfoUtil;

/**
 * Klasa służy generowaniu Key-Identifier
 */
public class KIGenerator {

    /**
     * Tworzy Key-Identifier jako skrót SHA1 wartości klucza publicznego
     *
     * @param cert          certyfikat, dla ktorego chcemy wygenerować id.
     * @return              key-identifier
     * @throws              NoSuchAlgorithmException blad generowania skrotu sha1
     * @throws              IOException blad wyciagnieciau danych klucza z certyfikatu
     */
    public static byte[] generatePkValueSha1(X509Certificate cert)
            throws NoSuchAlgorithmException, IOException
    {
        // The digest covers only the key value bytes, so the result differs from generatePkTlvSha1
        // for the same certificate. SHA-1 gives 20 bytes.
        byte[] pk = CertificateInfoUtil.getPkcs1PublicKeyV(cert);
        StringUtils.addSpaces(HexUtil.bytesToHex(pk),2);
        byte[] res= Digest.digest(pk, "SHA1");
        return res;
    }

    /**
     * Tworzy Key-Identifier jako skrót SHA1 klucza publicznego w postaci TLV
     *
     * @param cert          certyfikat, dla ktorego chcemy wygenerować id.
     * @return              key-identifier
     * @throws              NoSuchAlgorithmException blad generowania skrotu sha1
     * @throws              IOException blad wyciagnieciau danych klucza z certyfikatu
     */
    public static byte[] generatePkTlvSha1(X509Certificate cert)
            throws NoSuchAlgorithmException, IOException
    {
        // The digest covers the whole TLV encoding of the key rather than just its value, so it
        // never equals the generatePkValueSha1 result.
        byte[] pk = CertificateInfoUtil.getPkcs1PublicKeyTLV(cert);
        StringUtils.addSpaces(HexUtil.bytesToHex(pk),2);
        byte[] res= Digest.digest(pk, "SHA1");
        return res;
    }
}
