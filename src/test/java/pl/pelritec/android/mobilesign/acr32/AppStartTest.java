package pl.pelritec.android.mobilesign.acr32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
	public void aboutShowsVersionAndRenderedLicence() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.AboutAppVersionValueTextView)).getText().toString());
		assertEquals("1", ((TextView) about.findViewById(R.id.AboutAppBuildValueTextView)).getText().toString());
		String licence = ((TextView) about.findViewById(R.id.AboutLicenceTextView)).getText().toString();
		assertTrue(licence.length() > 0);
		assertTrue("HTML is rendered, not shown", !licence.contains("<"));
	}
}
