/*
 * Sets the two crash-report preferences, reapplies the logger configuration, and feeds ACRA a
 * silent exception. It then checks where the report lands: a file under external storage or a mail
 * intent. Reports may arrive asynchronously, so each test polls until the output appears.
 */
package pl.pelritec.android.mobilesign.acr32.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pelritec.android.mobilesign.acr32.AppTestBase;
import pl.pelritec.android.mobilesign.acr32.pref.Preferences;

/** A crash is reported by ACRA through the senders that the preferences choose. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The preferences are committed before configure runs, because the configurator reads them to
	 * choose ACRA's senders and mode.
	 */
	private void configure(boolean toFile, boolean byMail) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(Preferences.LOGGER_ACRA_CRASHREPORT_TO_FILE_KEY, toFile)
				.putBoolean(Preferences.LOGGER_ACRA_CRASHREPORT_TO_EMAIL_KEY, byMail).commit();
		LoggerConfigurator.getInstance().configure(app);
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, idling the main looper between checks so
	 * posted work can run. It returns quietly on time-out and leaves the failure to the assertions
	 * that follow.
	 */
	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void crashIsWrittenToAFile() throws Exception {
		configure(true, false);
		// File-only reporting runs in TOAST mode, while mail reporting in the next test runs in
		// DIALOG mode.
		assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash for the file"));
		final File dir = new File(Environment.getExternalStorageDirectory(), "MobileSign/crash");
		// dir.list() is null until the directory exists, hence the null check before the length
		// check.
		waitFor(() -> dir.list() != null && dir.list().length > 0);
		String report = FileUtils.readFileToString(dir.listFiles()[0], "UTF-8");
		assertTrue(report.contains("STACK_TRACE=java.lang.IllegalStateException: crash for the file"));
	}

	@Test
	public void crashIsSentByMail() throws Exception {
		configure(false, true);
		assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash for the mail"));
		final Intent[] mail = new Intent[1];
		// The one-element array carries the intent out of the lambda, since a lambda can only
		// capture effectively final locals.
		waitFor(() -> (mail[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertNotNull(mail[0]);
		assertTrue(mail[0].getStringExtra(Intent.EXTRA_TEXT).contains("crash for the mail"));
		assertEquals("support@mobilesign.example", mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
