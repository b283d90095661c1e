package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

/**
 * This class extends the <code> AlgorithmID </code> class of the underlying
 * ASN.1 library. It extends the <code> AlgorithmID </code> class with
 * constants for JCE algorithm names which are not included in the
 * ASN.1 library.
 */

public class CMSAlgorithmID extends AlgorithmID {

  /**
   * Default constructor
   */
  public CMSAlgorithmID() {
  }

  /**
   * Constructor that takes an ASN.1 object.
   * @param aasn1 the ASN.1 object describing the algorithm.
   */
  public CMSAlgorithmID(ASN1Object aasn1) throws CodingException {
    super(aasn1);
  }

  /**
   * Constructor that takes the object id.
   * @param oid specifies an algorithm.
   */
  public CMSAlgorithmID(ObjectID oid) {
    super(oid);
  }


  /**
   * Constructor that takes the object id and the algorithm parameters.
   *
   * @param oid specifies an algorithm.
   * @param obj specifies algorithm parameters.
   */
  public CMSAlgorithmID(ObjectID oid, ASN1Object obj) {
    super(oid, obj);
  }

  /**
   * Constructor the takes the OID encoded as string, and the symbolic
   * name of the algorithm.
   *
   * @param strOid the algorithm OID encoded as string.
   * @param algorithmName the symbolic name of the algorithm.
   */
  public CMSAlgorithmID(String strOid, String algorithmName) {
    super (strOid, algorithmName);
  }

  /**
   * Constructor the takes the OID encoded as string, the symbolic
   * name of the algorithm, and the algorithms name used by JDK apis.
   * The new instance is registered under the JDK algorithm name.
   *
   * @param strOid the algorithm OID encoded as string.
   * @param algorithmName the symbolic name of the algorithm.
   * @param jdkAlgorithmName the AlgorithmName as used by JDK apis.
   */
  public CMSAlgorithmID(String strOid, String algorithmName, String
						jdkAlgorithmName) {
	super(strOid, algorithmName, jdkAlgorithmName);
	AlgorithmID.algorithms.put(jdkAlgorithmName, this);
  }

  /**
   * Constructor the takes the OID encoded as string, the symbolic
   * name of the algorithm, and the algorithms name used by JDK apis.
   *
   * @param strOid the algorithm OID encoded as string.
   * @param algorithmName the symbolic name of the algorithm.
   * @param jdkAlgorithmName the AlgorithmName as used by JDK apis.
   * @param isStar1 flag passed on to the superclass constructor.
   */
  public CMSAlgorithmID(String strOid, String algorithmName, String
						jdkAlgorithmName, boolean isStar1) {
	super(strOid, algorithmName, jdkAlgorithmName, isStar1);
  }


  /**
   * PWRI-KEK wrap algorithm used for Password Recipients.
   */
  public static CMSAlgorithmID pwri_kek =
  new CMSAlgorithmID("","","");


  /**
   * AES 128 bit key CBC algorithm.
   */
  public static CMSAlgorithmID aes128_CBC =
  new CMSAlgorithmID("", "AES128-CBC", "AES/CBC/PKCS5Padding");
 
  
  /**
   * AES 192 bit key CBC algorithm.
   */
  public static CMSAlgorithmID aes192_CBC =
  new CMSAlgorithmID("", "AES192-CBC", "AES/CBC/PKCS5Padding");

  
  /**
   * AES 256 bit key CBC algorithm.
   */
  public static CMSAlgorithmID aes256_CBC =
  new CMSAlgorithmID("", "AES256-CBC", "AES/CBC/PKCS5Padding");

  /**
   * AES key wrap OID for 128 bit keys.
   */
  public static CMSAlgorithmID cms_aes128_wrap =
  new CMSAlgorithmID("", "CMS-AES128-Wrap", "AESWrapAES");

  /**
   * AES key wrap OID for 192 bit keys.
   */
  public static CMSAlgorithmID cms_aes192_wrap =
  new CMSAlgorithmID("", "CMS-AES192-Wrap", "AESWrapAES");

  /**
   * AES key wrap OID for 256 bit keys.
   */
  public static CMSAlgorithmID cms_aes256_wrap =
  new CMSAlgorithmID("", "CMS-AES256-Wrap", "AESWrapAES");

  /**
   * ZLIB COMPRESS OID.
   */
  public static CMSAlgorithmID zlib_compress =
  new CMSAlgorithmID("", "ZLIB-COMPRESS", "ZLIB-COMPRESS");

  /**
   * HMAC key wrap OID using 3DES.
   */
  public static CMSAlgorithmID cms_HMACwith3DES_wrap =
  new CMSAlgorithmID("", "", "");

  /**
   * RSASSA-PSS signature algorithmID.
   */
  public static CMSAlgorithmID rsassaPss =
  new CMSAlgorithmID("", "RSASSA-PSS", "RSASSA-PSS");

  /**
   * static DiffieHellman scheme as specified for cms.
   */
  public static CMSAlgorithmID dhSinglePass_stdDH_sha1kdf_scheme
  = new CMSAlgorithmID("", "", "");

  /**
   * Key agreement algorithm using cofactor DiffieHellman and SHA1KDF.
   */
  public static CMSAlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme =
  new CMSAlgorithmID("", "COFACTOR-ECDH", "ECDHwithCofactor");


  /**
   * ECDSA with SHA1 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA1 =
  new CMSAlgorithmID("", "", "", false);

  /**
   * SHA224 digest algorithmID.
   */
  public static CMSAlgorithmID sha224 = new CMSAlgorithmID(
		  "", "SHA224", "SHA224");

  /**
   * ECDSA with SHA224 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA224 =
  new CMSAlgorithmID("", "", "", false);

  /**
   * ECDSA with SHA256 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA256 =
  new CMSAlgorithmID("", "", "", false);

  /**
   * ECDSA with SHA384 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA384 =
  new CMSAlgorithmID("", "", "", false);

  /**
   * ECDSA with SHA512 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_With_SHA512 =
  new CMSAlgorithmID("", "", "", false);

  /**
   * Plain ECDSA with SHA1 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA1 =
  new CMSAlgorithmID("", "ecdsaPlainWithSHA1", "", false);

  /**
   * Plain ECDSA with SHA224 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA224 =
  new CMSAlgorithmID("", "ecdsaPlainWithSHA224", "", false);

  /**
   * Plain ECDSA with SHA256 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA256 =
  new CMSAlgorithmID("", "ecdsaPlainWithSHA256", "", false);

  /**
   * Plain ECDSA with SHA384 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA384 =
  new CMSAlgorithmID("", "ecdsaPlainWithSHA384", "", false);

  /**
   * Plain ECDSA with SHA512 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA512 =
  new CMSAlgorithmID("", "ecdsaPlainWithSHA512", "", false);

  
  /**
   * Plain ECDSA with RIPEMD160 signature algorithm.
   */
  public static CMSAlgorithmID ecdsa_plain_With_RIPEMD160 =
  new CMSAlgorithmID("", "ecdsaPlainWithRIPEMD160", "", false);

}
