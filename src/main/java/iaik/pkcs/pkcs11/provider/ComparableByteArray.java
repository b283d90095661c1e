package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.Functions;

/**
 * This class represents an array of bytes that is - in contrast to java.lang.ByteArray - comparable.
 */
public class ComparableByteArray implements Comparable {

  /**
   * The underlying array.
   */
  protected byte[] array_;

  /**
   * Check two byte array for equality (contents must be equal for arrays to be equal).
   *
   * @param array1
   *          First array.
   * @param array2
   *          Second array.
   *
   * @return True if both arrays are equal, false otherwise.
   */
  public static boolean equals(byte[] array1, byte[] array2) {
    return Functions.equals(array1, array2);
  }

  /**
   * Constructor.
   *
   * @param array
   *          The underlying array.
   */
  public ComparableByteArray(byte[] array) {
    // Rejecting null here lets equals, hashCode and compareTo use array_ without null checks.
    if (array == null) {
      throw new NullPointerException("Argument \"array\" must not be null.");
    }

    // The array is kept by reference, not copied. Changing it afterwards changes equality, hash
    // code and ordering, so it must stay unchanged while the instance is a key in a hashed or
    // sorted collection.
    this.array_ = array;
  }

  /**
   * @see java.lang.Object#equals(Object)
   */
  @Override
  public boolean equals(Object other) {
    boolean result = false;

    if (other instanceof ComparableByteArray) {
      ComparableByteArray otherArray = (ComparableByteArray) other;

      // An identical instance is equal without comparing the contents.
      result = (this == otherArray) || (Functions.equals(this.array_, otherArray.array_));
    }

    return result;
  }

  /**
   * Get the underlying byte array.
   *
   * @return The underlying byte array.
   */
  public byte[] getArray() {
    return this.array_;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return Functions.hashCode(this.array_);
  }

  /**
   * @see java.lang.Comparable#compareTo(Object)
   */
  @Override
  public int compareTo(Object o) {
    // Any argument that is not a ComparableByteArray raises ClassCastException, and null raises
    // NullPointerException.
    ComparableByteArray other = (ComparableByteArray) o;
    int result = 0;
    byte ownByte;
    byte otherByte;

    // Bytes compare as signed Java bytes, so 0x80 (-128) sorts before 0x01, and 0xFF (-1) sorts
    // before 0x00.
    for (int i = 0; (i < this.array_.length) && (i < other.array_.length); i++) {
      ownByte = this.array_[i];
      otherByte = other.array_[i];

      if (ownByte < otherByte) {
        result = -1;
        break;
      } else if (ownByte > otherByte) {
        result = 1;
        break;
      }
    }

    // When one array is a prefix of the other, the shorter one sorts first, e.g. {1,2} before
    // {1,2,3}. Equal lengths with equal contents give 0.
    if (result == 0) {
      if (this.array_.length < other.array_.length) {
        result = -1;
      } else if (other.array_.length < this.array_.length) {
        result = 1;
      }
    }

    return result;
  }

}
