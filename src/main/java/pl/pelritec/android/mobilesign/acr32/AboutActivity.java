/*
 * Shows the about screen: it inflates the about layout, fills the version and build fields from
 * this package's own package info, and renders the licence string resource as HTML. The two
 * package lookups are done separately, and a failed lookup is logged and leaves its field's text
 * null.
 */
package pl.pelritec.android.mobilesign.acr32;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Okno o aplikacji.
 */
public class AboutActivity extends Activity {

	/**
	 * Tworzenie loggera używanego do zapisywania logów.
	 */
	private static final Logger log = LoggerFactory.getLogger(AboutActivity.class.getSimpleName());

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * XML z informacjami o aplikacji (layout).
		 */
		setContentView(R.layout.about);

		/*
		 * Wersja aplikacji.
		 */

		TextView versionTextView = (TextView) findViewById(R.id.AboutAppVersionValueTextView);
		// Starts as null so that if the lookup throws, setText below still runs and the field
		// shows no text instead of the activity failing.
		String versionName = null;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			
			log.debug("Version number: " + versionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			
			log.error("Error while retriving version information", e);
		}
		versionTextView.setText(versionName);

		/*
		 * Budowa aplikacji.
		 */

		TextView buildTextView = (TextView) findViewById(R.id.AboutAppBuildValueTextView);
		String buildName = null;
		try {
			// versionCode is an int and is turned into its decimal text, so a code of 12 shows as
			// "12".
			buildName = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			
			log.debug("Build number: " + buildName);
			
		} catch (PackageManager.NameNotFoundException e) {
			
			log.error("Error while retriving build information", e);
		}
		buildTextView.setText(buildName);

		TextView licenceTextView = (TextView) findViewById(R.id.AboutLicenceTextView);
		// The licence resource is parsed as HTML, so tags in it appear as formatting rather than
		// as literal text.
		licenceTextView.setText(Html.fromHtml(getString(R.string.AboutLicence)));
	}
}
