/*
 * Lets the user change their display name and profile photo. The launching screen passes the
 * current name and the owner id in a bundle. Editing the name swaps the display row for an edit
 * row, and pressing OK writes the trimmed name to the Users node in the Firebase database. A new
 * photo goes through a square crop screen and is uploaded to Firebase Storage, and its download
 * URL is then written to the same database record. A Base64 PNG copy of the photo is also cached
 * in shared preferences so it can be shown without a network call. Preferences named by prefsName
 * hold the theme, the cached photo, the name and a setup flag, and these keys are shared with the
 * other settings screens.
 */
package com.alvifen.messagingapp.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.alvifen.messagingapp.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProfileSettingsActivity extends AppCompatActivity {

    private ImageView profileSelectIcon;
    private ImageView editNameIcon;

    private TextView profileNameText;
    private Button okButton, cancelButton;
    private EditText nameEditText;

    private RelativeLayout displayNameLayout;
    private LinearLayout editNameLayout;

    private FirebaseDatabase database;
    private StorageReference storageReference;

    /**
     * Key for this user in every storage and database path used by the upload and save methods; it
     * is read from EXTRA_OWNER_ID.
     */
    private String ownerId;
    /**
     * Holds the cached Base64 text of the photo as read from preferences in onCreate.
     */
    private String profilePhotoPath;

    /**
     * Modal spinner shown while a cropped photo is handled; setCancelable(false) stops the back
     * key from dismissing it.
     */
    private Dialog progressDialog;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Serves both as the preferences file name and as the prefix of every key, so the theme key is
     * prefsName + ".theme".
     */
    private String prefsName = "com.alvifen.messagingapp";

    private ImageView profileImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The theme must be set before setContentView so the inflated views use it; 0, which is
        // also the default when nothing is stored, picks dark and any other value picks light.
        if(prefs.getInt(prefsName + ".theme", 0) == 0) {
            setTheme(R.style.AppTheme_DarkTheme);
        } else {
            setTheme(R.style.AppTheme_LightTheme);
        }

        setContentView(R.layout.activity_profile_settings);

        profileSelectIcon = (ImageView) findViewById(R.id.ivProfileSettingsSelect);
        editNameIcon = (ImageView) findViewById(R.id.ivProfileSettingsEditName);
        profileImageView = (ImageView) findViewById(R.id.profileSettingsProfileImage);
        profileNameText = (TextView) findViewById(R.id.ProfilesettingsProfileName);
        displayNameLayout = (RelativeLayout) findViewById(R.id.RelativeLayName);
        editNameLayout = (LinearLayout) findViewById(R.id.LinearLayEditName);
        okButton = (Button) findViewById(R.id.btProfileSettingsOk);
        cancelButton = (Button) findViewById(R.id.btProfileSettingsCancel);
        nameEditText = (EditText) findViewById(R.id.etProfileSettingsName);

        database = FirebaseDatabase.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();

        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.custom_progressbar_dialog);
        progressDialog.setCancelable(false);

        // Precondition: the launching intent must carry this bundle, or intentExtras is null and
        // the getString calls below throw.
        Bundle intentExtras = getIntent().getBundleExtra("BUNDLE_PROFILE_EXTRAS");
        profileNameText.setText(intentExtras.getString("EXTRA_NAME"));

        // check if a profile image has been stored

        if(!prefs.getString(prefsName + ".profilePhoto", "Null").equals("Null")){
            // The literal "Null" is the default that means no photo is cached; if decoding fails,
            // the null bitmap makes Glide show the fallback circle.
            profilePhotoPath = prefs.getString(prefsName + ".profilePhoto", "Null");
            showProfileImage(decodeBitmap(profilePhotoPath));
        }

        ownerId = intentExtras.getString("EXTRA_OWNER_ID");

        // Change edit name icon

        if(prefs.getInt(prefsName + ".theme", 0) == 1) {
            // Only theme 1 swaps in the light edit icon; the dark theme keeps the layout's default
            // drawable.
            editNameIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_light_24dp));
        }

        // Switches to edit mode and prefills the field with the name currently shown, so the user
        // edits it rather than retyping it.
        editNameIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hide the layout
                        displayNameLayout.setVisibility(View.GONE);
                        // Display the EditName layout
                        editNameLayout.setVisibility(View.VISIBLE);
                        // pass the display name to the EditText
                        nameEditText.setText(profileNameText.getText());
                    }
                });

        // OK always returns to display mode, but blank or whitespace-only input is dropped
        // silently, so the label and database stay as they were; input "  abc " is saved and shown
        // as "abc". The label changes at once, while the name cache in preferences changes only
        // once the write succeeds.
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // show the display name layout
                        displayNameLayout.setVisibility(View.VISIBLE);
                        // hide the editName layout
                        editNameLayout.setVisibility(View.GONE);
                        // check if the EditText is empty
                        if(!TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
                            // call the method to save the new Name
                            saveName(nameEditText.getText().toString().trim());
                            // update textview Name
                            profileNameText.setText(nameEditText.getText().toString().trim());
                        }
                    }
                });
        // Cancel edit changes
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    // Discards the edit by switching back without touching the label, the database
                    // or preferences.
                    @Override
                    public void onClick(View v) {
                        displayNameLayout.setVisibility(View.VISIBLE);
                        editNameLayout.setVisibility(View.GONE);
                    }
                });
        // open the image cropper
        profileSelectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageCropper();
            }
        });
    }

    // Handle UpNavigation
    @Override
    public boolean onSupportNavigateUp() {
        // finishAfterTransition plays the shared-element exit transition started by
        // SettingsActivity, and it exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
        return true;
    }
    // image cropper
    private void openImageCropper () {
        // Opens the crop screen with a locked 1:1 frame, a requested 1024x1024 output and JPEG at
        // quality 50; the result comes back to onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .setFixAspectRatio(true)
                .setActivityTitle(getString(R.string.save_image))
                .setOutputCompressQuality(50)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setRequestedSize(1024, 1024)
                .start(ProfileSettingsActivity.this);
    }
    // handle image cropper result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cropper's results are handled; all others are ignored.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is read before resultCode is checked because both the OK branch and the
            // error branch use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();
                try {

                    // The dialog is shown before decoding; it is closed by the upload's failure
                    // callback or by saveProfilePhotoUrl after a successful upload.
                    progressDialog.show();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);

                    // The upload runs asynchronously from the cropped file's path, so the caching
                    // and display below do not wait for it.
                    uploadProfileImage(resultUri.getPath());

                    // Caches the picture as Base64 PNG text so that this screen and
                    // SettingsActivity.onStart can show it offline; commit writes synchronously
                    // before the image is displayed.
                    prefsEditor.putString(prefsName + ".profilePhoto", encodeBitmap(bitmap));
                    prefsEditor.commit();

                    showProfileImage(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    // upload the profile image to the firebase storage

    private void uploadProfileImage(String resultUriPath) {
        final StorageReference profilePhotoStorage;
        Uri file = Uri.fromFile(new File(resultUriPath));
        // Every upload targets the same object, users/<ownerId>/profileImage/image.jpg, so a new
        // photo replaces the previous one.
        profilePhotoStorage = storageReference.child("users").child(ownerId).child("profileImage/image.jpg");
        profilePhotoStorage.putFile(file)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                            Uri downloadUrl = taskSnapshot.getDownloadUrl();
                            Log.i("ContentValues", "downloadURL " + downloadUrl);
                            // Only a successful upload reaches the database write, which passes
                            // along the URL the storage service returned.
                            saveProfilePhotoUrl(downloadUrl.toString());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // Handle unsuccessful uploads
                            Log.i("ContentValues", "Failure");
                            // The dialog is closed here because saveProfilePhotoUrl, the other
                            // place that closes it, is not reached after a failed upload.
                            progressDialog.cancel();
                        }
                    });
    }

    // save the profile image URL to the firebase database

    private void saveProfilePhotoUrl(String photoUrl) {
        Map<String, Object> userValues = new HashMap<>();
        // updateChildren with a one-entry map changes only photoURL and leaves the other fields
        // under Users/<ownerId> as they are.
        userValues.put("photoURL", photoUrl);
        database.getReference().child("Users").child(ownerId).updateChildren(userValues)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {

                    // Only a write that succeeded marks the setup as done.
                    if (task.isSuccessful()) {
                        prefsEditor.putBoolean(prefsName + ".setupSettings", true);
                        prefsEditor.commit();
                    }
                }
            });

        // This runs right after the write is issued rather than in the completion callback, so the
        // dialog closes before the database confirms.
        progressDialog.cancel();

    }

    // save name to the firebase database
    private void saveName(final String name) {
        // The name is cached under ".name" only in the completion callback, and only when the write
        // succeeded; SettingsActivity reads it from there in onStart.
        Map<String, Object> userValues = new HashMap<>();
        // Same partial update as for the photo: only the name field of the user's record changes.
        userValues.put("name", name);
        database.getReference().child("Users").child(ownerId).updateChildren(userValues)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        if (task.isSuccessful()) {
                            prefsEditor.putBoolean(prefsName + ".setupSettings", true);
                            prefsEditor.putString(prefsName + ".name", name);
                            prefsEditor.commit();
                        }

                    }
                });
        progressDialog.cancel();
    }

    // convert bitmap to string
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect; the bytes are encoded
        // with DEFAULT flags, the same flags decodeBitmap uses to read them back.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encoded;
    }

    //convert string to bitmap

    public Bitmap decodeBitmap(String encodedBitmap) {
        Bitmap bitmap = null;
        byte[] decodedString;
        // Returns null when the text is not valid Base64, since decode throws and the catch
        // swallows it, or when BitmapFactory cannot read the bytes; callers pass that null
        // straight to showProfileImage.
        try {
            decodedString = Base64.decode(encodedBitmap, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch(Exception e) {
            e.getMessage();
        }
        return bitmap;
    }

    // Display profile image
    // Using glide library
    private void showProfileImage (Bitmap profileImage) {

        // The same drawable serves as placeholder, error and fallback image, so a null bitmap or a
        // failed load shows the default profile circle.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .dontAnimate()
                .circleCrop()
                .placeholder(R.drawable.ic_profile_circle)
                .error(R.drawable.ic_profile_circle)
                .fallback(R.drawable.ic_profile_circle)
                .priority(Priority.HIGH);

        // Glide ties the request to this activity's lifecycle and loads the in-memory bitmap into
        // profileImageView.
        Glide.with(this)
                .load(profileImage)
                .apply(requestOptions)
                .into(profileImageView);

    }
}
