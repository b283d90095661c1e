package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Stream based implementation of the CMS AuthenticatedData content type.
 */
public class AuthenticatedDataStream implements EOFListener, EncodeListener, ContentStream {

  /** Mode: the content is included in the structure. */
  public final static int IMPLICIT = 1;

  /** Mode: the content is not included in the structure. */
  public final static int EXPLICIT = 2;

  /**
   * Debug toggle.
   */
  private static boolean debugMode;

  /**
   * The CMS version of the AuthenticatedData structure.
   */
  int version;

  /**
   * Originator information
   */
  OriginatorInfo originatorInfo;

  /**
   * RecipientInfos of the recipients who could receive the MAC key.
   */
  Vector recipientInfos;

  /**
   * Mac algorithm identifier.
   */
  AlgorithmID macAlgorithm;

  /**
   * Digest algorithm identifier.
   */
  AlgorithmID digestAlgorithm;

  /**
   * The encapsulated content info.
   */
  EncapsulatedContentInfoStream encapsulatedContentInfo;

  /**
   * The encapsulated content data.
   */
  private InputStream inputStream;

  /**
   * The authenticated attributes.
   */
  CMSAttributes authenticatedAttributes;

  /**
   * The mac.
   */
  byte[] mac;

  /**
   * The unauthenticated attributes.
   */
  CMSAttributes unauthenticatedAttributes;

  /**
   * The block size used when the content is encoded.
   */
  int blockSize = 2048;

  /**
   * The mode. When set to IMPLICIT the content data is included in the structure, when set to EXPLICIT
   * it is not.
   */
  int mode;

  /**
   * Set when this instance was created by parsing a stream.
   */
  boolean decoded;

  /**
   * Specifies if the mac was given on construction.
   */
  boolean macProvided;

  /**
   * The SecurityProvider factory to be used, if not specified otherwise in the algorithm.
   */
  SecurityProvider provider;

  /**
   * The (to be) calculated digest stream engine.
   */
  private InputStreamHashEngine hashEngine;

  /**
   * The (to be) calculated mac stream engine.
   */
  private InputStreamMacEngine macEngine;

  /**
   * The MAC key.
   */
  SecretKey macKey;

  /**
   * The Mac algorithm parameters to be used.
   */
  AlgorithmParameterSpec macParameters;

  /**
   * The size of the MAC key to be generated.
   */
  int keySize;

  /**
   * Specifies if key encryption is pending.
   */
  boolean keyEncryptionPending;

  /**
   * The inputStream for ASN.1 data.
   */
  DerInputStream derInput;

  /**
   * Cached RecipientInfo class.
   */
  static Class recipientInfoClass;

  /**
   * The computed digest.
   */
  private byte[] computedDigest;

  /**
   * The mac computed over the content.
   */
  private byte[] computedMac;

  /**
   * The type of the encapsulated content.
   */
  ObjectID encapsulatedContentType;

  static {
    debugMode=DebugCMS.getDebugMode()&&debugMode;
  }

  protected AuthenticatedDataStream() {
    version = 0;
    recipientInfos = new Vector();
    authenticatedAttributes = new CMSAttributes();
    unauthenticatedAttributes = new CMSAttributes();
    blockSize = 2048;
    mode = IMPLICIT;
    decoded = false;
    macProvided = false;
  } // AuthenticatedData


