/*
 * Exercises the service's contacts and media queries, its alert and camera activities, and EXIF
 * orientation reading. Content queries are answered by two test providers registered with
 * Robolectric.setupContentProvider: RowsProvider reads from in-memory SQLite tables chosen by
 * authority, GoneProvider gives no cursor. The camera tests build CameraGrab from the intent the
 * service started, hand it a surface, and call the camera's JPEG callback directly; JPEG fixtures
 * are assembled from bytes so their orientation is known.
 */
package com.ixbeno.dartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceActivitiesTest {
    private AndroidSystem<RecordingService> system;
    private RecordingService service;

    @Before
    public void setUp() {
        system = new AndroidSystem<RecordingService>(RecordingService.class);
        service = system.service.get();
    }

    /** Contacts and media rows in SQLite, queried as the content resolver hands the query on. */
    public static class RowsProvider extends ContentProvider {
        private SQLiteDatabase m_db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, new for each provider instance.
            m_db = SQLiteDatabase.create(null);
            // Contact 1 has two phone rows whose data2 types are 2 (mobile) and 1 (home), plus
            // name and email rows; contact 2 has one phone row.
            m_db.execSQL("CREATE TABLE contacts (contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            m_db.execSQL("INSERT INTO contacts VALUES (1, 'Anna Berg', 'vnd.android.cursor.item/phone_v2', '555-1001', '2', NULL)");
            m_db.execSQL("INSERT INTO contacts VALUES (1, 'Anna Berg', 'vnd.android.cursor.item/phone_v2', '555-1009', '1', NULL)");
            m_db.execSQL("INSERT INTO contacts VALUES (1, 'Anna Berg', 'vnd.android.cursor.item/name', 'Anna Berg', 'Anna', 'Berg')");
            m_db.execSQL("INSERT INTO contacts VALUES (2, 'Bob Stone', 'vnd.android.cursor.item/phone_v2', '555-2002', '2', NULL)");
            m_db.execSQL("INSERT INTO contacts VALUES (1, 'Anna Berg', 'vnd.android.cursor.item/email_v2', 'a@b.c', NULL, NULL)");
            m_db.execSQL("CREATE TABLE audio (_id INTEGER, artist TEXT, album TEXT, title TEXT, _data TEXT)");
            m_db.execSQL("INSERT INTO audio VALUES (10, 'Nora', 'Zeta', 'Rain Song', '/music/rain.mp3')");
            m_db.execSQL("INSERT INTO audio VALUES (11, 'Rainer', 'Alpha', 'Sun', '/music/sun.mp3')");
            m_db.execSQL("INSERT INTO audio VALUES (12, 'Otto', 'Beta', 'Wind', '/music/wind.mp3')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The contacts authority reads the contacts table; any other authority reads audio.
            String table = uri.getAuthority().equals(ContactsContract.AUTHORITY) ? "contacts" : "audio";
            // Projection, selection, arguments and order pass straight to SQLite, so the service's
            // own query shape decides the rows.
            return m_db.query(table, projection, selection, args, null, null, order);
        }

        /**
         * The remaining abstract methods are not used by the tests and do nothing.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A provider that has gone away: its queries give no cursor. */
    public static class GoneProvider extends RowsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    }

    @Test
    public void contactsQueryFindsPhoneRowsByDisplayNameAndTellsTheEngine() {
        Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
        // First name and mobile number: the home number is left out
        ContactsQuery query = service.contactsQuery("nna", 0x12);
        // Waits both for the query to be ready and for the engine to hear UiEvent 6.
        AndroidSystem.await(() -> query.ready() && !service.calls("UiEvent 6").isEmpty());
        // 0x12 is 0x10 plus 0x02, the two columns read below: one row comes back, giving the
        // mobile number under 0x10 and the first name under 2, then step gives -1.
        assertEquals(0, query.step());
        assertEquals("555-1001", query.getString(0x10, 0));
        assertEquals("Anna", query.getString(2, 0));
        assertEquals(-1, query.step());
        query.close();
        // After close the query gives null.
        assertNull(query.getString(0x10, 0));
    }

    @Test
    public void mediaQueryMatchesTheChosenColumnsOrderedByAlbum() {
        // The media provider has gone away: no rows
        Robolectric.setupContentProvider(GoneProvider.class, MediaStore.AUTHORITY);
        MediaQuery none = service.mediaQuery("rain", 5);
        AndroidSystem.await(none::ready);
        assertNull(none.getString(1));
        // With no cursor the query has no rows: null for a column and -1 for step.
        assertEquals(-1, none.step());
        Robolectric.setupContentProvider(RowsProvider.class, MediaStore.AUTHORITY);
        // Artist and title, not album
        MediaQuery query = service.mediaQuery("rain", 5);
        AndroidSystem.await(query::ready);
        // 5 is 1 plus 4, artist and title: "rain" matches artist Rainer (album Alpha, id 11) and
        // title Rain Song (album Zeta), ordered by album, so Rainer comes first; the Wind row
        // matches neither.
        assertEquals("Rainer", query.getString(1));
        assertEquals("11", query.getString(8));
        assertEquals(0, query.step());
        assertEquals("Rain Song", query.getString(4));
        assertEquals("/music/rain.mp3", query.getPath(10));
        assertEquals(-1, query.step());
        query.close();
    }

    @Test
    public void alertShowsItsPromptAndClosesOnOkOrTimeout() {
        // Each showAlert starts a DartAlert, launched here from the intent it queued.
        service.showAlert("Battery low", 3000);
        DartAlert timed = system.launch(shadowOf(system.app).getNextStartedActivity());
        service.showAlert("Saved", 0);
        DartAlert plain = system.launch(shadowOf(system.app).getNextStartedActivity());
        assertEquals("Battery low", ((TextView) timed.findViewById(R.id.alert_prompt)).getText().toString());
        // A timeout under five seconds is raised to ten
        AndroidSystem.advance(9000);
        // Still showing at 9000 ms and finished 1000 ms later, so the 3000 ms asked for counted as
        // 10000.
        assertFalse(timed.isFinishing());
        AndroidSystem.advance(1000);
        assertTrue(timed.isFinishing());
        // A zero timeout never closes by itself; only the OK button does.
        AndroidSystem.advance(60000);
        assertFalse(plain.isFinishing());
        plain.findViewById(R.id.alert_ok).performClick();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void pictureWithoutCameraReportsNone() {
        // No camera has been registered, so CameraGrab finishes as soon as it is set up.
        service.takePicture();
        ActivityController<CameraGrab> grab =
            Robolectric.buildActivity(CameraGrab.class, shadowOf(system.app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grab.get().isFinishing());
        // Android then destroys it: the engine still has one answer
        grab.pause().stop().destroy();
        // Exactly one answer reaches the engine, and it carries no picture.
        assertEquals("[Camera none]", service.calls("Camera").toString());
    }

    /** A JPEG holding nothing but an EXIF orientation tag. */
    static byte[] jpegWithOrientation(int orientation) {
        return new byte[] {
            (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0,
            (byte) 0xFF, (byte) 0xD9 };
    }

    /** A 4x2 picture as a JPEG, carrying the given EXIF orientation. */
    static byte[] pictureWithOrientation(int orientation) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A plain 4x2 JPEG from ImageIO, with no EXIF data.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] plain = out.toByteArray();
        byte[] exif = jpegWithOrientation(orientation);
        out.reset();
        // The fixture minus its last two bytes, then the plain JPEG minus its first two, which the
        // fixture already begins with, splices the EXIF segment in ahead of the image data.
        out.write(exif, 0, exif.length - 2);
        out.write(plain, 2, plain.length - 2);
        return out.toByteArray();
    }

    @Test
    public void exifOrientationIsReadAsDegrees() {
        // Orientations 6, 3 and 8 read as 90, 180 and 270 degrees; 1, and a JPEG with no EXIF at
        // all, read as 0.
        assertEquals(90, Exif.getOrientation(jpegWithOrientation(6)));
        assertEquals(180, Exif.getOrientation(jpegWithOrientation(3)));
        assertEquals(270, Exif.getOrientation(jpegWithOrientation(8)));
        assertEquals(0, Exif.getOrientation(jpegWithOrientation(1)));
        assertEquals(0, Exif.getOrientation(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 }));
    }

    @Test
    public void snappedPictureReachesTheEngine() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera is registered so CameraGrab has one to open.
        ShadowCamera.addCameraInfo(0, back);
        service.takePicture();
        ActivityController<CameraGrab> controller =
            Robolectric.buildActivity(CameraGrab.class, shadowOf(system.app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CameraGrab grab = controller.get();
        grab.surfaceCreated(system.surface(null));
        // Paused and resumed under a window that leaves the surface: the camera is opened again
        controller.pause().resume();
        grab.findViewById(R.id.take_picture).performClick();
        // The camera hands over its JPEG
        Camera camera = ReflectionHelpers.getField(grab, "m_camera");
        // The JPEG callback the click handed to the camera, read by reflection so the test can
        // deliver a picture.
        Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(camera, "mJpegCallback");
        byte[] jpeg = pictureWithOrientation(6);
        assertEquals(90, Exif.getOrientation(jpeg));
        // Calling it directly acts as the camera delivering the picture; CameraGrab then finishes
        // and the engine gets one buffer.
        jpegCallback.onPictureTaken(jpeg, camera);
        assertTrue(grab.isFinishing());
        assertEquals(1, service.buffers.size());
        // The picture was turned upright, so the engine gets a new JPEG
        assertFalse(java.nio.ByteBuffer.wrap(jpeg).equals(service.buffers.get(0).rewind()));
    }
}
