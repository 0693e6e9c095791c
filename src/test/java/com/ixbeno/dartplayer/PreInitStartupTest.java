/*
 * Checks the activity that runs before the engine: it unpacks a preconfig zip named after the
 * device id into the home folder and waits for Continue, or refuses when the name does not match.
 * setUp grants READ_PHONE_STATE, gives the telephony shadow a device id and creates a temporary
 * home holding a stale file. addPreconfig builds an APK-shaped zip with a buildtime asset and the
 * preconfig and adds it to the app's assets; launch opens the activity on the temporary home and
 * waits for it to finish or show its continue button. Tests then check the banner, the home folder
 * and whether the engine was started.
 */
package com.ixbeno.dartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PreInitStartupTest {
    private AndroidSystem<RecordingService> system;
    private File home;

    @Before
    public void setUp() throws Exception {
        system = new AndroidSystem<RecordingService>(RecordingService.class);
        // The device id is only readable with READ_PHONE_STATE.
        shadowOf(system.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) system.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        home = Files.createTempDirectory("home").toFile();
        // old.txt shows whether the home folder was emptied before unpacking.
        new File(home, "old.txt").createNewFile();
    }

    private static byte[] zip(String[] names, String[] contents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        // names and contents pair by index, so contents needs at least as many items as names.
        for (int i = 0; i < names.length; i++) {
            out.putNextEntry(new ZipEntry(names[i]));
            out.write(contents[i].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    /** Gives the app a preconfig asset named zipName, holding DartData/settings, and buildtime.txt. */
    private void addPreconfig(String zipName) throws Exception {
        // The preconfig holds two entries; only DartData/settings is checked after unpacking.
        byte[] preconfig = zip(new String[] { "DartData/settings", "Darts/a.dart" }, new String[] { "s=1", "main" });
        File apk = File.createTempFile("preconfig", ".apk");
        // The zip asset goes in stored, as aapt stores zip files
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // buildtime.txt is later found copied to DartData/buildtime.txt in the home folder.
            ZipEntry build = new ZipEntry("assets/buildtime.txt");
            out.putNextEntry(build);
            out.write("2026-12-01".getBytes("UTF-8"));
            out.closeEntry();
            ZipEntry entry = new ZipEntry("assets/preconfig/" + zipName);
            // A STORED entry must carry its size and CRC before it is written, or ZipOutputStream
            // refuses it.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(preconfig.length);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(preconfig);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(preconfig);
            out.closeEntry();
        }
        // addAssetPath is not public API, so it is called reflectively to make the new archive's
        // assets visible to the app.
        ReflectionHelpers.callInstanceMethod(system.app.getAssets(), "addAssetPath",
                                             ClassParameter.from(String.class, apk.getPath()));
    }

    private PreInitStartup launch() {
        Intent intent = new Intent(system.app, PreInitStartup.class);
        // This extra tells the activity which folder is home.
        intent.putExtra("com.ixbeno.preinitstartup.homedir", home.getPath());
        PreInitStartup preinit = system.launch(intent);
        // Either end state counts: finishing, or waiting with its continue button shown.
        AndroidSystem.await(() -> preinit.isFinishing() || View.VISIBLE == preinit.findViewById(R.id.continueButton).getVisibility());
        return preinit;
    }

    @Test
    public void matchingPreconfigIsUnpackedAndWaitsForContinue() throws Exception {
        // The name is the device id set in setUp, and its upper-case extension is still accepted.
        addPreconfig("356938035643809.ZIP");
        PreInitStartup preinit = launch();
        assertFalse(preinit.isFinishing());
        assertEquals(preinit.getString(R.string.preinit_banner_done_text), ((TextView) preinit.findViewById(R.id.banner)).getText().toString());
        // The old file is gone, so the home folder was cleared before the preconfig went in.
        assertFalse(new File(home, "old.txt").exists());
        assertEquals("s=1", new String(Files.readAllBytes(new File(home, "DartData/settings").toPath()), "UTF-8"));
        assertEquals("2026-12-01", new String(Files.readAllBytes(new File(home, "DartData/buildtime.txt").toPath()), "UTF-8"));
        // imeinumber.ref holds the device id the telephony shadow reports.
        assertEquals("356938035643809", new String(Files.readAllBytes(new File(home, "imeinumber.ref").toPath()), "UTF-8"));
        // Nothing starts the engine until Continue is pressed.
        assertTrue(system.service.get().calls("Start").isEmpty());

        preinit.findViewById(R.id.continueButton).performClick();
        assertTrue(preinit.isFinishing());
        system.settle(50);
        // After the click the engine is started exactly once.
        assertEquals(1, system.service.get().calls("Start").size());
    }

    @Test
    public void preconfigOfAnotherDeviceRefusesToStart() throws Exception {
        // A zip named after another id: the banner says no go, home keeps its old file, and
        // Continue starts nothing.
        addPreconfig("111111111111111.zip");
        PreInitStartup preinit = launch();
        assertEquals(preinit.getString(R.string.preinit_banner_no_go_text), ((TextView) preinit.findViewById(R.id.banner)).getText().toString());
        assertTrue(new File(home, "old.txt").exists());
        preinit.findViewById(R.id.continueButton).performClick();
        system.settle(50);
        assertTrue(system.service.get().calls("Start").isEmpty());
    }
}
