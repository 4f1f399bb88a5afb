package com.calbefen.m_calbefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

/**
 * Drawing pad that keeps finger strokes in one Path. swEtat is 0 when empty or cleared, 1 once a
 * stroke has started, and 2 after getSignature succeeds.
 */
public class Signature extends View {
    private Paint mBrosse;
    private Path mChemin;
    private float mX, mY;
    private static final float TOLERANCE = 1;
    private Canvas mCanvas = null;
    private Bitmap mBitmap;
    private String signature64; //signature encodée en Base64
    private Context contexte;
    private int swEtat; //0=pas encore d'item à signer, 1=Items à signer, 2=fait

    // variables pour getSignature():
    private ByteArrayOutputStream byteSignature;
    private byte[] byteArray;

    private final String TAGLOG = "Signature";

    public Signature(Context context, AttributeSet attrs) {
        super(context, attrs);
        contexte = context;
        swEtat = 0;
        mChemin = new Path();
        mBrosse = new Paint();
        mBrosse.setAntiAlias(true); //anti-aliasing
        mBrosse.setColor(Color.RED);
        mBrosse.setStyle(Paint.Style.STROKE);
        mBrosse.setStrokeJoin(Paint.Join.ROUND);
        mBrosse.setStrokeWidth(3.5F); //épaisseur du trait à 3.5pixels.
        //fin du constructeur
    }

    @Override
    protected void onSizeChanged(int width, int height, int ancW, int ancH) {
        super.onSizeChanged(width, height, ancW, ancH);
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); //other option soit ,Bitmap.Config.RGB_565 à demi.
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mChemin, mBrosse);
    }

    public void clearToile() { //effacer toutes les traces
        swEtat = 0;
        mChemin.reset();
        invalidate();
    }

    public int getEtat() {
        return swEtat;
    }

    public String getSignature() { //générer une image de la signature et mm temps, la retourner sous une forme de String encodé en Base64
        //1-préparation
        signature64 = null;
        Log.d(TAGLOG, "[Signature] getSignature(): getWidth()=" + getWidth()+" / getHeight()="+getHeight());
        if(mBitmap == null) {
            mBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        }
        try {
            mCanvas = new Canvas(mBitmap);
            // Renders the background and the path into the bitmap. onDraw draws only the path,
            // never mBitmap.
            this.draw(mCanvas);
            byteSignature = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect here.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 90, byteSignature); //90%
            byteArray = byteSignature.toByteArray();
            // NO_WRAP gives a single line without line breaks, the same flag putSignature decodes
            // with.
            signature64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            //on ne touche pas au byteSignature...
            swEtat = 2;
        } catch (Exception e) {
            // On failure the method returns null and swEtat keeps its previous value.
            Log.d("excep", "[Signature] Exception: " + e.getMessage());
        }
        return (signature64);
    }

    public void putSignature(ImageView igmSignature, String sig64) { //décoder l'image reçue en Base64 et l'afficher dans l'ImageView
        Log.d(TAGLOG, "[Signature] putSignature(): getWidth()=" + getWidth()+" / getHeight()="+getHeight());
        Bitmap bitmap = null;
        byte[] encodeByte = Base64.decode(sig64, Base64.NO_WRAP);
        // If the bytes are not an image, this is null and the ImageView ends up empty.
        bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        mBitmap = bitmap;
        igmSignature.setImageBitmap(mBitmap);
    }

    //Début events tactiles
    private void startTouch(float x, float y) {
        mChemin.moveTo(x, y);
        // A moveTo alone draws nothing, so this one-pixel segment makes a tap without movement
        // still leave a visible dot.
        mChemin.lineTo(x + 1, y - 1); //pour créer un mini-carré qui est le frottement du crayon...
        mX = x;
        mY = y;
        swEtat = 1; //ds le fond, 1 reste une valeur intermediate
    }

    private void moveTouch(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // A move under one pixel on both axes is dropped, and mX, mY stay on the last accepted
        // point.
        if (dx >= TOLERANCE || dy >= TOLERANCE) {
            // The control point is the last accepted point and the curve ends at the midpoint,
            // which rounds corners. From (10,10) to (14,12) the curve ends at (12,11).
            mChemin.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void upTouch() {
        // The last curve stops at a midpoint, so this line reaches the last accepted point.
        mChemin.lineTo(mX, mY); //relève le doigt, on l'arrête....
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // getAction() keeps the pointer index bits, so the POINTER cases match only for pointer
        // index 0. x and y are always the position of pointer 0, whichever finger moved.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                moveTouch(x, y);
                break;
            case MotionEvent.ACTION_UP:
                upTouch();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startTouch(x, y);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                upTouch();
                break;
        } //end switch
        invalidate(); //un "refresh" à tous les "frames". Pour faire jouer onDraw
        // Returning true keeps the MOVE and UP events of this gesture coming to this view.
        return true;
    } //fin public boolean onTouchEvent(MotionEvent event)

} //end class Signature
