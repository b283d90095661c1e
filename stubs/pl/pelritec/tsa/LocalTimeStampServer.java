/* Stand-in, on 127.0.0.1, for the outside RFC 3161 time-stamping authority (an HTTP service that
 * no registry serves) that UniPDF and SignaturePDFUtil.addSignatureTimestamp are pointed at. It
 * answers application/timestamp-query POSTs with tokens made by BouncyCastle 1.46's
 * org.bouncycastle.tsp, signed by a key and certificate it makes at start. */
package pl.pelritec.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class LocalTimeStampServer implements HttpHandler {

    private final HttpServer server;
    private final X509Certificate certificate;
    private final TimeStampResponseGenerator generator;
    private long serial = 1;

    public LocalTimeStampServer() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.generateKeyPair();
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Local TSA, O=Test");
        certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certGen.setIssuerDN(name);
        certGen.setSubjectDN(name);
        certGen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
        certGen.setNotAfter(new Date(System.currentTimeMillis() + 24 * 3600000L));
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm("SHA256withRSA");
        certGen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        certificate = certGen.generate(keyPair.getPrivate(), "BC");

        TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(keyPair.getPrivate(), certificate,
                TSPAlgorithms.SHA1, "1.2.3.4.1");
        tokenGen.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singleton(certificate)), "BC"));
        generator = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);

        // Port 0 binds a free loopback port chosen at start, so unlike a service at a fixed
        // address, callers must take the URL from getUrl after construction.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                request.write(buf, 0, n);
            }
            TimeStampRequest tsq = new TimeStampRequest(request.toByteArray());
            TimeStampResponse tsr;
            synchronized (this) {
                tsr = generator.generate(tsq, BigInteger.valueOf(serial++), new Date(), "BC");
            }
            reply = tsr.getEncoded();
        } catch (Exception e) {
            // Any exception, including a malformed query, gets HTTP 400 with no body, where an RFC
            // 3161 authority answers with a TimeStampResp whose status is rejection.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}
