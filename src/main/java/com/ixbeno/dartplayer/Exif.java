package com.ixbeno.dartplayer;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads the EXIF orientation tag of a JPEG as the clockwise rotation, in degrees, that shows the
 * picture upright.
 */
class Exif {
    /**
     * Returns 0, 90, 180 or 270; 0 also when the JPEG has no EXIF orientation or cannot be read.
     */
    public static int getOrientation(byte[] jpeg) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch (IOException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }
}
