package com.calbefen.m_calbefen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Links a barcode detector and camera to a SurfaceView, and writes each first decoded value into
 * an EditText.
 */
public class LecteurCodesQR {

    // Va être passé comme un paramètre du controller de l'application
    private final Activity ACTIVITE;
    // Va être passé comme un paramètre du controller de l'application
    private final Context CONTEXTE;

    // Surface sur laquelle la camera des codes Qr va apparaître dans l'activité appelé
    private final SurfaceView surfaceView;

    // Va contenir tout le texte lu par le lecteur
    private final EditText texteLu;

    // Détecteur qui interprétera le texte lu et affectera strCodeLu
    private BarcodeDetector detecteurCodeBarres;

    // Contient le code lu
    private String strCodeLu = "";

    // Tag de messages de debugage
    private final String TAGLOG = LecteurCodesQR.class.getSimpleName();

    // Une source qui contrôlera le détecteur de codes qr
    private CameraSource cameraSource;

    // C'est l'émetteur du son lors d'un code Qr lu
    private ToneGenerator toneCam;

    //*****************************************************************************************
    // Constructeur qui initilise le surfaceView et initialise le détecteur et les sources
    //*****************************************************************************************
    public LecteurCodesQR(Activity activite, SurfaceView surfaceView, EditText texteLu) {
        Log.d(TAGLOG, "LecteurCodesQR(0)...");
        this.ACTIVITE = activite;
        // The application context is used for the detector and camera. The activity is kept only
        // for the permission request.
        this.CONTEXTE = activite.getApplicationContext();
        this.surfaceView = surfaceView;
        this.texteLu = texteLu;
        // The field is emptied at start so an old value is not taken for a new read.
        this.texteLu.setText("");
        this.initialiserDetecteurEtSources();
    }

    //*****************************************************************************************
    // Libérer la caméra
    //*****************************************************************************************
    public void liberationCamera() {
        // Both release and stop need the constructor to have built cameraSource.
        cameraSource.release();
    }

    //*****************************************************************************************
    // Arrêter la caméra
    //*****************************************************************************************
    public void arreteCamera() {
        cameraSource.stop();
    }

    //*****************************************************************************************
    // Installer notre objet surfaceView sur la camera du device et initialiser le détecteur et les sources
    //*****************************************************************************************
    private void initialiserDetecteurEtSources() {

        // ALL_FORMATS accepts any barcode type, not only QR. The 1920x1080 preview is a request;
        // the camera may use another supported size. The tone plays at volume 100 on the music
        // stream.
        Log.d(TAGLOG, "initialiserDetecteurEtSources(0)...");

        // Installer son émetteur
        toneCam = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

        // Instantier notre lecteur
        detecteurCodeBarres = new BarcodeDetector.Builder(CONTEXTE)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // Instantier la source qui va contrôler le détecteur de Codes Qr
        cameraSource = new CameraSource.Builder(CONTEXTE, detecteurCodeBarres)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        // Instantiation du changement d'état de la caméra du device installée dans notre surfaceView
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAGLOG, "initialiseDetectorsAndSources(): surfaceCreated()...");
                // The camera is started each time the surface is created and stopped when it is
                // destroyed.
                verifierPermissionCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAGLOG, "initialiseDetectorsAndSources(): surfaceChanged() -> format=" + format +
                        " -> width=" + width + " -> height=" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAGLOG, "initialiseDetectorsAndSources(): surfaceDestroyed()...");
                // This uses stop rather than release, so a recreated surface can start the same
                // source again.
                cameraSource.stop();
            }
        });

        //Lors d'un code Qr lu...
        detecteurCodeBarres.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {
                Log.d(TAGLOG, "initialiseDetectorsAndSources(): release()...Pour éviter les fuites de mémoire, le scanner de codes-barres a été arrêté");
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detectitems) {

                Log.d(TAGLOG, "initialiseDetectorsAndSources(): receiveDetections()...");
                // On obtient le Array de codes lus
                final SparseArray<Barcode> barcodes = detectitems.getDetectedItems();
                // Detections arrive off the UI thread, so the beep and text update are posted to
                // the view's thread.
                if (barcodes != null && barcodes.size() != 0) {
                    // On met à jour le texteLu qui va contenir ce code lu, s'il y en a un...
                    texteLu.post(new Runnable() {
                        // Only the first detected barcode is used. Each frame that still holds a
                        // code beeps for 150 ms and rewrites the text.
                        @Override
                        public void run() {
                            // On joue notre son propre
                            toneCam.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                            // On affecte notre code Qr lu locale
                            strCodeLu = barcodes.valueAt(0).displayValue;
                            Log.d(TAGLOG, "initialiseDetectorsAndSources(): receiveDetections() -> run(): strCodeLu=" + strCodeLu);
                            // On affecte le texte lu final
                            texteLu.setText(strCodeLu);
                        }
                    });
                }
            }
        });
    }

    //*******************************************************************
    // obtenir la permission d'utilisation de la camera du device
    //******************************************************************
    private void verifierPermissionCamera() {

        // Tag de messages de debugage
        Log.d(TAGLOG, "verifierPermissionCamera(0)...");

        // start() is called only when the permission is already granted; otherwise the permission
        // is requested and the camera is not started. Only IOException is caught here.
        try {
            // utiliser la camera
            if (ActivityCompat.checkSelfPermission(CONTEXTE, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // 9766 is the request code returned to the activity with the permission result.
                ActivityCompat.requestPermissions(ACTIVITE,
                        new String[]{Manifest.permission.CAMERA}, 9766);
                return;
            }

            // Démarrer la caméra
            cameraSource.start(surfaceView.getHolder());

        } catch (IOException ioe) {
            // On IOException the camera stays off; the error is only logged.
            Log.d(TAGLOG, "verifierPermissionCamera(): IOException=" + ioe.getLocalizedMessage());
        }
    }


}
