/*
 * Tests how the ror activity starts with and without the main expansion file, and what its
 * lifecycle passes on. With the file, the content view is an RSEngineSurface, and driving its
 * renderer by hand puts native calls into the engine log that Game reads. Without the file, a
 * "Preparing resources..." text is shown until the wizard's failed download turns into a dialog
 * and message. Other tests cover the lifecycle, the back key, destroy and the downloader alarm
 * receiver.
 */
package com.lanmenix.ror4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.RSEngineSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The first child of the activity's content view, which is either the text or the engine
     * surface.
     */
    private static View screen(ror game) {
        return ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startWithTheExpansionFileRunsTheEngineOnIt() throws Exception {
        ror game = Game.start().get();
        File obb = Game.expansionFile();

        RSEngineSurface surface = (RSEngineSurface) screen(game);
        assertSame(surface, game.getGameView());
        // The renderer is driven with null GL objects and an 800×480 size; the engine log records
        // the calls.
        surface.getRender().onSurfaceCreated(null, null);
        surface.getRender().onSurfaceChanged(null, 800, 480);
        surface.getRender().onDrawFrame(null);

        // Resume and init with the APK path come first. Then two containers follow: index -1 with
        // no path, and index 0 covering the whole expansion file from offset 0. Resize and render
        // come last.
        assertEquals(Arrays.asList(
                "nativeResume()",
                "nativeInit(" + game.getPackageResourcePath() + ")",
                "nativeAddResourceContainer(-1, null, 0, 0)",
                "nativeAddResourceContainer(0, " + obb.getPath() + ", 0, " + obb.length() + ")",
                "nativeResize(800, 480)",
                "nativeRender()"), Game.engineLog());
    }

    @Test
    public void startWithoutTheExpansionFileShowsTheRefusedDownload() {
        // Only created, so the screen shows the text before the downloader is reached.
        ActivityController<ror> controller = Robolectric.buildActivity(ror.class).create();
        ror game = controller.get();
        assertEquals("Preparing resources...", ((TextView) screen(game)).getText().toString());

        controller.start().resume();
        // The failure appears only after start, resume and an idle.
        Game.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Download has failed", shadowOf(dialog).getMessage().toString());
        assertEquals("Download has failed", ((TextView) screen(game)).getText().toString());
        assertNull(game.getGameView());
    }

    @Test
    public void lifecycleReachesNativeInterfaceAndTheWizard() throws Exception {
        // Without the file the wizard hears from the downloader while connected: from resume to stop.
        ActivityController<ror> controller = Robolectric.buildActivity(ror.class).create().start().resume();
        // Cleared so the null-toast check below covers only the calls that follow.
        ShadowToast.reset();
        // Stopped before idling: no dialog appears, since the wizard's connection lasts only from
        // resume to stop.
        controller.pause().stop();
        Game.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.restart().start().resume();
        Game.idle();
        // Restarting connects again and brings the failure back.
        assertEquals("Download has failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        controller.pause().resume().pause().resume();
        assertNull("pause and resume reach NativeInterface in pairs", ShadowToast.getLatestToast());

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertNull("destroy releases the purchases", NativeInterface.debugGetIab());
        // The surface was never created, so no native call happened.
        assertEquals("no surface, no engine", Arrays.asList(), Game.engineLog());

        ActivityController<ror> started = Game.start();
        ((RSEngineSurface) screen(started.get())).getRender().onSurfaceCreated(null, null);
        started.pause().resume();
        List<String> log = Game.engineLog();
        // The first four lines are resume, init and the two containers, as in the first test. Only
        // the pause and resume after them are compared.
        assertEquals(Arrays.asList("nativePause()", "nativeResume()"), log.subList(4, log.size()));
    }

    @Test
    public void downloaderAlarmAsksAgainAndSurvivesTheRefusal() {
        // Called directly with an empty intent; returning normally is the survival being tested.
        new SampleAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());

        assertEquals(1, ShadowLog.getLogsForTag("DownloaderClientMarshaller").size());
        // The single log line names ror.
        assertTrue(ShadowLog.getLogsForTag("DownloaderClientMarshaller").get(0).msg.contains(ror.class.getName()));
    }
}
