/*
 * Sets up crash reporting for the application process. The annotation fixes which fields each
 * report collects and limits the captured logcat to its last 500 lines. onCreate starts the
 * reporter and attaches the HTTP sender, and onNativeCrashed lets other code file a report after a
 * native crash.
 */
package com.king.petrescuesaga;

import android.app.Application;
import android.util.Log;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * Extends Application and adds crash report support.
 * 
 */
@ReportsCrashes(formKey = "",
customReportContent = { ReportField.REPORT_ID, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.PACKAGE_NAME, ReportField.FILE_PATH, ReportField.BRAND, ReportField.PHONE_MODEL,
		ReportField.ANDROID_VERSION, ReportField.PRODUCT, ReportField.STACK_TRACE, ReportField.BUILD,
		ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.DISPLAY, ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE,
		ReportField.ENVIRONMENT, ReportField.SETTINGS_SYSTEM, ReportField.SETTINGS_SECURE, ReportField.LOGCAT }, logcatArguments = { "-t", "500" })
public class AcraApp extends Application {

	@Override
	public void onCreate() {

		Log.d("ACRA", "Acra app created");
		// Initialisation must come before getInstance, because the sender is attached to the
		// reporter that init sets up.
		ACRA.init(this);
		ErrorReporter reporter = ErrorReporter.getInstance();
		reporter.addReportSender(new AcraCrashReportSender(this));
		super.onCreate();
	}

	public static void onNativeCrashed() throws Exception {
		Log.i("ACRA", "onNativeCrashed");
		new Thread() {
			@Override
			public void run() {
				// report after a short delay
				try {
					// The three-second wait runs on its own thread, so the caller returns at once;
					// an interrupted sleep is ignored and the report is still sent.
					Thread.sleep(3000);
				} catch (Exception e) {

				}
				ACRA.getErrorReporter().handleException(new Exception("crashed here (native trace should follow after the Java trace)"));
			}
		}.start();
	}
}
