/*
 * Shows one image file full screen under a custom action bar with the sender's name and date.
 * onCreate reads the file path from the intent's "BUNDLE_IMAGE_EXTRAS" bundle, decodes it and sets
 * it on the ImageView, falling back to a placeholder on failure. A missing file also opens a
 * blocking dialog whose button closes the activity. setupActionBar then reads the same bundle
 * again for the name and date texts.
 */
package com.alvifen.messagingapp;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageShowActivity extends android.support.v7.app.AppCompatActivity {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);

        imageView = (ImageView) findViewById(R.id.ivImageShow);
        // Lets the view resize its bounds to keep the bitmap's aspect ratio.
        imageView.setAdjustViewBounds(true);

        // The starting intent must carry this bundle with "EXTRA_IMAGE"; if the bundle is absent,
        // getString throws, and a null path makes new File throw.
        Bundle bundle = getIntent().getBundleExtra("BUNDLE_IMAGE_EXTRAS");
        String imagePath = bundle.getString("EXTRA_IMAGE");

        Uri imageUri = Uri.fromFile(new File(imagePath));

        try {
            // Decodes the whole file into memory at full resolution.
            Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            imageView.setImageBitmap(imageBitmap);
        } catch (final FileNotFoundException e) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.photo_not_found));
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.image_not_found_dialog);
            // Back presses and outside taps cannot dismiss the dialog, so the button is the only
            // way out, and it also finishes the activity.
            dialog.setCancelable(false);

            Button btnCancel = (Button) dialog.findViewById(R.id.imageNotFoundCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    ImageShowActivity.this.finish();
                }
            });

            dialog.show();
        } catch (IOException e) {
            e.printStackTrace();
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.photo_not_found));
        }

        // Runs whether or not the image loaded, including while the not-found dialog is showing.
        setupActionBar();
    }

    private void setupActionBar() {
        // Passing only DISPLAY_SHOW_CUSTOM hides the default title and home options so only the
        // inflated custom view appears.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_image_show);

        TextView tvName = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvImageShowActionBarName),
                tvDate = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvImageShowActionBarDate);

        ImageView ivBack = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ivImageShowActionBarBack),
                ivOther = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ivImageShowActionBarOther);

        Bundle bundle = getIntent().getBundleExtra("BUNDLE_IMAGE_EXTRAS");

        tvName.setText(bundle.getString("EXTRA_IMAGE_SENT_NAME"));
        tvDate.setText(bundle.getString("EXTRA_IMAGE_DATE"));

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the normal back handling, so the arrow behaves like the system back
                // button.
                ImageShowActivity.this.onBackPressed();
            }
        });
    }
}
