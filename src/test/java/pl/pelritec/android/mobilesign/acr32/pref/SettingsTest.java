/*
 * Drives the settings screen. It checks that every preference key is present, that widget changes
 * read back through Preferences, and that the two dialog preferences save what the user picks: the
 * key store file and the signature location. The last test turns on file logging and finds the
 * log4j file appender the configurator attaches. Dialog preferences are opened by calling their
 * protected onClick reflectively, then idling the main looper so the dialog is showing.
 */
package pl.pelritec.android.mobilesign.acr32.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.FileAppender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.pelritec.android.cryptoapi.util.SignatureType;
import pl.pelritec.android.mobilesign.acr32.AppTestBase;
import pl.pelritec.android.mobilesign.acr32.R;
import pl.pelritec.android.mobilesign.acr32.log.LoggerConfigurator;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	/**
	 * Keys the screen must show; a key missing from the preference XML fails the first test, with
	 * that key as the assertion message.
	 */
	private static final String[] KEYS = { Preferences.SIGN_TYPE_KEY, Preferences.KEY_STORE_TYPE_KEY,
			Preferences.KEY_STORE_PATH_KEY, Preferences.SIGN_PDF_AS_PADES_KEY, Preferences.SIGN_SET_PADES_PASSWORD_KEY,
			Preferences.SIGN_PDF_VISUALISATION_KEY, Preferences.SIGN_PDF_VISUALISATION_LOCATION_KEY,
			Preferences.SIGN_PDF_VISUALISATION_GRAPHIC_KEY, Preferences.SIGN_REASON_KEY, Preferences.LOGGER_LOG_TO_FILE_KEY,
			Preferences.LOGGER_ACRA_CRASHREPORT_TO_FILE_KEY, Preferences.LOGGER_ACRA_CRASHREPORT_TO_EMAIL_KEY };

	/**
	 * onClick is protected on Preference, so it is reached by reflection; idling lets the dialog
	 * show before getDialog returns it.
	 */
	private static Dialog open(DialogPreference preference) {
		ReflectionHelpers.callInstanceMethod(preference, "onClick");
		shadowOf(Looper.getMainLooper()).idle();
		return preference.getDialog();
	}

	@Test
	public void everyPreferenceShowsAndIsSaved() {
		CustomPreferenceActivity settings = Robolectric.setupActivity(CustomPreferenceActivity.class);
		for (String key : KEYS) {
			assertNotNull(key, settings.findPreference(key));
		}
		Preferences preferences = Preferences.getPreferences(settings);
		assertEquals(KeyStoreType.FILE_STORE, preferences.getKeyStoreType());
		assertEquals(SignatureLocation.B12, preferences.getPDFSignatureVisualisationLocation());

		((ListPreference) settings.findPreference(Preferences.SIGN_TYPE_KEY)).setValue("IMPLICIT");
		((ListPreference) settings.findPreference(Preferences.KEY_STORE_TYPE_KEY)).setValue("CRYPTO_CARD_STORE");
		((CheckBoxPreference) settings.findPreference(Preferences.SIGN_PDF_AS_PADES_KEY)).setChecked(false);
		// Setting a widget's value persists it, so the same Preferences object sees the new values
		// without the screen being reopened.
		assertEquals(SignatureType.IMPLICIT, preferences.getSignatureType());
		assertEquals(KeyStoreType.CRYPTO_CARD_STORE, preferences.getKeyStoreType());
		assertFalse(preferences.isSignPDFAsPAdESEnabled());
		// PAdES options hang on PAdES being on.
		assertFalse(settings.findPreference(Preferences.SIGN_PDF_VISUALISATION_KEY).isEnabled());
	}

	@Test
	public void keyStorePathIsChosenInTheFileDialog() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		FileUtils.writeStringToFile(new File(root, "keys/signer.p12"), "x", "UTF-8");
		FileUtils.writeStringToFile(new File(root, "keys/notes.txt"), "x", "UTF-8");
		CustomPreferenceActivity settings = Robolectric.setupActivity(CustomPreferenceActivity.class);
		Dialog dialog = open((DialogPreference) settings.findPreference(Preferences.KEY_STORE_PATH_KEY));
		ListView list = (ListView) dialog.findViewById(R.id.file_list);

		// The list opens at the storage root, and position 0 is the keys folder the test created.
		list.performItemClick(null, 0, 0);
		// Inside keys the two entries are the parent entry and signer.p12; notes.txt is filtered
		// out.
		assertEquals("only .p12 and .pfx files show", 2, list.getCount());
		// Picking the file closes the dialog and stores the file's absolute path as the key store
		// path.
		list.performItemClick(null, 1, 1);

		assertFalse(dialog.isShowing());
		assertEquals(new File(root, "keys/signer.p12").getAbsolutePath(), Preferences.getPreferences(settings).getKeyStorePath());
	}

	@Test
	public void signatureLocationIsSavedFromTheSpinner() {
		CustomPreferenceActivity settings = Robolectric.setupActivity(CustomPreferenceActivity.class);
		SignatureLocationPreference preference = (SignatureLocationPreference) settings
				.findPreference(Preferences.SIGN_PDF_VISUALISATION_LOCATION_KEY);
		Dialog dialog = open(preference);
		Spinner spinner = (Spinner) dialog.findViewById(R.id.SignatureLocationSpinner);
		// There is one spinner entry per SignatureLocation constant, and the current value B12 is
		// preselected.
		assertEquals(SignatureLocation.values().length, spinner.getCount());
		assertEquals("B12", spinner.getSelectedItem());

		// The spinner reports its initial B12 selection when it opens; if that report were saved
		// as a change, the dialog would already have closed.
		assertTrue("the spinner's own report on opening saves nothing", dialog.isShowing());
		// Index 2 corresponds to A3 in the spinner's order; the selection callback is posted, so
		// the looper is idled before checking that the dialog closed and the value was saved.
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(SignatureLocation.A3, Preferences.getPreferences(settings).getPDFSignatureVisualisationLocation());
	}

	@Test
	public void logToFileWritesTheLogFileAtTheNextStart() throws Exception {
		Preferences.getPreferences(RuntimeEnvironment.getApplication());
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Preferences.LOGGER_LOG_TO_FILE_KEY, true).commit();
		// Reapplying the configuration, as a start does, reads the flag and attaches a log4j file
		// appender to the root logger.
		LoggerConfigurator.getInstance().configure(RuntimeEnvironment.getApplication());
		// The message goes through SLF4J and must reach the root logger's log4j appenders for the
		// file check to pass.
		org.slf4j.LoggerFactory.getLogger("SettingsTest").info("written to the log file");

		File log = null;
		// The last FileAppender found wins; if none is attached, log stays null and reading it
		// throws.
		for (Object appender : Collections.list(org.apache.log4j.Logger.getRootLogger().getAllAppenders())) {
			if (appender instanceof FileAppender) {
				log = new File(((FileAppender) appender).getFile());
			}
		}
		assertTrue(FileUtils.readFileToString(log, "UTF-8").contains("written to the log file"));
	}
}