  /**
   * Create the AuthenticatedData with the given MAC algorithm and key length.
   *
   * @param encapsulatedContentType    The type of the content (and thus of the input stream) which will be contained
   * in this AuthenticatedData structure.
   * @param inputStream    The data (usually an input stream) which is to be authenticated.
   * @param macAlgorithm The mac AlgorithmID.
   * @param keySize             The mac key size.
   * @param macParameters       The mac parameters.
   * @param mode                One of the constants IMPLICIT or EXPLICIT. Determines, whether the content
   * is included in this instance of AuthenticatedData or not.
   */
  public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream inputStream, AlgorithmID macAlgorithm,
                                 int keySize, AlgorithmParameterSpec macParameters, int mode) throws NoSuchAlgorithmException {
    this(encapsulatedContentType, inputStream, macAlgorithm, keySize, macParameters, null, mode, null);
  } // AuthenticatedData


  /**
   * Create the AuthenticatedData with the given MAC algorithm and key size.
   *
   * @param encapsulatedContentType    The type of the content (and thus of the input stream) which will be contained
   * in this AuthenticatedData structure.
   * @param inputStream    The data (usually an input stream) which is to be authenticated.
   * @param macAlgorithm The mac AlgorithmID.
   * @param keySize             The mac key size.
   * @param macParameters       The mac parameters.
   * @param mode                One of the constants IMPLICIT or EXPLICIT. Determines, whether the content
   * is included in this instance of AuthenticatedData or not.
   * @param provider            The SecurityProvider factory to be used for this instance.
   */
  public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream inputStream, AlgorithmID macAlgorithm,
                                 int keySize, AlgorithmParameterSpec macParameters, int mode, SecurityProvider provider)
      throws NoSuchAlgorithmException {
    this(encapsulatedContentType, inputStream, macAlgorithm, keySize, macParameters, null, mode, provider);
  } // AuthenticatedData


  /**
   * Create the AuthenticatedData with the given MAC algorithm and key size. The
   * digest algorithm can
   * be either null or set to an appropriate value. If set, the MessageDigest authenticated attribute will be set
   * accordingly.
   *
   * @param encapsulatedContentType    The type of the content (and thus of the input stream) which will be contained
   * in this AuthenticatedData structure.
   * @param inputStream    The data (usually an input stream) which is to be authenticated.
   * @param macAlgorithm The mac AlgorithmID.
   * @param keySize             The mac key size.
   * @param macParameters       The mac parameters.
   * @param digestAlgorithm     An optional digest AlgorithmID. If not set to null the content
   * data will be hashed first and the resulting hash (in the form of the MessageDigest attribute)
   * will be Mac'ed.
   * @param mode                One of the constants IMPLICIT or EXPLICIT. Determines, whether the content
   * is included in this instance of AuthenticatedData or not.
   */
  public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream inputStream, AlgorithmID macAlgorithm,
                                 int keySize, AlgorithmParameterSpec macParameters, AlgorithmID digestAlgorithm, int mode)
      throws NoSuchAlgorithmException {
    this(encapsulatedContentType, inputStream, macAlgorithm, keySize, macParameters, digestAlgorithm, mode, null);
  } // AuthenticatedData


  /**
   * Create the AuthenticatedData with the given MAC algorithm and key size. The
   * digest algorithm can
   * be either null or set to an appropriate value. If set, the MessageDigest authenticated attribute will be set
   * accordingly.
   *
   * @param encapsulatedContentType    The type of the content (and thus of the input stream) which will be contained
   * in this AuthenticatedData structure.
   * @param inputStream    The data (usually an input stream) which is to be authenticated.
   * @param macAlgorithm The mac AlgorithmID.
   * @param keySize             The mac key size.
   * @param macParameters       The mac parameters.
   * @param digestAlgorithm     An optional digest AlgorithmID. If not set to null the content
   * data will be hashed first and the resulting hash (in the form of the MessageDigest attribute)
   * will be Mac'ed.
   * @param mode                One of the constants IMPLICIT or EXPLICIT. Determines, whether the content
   * is included in this instance of AuthenticatedData or not.
   * @param provider            The SecurityProvider factory to be used for this instance.
   */
  public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream inputStream, AlgorithmID macAlgorithm,
                                 int keySize, AlgorithmParameterSpec macParameters,
                                 AlgorithmID digestAlgorithm, int mode, SecurityProvider provider)
      throws NoSuchAlgorithmException {
    this();
    if (encapsulatedContentType==null) {
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    }
    if (macAlgorithm==null) {
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    }
    if ((mode!=IMPLICIT)&&(mode!=EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: "+mode+"! Expected "+IMPLICIT+
          " (implicit) or "+EXPLICIT+" (explicit)");
    }
    this.encapsulatedContentType=encapsulatedContentType;
    this.inputStream = inputStream;
    this.macAlgorithm = macAlgorithm;
    this.keySize=keySize;
    this.macParameters=macParameters;
    this.digestAlgorithm = digestAlgorithm;
    this.provider=provider;
    this.mode=mode;
    // Without a stream no key or engine exists yet. setInputStream sets them up later.
    if (this.inputStream!=null) {
      initMac(true);
    }
  } // AuthenticatedData


  /**
   * Creates an AuthenticatedDataStream from a message digest algorithm, a MAC algorithm and a given content type,
   * content input stream and MAC.
   */
  public AuthenticatedDataStream(ObjectID encapsulatedContentType, InputStream inputStream, AlgorithmID macAlgorithm,
                                 byte[] mac, AlgorithmID digestAlgorithm, int mode) {
    this();
    if (encapsulatedContentType==null) {
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    }
    if (macAlgorithm==null) {
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    }
    if ((mode!=IMPLICIT)&&(mode!=EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: "+mode+"! Expected "+IMPLICIT+
          " (implicit) or "+EXPLICIT+" (explicit)");
    }
    this.encapsulatedContentType=encapsulatedContentType;
    this.inputStream = inputStream;
    this.macAlgorithm=macAlgorithm;
    this.mac=mac;
    this.digestAlgorithm=digestAlgorithm;
    keyEncryptionPending=false;
    this.mode=mode;
    // No key and no engine: the given MAC is written as it is, and no key is encrypted for the
    // recipients.
    macProvided=true;
  }


  /**
   * Create the AuthenticatedData by parsing the given input stream.
   *
   * @param inputStream The data to be parsed as DER encoded AuthenticatedData ASN.1 structure.
   */
  public AuthenticatedDataStream(InputStream inputStream) throws IOException, CMSParsingException {
    this(inputStream, null);
  } // AuthenticatedData


  /**
   * Create the AuthenticatedData by parsing the given input stream.
   *
   * @param inputStream The data to be parsed as DER encoded AuthenticatedData ASN.1 structure.
   * @param provider            The SecurityProvider factory to be used for this instance.
   */
  public AuthenticatedDataStream(InputStream inputStream, SecurityProvider provider) throws IOException, CMSParsingException {
    this();
    this.provider=provider;
    decode(inputStream);
  } // AuthenticatedDataStream


  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // A missing class becomes an Error, so callers never see a checked exception.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


  /**
   * Initializes the MAC computation over the content. If needed a MAC key is generated. If a digest
   * algorithm is set, a hash engine is set up instead of a MAC engine.
   * @param generateKey boolean - specifies whether a new MAC key should be generated.
   * @exception NoSuchAlgorithmException If MAC algorithm could not be found.
   */
  private void initMac(boolean generateKey) throws NoSuchAlgorithmException {
    if (macAlgorithm==null) {
      throw new NullPointerException("Cannot init Mac computation with null Mac algorithm!");
    }
    if (inputStream==null) {
      throw new NullPointerException("Cannot init Mac computation for null content data!");
    }
    SecurityProvider p=provider;
    if (p==null) {
      p=SecurityProvider.getSecurityProvider();
    }
    // A freshly generated key must still be encrypted for every recipient. toASN1Object does that
    // once and then clears the flag.
    if (generateKey) {
      macKey=p.generateKey(macAlgorithm, keySize);
      keyEncryptionPending=true;
    }
    // Exactly one engine is set up. With a digest algorithm the content is only hashed, and the
    // MAC is later computed over the encoded authenticated attributes. Without one, the MAC is
    // computed over the content itself.
    if (digestAlgorithm != null) {
      hashEngine = p.getInputStreamHashEngine(digestAlgorithm, inputStream);
      inputStream = hashEngine.getInputStream();
    } else {
      try {
        macEngine = p.getInputStreamMacEngine(macAlgorithm, macKey, macParameters, inputStream);
        inputStream = macEngine.getInputStream();
      } catch (InvalidKeyException ex) {
        throw new NoSuchAlgorithmException("Invalid Mac key: "+ex.getMessage());
      } catch (InvalidAlgorithmParameterException ex) {
        throw new NoSuchAlgorithmException("Invalid Mac parameters: "+ex.getMessage());
      }
    }
  } // initMac


  /**
   * Add the given RecipientInfo to this AuthenticatedData.
   *
   * @param recipientInfo The RecipientInfo to add.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // Only a recipient without its own provider inherits this one, which may be null.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(provider);
    }
    recipientInfos.addElement(recipientInfo);
  } // addRecipientInfo


  /**
   * Decodes this AuthenticatedData from the given input stream. The stream may optionally start with the
   * AuthenticatedData content type identifier.
   *
   * @param inputStream Contains the ASN.1 structure of the AuthenticatedData.
   * @exception CMSParsingException If decoding of this AuthenticatedData fails.
   */
  @Override
  public void decode(InputStream inputStream) throws CMSParsingException, IOException {
    // Set first so that later setInputStream calls treat this as parsed data and never generate a
    // key.
    decoded = true;
    DerInputStream input = ((inputStream instanceof DerInputStream) ?
        (DerInputStream) inputStream : new DerInputStream(inputStream)).readSequence();

    // Tag 6 is OBJECT IDENTIFIER. When the type identifier is present, the AuthenticatedData
    // follows inside an explicit [0] wrapper.
    if (input.nextTag() == 6) { // OBJECT IDENTIFIER: content type precedes the content
      if (!input.readObjectID().equals(ObjectID.cms_authData)) {
        throw new CMSParsingException("Content type not AutheticatedData!");
      }
      derInput = input.readContextSpecific().readSequence();
    } else {
      derInput = input;
    }

    // version
    version = derInput.readInteger().intValue();

    // originator info
    if (derInput.nextIsContextSpecific()) {
      // 16 is the universal SEQUENCE tag, under which the implicitly tagged [0] OriginatorInfo is
      // read. toASN1Object writes it with the same implicit [0].
      int originatorTag = derInput.readContextSpecific(16); // implicitly tagged SEQUENCE
      if (originatorTag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + originatorTag + "(Expected 0)");
      }
      originatorInfo = new OriginatorInfo(derInput);
    }

    // recipient infos
    RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos(derInput, provider);
    // Replaces any recipient infos already held.
    this.recipientInfos = Util.getVector(recipientInfos);

    // Key agreement recipients that name their originator get the originator's public key from the
    // certificates in OriginatorInfo.
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      // Add the originatorCertificates to any kea_recipientInfos.
      for (int i = 0; i < recipientInfos.length; i++) {
        if (recipientInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
          KeyAgreeRecipientInfo keyAgreeRecipient = (KeyAgreeRecipientInfo) recipientInfos[i];
          KeyIdentifier originator = keyAgreeRecipient.getOriginator();
          // A failed lookup or a missing certificate is ignored, leaving that recipient without an
          // originator key.
          if (originator != null && originator.getKeyIdType() != 4) {
            try {
              X509Certificate orig = originatorInfo.getCertificate((CertificateIdentifier) originator);
              if (orig != null) {
                keyAgreeRecipient.setKeys(orig.getPublicKey(), null);
              }
            } catch (Exception ex) {
              // no proper certificate found
            }
          }
        } // if
      } // for
    } // if

    // macAlgorithm
    macAlgorithm = new AlgorithmID(derInput);

    // digestAlgorithm (optional)
    if (derInput.nextIsContextSpecific()) {
      // Same scheme as OriginatorInfo, here tag [1] for the optional digest algorithm.
      int digestTag = derInput.readContextSpecific(16); // implicitly tagged SEQUENCE
      if (digestTag != 1) {
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + digestTag + "(Expected 1)");
      }
      digestAlgorithm = new AlgorithmID(derInput);
    }

    // encapsulatedContentInfo
    encapsulatedContentInfo = new EncapsulatedContentInfoStream(derInput);
    encapsulatedContentType=encapsulatedContentInfo.getContentType();
    if (!encapsulatedContentInfo.hasContent()) {
      mode = EXPLICIT;
      // With no content there is nothing to read, so the trailing fields are parsed now. With
      // content they are parsed only when the caller reads the content stream to its end. Until
      // then, getMac and the attribute getters return nothing taken from the input.
      notifyEOF(); // no content to read, parse the remaining parts now
    } else {
      this.inputStream = encapsulatedContentInfo.getContentInputStream();
      // This wrapper goes on before any engine. setupMac or setInputStream later wraps this stream
      // in a hash or MAC engine. Reading through getInputStream therefore feeds the engine first
      // and, at end of stream, triggers notifyEOF.
      this.inputStream = new NotifyEOFInputStream(this.inputStream);
      ((NotifyEOFInputStream) this.inputStream).addEOFListener(this);
    }
  } // decode


  /**
   * Called by the ASN1Object class when data is encoded.

   * @param source   The ASN1Object whose data is encoded.
   * @param position The position of the component that was encoded.
   */
  @Override
  public void encodeCalled(ASN1Object source, int position) throws CodingException {
    SET asn1AuthenticatedAttributes=null;
    // Authenticated attributes require a digest algorithm and are written as implicit [2].
    if (authenticatedAttributes.size()>0) { // there are authenticated attributes
      if (digestAlgorithm==null) {
        throw new NullPointerException("Digest algorithm not allowed to be null when auth attributes are present!");
      }
      if (authenticatedAttributes.getAttribute(ObjectID.messageDigest)==null) {
        if (hashEngine==null) {
          throw new NullPointerException("Cannot calculate MessageDigest attribute! Digest engine not set!");
        }
        // The hash is taken here, after the content has been encoded and therefore read through
        // the engine.
        byte[] digest=hashEngine.getHash();
        CMSMessageDigest messageDigest=new CMSMessageDigest(digest);
        authenticatedAttributes.addAttribute(new Attribute(messageDigest));
      }
      // Uses the same flag verifyMac uses for a locally built instance (!decoded). That way the
      // bytes MAC'ed here are the bytes re-encoded when verifying.
      asn1AuthenticatedAttributes=authenticatedAttributes.toAsn1SET(true);
      source.addComponent(new CON_SPEC(2, asn1AuthenticatedAttributes, true));
    }

    // A MAC given on construction, or computed by an earlier encoding, is reused.
    // setAuthenticatedAttributes clears it unless it was given.
    if (mac==null) {
      try {
        if ((macEngine!=null)&&(digestAlgorithm==null)) {
          mac=macEngine.getMac();
        } else { // compute mac over authenticated attributes
          SecurityProvider p=provider;
          if (p==null) {
            p=SecurityProvider.getSecurityProvider();
          }
          if (macKey==null) {
            throw new NullPointerException("Cannot create MAC with null key!");
          }
          // With a digest algorithm but no authenticated attributes, there is nothing to compute
          // the MAC over.
          if (asn1AuthenticatedAttributes==null) {
            throw new NullPointerException("Auth attributes have to be set if digest algorithm is present!");
          }
          // With authenticated attributes the MAC covers their DER encoded SET, not the content.
          // The content is bound through the MessageDigest attribute.
          byte[] attr=DerCoder.encode(asn1AuthenticatedAttributes);
          mac=p.calculateMac(macAlgorithm, macKey, null, attr);
        }
      } catch (Exception ex) {
        throw new CodingException("Mac calculation error: "+ex.toString());
      }
    }
    source.addComponent(new OCTET_STRING(mac));

    if (unauthenticatedAttributes.size()>0) { // there are unauthenticated attributes
      source.addComponent(new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(), true));
    }

  }


  /**
   * Get the authenticated attribute identified by the given object identifier. If more than one such attributes
   * are included in this record or if decoding fails, the result is undefined.
   *
   * @param objectID The identifier of the requested attribute.
   * @return the first attribute identified by the given object identifier if exists, null if no such
   * attribute is included in the authenticated attributes.
   */
  public Attribute getAuthenticatedAttribute(ObjectID objectID) {
    return authenticatedAttributes.getAttribute(objectID);
  } // getAuthenticatedAttribute


  /**
   * Returns all authenticated attributes of this instance.
   *
   * @return The Attributes of the AutheticatedData instance. If no authenticated
   * attributes were set, an array of zero length will be returned.
   */
  public Attribute[] getAuthenticatedAttributes() {
    return authenticatedAttributes.toArray();
  } // attributes


  /**
   * Get the contents of the MessageDigest attribute if included in this record's authenticated
   * attributes, if exists.
   *
   * @return the authenticated digest as byte array.
   */
  public byte[] getAuthenticatedDigest() throws CMSException {
    Attribute messageDigestAttribute = authenticatedAttributes.getAttribute(CMSMessageDigest.oid);
    byte[] digest = null;
    if (messageDigestAttribute != null) {
      try {
        AttributeValue value = messageDigestAttribute.getAttributeValue();
        if (value != null) {
          CMSMessageDigest messageDigest = value instanceof CMSMessageDigest ?
              (CMSMessageDigest) value : new CMSMessageDigest(value.toASN1Object());
          digest = messageDigest.getDigest();
        }

      } catch (CodingException ex) {
        throw new CMSException("Error parsing MessageDigest attribute: " + ex.getMessage());
      }
    }
    // Reached both when the attribute is missing and when it has no value.
    if (digest == null) {
      throw new CMSException("Message digest not included in signed attributes!");
    }
    return digest;
  } // getAuthenticatedDigest


  /**
   * Get the buffer size used for this data.
   *
   * @return The buffer size this content data uses.
   */
  @Override
  public int getBlockSize() {
    return this.blockSize;
  }


  /**
   * Get the content type object identifier of this data, i.e. the object identifier of an
   * AuthenticatedData.
   *
   * @return The content type object identifier.
   */
  @Override
  public ObjectID getContentType() {
    return ObjectID.cms_authData;
  }


  /**
   * Get the digest algorithm (used for MessageDigest calculation)
   *
   * @return The AlgorithmID of the algorithm used to calculate the digest. May be null,
   * if no authenticatedAttributes are included!
   */
  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  } // getDigestAlgorithm


  /**
   * Get the object identifiers for the type of the data contained in this instance of
   * AuthenticatedData.
   *
   * @return The identifier of the encapsulated content type.
   */
  public ObjectID getEncapsulatedContentType() {
    return encapsulatedContentType;
  } // getEncapsulatedContentType


  /**
   * Get the data to be MAC'ed.
   *
   * @return The data (as InputStream) to be MAC'ed by this instance of AutheticatedData.
   */
  public InputStream getInputStream() {
    return inputStream;
  } // getInputStream


  /**
   * Get the MAC of this AuthenticatedData.
   *
   * @return The mac in this AuthenticatedData is returned as byte array. The byte array is null, if the
   * mac was neither set before, which is necessary to create an AuthenticatedData instance, nor
   * decoded.
   */
  public byte[] getMac() {
    return mac;
  } // getMac


  /**
   * Get the AlgorithmID of the MAC algorithm
   *
   * @return The AlgorithmID of the MAC algorithm used in this instance of AuthenticatedData.
   */
  public AlgorithmID getMacAlgorithm() {
    return macAlgorithm;
  } // getMacAlgorithm


  /**
   * Get the current mode of inclusion of the content (IMPLICIT or EXPLICIT).
   *
   * @return One of the constants IMPLICIT or EXPLICIT.
   */
  public int getMode() {
    return mode;
  } // getMode


  /**
   * Get the optional OriginatorInfo field.
   *
   * @return The OriginatorInfo of this AuthenticatedData or null, if no OriginatorInfo is included.
   */
  public OriginatorInfo getOriginatorInfo() {
    return originatorInfo;
  } // getOriginatorInfo


  /**
   * Get the RecipientInfo from the set of recipient infos, which corresponds to the given
   * KeyIdentifier.
   *
   * @param keyid The recipient identifier for which the corresponding RecipientInfo should be searched in the
   * previously set recipientInfos.
   * @return The RecipientInfo corresponding to the given key identifier. If more then one RecipientInfo
   * in the set of RecipientInfos could correspond to the recipient identifier (which is unlikely)
   * an undefined one of those RecipientInfos is returned.
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier keyid) {
    Enumeration recipientInfoEnum = recipientInfos.elements();
    RecipientInfo recipientInfo = null;
    while (recipientInfoEnum.hasMoreElements()) {
      recipientInfo = (RecipientInfo) recipientInfoEnum.nextElement();
      if (recipientInfo.isRecipientInfoFor(keyid)) {
        break;
      }
      // Reset on each miss so null is returned when nothing matches. Otherwise the first match is
      // returned.
      recipientInfo = null;
    }
    return recipientInfo;
  }


  /**
   * Get a RecipientInfo from the set of recipient infos, which corresponds to the given X509Certificate.
   *
   * @param recipientCert The recipient identifier for which the corresponding RecipientInfo should be searched
   * in the previously set recipientInfos.
   * @return The RecipientInfo corresponding to the given recipient identifier. If more then one RecipientInfo
   * in the set of RecipientInfos could correspond to the recipient identifier (which is unlikely)
   * an undefined one of those RecipientInfos is returned.
   */
  public RecipientInfo getRecipientInfo(X509Certificate recipientCert) {
    Enumeration recipientInfoEnum = recipientInfos.elements();
    RecipientInfo recipientInfo = null;
    while (recipientInfoEnum.hasMoreElements()) {
      recipientInfo = (RecipientInfo) recipientInfoEnum.nextElement();
      if (recipientInfo.isRecipientInfoFor(recipientCert) != null) {
        break;
      }
      recipientInfo = null;
    }
    return recipientInfo;
  } // getRecipientInfo


  /**
   * Get the RecipientInfos of the regarded AuthenticatedData instance.
   *
   * @return The RecipientInfos included in this instance of AuthenticatedData.
   */
  public RecipientInfo[] getRecipientInfos() {
    // The class is loaded once and cached in the static field.
    return (RecipientInfo[]) Util.toArray(recipientInfos,
        recipientInfoClass != null ? recipientInfoClass : (recipientInfoClass = loadClass("iaik.cms.RecipientInfo")));
  } // getRecipientInfos


  /**
   * Get the RecipientInfos of this AuthenticatedData structure that have the specified type.
   *
   * @param recipientInfoType The type of RecipientInfos that are to be returned.
   */
  public RecipientInfo[] getRecipientInfos(int recipientInfoType) {
    Enumeration recipientInfoEnum = recipientInfos.elements();
    Vector recipientInfosOfType = new Vector();
    while (recipientInfoEnum.hasMoreElements()) {
      RecipientInfo info = (RecipientInfo) recipientInfoEnum.nextElement();
      if (info.getRecipientInfoType() == recipientInfoType) {
        recipientInfosOfType.addElement(info);
      }
    }

    RecipientInfo[] recipientInfos = new RecipientInfo[recipientInfosOfType.size()];
    recipientInfosOfType.copyInto(recipientInfos);
    return recipientInfos;
  }


  /**
   * Get the SecurityProvider factory to be used.
   *
   * @return The SecurityProvider used for this AuthenticatedData.
   */
  public SecurityProvider getSecurityProvider() {
    return provider;
  }


  /**
   * Get the unauthenticated attribute identified by the given object identifier. If more than one such attributes
   * are included in this record or if decoding fails, the result is undefined.
   *
   * @param objectID The identifier of the requested attribute.
   * @return the first attribute identified by the given object identifier if exists, null if no such
   * attribute is included in the unauthenticated attributes.
   */
  public Attribute getUnauthenticatedAttribute(ObjectID objectID) {
    return unauthenticatedAttributes.getAttribute(objectID);
  } // getUnauthenticatedAttribute


  /**
   * Returns all unauthenticated attributes of this instance.
   *
   * @return The unauthenticated Attributes of the AutheticatedData instance. If no
   * unauthenticated attributes were set, an array of zero length will be returned.
   */
  public Attribute[] getUnauthenticatedAttributes() {
    return unauthenticatedAttributes.toArray();
  } // attributes


  /**
   * Get the version number of this AuthenticatedData structure.
   *
   * @return The cms version number.
   */
  public int getVersion() {
    return version;
  } // getVersion


  /**
   * This method will be called if eof on the encapsulatedContentInfo is reached.
   *
   * @exception IOException If the remaining parts of the structure cannot be parsed.
   */
  @Override
  public void notifyEOF() throws IOException {
    if (derInput.nextIsContextSpecific()) {
      try {
        // 17 is the universal SET tag. Here only [2] is accepted; the block after the MAC accepts
        // only [3].
        int tag = derInput.readContextSpecific(17); // implicitly tagged SET
        if (tag == 2) { // authenticated attributes present
          authenticatedAttributes = new CMSAttributes(derInput);
          if (digestAlgorithm==null) {
            throw new NullPointerException("Parsing error: Digest algorithm not allowed to be null when auth " +
                "attributes are present!");
          }

        } else {
          throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + tag + " (Expected 2).");
        }
      } catch (CodingException ex) {
        throw new IOException("Error parsing authenticated attributes: " + ex.getMessage());
      }
    }
    // The MAC is mandatory and sits between the optional [2] and [3] sets.
    mac=derInput.readOctetStringByteArray();

    if (derInput.nextIsContextSpecific()) {
      try {
        int tag = derInput.readContextSpecific(17); // implicitly tagged SET
        if (tag == 3) {
          unauthenticatedAttributes = new CMSAttributes(derInput);
        } else {
          throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + tag + " (Expected 3).");
        }
      } catch (CodingException ex) {
        throw new IOException("Error parsing unauthenticated attributes: " + ex.getMessage());
      }
    }

    // consume the end-of-contents octets
    if (Utils.getIaikProviderVersion() >= 3.16) {
      derInput.readEOC();
    }
  } // notifyEOF


  /**
   * Set the incoming authenticated attributes.
   *
   * @param incomingAttributes The Attributes to be included in this AuthenticatedData instance.
   */
  public void setAuthenticatedAttributes(Attribute[] incomingAttributes) {
    // Null or empty clears the attributes. Non-empty ones need a digest algorithm, because they
    // must carry the MessageDigest over the content.
    if ((incomingAttributes != null) && (incomingAttributes.length > 0)) {
      if (digestAlgorithm==null) {
        throw new NullPointerException("Cannot set authenticated attributes. Digest algorithm is null!");
      }
      authenticatedAttributes = new CMSAttributes(incomingAttributes);
    } else {
      authenticatedAttributes.clearAll();
    }
    // Clearing forces the next encoding to recompute the MAC over the new attributes. A MAC given
    // on construction is kept.
    if (!macProvided) {
      mac=null;
      computedDigest=null;
      computedMac=null;
    }
  } // setAttributes


  /**
   * Set the buffer size for reading content data from input streams.
   *
   * @param blockSize The block size to be used.
   */
  @Override
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }


  /**
   * Set the data input stream to be MAC'd.
   *
   * @param inputStream The data to be encapsulated and MAC'd by this instance of AutheticatedData.
   */
  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
    if (this.inputStream!=null) {
      // reset computed values and set up the engines for the new stream
      if ((mac==null)||decoded) {
        computedDigest=null;
        computedMac=null;
        try {
          // A decoded instance keeps the key from setupMac. Only a locally built one generates a
          // new key, which then needs encrypting for the recipients again.
          initMac(!decoded);
        } catch (Exception ex) {
          // If the engines cannot be set up, the caller's stream is kept unwrapped and the error
          // is dropped, so no hash or MAC covers it.
          this.inputStream=inputStream; // on exception reset to input stream only
        }
      }
    }
  } // setInputStream


  /**
   * Set the originator information. Thereby the cms version number is set to 0, 1 or 3 depending on the
   * included certificates and revocation infos.
   *
   * @param originatorInfo The optional OriginatorInfo to be included into this AuthenticatedData.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    // Recomputed from scratch on every call. The version is 3 if other revocation info or other
    // certificates are present, 1 if the certificate set reports attribute certificate type 2, and
    // 0 otherwise.
    version = 0;
    this.originatorInfo = originatorInfo;
    if (this.originatorInfo != null) {
      if (this.originatorInfo.getRevocationInfoChoices().containsOtherRevocationInfos()) {
        version = 3;
      } else {
        CertificateSet certSet = this.originatorInfo.getCertificateSet();
        if (certSet.containsOtherCertificates()) {
          version = 3;
        } else if (certSet.getAttributeCertificateType() == 2) {
          version = 1;
        }
      }
    }
  } // setOriginatorInfo


  /**
   * Replace the RecipientInfos of this AuthenticatedData with the given ones.
   *
   * @param recipientInfos The RecipientInfos to add.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    this.recipientInfos.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  } // setRecipientInfos


  /**
   * Set the SecurityProvider factory to be used.

   * @param provider The SecurityProvider to be used.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.provider = provider;
    if (recipientInfos != null) {
      Object[] infos = Util.toArray(recipientInfos);
      for (int i = 0; i < infos.length; i++) {
        RecipientInfo info = (RecipientInfo) infos[i];
        // Same rule as addRecipientInfo: a recipient's own provider is kept.
        if (info.getSecurityProvider() == null) {
          info.setSecurityProvider(this.provider);
        }
      }
    } // if
  }


  /**
   * Set the unauthenticated attributes to be included in this AuthenticatedData.
   *
   * @param unauthenticatedAttributes The unauthenticated attributes to be included.
   */
  public void setUnauthenticatedAttributes(Attribute[] unauthenticatedAttributes) {
    this.unauthenticatedAttributes = new CMSAttributes(unauthenticatedAttributes);
  } // setUnauthenticatedAttributes


  /**
   * Setup the MAC with the given key specified by the index number. Can be done, after this AuthenticatedData
   * is parsed. If successful, the MAC key will be established and the inputStream will be
   * able to calculate the MAC values.
   *
   * @param privateKey        The private key of the user that shall decrypt the encrypted MAC key.
   * @param recipientInfoInfo The index of the RecipientInfo in this instance of AuthenticatedData, that corresponds to the
   * caller, i.e. whose private key was used to decrypt the MAC key.
   * @return The secret key that MAC's the content of this AuthenticatedData.
   * @exception InvalidKeyException If the key size of the provided key (e.g. key agreement result)
   * does not match the key size of the algorithm for which the key
   * will be used.
   * @exception NoSuchAlgorithmException If an appropriate algorithm (e.g. for decryption or
   * initialization of the mac engine) cannot be found.
   * @exception CMSException on all errors that do not fall in the above category.
   * Examples are: decryption errors, unwrapping errors
   * etc.
   */
  public SecretKey setupMac(Key privateKey, int recipientInfoInfo)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    // An index outside the list throws ArrayIndexOutOfBoundsException.
    RecipientInfo recipientInfo = (RecipientInfo) recipientInfos.elementAt(recipientInfoInfo);
    // The implementation name lets the unwrapped key be created for the MAC algorithm.
    macKey = recipientInfo.decryptKey(privateKey, null, macAlgorithm.getImplementationName());

    setupMac(macKey);
    return macKey;
  } // setupMac


  /**
   * Setup the MAC with the given key and recipient info specified by the KeyIdentifier. Can
   * be done, after this AuthenticatedData is parsed. If successful, the MAC key will be established.
   *
   * @param privateKey               The private key of the user that shall decrypt the encrypted MAC key.
   * @param recipientKeyIntentifier The KeyIdentifier of the recipient's key, that corresponds to the
   * caller, i.e. whose private key was used to decrypt the MAC key.
   * @return The secret key that MAC's the content of this AuthenticatedData.
   * @exception InvalidKeyException If the key size of the provided key (e.g. key agreement result)
   * does not match the key size of the algorithm for which the key
   * will be used.
   * @exception NoSuchAlgorithmException If an appropriate algorithm (e.g. for decryption or
   * initialization of the mac engine) cannot be found.
   * @exception CMSException on all errors that do not fall in the above category.
   * Examples are: decryption errors, unwrapping errors
   * etc.
   */
  public SecretKey setupMac(Key privateKey, KeyIdentifier recipientKeyIntentifier)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    RecipientInfo recipientInfo = getRecipientInfo(recipientKeyIntentifier);
    if (recipientInfo == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }
    macKey = recipientInfo.decryptKey(privateKey, recipientKeyIntentifier, macAlgorithm.getImplementationName());
    setupMac(macKey);
    return macKey;
  } // setupMac


  /**
   * Setup the MAC of this AuthenticatedData with the given key and the recipient info belonging to
   * the given certificate. Can be done, after this AuthenticatedData is parsed. If successful, the
   * MAC key will be established.
   *
   * @param privateKey - the key that shall decrypt the encrypted MAC key.
   * @param originatorCertificate - the certificate used to find the matching RecipientInfo.
   * @return The established MAC key.
   * @exception InvalidKeyException If the key size of the provided key (e.g. key agreement result)
   * does not match the key size of the algorithm for which the key
   * will be used.
   * @exception NoSuchAlgorithmException If an appropriate algorithm (e.g. for decryption or
   * initialization of the mac algorithm) cannot be found.
   * @exception CMSException on all errors that do not fall in the above category.
   * Examples are: decryption errors, unwrapping errors
   * etc.
   */
  public SecretKey setupMac(Key privateKey, X509Certificate originatorCertificate)
      throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    RecipientInfo recipientInfo = null;
    Enumeration recipientInfoEnum = recipientInfos.elements();
    CertificateIdentifier encryptCertId = null;
    while (recipientInfoEnum.hasMoreElements()) {
      recipientInfo = (RecipientInfo) recipientInfoEnum.nextElement();
      // The first matching recipient wins, and the matched identifier is handed on to decryptKey.
      encryptCertId = recipientInfo.isRecipientInfoFor(originatorCertificate);
      if (encryptCertId != null) {
        break;
      }
    }

    // The identifier, not recipientInfo, shows whether a match was found, since recipientInfo
    // holds the last element after a full loop.
    if (encryptCertId == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }
    macKey = recipientInfo.decryptKey(privateKey, encryptCertId, macAlgorithm.getImplementationName());
    setupMac(macKey);
    return macKey;
  } // setupMac


  /**
   * Setup the MAC of this AuthenticatedData with the given key. If an input stream is set,
   * the MAC computation over it is initialized with this key.
   *
   * @param macKey    The MAC key used to protect this AuthenticatedData.
   * @exception InvalidKeyException If the key size of the provided key (e.g. key agreement result)
   * does not match the key size of the algorithm for which the key
   * will be used.
   * @exception NoSuchAlgorithmException If an appropriate algorithm (e.g. for mac initialization)
   * cannot be found.
   */
  public void setupMac(SecretKey macKey) throws InvalidKeyException, NoSuchAlgorithmException, CMSException {
    this.macKey=macKey;
    // The engine only covers bytes read through the wrapped stream, so the key must be set up
    // before the content is read. Without a stream the key is only stored, and setInputStream sets
    // up the engine later.
    if (this.inputStream!=null) {
      initMac(false);
    }
  } // setupMac


  /**
   * Get an ASN.1 object of this AuthenticatedData.
   *
   * @return The constructed ASN1Object.
   * @exception CMSException If required attributes are not set, there are no recipient or no algorithm or
   * no key is specified.
   */
  @Override
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  } // toASN1Object


  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Zero or negative, as passed by toASN1Object(), means the instance block size is used.
    if (blockSize<=0) {
      blockSize=this.blockSize;
    }
    if (encapsulatedContentType==null) {
      throw new NullPointerException("Encapsulated content type not set.");
    }
    if ((recipientInfos==null)||(recipientInfos.size()==0)) {
      throw new NullPointerException("No recipients specified.");
    }
    if (macAlgorithm==null) {
      throw new NullPointerException("No Mac algorithm specified.");
    }
    // encrypt the MAC key for all recipients
    if ((macKey!=null)&&keyEncryptionPending) {
      Enumeration recipientInfoEnum=recipientInfos.elements();
      while (recipientInfoEnum.hasMoreElements()) {
        RecipientInfo recipientInfo=(RecipientInfo)recipientInfoEnum.nextElement();
        recipientInfo.encryptKey(macKey);
      }
      keyEncryptionPending=false;
    }

    ConstructedType inner = new SEQUENCE(true);

    // version
    inner.addComponent(new INTEGER(version));

    // originator info
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      inner.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
    }

    // recipientInfos
    inner.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));

    // With no parameters, the parameter field is left out instead of being encoded as NULL.
    if (macAlgorithm.getParameter()==null) { // absent parameters are encoded specially
      macAlgorithm.encodeAbsentParametersAsNull(false);
    }
    // macAlgorithm
    inner.addComponent(macAlgorithm.toASN1Object());

    // digestAlgorithm (optional)
    if (digestAlgorithm!=null) {
      inner.addComponent(new CON_SPEC(1,digestAlgorithm.toASN1Object(),true));
    }

    // encapsulatedContentInfo
    if ((mode==IMPLICIT)&&(inputStream!=null)) {
      encapsulatedContentInfo = new EncapsulatedContentInfoStream(inputStream, encapsulatedContentType);
      encapsulatedContentInfo.setBlockSize(blockSize);
    } else {
      encapsulatedContentInfo = new EncapsulatedContentInfoStream(encapsulatedContentType);
    }
    inner.addComponent(encapsulatedContentInfo.toASN1Object());
    // Registers this instance so encodeCalled runs once the encapsulated content info, the last
    // component added so far, has been encoded. Only then has the content passed through the hash
    // or MAC engine. The trailing authenticated attributes, MAC and unauthenticated attributes are
    // then appended in that order.
    inner.addEncodeListener(this, 1, inner.countComponents() - 1);
    return inner;
  } // toASN1Object


  /**
   * Returns the string representation of this AuthenticatedData object.
   *
   * @return The string representing this AuthenticatedData object.
   */
  @Override
  public String toString() {
    return toString(false);
  } // toString


  /**
   * Returns the string representation of either the structural name of the object
   * (without inclusion of the content in the resulting string) or an absolute
   * string representation of this object.
   *
   * @param debug If true, the contents of included subobjects will also be
   * translated to string, therefore calling their toString()
   * methods.
   * @return The string representation of this object.
   */
  @Override
  public String toString(boolean debug) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Version: " + version + "\n");
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      buffer.append("OriginatorInfo: " + originatorInfo + "\n");
    }
    buffer.append("RecipientInfos: " + recipientInfos.size() + "\n");
    if (debug) {
      for (int i = 0; i < recipientInfos.size(); i++) {
        buffer.append("RecipientInfo " + (i+1) + ": {\n");
        Utils.printIndented(((RecipientInfo) recipientInfos.elementAt(i)).toString(), true, buffer);
        buffer.append("\n}\n");
      } // for
    }
    buffer.append("MacAlgorithm: " + macAlgorithm + "\n");
    if (digestAlgorithm != null) {
      buffer.append("DigestAlgorithm: " + digestAlgorithm + "\n");
    }
    buffer.append("EncapsulatedContentInfo: {\n");
    if (encapsulatedContentInfo != null) {
      Utils.printIndented(encapsulatedContentInfo.toString(debug), true, buffer);
    }
    buffer.append("\n}\n");
    if (authenticatedAttributes.size()>0) {
      buffer.append("Authenticated Attributes: {\n");
      Utils.printIndented(authenticatedAttributes.toString(),true,buffer);
      buffer.append("\n}\n");
    }
    buffer.append("Mac: ");
    if (mac!=null) {
      // Only a short prefix of the MAC bytes is printed.
      buffer.append(mac.length+" bytes ["+Util.toString(mac,0,5)+"...]\n");
    }
    if (unauthenticatedAttributes.size()>0) {
      buffer.append("Unauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes.toString(),true,buffer);
      buffer.append("\n}");
    }
    return buffer.toString();
  } // toString


  /**
   * Verifies the AuthenticatedData. I.e. the calculated MessageDigest attribute is compared
   * with the given one and the calculated MAC attribute is compared with the given one.
   *
   * @return true, if the calculated MAc equals the included one, false otherwise.
   * @exception CMSMacException On error parsing the ASN.1 structure or calculating the mac.
   */
  public boolean verifyMac() throws CMSMacException {
    SecurityProvider p=provider;
    if (p == null) {
    	p = SecurityProvider.getSecurityProvider();
    }

    if (macAlgorithm==null) {
      throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
    }
    if (macKey==null) {
      throw new NullPointerException("Cannot verify Mac. Mac key is null!");
    }
    try {
      // Parameters encoded in the AlgorithmID replace the stored ones. If the lookup fails, the
      // previous value stays.
      macParameters=p.getAlgorithmParameterSpec(macAlgorithm); // takes parameter from AlgorithmID, if set
    } catch (Exception ex) { // ignore
    }

    // Every failure below, including a digest or content type mismatch, surfaces as
    // CMSMacException. False is returned only when both MAC values exist and differ.
    try {
      if (authenticatedAttributes.size() > 0) {
        // check encapsulated content type
        Attribute contentTypeAttribute = authenticatedAttributes.getAttribute(CMSContentType.oid);
        // A missing ContentType attribute is accepted. A present one must name the encapsulated
        // content type.
        if (contentTypeAttribute != null) {
          AttributeValue contentType = contentTypeAttribute.getAttributeValue();
          if (contentType != null) {
            contentType = (contentType instanceof CMSContentType) ?
                (CMSContentType) contentType : new CMSContentType(contentType.toASN1Object());
            if (!((CMSContentType) contentType).get().equals(encapsulatedContentType)) {
              throw new InvalidContentTypeException();
            }
          }
        }
        if (digestAlgorithm==null) {
          throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be null when auth " +
              "attributes are present!");
        }
        // Cached so repeated calls reuse the first hash. setInputStream and
        // setAuthenticatedAttributes clear the cache.
        if (computedDigest==null) {
          if (hashEngine==null) {
            throw new NullPointerException("Cannot verify Mac. Digest engine not initialized!");
          }
          computedDigest=hashEngine.getHash();
        }
        // The content digest must match the MessageDigest attribute before the MAC over the
        // attributes is checked. A missing attribute makes getAuthenticatedDigest throw.
        if (!CryptoUtils.equalsBlock(computedDigest,getAuthenticatedDigest())) { // check digest equal
          throw new InvalidContentHashException();
        }

        // Decoded attributes are re-encoded with the flag false and locally built ones with true,
        // matching encodeCalled. The received MAC was computed over that encoding.
        byte[] attr = DerCoder.encode(authenticatedAttributes.toAsn1SET(!decoded));
        byte[] calculatedMac = p.calculateMac(macAlgorithm, macKey, macParameters, attr);

        // In this branch the MAC engine over the content plays no part.
        return CryptoUtils.equalsBlock(mac, calculatedMac); // check received mac equals calculated one
      }
      // Without authenticated attributes, the MAC engine must have seen the whole content before
      // this call.
      if (computedMac==null) {
        if (macEngine==null) {
          throw new NullPointerException("Cannot verify Mac. Mac engine not initialized!");
        }
        computedMac=macEngine.getMac();
      }
      return CryptoUtils.equalsBlock(computedMac,mac);  // check mac equals calculated one

    } catch (CodingException e) {
        throw new CMSMacException("Error encoding authenticated attributes: "+e.toString());
    } catch (Exception e) {
        throw new CMSMacException(e.toString());
    }
    }


  /**
   * Writes this AuthenticatedData structure to the given output stream.
   *
   * @param outputStream The stream where the DER encoded AuthenticatedData shall be written to.
   * @exception IOException On error writing the DER encoded data to the given output stream.
   */
  public void writeTo(OutputStream outputStream) throws IOException {
    try {
      // A CMSException is rethrown as an IOException that carries only its text.
      DerCoder.encodeTo(toASN1Object(), outputStream);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  } // writeTo


  /**
   * Writes this AuthenticatedData structure to the given output stream.
   *
   * @param outputStream The stream where the DER encoded AuthenticatedData shall be written to.
   * @param blockSize The block size to be used for reading the data.
   * @exception IOException On error writing the DER encoded data to the given output stream.
   */
  public void writeTo(OutputStream outputStream, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), outputStream);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  } // writeTo

} // AuthenticatedDataStream
