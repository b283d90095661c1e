/*
 * Keeps one shared log4j configurator, preset in the constructor, and rebuilds crash reporting
 * from user preferences in configure. The preset is root level DEBUG with org.apache at ERROR, and
 * a 1 MiB log file under MobileSign with 5 backups. configure replaces ACRA's report senders and
 * interaction mode to match the preferences. It then switches the file appender and applies the
 * log4j setup.
 */
package pl.pelritec.android.mobilesign.acr32.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.acra.ACRA;
import org.acra.ACRAConfigurationException;
import org.acra.ReportingInteractionMode;
import org.acra.sender.EmailIntentSender;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.mobilesign.acr32.R;
import pl.pelritec.android.mobilesign.acr32.pref.Preferences;

public class LoggerConfigurator {
	private static final LoggerConfigurator INSTANCE = new LoggerConfigurator();
	
	private static final Logger log =  LoggerFactory.getLogger(LoggerConfigurator.class.getSimpleName());
	
	private final LogConfigurator logConfigurator = new LogConfigurator();

	private LoggerConfigurator() {
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setFileName(Environment.getExternalStorageDirectory()
				+ File.separator + "MobileSign" + File.separator
				+ "MobileSign-log.txt");
		// 1024 * 1024 bytes is 1 MiB per log file before it rolls over.
		logConfigurator.setMaxFileSize(1024 * 1024);
		logConfigurator.setMaxBackupSize(5);
	}

	public static LoggerConfigurator getInstance() {
		return INSTANCE;
	}

	public void configure(final Context ctx) {
		final Preferences preferences = Preferences.getPreferences(ctx);

		// Clearing the senders first means a repeated call after a preference change does not
		// stack duplicate senders.
		ACRA.getErrorReporter().removeAllReportSenders();
		
		try {
			if (preferences.isCrashReportSaveToFileEnabled()) {
				ACRA.getErrorReporter().addReportSender(new FileSender());
			}

			if (preferences.isCrashReportSendByEmailEnabled()) {
				ACRA.getErrorReporter().addReportSender(
						new EmailIntentSender(ctx));
			}
			
			// Email takes priority: with email on, the mode is DIALOG whether or not file saving
			// is on. With only file saving on, the mode is TOAST with the "logged" text. With
			// neither on, it is TOAST with the plain crash text.
			if (preferences.isCrashReportSendByEmailEnabled()) {
				ACRA.getConfig().setMode(ReportingInteractionMode.DIALOG);
			}
			else if (preferences.isCrashReportSaveToFileEnabled()) {
				ACRA.getConfig().setResToastText(R.string.crash_logged_toast_text);
				ACRA.getConfig().setMode(ReportingInteractionMode.TOAST);
			} else {
				ACRA.getConfig().setResToastText(R.string.crash_toast_text);
				ACRA.getConfig().setMode(ReportingInteractionMode.TOAST);
			}

		} catch (final ACRAConfigurationException e) {
			// The error goes to the Android log. The log4j setup below still runs after a failure
			// here.
			Log.e("LoggerConfigurator", "Błąd podczas konfiguracji loggerów", e);
		}

		// This setting is read fresh on every call, so turning "log to file" off takes effect on
		// the next configure.
		logConfigurator.setUseFileAppender(preferences.isLogToFileEnabled());
		logConfigurator.configure();
	}
}
