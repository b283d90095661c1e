/*
 * Checks that getOnlyExistingDrivers drops a driver name that cannot be found, and keeps the app's
 * two drivers in their original order.
 */
package pl.pelritec.android.cryptoapi.pkcs11;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class Pkcs11UtilsTest {

  @Test
  public void keepsTheLoadableDriverAndDropsTheAbsentOne() {
    // stubs/softhsm/setup-token.sh puts the app's drivers on java.library.path
    assertEquals(Arrays.asList(MultiDriverUniPkcs11Test.APP_DRIVERS), Pkcs11Utils.getOnlyExistingDrivers(
        Arrays.asList(MultiDriverUniPkcs11Test.APP_DRIVERS[0], "libabsent-1.0.so", MultiDriverUniPkcs11Test.APP_DRIVERS[1])));
  }
}
