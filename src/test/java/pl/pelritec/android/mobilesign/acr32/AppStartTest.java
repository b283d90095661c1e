/*
 * Checks the application object the manifest creates and its crash-report mode, navigation from
 * the main menu, and the About screen's filled-in fields. Each screen is started with
 * setupActivity and inspected through its views. Each click is read back as the intent the
 * activity shadow recorded.
 */
package pl.pelritec.android.mobilesign.acr32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.pelritec.android.mobilesign.acr32.pref.CustomPreferenceActivity;
import pl.pelritec.android.mobilesign.acr32.sign.SignActivity;

/** The application starts through the manifest and the About screen shows its real layout. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

	@Test
	public void applicationStartsWithDefaultPreferences() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MobileSignApplication);
		// LoggerConfigurator.configure ran on the defaults: crash reports by mail, DIALOG mode.
		assertSame(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
	}

	@Test
	public void mainMenuButtonsOpenTheirScreens() {
		MobileSignActivity menu = Robolectric.setupActivity(MobileSignActivity.class);
		// Each click leaves at most one started intent, and clickAndGetStarted takes it off the
		// queue, so one button's check cannot see an intent left by an earlier one.
		assertEquals(SignActivity.class.getName(), clickAndGetStarted(menu, R.id.MainSignButton));
		assertEquals(CustomPreferenceActivity.class.getName(), clickAndGetStarted(menu, R.id.MainSettingsButton));
		assertEquals(AboutActivity.class.getName(), clickAndGetStarted(menu, R.id.MainAboutButton));
		assertNull("Verify only logs", clickAndGetStarted(menu, R.id.MainVerifyButton));
		assertNull("Help only logs", clickAndGetStarted(menu, R.id.MainHelpButton));
	}

	/**
	 * Returns the class name of the activity the click started, or null when it started none;
	 * getNextStartedActivity consumes the recorded intent.
	 */
	private static String clickAndGetStarted(Activity activity, int button) {
		activity.findViewById(button).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void aboutShowsVersionAndRenderedLicence() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		// The screen fills these fields during creation, so they can be read straight after
		// setupActivity.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.AboutAppVersionValueTextView)).getText().toString());
		assertEquals("1", ((TextView) about.findViewById(R.id.AboutAppBuildValueTextView)).getText().toString());
		String licence = ((TextView) about.findViewById(R.id.AboutLicenceTextView)).getText().toString();
		assertTrue(licence.length() > 0);
		// Raw HTML would still contain the "<" of its tags; rendered text has none, as long as the
		// licence text itself holds no literal "<".
		assertTrue("HTML is rendered, not shown", !licence.contains("<"));
	}
}
