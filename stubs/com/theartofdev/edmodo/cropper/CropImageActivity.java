// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageActivity (not
// served). It asks for an image (ACTION_GET_CONTENT, image/*) and crops it at once with the crop
// window the options give (no interactive window): the image less the padding ratio on each side,
// narrowed to the aspect ratio, centred, when that ratio is fixed. The crop is scaled down to fit
// inside the requested size, compressed in the output format and quality to a file in the app's
// cache and returned with RESULT_OK and its Uri. An image it can't read returns
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE (204) with the error; a cancelled pick returns
// RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null && title.length() > 0) {
            setTitle(title);
        }
        // Recreated (e.g. rotated) while the picker is open: its answer still comes here.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        try {
            result.putExtra(CropImage.EXTRA_RESULT_URI, cropToFile(data.getData()));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri cropToFile(Uri source) throws IOException {
        Intent options = getIntent();

        Bitmap image;
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Failed to open image: " + source);
        }
        try {
            image = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (image == null) {
            throw new IOException("Failed to decode image: " + source);
        }

        // the crop window: the padding ratio is taken off each side
        int width = image.getWidth();
        int height = image.getHeight();
        float padding = options.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0.1f);
        float left = width * padding;
        float top = height * padding;
        float right = width - left;
        float bottom = height - top;

        // a fixed aspect ratio: the largest window of that ratio, centred in the padded one
        int aspectRatioX = options.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 1);
        int aspectRatioY = options.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 1);
        if (options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)
                && aspectRatioX > 0 && aspectRatioY > 0) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            float windowWidth = right - left;
            float windowHeight = bottom - top;
            if (windowWidth > windowHeight * ratio) {
                float newWidth = windowHeight * ratio;
                left += (windowWidth - newWidth) / 2;
                right = left + newWidth;
            } else {
                float newHeight = windowWidth / ratio;
                top += (windowHeight - newHeight) / 2;
                bottom = top + newHeight;
            }
        }

        int x = Math.round(left);
        int y = Math.round(top);
        int cropWidth = Math.max(1, Math.min(width, Math.round(right)) - x);
        int cropHeight = Math.max(1, Math.min(height, Math.round(bottom)) - y);
        Bitmap cropped = Bitmap.createBitmap(image, x, y, cropWidth, cropHeight);

        // the requested size is the largest the output may be
        int requestedWidth = options.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int requestedHeight = options.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        if (requestedWidth > 0 && requestedHeight > 0
                && (cropWidth > requestedWidth || cropHeight > requestedHeight)) {
            float scale = Math.min((float) requestedWidth / cropWidth, (float) requestedHeight / cropHeight);
            cropped = Bitmap.createScaledBitmap(cropped,
                    Math.max(1, Math.round(cropWidth * scale)),
                    Math.max(1, Math.round(cropHeight * scale)), true);
        }

        String formatName = options.getStringExtra(CropImage.EXTRA_OUTPUT_FORMAT);
        Bitmap.CompressFormat format = formatName != null
                ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
        int quality = options.getIntExtra(CropImage.EXTRA_OUTPUT_QUALITY, 90);
        String extension = format == Bitmap.CompressFormat.JPEG ? ".jpg"
                : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp";

        File output = File.createTempFile("cropped", extension, getCacheDir());
        FileOutputStream out = new FileOutputStream(output);
        try {
            if (!cropped.compress(format, quality, out)) {
                throw new IOException("Failed to write the cropped image");
            }
        } finally {
            out.close();
        }
        return Uri.fromFile(output);
    }
}
