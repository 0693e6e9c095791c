/*
 * Robolectric tests of the storage chooser and of the fingerprint archive. chooseStorage drives
 * InstallInfo through a pause and resume while its background search is held back, then picks the
 * first location with the given checkbox states and waits for the activity to finish; the tests
 * then read the saved preferences and the moved files. fingerprint launches Fingerprinter on a
 * home folder and waits for its continue button, and entries lists a zip's names in sorted order
 * so an archive's contents can be compared as one string.
 */
package com.ixbeno.dartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app uses, read directly to check what InstallInfo saved and
     * written to set up an existing storage path.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("dartplayer", Context.MODE_PRIVATE);

    private InstallInfo chooseStorage(boolean persist, boolean move) {
        // Paused and resumed while the storage is still searched for: no search dialog stays up
        List<Runnable> searches = new ArrayList<Runnable>();
        // AsyncTask work is collected into searches instead of run, so the search is still pending
        // while the activity is paused and resumed.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        ActivityController<InstallInfo> controller = Robolectric.buildActivity(InstallInfo.class).setup();
        // The dialog shown during setup, kept to check later that the pause and resume did not
        // leave it showing.
        Dialog first = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        // Collecting stops here, and the held searches are then run on this thread.
        ShadowPausedAsyncTask.overrideExecutor(null);
        searches.forEach(Runnable::run);
        InstallInfo info = controller.get();
        ListView list = info.findViewById(R.id.install_locations);
        // Waits until the search has filled the list and enabled the choose button.
        AndroidSystem.await(() -> info.findViewById(R.id.choose_button).isEnabled());
        assertFalse(first.isShowing());
        // The first location is listed under the external storage directory's name, so item 0 is
        // the one checked below.
        assertEquals(Environment.getExternalStorageDirectory().getName(), list.getAdapter().getItem(0));
        list.setItemChecked(0, true);
        ((CheckBox) info.findViewById(R.id.persist_cb)).setChecked(persist);
        ((CheckBox) info.findViewById(R.id.move_current)).setChecked(move);
        info.findViewById(R.id.choose_button).performClick();
        AndroidSystem.await(info::isFinishing);
        return info;
    }

    @Test
    public void installInfoSavesTheChosenStorage() {
        chooseStorage(false, false);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With neither box checked the choice is still saved: the package's folder under
        // Android/data on external storage.
        assertEquals(root + "/Android/data/com.ixbeno.dartplayer", prefs.getString("com.ixbeno.dartplayer.storagePath", null));
        assertEquals(root + "/Covia Pictures", prefs.getString("com.ixbeno.dartplayer.pictureStoragePath", null));
        // homeFolder reads back the same saved path.
        assertEquals(root + "/Android/data/com.ixbeno.dartplayer", DartService.homeFolder(app));
    }

    @Test
    public void installInfoMovesTheCurrentData() throws Exception {
        File old = Files.createTempDirectory("old").toFile();
        new File(old, "DartData").mkdir();
        Files.write(new File(old, "DartData/settings").toPath(), "s=2".getBytes("UTF-8"));
        // An old home holding DartData/settings with s=2 is made current, so the move has a file
        // to carry.
        prefs.edit().putString("com.ixbeno.dartplayer.storagePath", old.getPath()).commit();
        chooseStorage(false, true);
        String moved = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.ixbeno.dartplayer";
        assertEquals(moved, prefs.getString("com.ixbeno.dartplayer.storagePath", null));
        assertEquals("s=2", new String(Files.readAllBytes(new File(moved, "DartData/settings").toPath()), "UTF-8"));
        // The old folder is removed entirely once its contents are moved.
        assertFalse(old.exists());
        // Moved onto where it already is: the data stays
        chooseStorage(false, true);
        assertEquals("s=2", new String(Files.readAllBytes(new File(moved, "DartData/settings").toPath()), "UTF-8"));
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        // try-with-resources closes the stream even if reading an entry fails.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); null != e; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        // Sorted so that only the set of names is compared, not the order they were written in.
        Collections.sort(names);
        return names;
    }

    private Fingerprinter fingerprint(File home) {
        Intent intent = new Intent(app, Fingerprinter.class);
        // The home folder goes under the preinitstartup extra key.
        intent.putExtra("com.ixbeno.preinitstartup.homedir", home.getPath());
        Fingerprinter f = Robolectric.buildActivity(Fingerprinter.class, intent).setup().get();
        // The continue button becomes visible when archiving ends, whether it worked or failed,
        // which the failure test relies on.
        AndroidSystem.await(() -> android.view.View.VISIBLE == f.findViewById(R.id.continueButton).getVisibility());
        return f;
    }

    @Test
    public void fingerprinterZipsTheHomeFoldersUnderTheDeviceId() throws Exception {
        // READ_PHONE_STATE is granted so the device id can be read; with no id set the archive is
        // named no-imei.zip.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        File home = Files.createTempDirectory("home").toFile();
        // Each folder gets a file f holding its own name; Other is the folder that must be left
        // out of the archive.
        for (String dir : new String[] { "DartData", "Darts/sub", "Registry", "Other" }) {
            new File(home, dir).mkdirs();
            Files.write(new File(home, dir + "/f").toPath(), dir.getBytes("UTF-8"));
        }
        Fingerprinter f = fingerprint(home);
        // Nested folders keep their relative paths, as Darts/sub/f shows.
        assertEquals("[DartData/f, Darts/sub/f, Registry/f]", entries(new File(home, "no-imei.zip")).toString());

        // Once a device id is set, a second run names the zip after it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
        fingerprint(home);
        assertTrue(new File(home, "490154203237518.zip").exists());
        // f is the first Fingerprinter; its continue button finishes it.
        f.findViewById(R.id.continueButton).performClick();
        assertTrue(f.isFinishing());
    }

    @Test
    public void fingerprinterReportsAFailure() {
        // A home folder that does not exist makes archiving fail, and the banner reports Failure.
        Fingerprinter f = fingerprint(new File("/nonexistent/home"));
        assertEquals("Failure", ((android.widget.TextView) f.findViewById(R.id.banner)).getText().toString());
    }
}
