/*
 * Tests that the resource wizard built for ror unpacks zip archives into the unpacked data folder,
 * or reports them as packages to use in place. A recording client turns each wizard callback into
 * a string in a shared list. prepare() clears that list, starts PrepareResources and spins the
 * main looper until a success or failure string appears. The tests then compare the whole event
 * sequence and read back the unpacked files. Repeated prepare() calls on one wizard show which
 * runs skip unpacking, which erase folders and which fail.
 */
package com.lanmenix.RSEngineJavaBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.lanmenix.GooglePlayInterface.GooglePlayResourceWizard;
import com.lanmenix.roadsofrome4.BuildConfig;
import com.lanmenix.ror4.Game;
import com.lanmenix.ror4.ror;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Archives that are unpacked rather than used in place, prepared through the wizard ror uses. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUnpackingTest {
    /**
     * Synchronized because callbacks may arrive on a worker thread while the test thread calls
     * toString and copies the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final IResourceWizardClient client = new IResourceWizardClient() {
        public void OnResourceWizardFail(String errorMessage) { events.add("fail " + errorMessage); }
        // A success delivered off the main looper records a different string. The wait in prepare
        // still stops on it, but the equality checks then fail.
        public void OnResourceWizardSuccess() { events.add(Looper.myLooper() == Looper.getMainLooper() ? "success" : "success off the main thread"); }
        public void OnResourceWizardStart() { events.add("start"); }
        // Only the entry is kept. The expectations show one call with an empty entry before the
        // archive's own entries.
        public void DisplayUnpackingProgress(String archive, String entry, float progress) { events.add("unpack " + entry); }
        public void DisplayErasingProgress(String folder) { events.add("erase " + folder); }
        public void StoreResourcePackageInfo(int index, String path, int offset, int length) { events.add("package " + index + " " + path); }
    };
    private Activity activity;
    private File unpacked;

    @Before
    public void setUp() {
        // A fully set-up activity serves as the wizard's context and gives the folder the unpacked
        // files land in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // read() resolves its paths against this folder.
        unpacked = new File(DefaultResourceUnpacker.getUnpackedDataPath(activity));
    }

    private GooglePlayResourceWizard wizard() {
        GooglePlayResourceWizard wizard = new GooglePlayResourceWizard(ror.class);
        // Every test gets its wizard here, so init with the activity and the recording client
        // always comes before any Add call or PrepareResources.
        wizard.init(activity, client);
        return wizard;
    }

    /** Prepares the resources and waits for the outcome; returns the events up to it. */
    private List<String> prepare(GooglePlayResourceWizard wizard) throws InterruptedException {
        // Cleared first so the returned list holds only this run's events.
        events.clear();
        wizard.PrepareResources();
        // idleUntil gives up after 15 seconds. If neither outcome arrives, the partial list is
        // returned and the assertion shows it. "fail " keeps its space to match the failure prefix
        // only.
        Game.idleUntil(() -> events.toString().contains("success") || events.toString().contains("fail "));
        // A copy, so callbacks arriving later can't change what the test compares.
        return new ArrayList<>(events);
    }

    private String read(String path) throws Exception {
        // UTF-8, matching how Game.putExpansionFile writes entry contents.
        return new String(Files.readAllBytes(new File(unpacked, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void expansionArchiveIsUnpackedOnceUntilItsSizeChanges() throws Exception {
        Game.putExpansionFile("maps/rome.txt", "Rome", "maps/carthage.txt", "Carthage");
        GooglePlayResourceWizard wizard = wizard();
        // The version code is the one Game.expansionFile uses to name the file, so the wizard
        // looks for the file that was just written.
        wizard.AddDownloadableXAPK(true, BuildConfig.VERSION_CODE, -1, false);

        assertEquals(Arrays.asList("start", "unpack ", "unpack maps/rome.txt", "unpack maps/carthage.txt", "success"),
                prepare(wizard));
        assertEquals("Rome", read("maps/rome.txt"));
        assertEquals("Carthage", read("maps/carthage.txt"));

        // The same wizard with the archive unchanged reports no unpacking at all.
        assertEquals(Arrays.asList("start", "success"), prepare(wizard));

        // After the archive is rewritten with a third entry, every entry is unpacked again, not
        // only the new one.
        Game.putExpansionFile("maps/rome.txt", "Rome", "maps/carthage.txt", "Carthage", "maps/athens.txt", "Athens");
        assertEquals(Arrays.asList("start", "unpack ", "unpack maps/rome.txt", "unpack maps/carthage.txt",
                "unpack maps/athens.txt", "success"), prepare(wizard));
        assertEquals("Athens", read("maps/athens.txt"));
    }

    @Test
    public void assetArchiveIsUnpackedOnce() throws Exception {
        GooglePlayResourceWizard wizard = wizard();
        // false asks for the asset archive to be unpacked, as against the in-place case below.
        wizard.AddBuiltInResourceArchive("pack.zip", false);

        assertEquals(Arrays.asList("start", "unpack ", "unpack intro/readme.txt", "success"), prepare(wizard));
        assertEquals("Welcome, consul.", read("intro/readme.txt"));
        assertEquals(Arrays.asList("start", "success"), prepare(wizard));
    }

    @Test
    public void assetResourcePackIsStoredInPlace() throws Exception {
        GooglePlayResourceWizard wizard = wizard();
        wizard.AddBuiltInResourceArchive("pack.zip", true);

        // Stored in place, nothing is unpacked. Two packages are reported: index -1 with a null
        // path, then index 0 pointing at the APK.
        assertEquals(Arrays.asList("start", "package -1 null", "package 0 " + activity.getPackageResourcePath(), "success"),
                prepare(wizard));
    }

    @Test
    public void listedDirectoriesAreErasedBeforeUnpacking() throws Exception {
        new File(unpacked, "old/saves").mkdirs();
        // An empty file one level down, so the erase must handle a non-empty nested folder.
        new FileOutputStream(new File(unpacked, "old/saves/1.sav")).close();
        Game.putExpansionFile("maps/rome.txt", "Rome");
        GooglePlayResourceWizard wizard = wizard();
        wizard.AddDirectoryToErase("old");
        wizard.AddDownloadableXAPK(true, BuildConfig.VERSION_CODE, -1, false);

        // Erasing reports the folder and then its subfolder, and both come before unpacking.
        assertEquals(Arrays.asList("start", "erase old", "erase old/saves", "unpack ", "unpack maps/rome.txt", "success"),
                prepare(wizard));
        assertFalse(new File(unpacked, "old").exists());
        assertEquals("Rome", read("maps/rome.txt"));

        // Once unpacked, the erase is the last step before success.
        new File(unpacked, "old").mkdirs();
        assertEquals(Arrays.asList("start", "erase old", "success"), prepare(wizard));
    }

    @Test
    public void escapingEntryOrCorruptArchiveFailsNamingTheArchive() throws Exception {
        // Taken before writing, because the failure message must name the archive file.
        String name = Game.expansionFile().getName();
        // An entry whose path climbs out of the target folder.
        Game.putExpansionFile("../escaped.txt", "out");
        GooglePlayResourceWizard wizard = wizard();
        wizard.AddDownloadableXAPK(true, BuildConfig.VERSION_CODE, -1, false);

        List<String> outcome = prepare(wizard);
        assertTrue(outcome.toString(), outcome.get(outcome.size() - 1).startsWith("fail Failed to unpack: " + name + " ("));
        // The entry would land next to the unpacked folder; the check proves nothing was written
        // there.
        assertFalse(new File(unpacked.getParentFile(), "escaped.txt").exists());

        // The same file overwritten with bytes that are not a zip at all. The failure message
        // keeps the same prefix.
        Files.write(Game.expansionFile().toPath(), "not a zip at all".getBytes(StandardCharsets.UTF_8));
        outcome = prepare(wizard);
        assertTrue(outcome.toString(), outcome.get(outcome.size() - 1).startsWith("fail Failed to unpack: " + name + " ("));
    }
}
