/* Replacement, written from this project's callers, for the operations of the IAIK PKCS#11
   wrapper's Session that fail on JDK 17: the registry's sunpkcs11-wrapper 1.4.0 builds
   sun.security.pkcs11.wrapper.CK_MECHANISM with a no-argument constructor, and calls C_Encrypt and
   C_Decrypt with a signature, that JDK 17 no longer has (NoSuchMethodError); no registry serves a
   build of this API for JDK 17. The calls are those of Session, made through the JDK's wrapper
   that the session uses; C_SetPIN and C_WaitForSlotEvent, which that wrapper lacks, are called
   through JNA in the driver file that the module loaded. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.nio.charset.StandardCharsets;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;

public class Jdk17Session {

  private static CK_MECHANISM mechanism(Mechanism mechanism) {
    CK_MECHANISM ckMechanism = new CK_MECHANISM(mechanism.getMechanismCode());
    Parameters parameters = mechanism.getParameters();
    ckMechanism.pParameter = (parameters != null) ? parameters.getPKCS11ParamsObject() : null;
    return ckMechanism;
  }

  private static PKCS11 module(Session session) {
    return session.getModule().getPKCS11Module();
  }

  private static CK_ATTRIBUTE[] attributes(iaik.pkcs.pkcs11.objects.Object template) throws PKCS11Exception {
    return iaik.pkcs.pkcs11.objects.Object.getSetAttributes(template);
  }

  /**
   * Stands for Module.finalize, which would end the driver for the rest of the process: the JDK's
   * wrapper initializes a driver only when the process first loads it. The driver stays
   * initialized; closing the last session of a token ends its login.
   */
  public static void finalize(Module module) throws TokenException {
  }

  public static void digestInit(Session session, Mechanism mechanism) throws TokenException {
    try {
      module(session).C_DigestInit(session.getSessionHandle(), mechanism(mechanism));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
  }

  public static void signInit(Session session, Mechanism mechanism, Key key) throws TokenException {
    try {
      module(session).C_SignInit(session.getSessionHandle(), mechanism(mechanism), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
  }

  public static void verifyInit(Session session, Mechanism mechanism, Key key) throws TokenException {
    try {
      module(session).C_VerifyInit(session.getSessionHandle(), mechanism(mechanism), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
  }

  public static void verifyRecoverInit(Session session, Mechanism mechanism, Key key) throws TokenException {
    try {
      module(session).C_VerifyRecoverInit(session.getSessionHandle(), mechanism(mechanism), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
  }

  public static void encryptInit(Session session, Mechanism mechanism, Key key) throws TokenException {
    try {
      module(session).C_EncryptInit(session.getSessionHandle(), mechanism(mechanism), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
  }

  public static void decryptInit(Session session, Mechanism mechanism, Key key) throws TokenException {
    try {
      module(session).C_DecryptInit(session.getSessionHandle(), mechanism(mechanism), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
  }

  public static iaik.pkcs.pkcs11.objects.Object generateKey(Session session, Mechanism mechanism,
      iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    long handle;
    try {
      handle = module(session).C_GenerateKey(session.getSessionHandle(), mechanism(mechanism), attributes(template));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
    return iaik.pkcs.pkcs11.objects.Object.getInstance(session, handle);
  }

  public static KeyPair generateKeyPair(Session session, Mechanism mechanism,
      iaik.pkcs.pkcs11.objects.Object publicKeyTemplate, iaik.pkcs.pkcs11.objects.Object privateKeyTemplate)
      throws TokenException {
    long[] handles;
    try {
      handles = module(session).C_GenerateKeyPair(session.getSessionHandle(), mechanism(mechanism),
          attributes(publicKeyTemplate), attributes(privateKeyTemplate));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
    return new KeyPair((PublicKey) iaik.pkcs.pkcs11.objects.Object.getInstance(session, handles[0]),
        (PrivateKey) iaik.pkcs.pkcs11.objects.Object.getInstance(session, handles[1]));
  }

  public static byte[] wrapKey(Session session, Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
    try {
      return module(session).C_WrapKey(session.getSessionHandle(), mechanism(mechanism),
          wrappingKey.getObjectHandle(), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
  }

  public static Key unwrapKey(Session session, Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey,
      iaik.pkcs.pkcs11.objects.Object keyTemplate) throws TokenException {
    long handle;
    try {
      handle = module(session).C_UnwrapKey(session.getSessionHandle(), mechanism(mechanism),
          unwrappingKey.getObjectHandle(), wrappedKey, attributes(keyTemplate));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
    return (Key) iaik.pkcs.pkcs11.objects.Object.getInstance(session, handle);
  }

  public static Key deriveKey(Session session, Mechanism mechanism, Key baseKey,
      iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    long handle;
    try {
      handle = module(session).C_DeriveKey(session.getSessionHandle(), mechanism(mechanism),
          baseKey.getObjectHandle(), attributes(template));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
    return (Key) iaik.pkcs.pkcs11.objects.Object.getInstance(session, handle);
  }

  public static int encrypt(Session session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
      int outLength) throws TokenException {
    try {
      return module(session).C_Encrypt(session.getSessionHandle(), 0, in, inOffset, inLength, 0, out, outOffset, outLength);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
  }

  public static int decrypt(Session session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
      int outLength) throws TokenException {
    try {
      return module(session).C_Decrypt(session.getSessionHandle(), 0, in, inOffset, inLength, 0, out, outOffset, outLength);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex);
    }
  }

  /**
   * Calls a function of the driver file that the module loaded (the same library, so the same
   * initialized driver); CK_ULONG and CK_RV are C longs. A non-zero CK_RV is thrown.
   */
  private static void call(Module module, String function, Object... args) throws TokenException {
    NativeLong rv = (NativeLong) NativeLibrary.getInstance(module.pkcs11ModuleName_).getFunction(function)
        .invoke(NativeLong.class, args);
    if (rv.longValue() != 0) {
      throw new PKCS11Exception(rv.longValue());
    }
  }

  private static byte[] pin(char[] pin) {
    return (pin != null) ? new String(pin).getBytes(StandardCharsets.UTF_8) : null;
  }

  /** Session.setPIN; null PINs (protected authentication path) are passed as NULL, length 0. */
  public static void setPIN(Session session, char[] oldPIN, char[] newPIN) throws TokenException {
    byte[] oldPin = pin(oldPIN);
    byte[] newPin = pin(newPIN);
    call(session.getModule(), "C_SetPIN", new NativeLong(session.getSessionHandle()),
        oldPin, new NativeLong((oldPin != null) ? oldPin.length : 0),
        newPin, new NativeLong((newPin != null) ? newPin.length : 0));
  }

  /** Module.waitForSlotEvent: CKF_DONT_BLOCK if dontBlock; returns the slot of the event. */
  public static Slot waitForSlotEvent(Module module, boolean dontBlock, Object reserved) throws TokenException {
    NativeLongByReference slotID = new NativeLongByReference();
    call(module, "C_WaitForSlotEvent", new NativeLong(dontBlock ? PKCS11Constants.CKF_DONT_BLOCK : 0L), slotID, null);
    return new Slot(module, slotID.getValue().longValue());
  }
}
