/*
 * Shows a full-screen camera preview and takes one JPEG, handing it to the engine through
 * DartService's CDartEngineCameraComplete. onCreate picks the camera and starts an orientation
 * listener. onResume binds the service, and onServiceConnected then either reports a null picture
 * when there is no camera or shows the snap button. The surface callbacks open the camera and
 * configure and start the preview; onPause and onDestroy release it. onSnapButtonClick sets size,
 * rotation, flash and format before taking the picture. m_pictTaken is set by each completion
 * sent, and it keeps onDestroy from sending a second one.
 */
package com.ixbeno.dartplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraGrab extends Activity implements SurfaceHolder.Callback, ServiceConnection {
	public static final String TAG = "DJNI";
    private static final boolean USE_PICTURE_MAX_WIDTH = true;
    /**
     * Width cap in pixels for the picture size that onSnapButtonClick chooses.
     */
    private static final int PICTURE_MAX_WIDTH = 1024;
    private SurfaceView m_surfaceView = null;
	private SurfaceHolder m_surfaceHolder = null;
    private Camera m_camera = null;
    private boolean m_previewRunning = false;
    /**
     * Set whenever a completion has gone to the engine; only onDestroy reads it.
     */
    private boolean m_pictTaken = false;
    // Set while the preview surface exists, which a pause need not end
    private boolean m_surfaceReady = false;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every engine call
     * checks it first.
     */
    private DartService m_dServer = null;
    /**
     * Device orientation snapped to 0, 90, 180 or 270 by the orientation listener, read whenever a
     * camera rotation is set.
     */
    private int m_workingRotation = 0;
    private OrientationEventListener m_orientationEventListener = null;

    // Are we facing the face of the telephone?
    private int m_cameraFacing;
    /**
     * Mounting angle of the chosen camera from CameraInfo.orientation, combined with
     * m_workingRotation to rotate the picture.
     */
    private int m_cameraFacingRotation;
    /**
     * Camera id opened in surfaceCreated; it stays 0 when the device has no cameras.
     */
    private int m_cameraToUseId;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "CameraGrab: onCreate " + this);
		super.onCreate(savedInstanceState);

        m_dServer = null;
        m_camera = null;

	    getWindow().setFormat(PixelFormat.TRANSLUCENT);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.camera_grab);

	    m_surfaceView = findViewById(R.id.surface_camera);
	    m_surfaceHolder = m_surfaceView.getHolder();
	    // Registered before the surface exists, so surfaceCreated runs and opens the camera.
	    m_surfaceHolder.addCallback(this);
        Button snapButton = findViewById(R.id.take_picture);
        // Hidden until onServiceConnected finds both a service and a camera, so the button only
        // appears once m_dServer is set.
        snapButton.setVisibility(View.GONE);

        m_workingRotation = 0;
        m_pictTaken = false;
        m_previewRunning = false;

        m_orientationEventListener =
            new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (ORIENTATION_UNKNOWN == orientation) {
                        return;
                    }

                    // Rounds to the nearest quarter turn and wraps 360 back to 0: 330 gives
                    // 375/90=4, 4*90=360, 360%360=0; 100 gives 145/90=1, so 90.
                    int rounded = ((orientation + 45) / 90) * 90 % 360;
                    if (m_workingRotation != rounded) {
                        m_workingRotation = rounded;
                    }
                }
            };
        if (!m_orientationEventListener.canDetectOrientation()) {
            Log.i(TAG, "CameraGrab: can't detect orientation changes.");
        }
        // Enabled here and disabled only in onDestroy, so rotation is tracked through pauses as
        // well.
        m_orientationEventListener.enable();

        int numberOfCameras= Camera.getNumberOfCameras();
        if (numberOfCameras > 0) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // Find the first back-facing camera (if there is one)
            int i;
            for (i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    m_cameraToUseId= i;
                    m_cameraFacing= Camera.CameraInfo.CAMERA_FACING_BACK;
                    m_cameraFacingRotation= cameraInfo.orientation;
                    break;
                }
            }

            // No back-facing camera, use the first that's here (probably front-facing)
            if (i == numberOfCameras) {
                // The loop only ends with i equal to the count when no camera faces back, so
                // camera 0 is used with its own facing and angle.
                Camera.getCameraInfo(0, cameraInfo);
                m_cameraToUseId= 0;
                m_cameraFacing= cameraInfo.facing;
                m_cameraFacingRotation= cameraInfo.orientation;
            }
        }
	}

	@Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.i(TAG, "CameraGrab: onServiceConnected()" + this);
        m_dServer = ((DartService.DartServiceBinder) service).getService();
        // A null service ends the activity; onDestroy then skips its report because m_dServer is
        // null.
        if (null == m_dServer) {
            Log.i(TAG, "CameraGrab: can't connect to server");
            finish();
        }
        else if (0 == Camera.getNumberOfCameras()) {
            // No camera: report a null picture at once and mark it sent, so onDestroy does not
            // send another.
            m_dServer.CDartEngineCameraComplete(m_dServer.m_engineContext, null);
            m_pictTaken = true;
            finish();
        }
        else {
            Button snapButton = findViewById(R.id.take_picture);
            snapButton.setVisibility(View.VISIBLE);
        }
    }

	@Override
    public void onServiceDisconnected(ComponentName className) {
		m_dServer = null;
    }

	@Override
    protected void onResume() {
		super.onResume();
	    // Binds only when not already connected, so resuming after a pause keeps the existing
	    // binding.
	    if (null == m_dServer) {
		    Intent serviceIntent = new Intent(this, DartService.class);
		    serviceIntent.putExtra("com.ixbeno.dartplayer.command", 3);
			bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	    }
	    // onPause released the camera; a surface that outlived the pause gets it back here
	    if ((null == m_camera) && m_surfaceReady) {
	        surfaceCreated(m_surfaceHolder);
	        // surfaceChanged runs only when the reopen worked, using the view's current size; a
	        // failed open has already reported and called finish.
	        if (null != m_camera) {
	            surfaceChanged(m_surfaceHolder, PixelFormat.TRANSLUCENT, m_surfaceView.getWidth(), m_surfaceView.getHeight());
	        }
	    }
    }

	@Override
    public void onPause() {
        // Releasing here lets other apps use the camera. surfaceCreated, or onResume while the
        // surface still exists, opens it again.
        if (null != m_camera) {
            // The preview is stopped before release, and the flag is cleared so that
            // surfaceChanged does not stop a preview on the newly opened camera.
            if (m_previewRunning) {
                m_camera.stopPreview();
                m_previewRunning = false;
            }
            m_camera.release();
            m_camera = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Each completion sent, a picture or a null one, sets m_pictTaken, so this null report is
        // skipped once the engine has its one answer.
        if (!m_pictTaken && (null != m_dServer)) {
            m_dServer.CDartEngineCameraComplete(m_dServer.m_engineContext, null);
        }
        // Removing the callback stops surface events from reaching an activity that is ending.
        m_surfaceHolder.removeCallback(this);
        m_orientationEventListener.disable();

        if (null != m_camera) {
            if (m_previewRunning) {
                m_camera.stopPreview();
                m_previewRunning = false;
            }
            m_camera.release();
            m_camera = null;
        }

        // Ends the binding made in onResume.
        unbindService(this);
        super.onDestroy();
    }

    /**
     * True only when the camera reports a current flash mode and supports some mode other than
     * off; a null or empty list, or a list holding just off, gives false.
     */
    private boolean weHaveFlash() {
        Camera.Parameters parms = m_camera.getParameters();
        if (null == parms.getFlashMode()) {
            return false;
        }
        List<String> supportedFlashModes = parms.getSupportedFlashModes();
        if ((null != supportedFlashModes) && !supportedFlashModes.isEmpty()) {
            if (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    public void onSnapButtonClick(View view) {
        Log.i(TAG, "CameraGrab: onSnapButtonClick");

        // Hide the button so it can't be pressed twice
        Button snapButton = findViewById(R.id.take_picture);
        snapButton.setVisibility(View.INVISIBLE);

        Camera.Parameters parms = m_camera.getParameters();

        // Take at maximum resolution, but don't exceed 1024
        if ((null != m_dServer) && ((m_dServer.m_screenFlags & 4) == 0)) {
            // The size search runs only when bit 4 of m_screenFlags is clear; otherwise the
            // camera's current picture size stays.
            List<Camera.Size> sizes = parms.getSupportedPictureSizes();
            int maxResIdx = 0;
            // Example with widths 2048, 1280, 960, 640: the first two exceed 1024 and are skipped,
            // 960 leaves a gap of 64 and beats 640's 384, so 960 wins. If every width exceeds the
            // cap, index 0 stays.
            int gapFromMax = 99999999;
            for (int i = 0; i < sizes.size(); i++) {
                int comparedWidth = sizes.get(i).width;
                // Choose the largest that is still <= PICTURE_MAX_WIDTH,
                // or the first size if none is
                if ((PICTURE_MAX_WIDTH >= comparedWidth) &&
                    (gapFromMax > (PICTURE_MAX_WIDTH - comparedWidth))) {
                    maxResIdx = i;
                    gapFromMax = PICTURE_MAX_WIDTH - comparedWidth;
                }
            }
            int width = sizes.get(maxResIdx).width;
            int height = sizes.get(maxResIdx).height;
            Log.i(TAG, "CameraGrab: taking at resolution of " +
                       width + " x " + height);
            parms.setPictureSize(width, height);
        }

        // Compensate for rotation
        int desiredRotation;
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == m_cameraFacing) {
            // For the front camera the device rotation is subtracted: a 270 mount at 90 gives
            // (270-90+360)%360=180, and the +360 keeps the result non-negative.
            desiredRotation = (m_cameraFacingRotation - m_workingRotation + 360) % 360;
        }
        else {
            // For the back camera the two are added: a 90 mount at 90 gives 180.
            desiredRotation = (m_cameraFacingRotation + m_workingRotation) % 360;
        }
        parms.setRotation(desiredRotation);

        // Ensure flash mode
        if (weHaveFlash()) {
            // AUTO is set only when weHaveFlash is true; otherwise the flash mode is left
            // unchanged.
            parms.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }

        // Always generate a JPEG
        parms.setPictureFormat(ImageFormat.JPEG);

        // Optionally stop the running preview while the parameters change
        boolean restartPreview = (null != m_dServer) && m_previewRunning &&
                ((m_dServer.m_screenFlags & 8) != 0);
        if (restartPreview) {
            m_camera.stopPreview();
        }

        m_camera.setParameters(parms);

        if (restartPreview) {
            m_camera.startPreview();
        }

        Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		    @Override
            public void onPictureTaken(byte[] jpeg, Camera camera) {
                // With no service the picture is only logged; nothing is sent and m_pictTaken
                // stays false.
                if (null == m_dServer) {
                    Log.i(TAG, "CameraGrab: don't have a service connection");
                }
                else {
                    // A nonzero EXIF orientation is applied to the pixels: the JPEG is decoded,
                    // rotated by that many degrees and re-encoded at quality 85. If any step
                    // yields null, the original bytes are sent.
                    int orientation = Exif.getOrientation(jpeg);
                    if (0 != orientation) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                        if (null != bmp) {
                            Matrix matrix = new Matrix();
                            if (null != matrix) {
                                matrix.postRotate(orientation);
                                Bitmap rotBmp = Bitmap.createBitmap(bmp, 0, 0,
                                                            bmp.getWidth(), bmp.getHeight(),
                                                            matrix, true);
                                if (null != rotBmp) {
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    if (null != os) {
                                        rotBmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
                                        jpeg = os.toByteArray();
                                        Log.i(TAG, "Rotated image " + orientation);
                                    }
                                }
                            }
                        }
                    }

                    // The bytes are copied into a direct buffer of exactly the JPEG's length
                    // before they go to CDartEngineCameraComplete.
                    ByteBuffer byteArray = ByteBuffer.allocateDirect(jpeg.length);
                    byteArray.put(jpeg);
                    m_dServer.CDartEngineCameraComplete(m_dServer.m_engineContext,
                                                        byteArray);
                    m_pictTaken = true;
                    // takePicture leaves the preview stopped, so the flag is cleared to keep
                    // onDestroy from calling stopPreview.
                    m_previewRunning = false;
                    finish();
                }
            }
	    };

	    // Only a JPEG callback is passed; the shutter, raw and postview callbacks are null.
	    m_camera.takePicture(null, null, null, jpegCallback);
    }

	@Override
    public void surfaceDestroyed(SurfaceHolder surface) {
        // Only the flag changes here. The camera is released in onPause or onDestroy, and onResume
        // reopens it only while this flag is true.
        m_surfaceReady = false;
    }

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i(TAG, "CameraGrab: surfaceChanged");

        // A running preview is stopped before new parameters go in; startPreview below restarts it
        // on this holder.
        if (m_previewRunning) {
            m_camera.stopPreview();;
        }

	    Camera.Parameters parms = m_camera.getParameters();

        // Use the first preview size narrower than 200 pixels
        List<Camera.Size> sizes = parms.getSupportedPreviewSizes();
        for (int i = 0; i < sizes.size(); i++) {
            // If no size is under 200 wide, the camera's current preview size is kept.
            if (200 > sizes.get(i).width) {
                parms.setPreviewSize(sizes.get(i).width, sizes.get(i).height);
                break;
            }
        }

        // Compensate for rotation
        int desiredRotation;
        // Same rotation rule as onSnapButtonClick, using the orientation at the moment the surface
        // changes.
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == m_cameraFacing) {
            desiredRotation = (m_cameraFacingRotation - m_workingRotation + 360) % 360;
        }
        else {
            desiredRotation = (m_cameraFacingRotation + m_workingRotation) % 360;
        }
        parms.setRotation(desiredRotation);

	    m_camera.setParameters(parms);

        try {
            // If attaching the holder fails, the activity ends; onDestroy then sends a null
            // completion if none was sent.
            m_camera.setPreviewDisplay(holder);
            m_camera.startPreview();
            m_previewRunning = true;
        }
        catch (IOException exp) {
    		Log.i(TAG, "CameraGrab: exception setting preview: " + exp.getMessage());
            finish();
        }
    }

	@Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera chosen in onCreate. A camera that is missing, busy or null reports a
        // null picture and closes the activity.
        m_surfaceReady = true;
        try {
            m_camera = Camera.open(m_cameraToUseId);
        } catch (RuntimeException e) {
            Log.i(TAG, "CameraGrab: can't open the camera: " + e.getMessage());
            m_camera = null;
        }
	    // Runs on the first surface creation and again from onResume after a pause. A failure
	    // sends null only while the service is bound; otherwise onDestroy's check decides.
	    if (null == m_camera) {
	    	if (null != m_dServer) {
	    		m_dServer.CDartEngineCameraComplete(m_dServer.m_engineContext, null);
	    		m_pictTaken = true;
	    	}
	    	finish();
	    }
    }
}
