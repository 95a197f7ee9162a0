/*
 * Checks the crash reporter: the report file's header and trace, and the mail it builds. It shows
 * that an uncaught exception on any thread leaves a report through the handler ApplicationDelegate
 * installs. It also checks who the mail goes to and when the report is attached, and the toast
 * shown when no app can take the mail.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private final Application app = (Application) ApplicationDelegate.getContext();
    private final CrashReporter reporter = CrashReporter.getInstance();

    /**
     * Event and User hold static, process-wide state, so both are reset to keep one test's
     * selection or admin flag out of the next.
     */
    @Before
    public void setUp() {
        Event.setSelectedEventOid(null);
        User.getInstance().setAdminAtAppLevel(false);
    }

    private List<String> report() throws Exception {
        return Files.readAllLines(new File(app.getFilesDir(), "crash_report.txt").toPath());
    }

    /**
     * The reporter starts a chooser wrapping the mail, so this unwraps the inner intent for the
     * assertions.
     */
    private Intent sentMail() {
        reporter.sendCrashReportViaEmail();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void savesTheLatestCrashWithItsHeader() throws Exception {
        assertFalse(reporter.crashReportExists());
        reporter.saveCrashReportToFile(new IllegalStateException("first"));
        List<String> lines = report();
        // The first line is a UTC timestamp of the form yyyy-MM-dd HH:mm:ss.
        assertTrue(lines.get(0), lines.get(0).matches("CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC"));
        assertEquals(List.of("CC App Oid: apphBiHN6xQB6", "CC Build Environment: production",
            "CC Build Sha: local", "CC Release Version: 1.0", "", "", "",
            "java.lang.IllegalStateException: first"), lines.subList(1, 9));

        Event.setSelectedEventOid("event1");
        reporter.saveCrashReportToFile(new RuntimeException("second"));
        lines = report();
        // A selected event adds its oid line at index 5, moving the trace from index 8 to 9.
        assertEquals("CC Event Oid: event1", lines.get(5));
        assertEquals("java.lang.RuntimeException: second", lines.get(9));
        assertTrue(reporter.crashReportExists());
    }

    @Test
    public void anUncaughtExceptionOfTheRunningAppLeavesItsReport() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("uncaught");
        });
        // The throw has no catch, so it reaches the default handler; join waits until that handler
        // has written the file.
        thread.start();
        thread.join();
        assertTrue(report().contains("java.lang.IllegalStateException: uncaught"));
    }

    @Test
    public void mailsTheReportToSupportOrToAnAdmin() {
        // Nothing is saved and the user is not an admin, so the mail goes to the support address
        // with no attachment.
        Intent mail = sentMail();
        assertEquals("text/plain", mail.getType());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Bearing crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Bearing"));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // An admin with an email gets the mail, and the saved report is attached.
        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@example.org");
        reporter.saveCrashReportToFile(new RuntimeException("crash"));
        mail = sentMail();
        assertEquals("admin@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is shared through the app's file provider as a content URI, not as a raw
        // file path.
        assertEquals("content://com.pelnenix.apphBiHN6xQB6.file.provider/files/crash_report.txt",
            attachment.toString());
    }

    @Test
    public void toastsWhenNoAppTakesTheMail() {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // reporter shows its toast instead.
        shadowOf(app).checkActivities(true);
        reporter.sendCrashReportViaEmail();
        assertEquals("No e-mail app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
