/* Replacement, written from this project's callers, for the TSA client of the patched iText 2.1.7
 * that the app shipped (it throws TSAClientException and runs on BouncyCastle 1.46), which no
 * registry serves. It stands in place of iText's own class of this name, whose bytecode refers to
 * BouncyCastle 1.38 fields and fails on 1.46. The request is an RFC 3161 TimeStampReq over a SHA-1
 * imprint, sent by HTTP POST; the token is the TimeStampToken of the reply. */
package com.lowagie.text.pdf;

import com.lowagie.text.exceptions.TSAClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class TSAClientBouncyCastle {

    private final String tsaURL;

    public TSAClientBouncyCastle(String url) {
        this.tsaURL = url;
    }

    /**
     * Returns the DER TimeStampToken for the SHA-1 imprint; caller is not used.
     */
    public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint) throws IOException, TSAClientException {
        TimeStampReq request = new TimeStampReq(
                new MessageImprint(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, DERNull.INSTANCE), imprint),
                null, new DERInteger(new BigInteger(64, new SecureRandom())), new DERBoolean(true), null);
        HttpURLConnection con = (HttpURLConnection) new URL(tsaURL).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/timestamp-query");
        OutputStream out = con.getOutputStream();
        out.write(request.getEncoded());
        out.close();
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new TSAClientException("TSA " + tsaURL + " answered HTTP " + con.getResponseCode());
        }
        InputStream in = con.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            reply.write(buf, 0, n);
        }
        in.close();
        // The reply body is parsed as raw DER and only its status and token are checked. iText's
        // class also decodes a body marked as base64 and validates the response against the
        // request's nonce and imprint; this stub does neither.
        TimeStampResp response = TimeStampResp.getInstance(new ASN1InputStream(reply.toByteArray()).readObject());
        // PKIStatus 0 granted and 1 grantedWithMods carry a token; others are refusals.
        if (response.getStatus().getStatus().intValue() > 1 || response.getTimeStampToken() == null) {
            throw new TSAClientException("TSA " + tsaURL + " refused the request, status "
                    + response.getStatus().getStatus());
        }
        return response.getTimeStampToken().getEncoded();
    }
}
