package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the camera preview view (com.google.android.cameraview), which is a device: no
 * camera here. It draws the card mark in its middle, and a picture is a plain JPEG as large as
 * the view with the mark area in another colour. Only the members this app calls.
 */
public class CameraView extends View {

    public abstract static class Callback {

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private final Paint markPaint = new Paint();
    private boolean opened;
    private int flash;
    private int facing;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        markPaint.setColor(Color.WHITE);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(4);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void start() {
        opened = true;
        for (Callback callback : callbacks) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (opened) {
            opened = false;
            for (Callback callback : callbacks) {
                callback.onCameraClosed(this);
            }
        }
    }

    public boolean isCameraOpened() {
        return opened;
    }

    /**
     * Does nothing while the camera is not open.
     */
    public void takePicture() {
        // Returns quietly while the camera is closed, whereas the library's camera throws
        // IllegalStateException when takePicture comes before start.
        if (!opened || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap picture = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(markRect(), paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        picture.recycle();
        byte[] data = out.toByteArray();
        for (Callback callback : callbacks) {
            callback.onPictureTaken(this, data);
        }
    }

    /**
     * The mode is only stored, as there is no camera here, whereas the library's view hands the
     * flash mode to the open camera.
     */
    public void setFlash(int flash) {
        this.flash = flash;
    }

    public int getFlash() {
        return flash;
    }

    /**
     * The value is only stored here, whereas the library's view switches to the camera facing that
     * way.
     */
    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public int getMarkViewWidth() {
        return markRect().width();
    }

    public int getMarkViewHeight() {
        return markRect().height();
    }

    /**
     * A 100:63 card, centred, its long side along the view's long side (the caller turns a
     * portrait picture a quarter round), 80% of the view's width and inside the view.
     */
    private Rect markRect() {
        int width = getWidth();
        int height = getHeight();
        float heightPerWidth = height > width ? 100f / 63 : 63f / 100;
        int markWidth = (int) (width * 0.8f);
        int markHeight = (int) (markWidth * heightPerWidth);
        if (markHeight > height * 0.8f) {
            markHeight = (int) (height * 0.8f);
            markWidth = (int) (markHeight / heightPerWidth);
        }
        int left = (width - markWidth) / 2;
        int top = (height - markHeight) / 2;
        return new Rect(left, top, left + markWidth, top + markHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(markRect(), markPaint);
    }
}
