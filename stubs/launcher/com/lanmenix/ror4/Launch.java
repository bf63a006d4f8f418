/*
 * Launcher that plays the device's part, since no Android device runs here: under Robolectric it
 * copies the file named by -Dobb into the device's OBB folder as the main expansion file (without
 * -Dobb the device lacks it), starts ror, idles the main looper, calls the renderer as the GL
 * thread would, and prints what the screen shows and the engine's log. It asserts nothing, and
 * the plain test run does not run it: mvn -q test -Dtest=Launch -Dobb=path/to/file.zip
 */
package com.lanmenix.ror4;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmenix.RSEngine.RSEngineSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String obb = System.getProperty("obb");
        if (obb != null) {
            File target = Game.expansionFile();
            target.getParentFile().mkdirs();
            Files.copy(new File(obb).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        ror game = Robolectric.buildActivity(ror.class).setup().get();
        Game.idle();

        RSEngineSurface surface = (RSEngineSurface) game.getGameView();
        if (surface != null) {
            DisplayMetrics metrics = game.getResources().getDisplayMetrics();
            // Passes null for the GL and the config, which a real GL thread never does, and draws
            // one frame only.
            surface.getRender().onSurfaceCreated(null, null);
            surface.getRender().onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
            surface.getRender().onDrawFrame(null);
        }

        View screen = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Screen: " + (screen instanceof TextView ? "text \"" + ((TextView) screen).getText() + "\""
                : screen.getClass().getSimpleName()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        System.out.println("Engine log:");
        for (String line : Game.engineLog()) {
            System.out.println("  " + line);
        }
    }
}
