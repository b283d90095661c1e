/*
 * Application entry point that sets up crash reporting and logging before any activity is created.
 * The class annotation configures the crash reporting library: a dialog asks the user before a
 * report is sent, and each report carries the listed fields. These include the last 250 lines of
 * an application log file, logcat filtered to this process, and the shared preferences.
 */
package pl.pelritec.android.mobilesign.acr32;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import pl.pelritec.android.mobilesign.acr32.log.LoggerConfigurator;

/**
 * Obiekt reprezentujący aplikację i umieszczający w niej konfigurację ACRA - używane
 * biblioteki do raportowania o błędach aplikacji.
 */
@ReportsCrashes(
		formKey = "",
		logcatFilterByPid = true,
		resDialogText = R.string.crash_dialog_text,
		resDialogIcon = android.R.drawable.ic_dialog_info,
		resDialogTitle = R.string.crash_dialog_title,
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
		resDialogOkToast = R.string.crash_dialog_ok_toast,
		mailTo = "support@mobilesign.example",
		applicationLogFile = "/mnt/sdcard/MobileSign/MobileSign-log.txt",
		applicationLogFileLines = 250,
		customReportContent = {ReportField.ANDROID_VERSION,
		ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE,
		ReportField.BUILD, ReportField.INITIAL_CONFIGURATION,
		ReportField.CRASH_CONFIGURATION, ReportField.USER_APP_START_DATE,
		ReportField.USER_CRASH_DATE, ReportField.ENVIRONMENT,
		ReportField.SHARED_PREFERENCES, ReportField.LOGCAT,
		ReportField.STACK_TRACE, ReportField.APPLICATION_LOG,
		ReportField.USER_COMMENT
		},
		mode = ReportingInteractionMode.DIALOG
		)
public class MobileSignApplication extends Application {

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		// ACRA.init runs before the logger setup and super.onCreate, so a crash during the rest of
		// start-up can already be reported.
		ACRA.init(this);

		LoggerConfigurator.getInstance().configure(getApplicationContext());

		super.onCreate();
	}
}
