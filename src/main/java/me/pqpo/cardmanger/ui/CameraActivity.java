/*
 * Takes a photo with CameraView, crops the region under the camera's mark view and hands the saved
 * JPEG to PreviewActivity. onCreate wires the shutter button to takePicture and requests the
 * camera permission, and the preview starts only once that permission is granted. onResume and
 * onPause then start and stop the preview. Each shot arrives in the callback's onPictureTaken,
 * which decodes, crops and writes the image on a background thread created on first use, then
 * posts back through mainHandler to open the preview and finish. The options menu switches the
 * camera facing and cycles three flash modes kept in parallel arrays indexed by flashIndex.
 */
package me.pqpo.cardmanger.ui;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.cameraview.CameraView;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;

import me.pqpo.cardmanger.BaseActivity;
import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.util.ImageUtils;

public class CameraActivity extends BaseActivity {

    // CameraView flash modes in the order auto, off, on
    private static final int[] flashModes = {
        3,
        0,
        1,
    };

    /**
     * Parallel to flashModes and flashTitles: one index picks the mode, its icon and its title, so
     * the three arrays must keep the same length and order.
     */
    private static final int[] flashIcons = {
        R.drawable.ic_flash_auto,
        R.drawable.ic_flash_off,
        R.drawable.ic_flash_on,
    };

    private static final int[] flashTitles = {
        R.string.flash_auto,
        R.string.flash_off,
        R.string.flash_on,
    };

    CameraView cameraView;
    ImageView takeButton;

    /**
     * Index into the three flash arrays. It starts at 0, which matches the mode 3 that onCreate
     * sets, and cycles 0, 1, 2, 0.
     */
    private int flashIndex;
    /**
     * Stays 20 unless the starting intent carries a request_code extra. It only names the temp
     * file, for example temp_20 in the external cache dir.
     */
    private int requestCode = 20;

    private Handler backgroundHandler;
    private Handler mainHandler;

