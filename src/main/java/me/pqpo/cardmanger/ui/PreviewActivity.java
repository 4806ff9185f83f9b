/*
 * Shows a captured card image, lets the user flip it in 180-degree steps, and returns the image
 * file as the result. The file path comes from the intent's data Uri, and the screen finishes at
 * once if the file is absent. Flipping only animates the card view until OK is pressed. At that
 * point a nonzero rotation is applied to the bitmap in a Completable and written back over the
 * same file, and then returnResult sends the file's Uri with RESULT_OK. Closing or pressing back
 * deletes the file instead.
 */
package me.pqpo.cardmanger.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.blankj.utilcode.util.FileUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.io.File;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import me.pqpo.cardmanger.BaseActivity;
import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.util.ImageUtils;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {

    CardView cardView;
    ImageView imageView;
    ImageView rotateButton;
    ImageView okButton;
    ImageView closeButton;
    ViewGroup layoutRoot;

    File imageFile;
    Bitmap bitmap;

    /**
     * The running total of all flips in degrees, never reduced: 0, 180, 360, 540 and so on.
     */
    int rotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.dark_bg));
        }
        layoutRoot = findViewById(R.id.layout_preview);
        cardView = findViewById(R.id.cv_preview);
        imageView = findViewById(R.id.iv_preview);
        rotateButton = findViewById(R.id.btn_scale);
        okButton = findViewById(R.id.btn_ok);
        closeButton = findViewById(R.id.btn_close);
        rotateButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        Uri imagePath = getIntent().getData();
        if (imagePath != null) {
            imageFile = new File(imagePath.getPath());
        }

        if (imageFile == null || !imageFile.exists()) {
            finish();
            return;
        }

        // The bitmap is decoded once and used both for display and for the rotation on OK.
        bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

        // Posted so the card view has its measured width before the height is set to 0.63 of it.
        // For example, a 1000 px width gives a 630 px height.
        cardView.post(new Runnable() {
            @Override
            public void run() {
                cardView.getLayoutParams().height = (int) (cardView.getWidth() * 0.63f);
                cardView.requestLayout();
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_scale) {
            // Because the value keeps growing, each tap animates another half turn forward instead
            // of turning back.
            rotation += 180;
            cardView.animate().rotation(rotation).setDuration(500).start();
        } else if (id == R.id.btn_ok) {
            // Any positive total re-encodes the image, including 360, which looks upright. A
            // 180-degree turn keeps the width and height, so the check below fails exactly when
            // the source image is taller than wide. In that case the message appears in a Snackbar
            // and the screen stays open.
            if (rotation > 0) {
                Completable.fromAction(new Action() {
                            @Override
                            public void run() throws Exception {
                                Matrix matrix = new Matrix();
                                int w = bitmap.getWidth();
                                int h = bitmap.getHeight();
                                matrix.setRotate(rotation, w / 2f, h / 2f);
                                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                                if (rotatedBitmap.getWidth() < rotatedBitmap.getHeight()) {
                                    throw new Exception("请旋转图片，保持宽大于高");
                                }
                                // Overwrites the original file as a JPEG at quality 100, so the
                                // returned Uri points at the rotated image.
                                ImageUtils.saveBitmap(imageFile, rotatedBitmap, Bitmap.CompressFormat.JPEG, 100);
                            }
                        })
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .compose(applySchedulers())
                        .subscribe(new CompletableObserver() {

                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Snackbar.make(layoutRoot, e.getMessage(), Snackbar.LENGTH_LONG).show();
                            }

                            @Override
                            public void onComplete() {
                                returnResult(imageFile);
                            }
                        });
            } else {
                returnResult(imageFile);
            }
        } else if (id == R.id.btn_close) {
            // The file is discarded before leaving, and no result is set.
            FileUtils.deleteFile(imageFile);
            finish();
        }
    }

    private void returnResult(File result) {
        // Setting the result and finishing go through handler instead of running directly inside
        // the calling callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setData(Uri.fromFile(result));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back also deletes the file, so a cancelled preview leaves no image behind.
        super.onBackPressed();
        FileUtils.deleteFile(imageFile);
    }
}
