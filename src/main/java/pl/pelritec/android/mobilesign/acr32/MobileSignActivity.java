/*
 * Main menu activity: on creation it shows the main layout, applies the default preference values,
 * and wires five buttons to click handlers. The sign, settings and about handlers each start
 * another activity through an explicit intent, and the sign and about handlers call vibrate()
 * after starting theirs. The other lifecycle callbacks call through to the superclass and log
 * their own name, which traces the activity's lifecycle in the log.
 */
package pl.pelritec.android.mobilesign.acr32;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.mobilesign.acr32.pref.CustomPreferenceActivity;
import pl.pelritec.android.mobilesign.acr32.sign.SignActivity;

/**
 * First activity in the Mobile Signature application - the main menu.
 */
public class MobileSignActivity extends Activity {

	/**
	 * Obiekt loggera używany do logowania informacji z danej klasy.
	 */
	private static final Logger log = LoggerFactory.getLogger(MobileSignActivity.class.getSimpleName());

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log.debug("onCreate(Bundle)");

		// Must run before the findViewById calls below, because without the inflated layout they
		// return null and the setOnClickListener calls would throw.
		setContentView(R.layout.main);

		/*
		 * Uruchomienie aplikacji pierwszy raz ustawia domyślne wartości konfiguracji.
		 */
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		/*
		 * Rozpoczęcie podpisywania.
		 */
		Button signButton = (Button) findViewById(R.id.MainSignButton);
		signButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				log.debug("Rozpoczęto podpisywanie");
				// MobileSignActivity.this is needed here because inside the anonymous listener a
				// plain this refers to the listener, not to the activity used as the Context.
				Intent intent = new Intent(MobileSignActivity.this, SignActivity.class);
				startActivity(intent);

				// vibrate() runs once startActivity returns; startActivity only queues the launch,
				// so the new screen appears after this handler finishes.
				vibrate();
			}
		});

		/*
		 * Rozpoczęcie weryfikowania.
		 */
		Button verifyButton = (Button) findViewById(R.id.MainVerifyButton);
		verifyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				log.debug("Rozpoczęto weryfikowanie");
			}
		});

		/*
		 * Wyświetlanie konfiguracji aplikacji.
		 */
		Button settingsButton = (Button) findViewById(R.id.MainSettingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				log.debug("Konfiguracja aplikacji");
				Intent intent = new Intent(MobileSignActivity.this, CustomPreferenceActivity.class);
				startActivity(intent);
			}
		});

		/*
		 * Wyświetlanie pomocy.
		 */
		Button helpButton = (Button) findViewById(R.id.MainHelpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				log.debug("Wyświetlanie pomocy");
			}
		});

		/*
		 * Wyświetlanie informacji o aplikacji.
		 */
		Button aboutButton = (Button) findViewById(R.id.MainAboutButton);
		aboutButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				log.debug("Wyświetlanie informacji o programie");
				Intent intent = new Intent(MobileSignActivity.this, AboutActivity.class);
				startActivity(intent);

				vibrate();
			}
		});
	}

	private void vibrate() {
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		// Lifecycle overrides must call through to the superclass, or the framework throws
		// SuperNotCalledException; the log line follows that call.
		super.onStart();

		log.debug("onStart()");
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		super.onStop();

		log.debug("onStop()");
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		log.debug("onDestroy()");
	}
}
