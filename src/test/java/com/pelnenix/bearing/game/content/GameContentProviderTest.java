/*
 * Pins down the game provider's contract through a real ContentResolver. It covers what insert
 * returns and which URIs it notifies, that a row id in a query URI is ignored, and that update
 * notifies only on change. It also covers that a bad delete gives zero, that bulkInsert is
 * all-or-nothing, and the types getType names. Notifications are read back from Robolectric's
 * shadow resolver in the order they were sent.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    private final ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();

    private static ContentValues row(String oid, String name) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("name", name);
        return values;
    }

    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        // The shadow records every notifyChange call in order, so duplicates show up as repeated
        // entries.
        shadowOf(resolver).getNotifiedUris().forEach(notifiedUri -> uris.add(notifiedUri.uri));
        return uris;
    }

    @Test
    public void insertReturnsTheRowUriAndNotifiesTheRequestUri() {
        Uri players = GameContentProvider.getUri("player");
        resolver.insert(players, row("p1", "Ann"));
        Uri second = resolver.insert(players, row("p2", "Bob"));
        Uri category = resolver.insert(GameContentProvider.getUri("categories"), row("c1", "Quiz"));

        // The returned URI ends in the row's _id, here 2 for the second player, not in its oid.
        assertEquals("content://com.pelnenix.apphBiHN6xQB6.game.provider/game/player/2", second.toString());
        // Plain concatenation matches only because the base URI from getUri already ends in a
        // slash.
        assertEquals(GameContentProvider.getUri("categories") + "1", category.toString());
        // Each insert notifies the collection URI it was sent to, not the returned row URI.
        assertEquals(List.of(players, players, GameContentProvider.getUri("categories")), notified());
    }

    @Test
    public void aFailedInsertReturnsEmptyAndNotifiesNothing() {
        ContentValues noOid = new ContentValues();
        noOid.put("name", "Ann");

        // A missing oid breaks its NOT NULL rule; the failure comes back as Uri.EMPTY, not null or
        // an exception.
        assertEquals(Uri.EMPTY, resolver.insert(GameContentProvider.getUri("player"), noOid));
        assertTrue(notified().isEmpty());
    }

    @Test
    public void queryPicksRowsBySelectionNotByTheItemId() {
        Uri players = GameContentProvider.getUri("player");
        resolver.insert(players, row("p1", "Ann"));
        resolver.insert(players, row("p2", "Bob"));
        // The trailing "1" would be Ann's _id, but the selection alone decides which rows match.
        Uri item = Uri.withAppendedPath(players, "1");

        try (Cursor cursor = resolver.query(item, new String[]{"oid"}, "name = ?", new String[]{"Bob"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("p2", cursor.getString(0));
            // The cursor watches the URI the query was made with.
            assertEquals(item, cursor.getNotificationUri());
        }
        // Without a selection the item id still filters nothing, so both players come back.
        try (Cursor cursor = resolver.query(item, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void updateCountsRowsAndNotifiesOnlyWhenSomeChanged() {
        resolver.insert(GameContentProvider.getUri("player"), row("p1", "Ann"));
        // Updates go through a separate update URI, which is also the URI notified.
        Uri update = GameContentProvider.getUpdateUri("player");
        ContentValues points = new ContentValues();
        points.put("points", 10);

        assertEquals(1, resolver.update(update, points, "oid = ?", new String[]{"p1"}));
        assertEquals(0, resolver.update(update, points, "oid = ?", new String[]{"none"}));
        // Only the update that changed a row sent a notification, so the count is 1, not 2.
        assertEquals(1, notified().stream().filter(update::equals).count());
        try (Cursor cursor = resolver.query(GameContentProvider.getUri("player"), new String[]{"points"},
            null, null, null)) {
            cursor.moveToFirst();
            assertEquals(10, cursor.getInt(0));
        }
    }

    @Test
    public void deleteCountsRowsAndABrokenSelectionGivesZero() {
        Uri achievements = GameContentProvider.getUri("achievements");
        resolver.insert(achievements, row("a1", "First"));
        resolver.insert(achievements, row("a2", "Second"));

        // An invalid column makes the delete report 0 instead of throwing.
        assertEquals(0, resolver.delete(achievements, "no_such_column = 1", null));
        assertEquals(1, resolver.delete(achievements, "oid = ?", new String[]{"a1"}));
        assertEquals(1, resolver.query(achievements, null, null, null, null).getCount());
    }

    @Test
    public void bulkInsertRollsEveryRowBackOnOneConstraintFailure() {
        Uri rules = GameContentProvider.getUri("rule_actions");

        // Both rows go in, so the count returned is 2.
        assertEquals(2, resolver.bulkInsert(rules, new ContentValues[]{row("r1", "Walk"), row("r2", "Run")}));
        // r3 is valid but r1 repeats a unique oid, so the whole batch throws.
        assertThrows(SQLiteConstraintException.class,
            () -> resolver.bulkInsert(rules, new ContentValues[]{row("r3", "Jump"), row("r1", "Again")}));
        // Still 2 rows, which shows r3 was rolled back along with the failed row.
        assertEquals(2, resolver.query(rules, null, null, null, null).getCount());
    }

    @Test
    public void getTypeNamesOnlyUpdateUrisAndUnknownUrisAreRejected() {
        // Only update URIs have a type, named per table; a plain table URI gives null.
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertNull(resolver.getType(GameContentProvider.getUri("player")));
        // A table the provider does not know is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null));
    }
}
