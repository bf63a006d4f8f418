/*
 * Checks the device and package facts NativeInterface reports to the engine once the game has
 * started. These are display density and size, the cache and data paths, the language, fresh
 * GUIDs, the product version, network state and opening a URL. Most expected values are read from
 * the same Android APIs on the running activity; the version and language are fixed values of this
 * package and test setup.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.lanmenix.ror4.Game;
import com.lanmenix.ror4.ror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

/** What the engine asks of the device, the game's files and the package. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

    @Test
    public void displayPathsLanguageAndGuids() throws Exception {
        ror game = Game.start().get();

        assertEquals(game.getResources().getDisplayMetrics().densityDpi, NativeInterface.getDPI());
        Point size = new Point();
        game.getWindowManager().getDefaultDisplay().getSize(size);
        // Width and height are packed into one long as x + y * 65536. A 480 by 800 display gives
        // 480 + 800 * 65536 = 52429280.
        assertEquals(size.x + size.y * 65536L, NativeInterface.getDeviceResolution());

        assertEquals(game.getCacheDir().getAbsolutePath(), NativeInterface.GetCachesPath());
        // Temporary files share the cache directory rather than having one of their own.
        assertEquals(game.getCacheDir().getAbsolutePath(), NativeInterface.GetTempPath());
        assertEquals(game.getApplicationInfo().dataDir, NativeInterface.GetProfilesPath());
        assertEquals("en", NativeInterface.GetCurrentLanguage());

        String guid = NativeInterface.generateNewGuid();
        // Round-tripping through UUID.fromString shows the text is a canonical UUID, and a second
        // call must give a different value.
        assertEquals(guid, UUID.fromString(guid).toString());
        assertNotEquals(guid, NativeInterface.generateNewGuid());
    }

    @Test
    public void productVersionComesFromThePackageAndResources() throws Exception {
        Game.start();

        NativeInterface.VersionInformation version = NativeInterface.getProductVersionInformation();

        assertEquals("com.lanmenix.roadsofrome4", version.getProductId());
        // One byte per version part: 1.9.1 packs as 0x01, 0x09, 0x01, which is 0x010901 = 67841.
        // The version string adds the build number 24 in brackets.
        assertEquals(0x010901, version.getVersion());
        assertEquals("1.9.1[24]", version.getVersionString());
        assertEquals(24, version.getBuildNumber());
        assertEquals("ror4", version.getProductName());
    }

    @Test
    public void internetConnectionFollowsTheActiveNetwork() throws Exception {
        ror game = Game.start().get();
        assertTrue(NativeInterface.checkInternetConnection());

        // Clearing the active network is enough to make the check report no connection.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NativeInterface.checkInternetConnection());
    }

    @Test
    public void launchUrlOpensTheBrowserOrOnlyLogsWhenNoAppCan() throws Exception {
        ror game = Game.start().get();

        NativeInterface.launchUrl("https://promo.example/news");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://promo.example/news"), browser.getData());

        // With checkActivities on, starting an activity that nothing can handle throws, as on a
        // device. launchUrl must catch that and log a line starting with the expected text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        NativeInterface.launchUrl("nosuchscheme:nothing");
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("NativeInterface").get(0).msg.startsWith("Failed to launch URL."));
    }
}
