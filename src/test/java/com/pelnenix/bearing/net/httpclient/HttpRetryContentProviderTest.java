/*
 * Drives the retry provider through a ContentResolver to show that each event keeps its retry rows
 * in its own store. It checks the oid-based row URIs it returns and that a row URI narrows query,
 * update and delete to that row. It also counts the notifications sent and checks that a URI with
 * only an event segment is rejected.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private final ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();

    private Uri insert(String eventOid, String oid, String url) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("url", url);
        values.put("method", "POST");
        return resolver.insert(HttpRetryContentProvider.getUri(eventOid).build(), values);
    }

    private String urlOf(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"url"}, null, null, null)) {
            // Returns null when the row URI matches nothing, e.g. an oid stored under another
            // event.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void eachEventKeepsItsOwnRetryRows() {
        Uri a1 = insert("eventA", "r1", "https://a/1");
        insert("eventA", "r2", "https://a/2");
        insert("eventB", "r3", "https://b/3");
        Uri eventA = HttpRetryContentProvider.getUri("eventA").build();
        Uri eventB = HttpRetryContentProvider.getUri("eventB").build();

        // The returned row URI ends in the row's oid, r1, not in a numeric id.
        assertEquals(HttpRetryContentProvider.getUri("eventA").appendPath("r1").build(), a1);
        assertEquals("https://a/1", urlOf(a1));
        assertEquals(2, resolver.query(eventA, null, null, null, null).getCount());
        assertEquals(1, resolver.query(eventB, null, "method = ?", new String[]{"POST"}, null).getCount());
        // r1 lives only in eventA's store, so the same oid under eventB finds nothing.
        assertEquals(null, urlOf(HttpRetryContentProvider.getUri("eventB").appendPath("r1").build()));

        ContentValues body = new ContentValues();
        body.put("url", "https://a/changed");
        assertEquals(1, resolver.update(a1, body, null, null));
        assertEquals("https://a/changed", urlOf(a1));
        // r2 exists only under eventA, so deleting it through eventB removes 0 rows and sends no
        // notification.
        assertEquals(0, resolver.delete(HttpRetryContentProvider.getUri("eventB").appendPath("r2").build(), null, null));
        assertEquals(1, resolver.delete(a1, null, null));
        assertEquals(1, resolver.query(eventA, null, null, null, null).getCount());
        // A row URI and a caller selection both apply: r2 is still POST, so 1 row matches.
        assertEquals(1, resolver.query(HttpRetryContentProvider.getUri("eventA").appendPath("r2").build(),
            null, "method = ?", new String[]{"POST"}, null).getCount());
        // Three inserts, one update and one delete that removed a row give 5; the delete that
        // removed nothing added none.
        assertEquals(5, shadowOf(resolver).getNotifiedUris().size());
        assertThrows(IllegalArgumentException.class,
            () -> resolver.query(Uri.parse("content://com.pelnenix.apphBiHN6xQB6.httpretry.provider/eventA"),
                null, null, null, null));
    }
}
