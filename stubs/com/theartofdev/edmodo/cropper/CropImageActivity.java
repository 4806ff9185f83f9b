package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Stand-in for the image cropper's screen (com.theartofdev.edmodo.cropper), which is not served:
 * no crop frame. It asks the system for a picture, cuts the largest centred part of the asked
 * aspect ratio, scales it down to the requested size, writes it to the output file Uri and
 * returns that Uri.
 */
public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // This asks only for a content picker, whereas the library's chooser also offers
            // camera apps.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
        if (resultCode == RESULT_OK && data != null && data.getData() != null && crop(data.getData(), output)) {
            setResult(RESULT_OK, new Intent().setData(output));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean crop(Uri source, Uri output) {
        Intent options = getIntent();
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        int aspectX = options.getIntExtra(CropImage.EXTRA_ASPECT_X, bitmap.getWidth());
        int aspectY = options.getIntExtra(CropImage.EXTRA_ASPECT_Y, bitmap.getHeight());
        int width = bitmap.getWidth();
        int height = width * aspectY / aspectX;
        if (height > bitmap.getHeight()) {
            height = bitmap.getHeight();
            width = height * aspectX / aspectY;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
            (bitmap.getHeight() - height) / 2, width, height);
        int reqWidth = options.getIntExtra(CropImage.EXTRA_WIDTH, width);
        int reqHeight = options.getIntExtra(CropImage.EXTRA_HEIGHT, height);
        float scale = Math.min(reqWidth * 1f / width, reqHeight * 1f / height);
        if (scale < 1) {
            result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        }
        Bitmap.CompressFormat format = (Bitmap.CompressFormat) options.getSerializableExtra(CropImage.EXTRA_FORMAT);
        // The output is opened as a file path, so only file Uris work, whereas the library writes
        // through the ContentResolver, which also takes content Uris.
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            return result.compress(format == null ? Bitmap.CompressFormat.JPEG : format,
                options.getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
        } catch (IOException e) {
            return false;
        }
    }
}
