package iaik.pkcs.pkcs11.provider;

/**
 * Created once when the IAIKPkcs11 class is loaded.
 */
class Reminder {
}
