/*
 * Robolectric tests for CameraActivity and PreviewActivity. They cover taking a marked shot from
 * the add screen, the preview's turn, confirm and close controls, the two camera-permission denial
 * paths, and the flash and facing menu. The flow under test: add starts the camera for a result;
 * the camera saves to temp_20 and starts the preview with FORWARD_RESULT, then finishes; the
 * preview's answer reaches add under the camera request. Helpers come from AddCardActivityTest.
 */
package me.pqpo.cardmanger.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import com.google.android.cameraview.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;

import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.TestSupport;

import static android.Manifest.permission.CAMERA;
import static me.pqpo.cardmanger.ui.AddCardActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** Camera and its preview. */
public class CameraActivityTest {

    @Test
    public void takesMarkedPartAndPreviewAnswersCaller() throws Exception {
        // Granting CAMERA before the activity is built means it opens the camera instead of
        // requesting permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        add.findViewById(R.id.btn_add).performClick();
        // Item 0 of the picture-source dialog starts the camera.
        chooseItem(0);
        Intent shoot = shadowOf(add).getNextStartedActivity();
        // leaving for another app and coming back starts the camera again
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shoot).setup()
                .pause().stop().restart().start().resume().get();
        CameraView view = camera.findViewById(R.id.cameraView);
        // Taking the shot ends with the camera finishing, so waiting for isFinishing also waits
        // for the file to be written.
        camera.findViewById(R.id.fab_take).performClick();
        TestSupport.waitUntil(camera::isFinishing);

        Intent show = shadowOf(camera).getNextStartedActivity();
        File temp = new File(camera.getExternalCacheDir(), "temp_20");
        assertEquals(Uri.fromFile(temp), show.getData());
        // Without this flag the preview's result would go to the camera, which has already
        // finished.
        assertTrue((show.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // the view is portrait: the upright mark comes out turned a quarter, all in the mark's grey
        Bitmap shot = BitmapFactory.decodeFile(temp.getPath());
        assertEquals(view.getMarkViewHeight(), shot.getWidth());
        assertEquals(view.getMarkViewWidth(), shot.getHeight());
        assertTrue(Color.red(shot.getPixel(1, 1)) > 0x99);
        assertTrue(Color.red(shot.getPixel(shot.getWidth() - 2, shot.getHeight() - 2)) > 0x99);

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, show).setup().get();
        preview.findViewById(R.id.btn_ok).performClick();
        TestSupport.waitUntil(preview::isFinishing);
        // FORWARD_RESULT: the preview answers the screen that opened the camera
        shadowOf(add).receiveResult(shoot, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // Add shows the shot at its full width once the forwarded result arrives.
        assertEquals(shot.getWidth(), ((ImageView) add.findViewById(R.id.iv_positive)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void deniedCameraClosesOrOffersSettings() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // When a rationale is due, denial shows a toast and closes the camera. When it is not,
        // denial offers a dialog that leads to the app's settings.
        pm.setShouldShowRequestPermissionRationale(CAMERA, true);
        CameraActivity camera = deny();
        assertEquals("请开启相机权限", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());

        pm.setShouldShowRequestPermissionRationale(CAMERA, false);
        camera = deny();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent settings = shadowOf(camera).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals(Uri.parse("package:me.pqpo.cardmanger"), settings.getData());
        assertTrue(camera.isFinishing());
    }

    /**
     * Builds the camera without the permission, so it requests CAMERA, then replies denied using
     * the request's own code. Clearing started activities means the next getNextStartedActivity
     * sees only what the denial path starts.
     */
    private static CameraActivity deny() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(camera).clearNextStartedActivities();
        idle(100);
        return camera;
    }

    @Test
    public void flashMenuCyclesAutoOffOnAndCameraSwitches() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraView view = camera.findViewById(R.id.cameraView);
        Menu menu = ((Toolbar) camera.findViewById(R.id.toolbar_camera)).getMenu();
        // Each row gives the getFlash value, title string and icon expected after one more press.
        // Starting from auto, presses cycle through off, then on, then back to auto.
        int[][] steps = {{0, R.string.flash_off, R.drawable.ic_flash_off},
                {1, R.string.flash_on, R.drawable.ic_flash_on}, {3, R.string.flash_auto, R.drawable.ic_flash_auto}};
        for (int[] step : steps) {
            menu.performIdentifierAction(R.id.switch_flash, 0);
            assertEquals(step[0], view.getFlash());
            assertEquals(camera.getString(step[1]), menu.findItem(R.id.switch_flash).getTitle().toString());
            assertEquals(step[2], shadowOf(menu.findItem(R.id.switch_flash).getIcon()).getCreatedFromResId());
        }
        menu.performIdentifierAction(R.id.switch_camera, 0);
        // The switch-camera item toggles facing between 1 and 0.
        assertEquals(1, view.getFacing());
        menu.performIdentifierAction(R.id.switch_camera, 0);
        assertEquals(0, view.getFacing());
    }

    @Test
    public void turnedPictureIsSavedAndReturned() throws Exception {
        // 200 × 126 blue with the left 100 px red. The turn button rotates the preview 180°, and
        // confirming writes the turned picture back to the same file.
        File file = picture("half", 200, 126, Color.BLUE, 100);
        PreviewActivity preview = show(file);
        preview.findViewById(R.id.btn_scale).performClick();
        idle(1000);
        assertEquals(180f, preview.findViewById(R.id.cv_preview).getRotation(), 0);
        preview.findViewById(R.id.btn_ok).performClick();
        TestSupport.waitUntil(preview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(Uri.fromFile(file), shadowOf(preview).getResultIntent().getData());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(200, saved.getWidth());
        // After the 180° turn, x=10 is blue and x=190 is red: the red half has moved from left to
        // right.
        assertTrue(Color.blue(saved.getPixel(10, 63)) > 200 && Color.red(saved.getPixel(190, 63)) > 200);
    }

    @Test
    public void refusesPictureTallerThanWide() throws Exception {
        // A 100 × 200 picture is still taller than wide after a half turn, so confirm is refused
        // with a snackbar and the screen stays open.
        PreviewActivity preview = show(picture("tall", 100, 200, Color.RED, 0));
        preview.findViewById(R.id.btn_scale).performClick();
        preview.findViewById(R.id.btn_ok).performClick();
        assertEquals("请旋转图片，保持宽大于高", snackbar(preview));
        assertFalse(preview.isFinishing());
    }

    @Test
    public void closeOrBackDeletesPicture() throws Exception {
        File closed = picture("closed", 200, 126, Color.RED, 0);
        show(closed).findViewById(R.id.btn_close).performClick();
        assertFalse(closed.exists());
        File backed = picture("backed", 200, 126, Color.RED, 0);
        PreviewActivity preview = show(backed);
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        assertFalse(backed.exists());
    }

    private static PreviewActivity show(File file) {
        // Opens the preview directly, with the file's Uri as the intent data, as the camera would.
        return Robolectric.buildActivity(PreviewActivity.class, new Intent().setData(Uri.fromFile(file))).setup().get();
    }
}
