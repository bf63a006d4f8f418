package com.lanmenix.ror4;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;
import com.lanmenix.roadsofrome4.BuildConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: plays the device that starts the game, and reads what the engine stand-in heard. */
public final class Game {

    /** Where the device keeps the main expansion file. */
    public static File expansionFile() {
        Context context = RuntimeEnvironment.getApplication();
        // The name the downloader library gives the main expansion file for this build's version
        // code, in the folder it saves to.
        return new File(Helpers.generateSaveFileName(context,
                Helpers.getExpansionAPKFileName(context, true, BuildConfig.VERSION_CODE)));
    }

    /** Writes a zip with the given name/content pairs as the main expansion file. */
    public static File putExpansionFile(String... entries) throws IOException {
        File file = expansionFile();
        // A fresh Robolectric device has no folder for expansion files.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments are name/content pairs: ("a", "x", "b", "y") gives two entries. An odd
            // count throws on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    /** Starts ror on a device that has the main expansion file. */
    public static ActivityController<ror> start() throws IOException {
        // Every start rewrites the file with this single entry, replacing any file a test put
        // there before.
        putExpansionFile("level1.txt", "level one");
        ActivityController<ror> game = Robolectric.buildActivity(ror.class).setup();
        idle();
        return game;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> engineLog() {
        List<String> lines = new ArrayList<>();
        // Copied because engine threads may still log while the lines are read.
        for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("RSEngine"))) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static String heard(String start) {
        for (String line : engineLog()) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for 15 seconds at most: work may come from other threads. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // On timeout this returns quietly. Callers check the condition themselves afterwards.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper until the engine has heard a line starting with each of the given texts;
     * returns the line heard for the last one.
     */
    public static String awaitEngine(String... starts) throws InterruptedException {
        String line = null;
        for (String start : starts) {
            idleUntil(() -> heard(start) != null);
            // Looked up again because idleUntil returns nothing. Null here means the 15 seconds
            // ran out.
            line = heard(start);
            assertNotNull("engine heard no " + start + " but " + engineLog(), line);
        }
        return line;
    }
}
