package iaik.pkcs.pkcs11.provider;

/**
 * Instances of this class can be used as keys in Java Collections. Compared to
 * normal Java Objects, instances of this class can not only be compared for
 * equality, but also for identity.
 */
final class IdentityObject {

  /**
   * The object that is held by this IdentityObject wrapper.
   */
  private Object obj_;

  IdentityObject(Object obj) {
    this.obj_ = obj;
  }

  Object getObject() {
    return this.obj_;
  }

  /**
   * True only when both wrappers hold the same instance, or both hold null; the wrapped object's
   * own equals() is never called.
   */
  public boolean equals(Object rhs) {
    boolean equ = false;
    if (this == rhs) {
      equ = true;
    }
    else if (rhs instanceof IdentityObject) {
      IdentityObject io = (IdentityObject) rhs;
      if (io.obj_ == this.obj_) {
        equ = true;
      }
    }
    return equ;
  }

  /**
   * Consistent with equals(): same instance, same hash. A null object hashes to 0.
   */
  public int hashCode() {
    return System.identityHashCode(this.obj_);
  }

}
