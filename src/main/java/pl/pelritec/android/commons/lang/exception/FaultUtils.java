/*
 * Turns any Throwable into a human-readable fault text, choosing the wording from the exception's
 * deepest cause. The two-argument getFaultString finds the root cause, rethrows it so the catch
 * clauses can dispatch by type, and builds the text in one StringBuilder. The two private helpers
 * map PKCS#11 failures onto localized messages. The CMS signature branch calls getFaultString
 * again on the wrapped exception. All localized text comes from one shared static ResourceBundle.
 */
package pl.pelritec.android.commons.lang.exception;

import iaik.cms.CMSSignatureException;
import iaik.cms.InvalidContentHashException;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.UnrecoverableKeyException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import pl.pelritec.android.cryptoapi.etsi.UniETSIVerifyException;
import pl.pelritec.android.cryptoapi.exception.PKIException;

public class FaultUtils {

    /**
     * Loaded once when the class initializes, so a missing bundle makes the class unusable; a
     * missing key throws MissingResourceException only when that branch runs.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/android/commons/lang/Bundle");

    public static String getFaultString(Throwable t) {
        return getFaultString(null, t);
    }

    /**
     * Builds the text in the order optional msg, then the outer message when it adds information,
     * then the root-cause text. For example, a RuntimeException "Signing failed" caused by an
     * IOException "disk" gives "Signing failed", a line break, then "disk".
     */
    public static String getFaultString(String msg, Throwable t) {
        Throwable c = ExceptionUtils.getRootCause(t);
        StringBuilder faultString = new StringBuilder();
        // With no cause chain, the exception itself is classified.
        if(c==null) {
            c = t;
        }else if (StringUtils.isNotBlank(c.getMessage()) && !StringUtils.contains(t.getMessage(), c.getMessage())) {
            faultString.insert(0, t.getMessage()+SystemUtils.LINE_SEPARATOR);
        }

        try {
            // Rethrowing the cause lets the catch order act as a type switch. Subclasses such as
            // FileNotFoundException and UnknownHostException must stay above IOException, and
            // OutOfMemoryError must stay above the final Throwable catch.
            throw c;
        } catch (FileNotFoundException e) {
            faultString.append(bundle.getString("FaultUtils.fileNotFound")+": " + e.getMessage());
        } catch (UnknownHostException e) {
            faultString.append(bundle.getString("FaultUtils.unknownHostName") + ": " + e.getMessage());
        } catch (UnrecoverableKeyException e) {
            faultString.append(bundle.getString("FaultUtils.unrecoverableKey"));
        } catch (InvalidContentHashException e) {
            faultString.append(bundle.getString("FaultUtils.incorrectDataHashValue"));
        } catch (CMSSignatureException e) {
            faultString.append(bundle.getString("FaultUtils.incorrectSign"));
            faultString.append(" (");
            faultString.append(e.getSignerID());
            faultString.append(")");
            // The wrapped exception is resolved by a full recursive call, which applies the same
            // root-cause and prefix logic to it on its own.
            Exception wrapped = e.getWrappedException();
            if(wrapped!=null) {
                faultString.append(". " + getFaultString(wrapped));
            }
        }catch (IAIKPkcs11AuthenticationException e) {
            faultString.append(bundle.getString("FaultUtils.incorrectPIN"));
        }catch (IAIKPkcs11Exception e) {
            processIAIKPkcs11Exception(e, faultString);
        }  catch (PKCS11Exception e) {
            processPKCS11Exception(e, faultString);
        } catch (TokenException e) {
            // A TokenException gets the PIN and token mapping only when it encapsulates an
            // IAIKPkcs11Exception; otherwise its raw message is used.
            Exception encapsulatedException = e.getEncapsulatedException();
            if (encapsulatedException instanceof IAIKPkcs11Exception) {
                processIAIKPkcs11Exception((IAIKPkcs11Exception) encapsulatedException, faultString);
            } else {
                faultString.append(e.getMessage());
            }

        } catch (UniETSIVerifyException e) {
            faultString.append(bundle.getString("FaultUtils.errorInEtsiSign"));
            faultString.append(SystemUtils.LINE_SEPARATOR).append(e.getMessage());
        } catch (PKIException e) {
            faultString.append(e.getMessage());
        } catch (IOException e) {
            String m = e.getMessage();
            // These two message fragments are treated as a wrong keystore password. Any other
            // IOException text is passed through unchanged.
            if(m!=null && (m.contains("PKCS12 verification error, incorrect password")
                    || m.contains("KeyStore integrity check failed"))) {
                faultString.append(bundle.getString("FaultUtils.incorrectFileKeyStorePassword"));
            } else {
                faultString.append(e.getMessage());
            }
        } catch (OutOfMemoryError e) {
            faultString.append(bundle.getString("FaultUtils.lowMemory"));
        } catch (Throwable e) {
            faultString.append(e.getMessage());
        }
        // The caller's msg is inserted last, so it always ends up ahead of everything else.
        if(StringUtils.isNotBlank(msg)) {
            faultString.insert(0, msg+SystemUtils.LINE_SEPARATOR);
        }
        return faultString.toString();
    }

    /**
     * Compares the numeric error code with PKCS11Constants values. Two codes map to fixed literal
     * texts instead of bundle keys, and unknown codes fall back to the exception's message.
     */
    private static void processPKCS11Exception(PKCS11Exception e, StringBuilder faultString) {
        if (e.getErrorCode() == PKCS11Constants.CKR_PIN_LOCKED) {
            faultString.append(bundle.getString("FaultUtils.PINBlocked"));
        } else if (e.getErrorCode() == PKCS11Constants.CKR_ARGUMENTS_BAD) {
            faultString.append(bundle.getString("FaultUtils.incorrectArgument"));
        } else if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT
                || e.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE) {
            faultString.append(bundle.getString("FaultUtils.incorrectPIN"));
        } else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
            faultString.append("Brak karty w czytniku");
        } else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_WRITE_PROTECTED) {
            faultString.append("Brak karty SAM w czytniku");
        } else {
            faultString.append(e.getMessage());
        }
    }

    /**
     * Covers the same cases by searching the message for the constant names, so the first matching
     * test wins. A "Cannot load library" message is reported with the same text as a missing
     * token.
     */
    private static void processIAIKPkcs11Exception(IAIKPkcs11Exception e, StringBuilder faultString) {
        if (e.getMessage().contains("CKR_PIN_LOCKED")) {
            faultString.append(bundle.getString("FaultUtils.PINBlocked"));
        } else if (e.getMessage().contains("CKR_ARGUMENTS_BAD")) {
            faultString.append(bundle.getString("FaultUtils.incorrectArgument"));
        } else if (e.getMessage().contains("CKR_PIN_INCORRECT")
                || e.getMessage().contains("CKR_PIN_LEN_RANGE")) {
            faultString.append(bundle.getString("FaultUtils.incorrectPIN"));
        } else if (e.getMessage().contains("CKR_TOKEN_NOT_PRESENT")
                || e.getMessage().contains("Cannot load library")) {
            faultString.append("Brak karty w czytniku");
        } else if (e.getMessage().contains("CKR_TOKEN_WRITE_PROTECTED")) {
            faultString.append("Brak karty SAM w czytniku");
        } else {
            faultString.append(e.getMessage());
        }
    }
}