    /**
     * Creates the HandlerThread and its Handler on the first call and reuses them after that.
     * onDestroy quits the looper and clears the field, so a later call would start a new thread.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    private CameraView.Callback cameraCallback = new CameraView.Callback() {

        @Override
        public void onCameraOpened(CameraView cameraView) {
            Log.d("CameraActivity", "onCameraOpened");
        }

        @Override
        public void onPictureTaken(CameraView cameraView, final byte[] data) {
            Log.d("CameraActivity", "onPictureTaken " + data.length);
            // The view and mark sizes are copied into finals here, so the background runnable
            // works from these numbers and does not query the view.
            final int cameraWidth = cameraView.getWidth();
            final int cameraHeight = cameraView.getHeight();
            final int markWidth = cameraView.getMarkViewWidth();
            final int markHeight = cameraView.getMarkViewHeight();
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first pass only fills options.outWidth and outHeight without allocating
                    // pixels, which gives calculateInSampleSize the raw size.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inJustDecodeBounds = false;

                    // The sample size is picked from the raw bounds against a 960 by 1080 target,
                    // and the second decode below uses it.
                    options.inSampleSize = ImageUtils.calculateInSampleSize(options, 960, 1080);
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inTempStorage = new byte[16 * 1024];
                    Bitmap rawBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    // If decoding fails, rawBitmap is null and nothing is saved or opened.
                    if (rawBitmap != null) {
                        int rawWidth = rawBitmap.getWidth();
                        int rawHeight = rawBitmap.getHeight();
                        // The ratios map view pixels to bitmap pixels. Example: a 1080x1920 view,
                        // a 960x600 mark and a 540x960 bitmap give ratios of 0.5 and 0.5, left =
                        // 60*0.5 = 30, top = 660*0.5 = 330, and a crop of 480x300.
                        float widthRatio = rawWidth * 1.0f / cameraWidth;
                        float heightRatio = rawHeight * 1.0f / cameraHeight;
                        // crop the area under the mark view, scaled to the decoded bitmap
                        int left = (int) ((cameraWidth - markWidth) / 2 * widthRatio);
                        int top = (int) ((cameraHeight - markHeight) / 2 * heightRatio);
                        Matrix matrix = new Matrix();
                        // A portrait bitmap is rotated by -90 degrees about its centre, and
                        // createBitmap applies the matrix to the cropped region. So the 480x300
                        // crop in the example comes out as 300x480.
                        if (rawWidth < rawHeight) {
                            matrix.setRotate(-90f, rawBitmap.getWidth() / 2f, rawBitmap.getHeight() / 2f);
                        }
                        Bitmap resultBitmap = Bitmap.createBitmap(rawBitmap, left, top, (int) (markWidth * widthRatio),
                            (int) (markHeight * heightRatio), matrix, true);
                        rawBitmap.recycle();
                        final File file = new File(getExternalCacheDir(), "temp_" + requestCode);
                        // Navigation happens only when saveBitmap reports success. Otherwise the
                        // camera screen stays as it is and shows no message.
                        if (ImageUtils.saveBitmap(file, resultBitmap, Bitmap.CompressFormat.JPEG, 80)) {
                            // Navigation is posted back to the main thread. onDestroy removes
                            // pending callbacks from mainHandler, and a decode that ends after the
                            // user has left starts nothing.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    Intent intent = new Intent(CameraActivity.this, PreviewActivity.class);
                                    // With FORWARD_RESULT, the result that PreviewActivity sets
                                    // goes to whoever started this activity, which lets this one
                                    // finish right after starting it.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    intent.setData(Uri.fromFile(file));
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }
                }
            });
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            Log.d("CameraActivity", "onCameraClosed");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        cameraView = findViewById(R.id.cameraView);
        // The callback is registered before any picture can be taken, because onPictureTaken is
        // the only path to the preview screen.
        cameraView.addCallback(cameraCallback);
        takeButton = findViewById(R.id.fab_take);
        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraView.takePicture();
            }
        });
        // Mode 3 is flashModes[0], so the camera starts in step with flashIndex 0, and the first
        // menu press moves to index 1.
        cameraView.setFlash(3);
        // Created in onCreate on the main thread, so it posts to the main looper. It exists before
        // the permission request and before any shot.
        mainHandler = new Handler();
        Toolbar toolbar = findViewById(R.id.toolbar_camera);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
        requestCode = getIntent().getIntExtra("request_code", requestCode);
        // The camera permission result takes three branches: permission.granted calls cameraView.start(),
        // permission.shouldShowRequestPermissionRationale shows a toast and finishes, and anything else offers the settings dialog.
        new RxPermissions(this).requestEach(Manifest.permission.CAMERA)
            .subscribe(new Observer<Permission>() {
                @Override
                public void onNext(Permission permission) {
                    if (permission.granted) {
                        cameraView.start();
                    } else if (permission.shouldShowRequestPermissionRationale){
                        ToastUtils.showShort("请开启相机权限");
                        finish();
                    } else {
                        new AlertDialog.Builder(CameraActivity.this)
                            .setTitle("提示")
                            .setMessage("请前往设置页面开启相机权限（应用信息-权限-相机权限）")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    // Opens this app's system details page and then finishes, so
                                    // the user has to reopen the camera screen after changing the
                                    // permission.
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .create()
                            .show();
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onSubscribe(Disposable disposable) {

                }
            });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due run before the thread stops. Clearing the
        // field means getBackgroundHandler would build a fresh thread.
        if (backgroundHandler != null) {
            backgroundHandler.getLooper().quitSafely();
            backgroundHandler = null;
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case R.id.switch_camera:
                if (cameraView != null) {
                    int facing = cameraView.getFacing();
                    // Switches between facing values 1 and 0. Any value other than 1 becomes 1.
                    cameraView.setFacing(facing == 1 ? 0 : 1);
                }
            break;
            case R.id.switch_flash:
                if (cameraView != null) {
                    // Advances and wraps the index, then sets the title, the icon and the camera's
                    // flash from that same index. With three modes, 2 wraps to 0.
                    flashIndex = (flashIndex + 1) % flashModes.length;
                    item.setTitle(flashTitles[flashIndex]);
                    item.setIcon(flashIcons[flashIndex]);
                    cameraView.setFlash(flashModes[flashIndex]);
                }
            break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stopped the camera: coming back starts it again once the permission is granted.
        if (!cameraView.isCameraOpened() && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            cameraView.start();
        }
    }

    @Override
    protected void onPause() {
        // The camera is stopped before super.onPause while the activity leaves the foreground, and
        // onResume starts it again.
        cameraView.stop();
        super.onPause();
    }

}
