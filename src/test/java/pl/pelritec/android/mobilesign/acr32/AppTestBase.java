/*
 * Base for every Robolectric test here that starts the application; it resets ACRA's static state
 * by reflection after each test.
 */
package pl.pelritec.android.mobilesign.acr32;

import java.lang.reflect.Field;

import org.acra.ACRA;
import org.junit.After;

/**
 * Robolectric makes a new MobileSignApplication for each test in one class loader, while ACRA keeps the
 * application it was started with in static fields and refuses a second ACRA.init: they are cleared after each test.
 */
public abstract class AppTestBase {

	/**
	 * The field names must match the ACRA library on the classpath; if one is renamed,
	 * getDeclaredField throws NoSuchFieldException and every subclass fails in teardown.
	 */
	@After
	public void resetAcra() throws Exception {
		for (String name : new String[] { "mApplication", "configProxy", "errorReporterSingleton" }) {
			Field field = ACRA.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
