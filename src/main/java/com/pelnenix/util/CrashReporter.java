/*
 * Writes a single plain-text report (UTC time, app and build identifiers, the selected event when
 * there is one, then the stack trace) to crash_report.txt in the app's files directory, replacing
 * any earlier report. sendCrashReportViaEmail later attaches that file through a FileProvider URI
 * to a send intent opened in a chooser, and crashReportExists checks for it. Everything is read
 * from the application context held by ApplicationDelegate, and the instance is created lazily on
 * first getInstance.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

// Saves crash reports to a file and shares them by e-mail.
public class CrashReporter {

    private static CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void saveCrashReportToFile(Throwable crash) {
        // timestamp
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        // The formatter and the calendar share the UTC zone, so the "z" pattern prints the UTC
        // zone name, not the device zone.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(timeZone);
        Calendar calendar = Calendar.getInstance(timeZone);
        String crashDate = "CC App Crash Date: " + formatter.format(calendar.getTime());

        // app info
        String appOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String buildEnv = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String version = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // Built unconditionally but written only when the selected event oid is non-empty.
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();
        File crashFile = getCrashFile();
        // Deleting first means the file only ever holds the most recent crash.
        if (crashFile.exists()) {
            crashFile.delete();
        }
        // The parent is the app's files directory; mkdirs creates it if absent, and its result,
        // like those of delete and createNewFile, is ignored.
        if (crashFile.getParentFile() != null && !crashFile.getParentFile().exists()) {
            crashFile.getParentFile().mkdirs();
        }
        try {
            crashFile.createNewFile();
            PrintWriter writer = new PrintWriter(crashFile);
            writer.println(crashDate);
            writer.println(appOid);
            writer.println(buildEnv);
            writer.println(buildSha);
            writer.println(version);
            // TextUtils.isEmpty is true for both null and "", so neither case writes the event
            // line.
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                writer.println(eventOid);
            }
            // println adds its own line separator after "\n\n", leaving blank lines between the
            // header and the stack trace.
            writer.println("\n\n");
            crash.printStackTrace(writer);
            // An IOException from createNewFile or the PrintWriter constructor leaves no report;
            // PrintWriter's println calls do not throw on write errors.
            writer.close();
        } catch (IOException e) {
            // ignored
        }
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile() {
        // The same path serves saving, the existence check and sending.
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        final Context context = ApplicationDelegate.getContext();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // EXTRA_EMAIL takes an array of addresses, here holding one recipient.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the receiving app open the content URI passed in EXTRA_STREAM.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File crashFile = getCrashFile();
        // Without a saved report the intent still goes out, with only the subject and body.
        if (crashFile.exists()) {
            Uri crashFileUri =
                FileProvider.getUriForFile(context, "com.pelnenix.apphBiHN6xQB6.file.provider", crashFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, crashFileUri);
        }
        try {
            // The chooser intent is the one actually started, so it needs FILE_ACTIVITY_NEW_TASK
            // as well.
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.universal_action_chooser))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ex) {
            // Shown when no activity can handle the chooser intent.
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {
        // Admins receive the report themselves; everyone else sends it straight to support
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        } else {
            return "support@example.com";
        }
    }

    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        // The app display name fills the format argument of the subject string; the body below is
        // built the same way.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
