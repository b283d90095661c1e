/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.pkcs.pkcs1;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PSSParameterSpec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * Parameters of the RSASSA-PSS signature scheme (PKCS#1 v2.1): hash algorithm, mask generation
 * algorithm (MGF1 with a hash) and salt length. The JCA sees them as a PSSParameterSpec.
 */
public class RSAPssParameterSpec extends PSSParameterSpec {
  private final AlgorithmID hashAlgorithm;
  private final AlgorithmID maskGenAlgorithm;
  private MessageDigest hashEngine;
  private MaskGenerationAlgorithm mgfEngine;

  /** The default parameters: SHA-1, MGF1 with SHA-1, 20 bytes salt. */
  public RSAPssParameterSpec() {
    this((AlgorithmID) AlgorithmID.sha1.clone(), mgf1(AlgorithmID.sha1), 20);
  }

  public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, int saltLength) {
    super(hashAlgorithm.getName(), "MGF1", new java.security.spec.MGF1ParameterSpec(mgfHash(maskGenAlgorithm).getName()),
        saltLength, 1);
    this.hashAlgorithm = hashAlgorithm;
    this.maskGenAlgorithm = maskGenAlgorithm;
  }

  private static AlgorithmID mgf1(AlgorithmID hash) {
    AlgorithmID mgf = (AlgorithmID) AlgorithmID.mgf1.clone();
    mgf.setParameter(hash.toASN1Object());
    return mgf;
  }

  /** The hash algorithm of MGF1, the parameter of its AlgorithmID (SHA-1 when absent). */
  private static AlgorithmID mgfHash(AlgorithmID maskGenAlgorithm) {
    try {
      ASN1Object hash = maskGenAlgorithm.getParameter();
      return hash == null ? AlgorithmID.sha1 : new AlgorithmID(hash);
    } catch (CodingException ex) {
      throw new IllegalArgumentException("Invalid MGF1 hash algorithm: " + ex.getMessage());
    }
  }

  public void setHashEngine(MessageDigest hashEngine) {
    // The engine is only stored and nothing in this stub reads it, whereas IAIK's PSS signature
    // hashes the message with the engine set here.
    this.hashEngine = hashEngine;
  }

  public void setMGFEngine(MaskGenerationAlgorithm mgfEngine) {
    // The engine is only stored and nothing in this stub reads it, whereas IAIK's PSS signature
    // makes its mask with the engine set here.
    this.mgfEngine = mgfEngine;
  }

  /** The JCA AlgorithmParameters "RSASSA-PSS": RSASSA-PSS-params in DER, or this spec. */
  public static final class Parameters extends AlgorithmParametersSpi {
    private RSAPssParameterSpec spec;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
      if (!(paramSpec instanceof RSAPssParameterSpec)) {
        throw new InvalidParameterSpecException("RSAPssParameterSpec expected");
      }
      spec = (RSAPssParameterSpec) paramSpec;
    }

    protected void engineInit(byte[] params) throws IOException {
      try {
        AlgorithmID hash = (AlgorithmID) AlgorithmID.sha1.clone();
        AlgorithmID mgf = null;
        int saltLength = 20;
        ASN1Object sequence = DerCoder.decode(params);
        for (int i = 0; i < sequence.countComponents(); i++) {
          CON_SPEC field = (CON_SPEC) sequence.getComponentAt(i);
          ASN1Object value = (ASN1Object) field.getValue();
          switch (field.getAsnType().getTag()) {
            case 0: hash = new AlgorithmID(value); break;
            case 1: mgf = new AlgorithmID(value); break;
            case 2: saltLength = ((BigInteger) value.getValue()).intValue(); break;
            default: break;
          }
        }
        spec = new RSAPssParameterSpec(hash, mgf != null ? mgf : mgf1(AlgorithmID.sha1), saltLength);
      } catch (CodingException | RuntimeException ex) {
        throw new IOException("Invalid RSASSA-PSS parameters: " + ex);
      }
    }

    protected void engineInit(byte[] params, String format) throws IOException {
      engineInit(params);
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
        throws InvalidParameterSpecException {
      if (!paramSpec.isInstance(spec)) {
        throw new InvalidParameterSpecException("Cannot give RSASSA-PSS parameters as " + paramSpec.getName());
      }
      return paramSpec.cast(spec);
    }

    /** Encodes the fields that differ from their defaults (SHA-1, MGF1 with SHA-1, 20). */
    protected byte[] engineGetEncoded() {
      SEQUENCE sequence = new SEQUENCE();
      if (!spec.hashAlgorithm.equals(AlgorithmID.sha1)) {
        sequence.addComponent(new CON_SPEC(0, spec.hashAlgorithm.toASN1Object()));
      }
      if (!mgfHash(spec.maskGenAlgorithm).equals(AlgorithmID.sha1)) {
        sequence.addComponent(new CON_SPEC(1, spec.maskGenAlgorithm.toASN1Object()));
      }
      if (spec.getSaltLength() != 20) {
        sequence.addComponent(new CON_SPEC(2, new INTEGER(spec.getSaltLength())));
      }
      return DerCoder.encode(sequence);
    }

    protected byte[] engineGetEncoded(String format) {
      return engineGetEncoded();
    }

    protected String engineToString() {
      return "RSASSA-PSS parameters: hash " + spec.hashAlgorithm.getName() + ", MGF1 with "
          + ((java.security.spec.MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm()
          + ", salt length " + spec.getSaltLength();
    }
  }
}
