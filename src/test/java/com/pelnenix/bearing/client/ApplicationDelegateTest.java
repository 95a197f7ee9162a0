/*
 * Checks under Robolectric that the manifest starts ApplicationDelegate and that its static
 * context is set. It also checks that the game, httpretry and file providers resolve under
 * authorities sharing one prefix.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDelegateTest {

    @Test
    public void startsFromTheManifestWithItsProviders() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationDelegate);
        Context context = ApplicationDelegate.getContext();
        assertNotNull(context);
        for (String app : new String[]{"game", "httpretry", "file"}) {
            // A null client means no provider is registered for that authority; the app name
            // becomes the assertion message.
            ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient("com.pelnenix.apphBiHN6xQB6." + app + ".provider");
            assertNotNull(app, client);
            // Releases the client so the provider reference is not held past the test.
            client.close();
        }
    }
}
