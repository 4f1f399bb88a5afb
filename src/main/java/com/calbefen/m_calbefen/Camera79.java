/*
 * Opens the device's first camera that is not front-facing and has a stream configuration map,
 * shows a continuous-autofocus preview on the given TextureView, and takes snapshots by copying
 * the frame the view currently shows. Control runs from the texture listener (or the constructor
 * when the texture is already ready) to ouvreCamera, which picks the camera and previewSize, sets
 * the view transform and asks CameraManager to open the device. The onOpened callback then calls
 * demarrerCamera to build the capture session and repeating preview request. The callbacks share
 * cameraDevice, previewSize, lecteurImage and idCamera. getBase64Img and prendrePhoto only work
 * once that chain has stored a device.
 */
package com.calbefen.m_calbefen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Camera79 {
    private final String TAGLOG = "Camera79";

    private final TextureView vueTexture;
    private TextureView.SurfaceTextureListener auditeurSurfaceTexture;
    private CaptureRequest.Builder previewBuilder;
    private CaptureRequest previewRequest;
    private ImageReader lecteurImage;
    private final Activity ACTIVITE;
    private final Context CONTEXT;
    private Size previewSize;
    private CameraDevice.StateCallback etatCallback;
    private CameraDevice cameraDevice;
    private CameraCaptureSession previewSession;
    private String idCamera;

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Hard ceiling on the preview size, applied after it is clamped to the display size, so large
     * screens still get at most 1920x1080.
     */
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;

    private Handler bgHandler;
    private HandlerThread bgThread;


    /**
     * The listener is attached before isAvailable is checked, so the camera is opened on one path
     * or the other. The permission request is asynchronous and does not block construction, so the
     * first open can fail until the user grants it.
     */
    public Camera79(Activity activite, TextureView textureView) {
        auditeurSurfaceTexture = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAGLOG, "onSurfaceTextureAvailable().....: width="+width+" -> height="+height);
                ouvreCamera(width,  height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.d(TAGLOG, "onSurfaceTextureSizeChanged().....: width="+width+" / height="+height);
                // Only the view transform is recomputed on resize; the chosen camera and
                // previewSize stay as they were.
                redimensionner(width,  height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Log.d(TAGLOG, "onSurfaceTextureDestroyed().....");
                // Returning true tells TextureView it may release the SurfaceTexture itself once
                // the camera is closed.
                fermerCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };

        // onOpened stores the device before demarrerCamera runs, because that method returns at
        // once while cameraDevice is null. A disconnect or an error closes everything and does not
        // reopen.
        etatCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                Log.d(TAGLOG, "etatCallback() -> onOpened().....");
                cameraDevice = camera;
                demarrerCamera();
            }
            @Override
            public void onDisconnected(CameraDevice camera) { Log.d(TAGLOG, "etatCallback() -> onDisconnected().....");
                fermerCamera(); }
            @Override
            public void onError(CameraDevice camera, int error) { Log.d(TAGLOG, "etatCallback() -> onError().....");
                fermerCamera(); }
        };

        ACTIVITE =    activite;
        CONTEXT = activite.getApplicationContext();
        verifierPermissionCamera();
        vueTexture = textureView;
        vueTexture.setSurfaceTextureListener(auditeurSurfaceTexture);
        // If the texture is already ready, its listener's onSurfaceTextureAvailable would never
        // fire, so the camera is opened right away.
        if (vueTexture.isAvailable()) {
            ouvreCamera(vueTexture.getWidth(), vueTexture.getHeight());
        }
    }

    /**
     * setUpCameraOutputs must run first: it sets previewSize, which redimensionner needs, and
     * idCamera, which openCamera needs. If no camera was chosen, the open fails inside the try and
     * is only logged.
     */
    private void ouvreCamera(int width, int height) {
        Log.d(TAGLOG, "ouvreCamera() -> width="+width+" / height="+height);
        CameraManager manager = setUpCameraOutputs(width, height);
        redimensionner(width, height);
        try {
            manager.openCamera(idCamera, etatCallback, bgHandler);
        } catch (Exception e) {
            Log.d(TAGLOG, "openCamera() -> Exception=" + e.getMessage());
        }
    }

    /**
     * Closes the session, then the device, then the reader. The session and reader references are
     * cleared, but cameraDevice keeps pointing at the closed device.
     */
    private void fermerCamera() {
        if(previewSession != null) previewSession.close();
        if (cameraDevice != null) cameraDevice.close();
        if (lecteurImage != null) lecteurImage.close();
        previewSession = null;
        lecteurImage = null;
        Log.d(TAGLOG, "fermerCamera().....");
    }

    /**
     * Each shot creates its own MediaPlayer, so this releases it once the sound finishes instead
     * of leaving the player alive.
     */
    private void libererALaFin(MediaPlayer mplayer) {
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }

    /**
     * Runs from onOpened. It quits quietly unless the device, an available texture and previewSize
     * are all present.
     */
    private void demarrerCamera() {
        Log.d(TAGLOG, "demarrerCamera()....");
        try {
            if (cameraDevice == null || !vueTexture.isAvailable() || previewSize == null) return;
            SurfaceTexture surfaceTexture = vueTexture.getSurfaceTexture();
            if (surfaceTexture == null) return;

            // Sets the texture buffer to previewSize so the camera fills it at that size, which is
            // the size redimensionner assumes when it builds the transform.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(surfaceTexture);
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);

            // The session is set up with both the preview surface and the ImageReader surface, but
            // the repeating request only targets the preview; snapshots come from the view, not
            // the reader.
            cameraDevice.createCaptureSession(Arrays.asList(surface, lecteurImage.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The device may have been closed and cleared while the session was being
                    // configured; in that case the session is not used.
                    if (cameraDevice == null) return;
                    previewSession = cameraCaptureSession;

                    try {
                        // Continuous-picture autofocus is set on every frame of the repeating
                        // request, so the preview keeps refocusing without a trigger.
                        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        previewRequest = previewBuilder.build();
                        previewSession.setRepeatingRequest(previewRequest, null, bgHandler);
                    } catch (CameraAccessException e) {
                        Log.d(TAGLOG, "demarrerCamera() -> CameraAccessException="+e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

                }
            }, null);
        } catch (Exception e) {
            Log.d(TAGLOG, "demarrerCamera() -> Exception="+e.getMessage());
        }
    }

    /**
     * Walks the camera ids in the order CameraManager reports them and settles on the first one
     * that is not front-facing and has a configuration map. It returns the manager even when
     * nothing matched or an exception was logged; in that case idCamera and previewSize are left
     * as they were.
     */
    private CameraManager setUpCameraOutputs(int width, int height) {
        CameraManager manager = (CameraManager) CONTEXT.getSystemService(Context.CAMERA_SERVICE);

        try {
            for (String cameraId : manager.getCameraIdList()) {

                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                // Ignorer la caméra de face
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // The largest JPEG output by area sizes the ImageReader and also serves as the
                // aspect ratio every preview size must match.
                Size laGrandeur = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());
                lecteurImage = ImageReader.newInstance(laGrandeur.getWidth(), laGrandeur.getHeight(), ImageFormat.JPEG, 1);
                lecteurImage.setOnImageAvailableListener(null, bgHandler);

                // Obtenir la dimension de l'affichage
                Point displaySize = new Point();
                ACTIVITE.getWindowManager().getDefaultDisplay().getSize(displaySize);

                // The requested view size is clamped first to the display and then to 1920x1080.
                // For example, a 1080x1920 view on a 1080x1920 display gives width min(1080, 1080,
                // 1920) = 1080 and height min(1920, 1920, 1080) = 1080.
                int rotatedPreviewWidth = width;
                int rotatedPreviewHeight = height;
                int maxPreviewWidth = displaySize.x;
                int maxPreviewHeight = displaySize.y;

                if (rotatedPreviewWidth > maxPreviewWidth) {
                    rotatedPreviewWidth = maxPreviewWidth;
                }

                if (rotatedPreviewHeight > maxPreviewHeight) {
                    rotatedPreviewHeight = maxPreviewHeight;
                }

                if (rotatedPreviewWidth > MAX_WIDTH) {
                    rotatedPreviewWidth = MAX_WIDTH;
                }

                if (rotatedPreviewHeight > MAX_HEIGHT) {
                    rotatedPreviewHeight = MAX_HEIGHT;
                }

                // The clamped values become the upper bounds, while the unclamped width and height
                // are the minimum the preview should reach.
                previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, rotatedPreviewWidth, rotatedPreviewHeight, laGrandeur);
                idCamera = cameraId;
                return manager;
            }
        } catch (CameraAccessException e) {
            Log.d(TAGLOG, "setUpCameraOutputs( -> CameraAccessException="+e.getMessage());
        } catch (NullPointerException e) {
            Log.d(TAGLOG, "setUpCameraOutputs( -> NullPointerException="+e.getMessage());
        }
        return manager;
    }

    /**
     * Keeps only sizes within the bounds that have the aspect ratio's shape. It returns the
     * smallest one that covers the view, or else the largest one that doesn't. Example: aspect
     * 4000x3000 and bounds 1080x1080. 1440x1080 is too wide; 1024x768 and 640x480 match 4:3 but
     * are smaller than a 1080x1920 view, so the larger one, 1024x768, is returned.
     */
    private static Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        // Collecter les résolutions qui sont assez grandes
        List<Size> bigEnough = new ArrayList<>();
        // Collecter les résolutions plus petites que la surface d'affichage
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();

        for (Size option : choices) {
            // The ratio test uses integer division and exact equality. With 4000x3000, 1920 * 3000
            // / 4000 = 1440, so 1920x1080 is rejected.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Plus petite des assez grandes, sinon la plus grande des autres
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            Log.d("Camera79", "chooseOptimalSize() -> Couldn't find any suitable preview size..");
            // When nothing matches, the first size the camera listed is used, without regard to
            // bounds or aspect ratio.
            return choices[0];
        }
    }

    /**
     * Builds the TextureView matrix so the preview buffer fits and turns with the display. It does
     * nothing until previewSize is known.
     */
    private void redimensionner(int viewWidth, int viewHeight) {
        if (vueTexture == null || previewSize == null) return;
        int rotation = ACTIVITE.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped here because, at 90 or 270 degrees, the buffer's long side
        // lies across the view.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centreX = viewRect.centerX();
        float centreY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centreX - bufferRect.centerX(), centreY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Takes the larger of the two ratios so the view is filled and the overflow is
            // cropped. A 1920x1080 view with a 1440x1080 preview gives max(1080/1080, 1920/1440) =
            // 1.333.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centreX, centreY);
            // With ROTATION_90 (value 1) this rotates by 90 * (1 - 2) = -90 degrees; with
            // ROTATION_270 (value 3) it rotates by +90.
            matrix.postRotate(90 * (rotation - 2), centreX, centreY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centreX, centreY);
        }
        vueTexture.setTransform(matrix);
    }

    /**
     * Grabs the view's current frame and returns it as a single-line Base64 JPEG at quality 60, or
     * an empty string when no device or texture is ready. It plays the R.raw.photo sound, then
     * closes the camera, so the preview stops after one capture.
     */
    public String getBase64Img() {
        String laPhotoEnBase64="";
        if (cameraDevice == null || vueTexture == null || !vueTexture.isAvailable()) return laPhotoEnBase64;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Bitmap lapoto =  this.vueTexture.getBitmap();
        lapoto.compress(Bitmap.CompressFormat.JPEG,60,outputStream);
        laPhotoEnBase64 = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        // The bitmap is only needed for compressing, so it is recycled right after encoding.
        lapoto.recycle();

        MediaPlayer mplayer = MediaPlayer.create(CONTEXT, R.raw.photo);
        libererALaFin(mplayer);
        mplayer.start();

        fermerCamera();
        return laPhotoEnBase64;
    }

    /**
     * Saves the view's current frame as a JPEG at quality 80 under external storage, in repertoire
     * when it is given. Unlike getBase64Img, it leaves the camera running.
     */
    public boolean prendrePhoto(String repertoire, String nomFichier) {
        boolean reussite = false;
        if (cameraDevice == null || vueTexture == null || !vueTexture.isAvailable()) return false;
        String cheminFichier = null;
        Outils leOutil = new Outils();
        if (repertoire != null && !repertoire.isEmpty()) {
            leOutil.creerRepertoire(1, repertoire);
            cheminFichier = new File(Environment.getExternalStorageDirectory(), repertoire).getPath();
        } else cheminFichier = Environment.getExternalStorageDirectory().getPath();
        // When no name is given, the file is named "img" followed by the value of getNonFileDate,
        // then ".jpg".
        if (nomFichier == null || nomFichier.isEmpty()) nomFichier = "img"+ leOutil.getNonFileDate() +".jpg";
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Bitmap lapoto =  this.vueTexture.getBitmap();
        lapoto.compress(Bitmap.CompressFormat.JPEG,80,outputStream);
        byte [] myArray = outputStream.toByteArray();
        File file = new File(File.separator + cheminFichier + File.separator + nomFichier);
        try {
            try (OutputStream fichierSortant = new FileOutputStream(file)) {
                fichierSortant.write(myArray);
            }
            // Success is judged by checking that the file exists after the stream closes, not by
            // the write alone. The shutter sound plays only in that case, and any exception leaves
            // the result false.
            reussite = leOutil.existeFichier(cheminFichier + File.separator + nomFichier);
            if (reussite) {
                MediaPlayer mplayer = MediaPlayer.create(CONTEXT, R.raw.photo);
                libererALaFin(mplayer);
                mplayer.start();
            }
        } catch (Exception e) {
            Log.d(TAGLOG, "prendrePhoto() -> Exception="+e.getMessage());
        }
        return reussite;
    }

    /**
     * When the permission is already granted, nothing happens. Otherwise the request goes to the
     * activity, and the answer comes back through its permission callback, not here.
     */
    public void verifierPermissionCamera() {
        int permission = ActivityCompat.checkSelfPermission(CONTEXT, Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ACTIVITE, new String[]{android.Manifest.permission.CAMERA}, 9766);
        }
    }

    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The products are computed as long so that large sizes cannot overflow int. signum
            // reduces the difference to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
