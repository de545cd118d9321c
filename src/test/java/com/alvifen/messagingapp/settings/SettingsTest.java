/*
 * Robolectric tests drive the settings screens through their views: each test signs a user in or
 * seeds the preferences and the database, builds an activity, clicks its controls and checks the
 * views, the fields under Users/<uid>, the cached preference values and the intents started. The
 * helpers chain the screens together: openProfile replays the hub's intent, pickThroughCropper
 * answers the cropper's image request and hands its result back to the profile screen, and
 * chooseTheme follows the restart intent into a new MainActivity. Database writes, uploads and
 * Glide loads finish later, so steps are followed by idle() or waitFor before the asserts.
 */
package com.alvifen.messagingapp.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvifen.messagingapp.AppTestBase;
import com.alvifen.messagingapp.MainActivity;
import com.alvifen.messagingapp.R;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 settings hub, J12 profile, J13 theme, J14 donation, J15 other settings. */
public class SettingsTest extends AppTestBase {

    /**
     * A '+' followed by 12 digits, which is inside the 8-to-15-digit form that phone verification
     * accepts.
     */
    private static final String NUMBER = "+905551234567";

    // J11: the hub shows the cached name and photo, and each row opens its screen.
    @Test
    public void hubShowsCachedNameAndPhotoAndOpensEachScreen() throws Exception {
        signIn(NUMBER);
        // The photo is cached as Base64 of these exact bytes, so the byte count checked below
        // proves the hub decoded this cache and not something else.
        byte[] png = png(40, 40);
        prefs().edit().putString(PREFS + ".name", "Ada")
                .putString(PREFS + ".profilePhoto", Base64.encodeToString(png, Base64.DEFAULT)).commit();
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals("Ada", text(hub, R.id.settingsProfileName));
        // Robolectric describes a bitmap decoded from a byte array as "Bitmap for N bytes", so N
        // must equal png.length, the length of the cached image.
        assertTrue(shownBitmap(hub).getDescription().contains("Bitmap for " + png.length + " bytes"));

        // rows[i] must open screens[i]; each click starts one intent, which getNextStartedActivity
        // takes off the queue, so the order of the two arrays must match.
        int[] rows = {R.id.profileSettings, R.id.themeLay, R.id.donationLay, R.id.OtherLay};
        Class<?>[] screens = {ProfileSettingsActivity.class, ThemeSettingsActivity.class,
                DonationActivity.class, OtherSettings.class};
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // J12: the name is edited from the current one; Cancel and a blank name change nothing; OK saves and shows it.
    @Test
    public void profileNameIsEditedSavedCachedAndShown() throws Exception {
        String uid = signIn(NUMBER).getUid();
        user(uid).child("name").setValue("Ada");
        user(uid).child("phoneNumber").setValue(NUMBER);
        prefs().edit().putString(PREFS + ".name", "Ada").commit();
        // Lets the seeded writes settle before the hub and the profile screen read them.
        idle();
        // The controller is kept so the hub can be restarted at the end to check that it picks up
        // the new name.
        ActivityController<SettingsActivity> hub = Robolectric.buildActivity(SettingsActivity.class).setup();
        ProfileSettingsActivity profile = openProfile(hub.get());
        EditText field = profile.findViewById(R.id.etProfileSettingsName);
        assertEquals("Ada", text(profile, R.id.ProfilesettingsProfileName));

        edit(profile, "Grace", R.id.btProfileSettingsCancel);
        // A name of spaces only must be refused like a cancel; the asserts below check that the
        // editor is closed and that the screen, the database and the cache all still hold "Ada".
        edit(profile, "   ", R.id.btProfileSettingsOk);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.RelativeLayName).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.LinearLayEditName).getVisibility());
        assertEquals("Ada", text(profile, R.id.ProfilesettingsProfileName));
        assertEquals("Ada", read(user(uid).child("name")).getValue());
        assertEquals("Ada", prefs().getString(PREFS + ".name", null));

        // The surrounding spaces must be trimmed: "  Grace " is shown and stored as "Grace".
        edit(profile, "  Grace ", R.id.btProfileSettingsOk);
        assertEquals("Grace", text(profile, R.id.ProfilesettingsProfileName));
        assertEquals("Grace", read(user(uid).child("name")).getValue());
        // The phone number survives, so saving writes only the name child and does not replace the
        // user node.
        assertEquals(NUMBER, read(user(uid).child("phoneNumber")).getValue());
        assertEquals("Grace", prefs().getString(PREFS + ".name", null));
        // Reopening the editor must start from the newly saved name.
        profile.findViewById(R.id.ivProfileSettingsEditName).performClick();
        assertEquals("Grace", field.getText().toString());

        hub.pause().stop().restart().resume();
        assertEquals("Grace", text(hub.get(), R.id.settingsProfileName));
    }

    // J12: a cancelled pick changes nothing; a picked photo is cropped, uploaded, its URL saved and the photo cached.
    @Test
    public void pickedPhotoIsUploadedSavedAndCached() throws Exception {
        String uid = signIn(NUMBER).getUid();
        user(uid).child("name").setValue("Ada");
        prefs().edit().putString(PREFS + ".name", "Ada").commit();
        idle();
        ActivityController<SettingsActivity> hub = Robolectric.buildActivity(SettingsActivity.class).setup();
        ProfileSettingsActivity profile = openProfile(hub.get());

        pickThroughCropper(profile, null);
        assertNull(read(user(uid).child("photoURL")).getValue());
        // The "Null" default is returned when the key is absent, so this passes only if no photo
        // was cached.
        assertEquals("Null", prefs().getString(PREFS + ".profilePhoto", "Null"));

        // The picked image is 50x30, not square, and is written to the cache dir so that
        // Uri.fromFile can hand it to the cropper.
        File picked = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png(50, 30));
        }
        File cropped = new File(pickThroughCropper(profile, Uri.fromFile(picked)).getPath());
        // The upload and the write of photoURL happen asynchronously, so the test polls until the
        // field exists.
        waitFor(() -> read(user(uid).child("photoURL")).getValue() != null);

        // photoURL holds a file URI; its path is the local file that the upload produced.
        File stored = new File(Uri.parse((String) read(user(uid).child("photoURL")).getValue()).getPath());
        assertEquals(new File(profile.getFilesDir(), "firebase-storage/users/" + uid + "/profileImage/image.jpg"), stored);
        // The stored bytes equal the crop, not the 50x30 original, so the crop is what gets
        // uploaded.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), Files.readAllBytes(stored.toPath()));
        byte[] cached = Base64.decode(prefs().getString(PREFS + ".profilePhoto", "Null"), Base64.DEFAULT);
        // The progress dialog must be dismissed once the upload is done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        hub.pause().stop().restart().resume();
        assertTrue(shownBitmap(hub.get()).getDescription().contains("Bitmap for " + cached.length + " bytes"));
    }

    // J13: choosing light saves 1 and restarts MainActivity in the light theme; choosing dark brings it back.
    @Test
    public void themeChoiceIsSavedAndRestartsMainActivity() throws Exception {
        signIn(NUMBER);
        Activity main = chooseTheme(R.id.radioButtonDarkTheme, R.id.radioButtonLightTheme);
        assertEquals(1, prefs().getInt(PREFS + ".theme", 0));
        // The restarted MainActivity must resolve its window background to the light colour, which
        // shows that the saved theme is applied on creation.
        assertEquals(main.getResources().getColor(R.color.backgroundLight), windowBackground(main));

        main = chooseTheme(R.id.radioButtonLightTheme, R.id.radioButtonDarkTheme);
        assertEquals(0, prefs().getInt(PREFS + ".theme", 1));
        assertEquals(main.getResources().getColor(R.color.backgroundDark), windowBackground(main));
    }

    // J14: with no store on the device billing answers unavailable, so Donate ends in the did-not-go-through message.
    @Test
    public void donateWithoutBillingSaysTheDonationDidNotGoThrough() throws Exception {
        // No user is signed in; the donation screen needs none.
        final DonationActivity donation = Robolectric.buildActivity(DonationActivity.class).setup().get();
        donation.findViewById(R.id.btDonate).performClick();
        // The billing answer arrives later, so the test waits for any status text before comparing
        // it.
        waitFor(() -> text(donation, R.id.tvDonationStatus).length() > 0);
        assertEquals(donation.getString(R.string.donation_failed), text(donation, R.id.tvDonationStatus));
    }

    // J15: the other settings screen shows the app's name and version.
    @Test
    public void otherSettingsShowsNameAndVersion() {
        OtherSettings other = Robolectric.buildActivity(OtherSettings.class).setup().get();
        assertEquals("Messaging App", text(other, R.id.tvOtherSettingsAppName));
        assertEquals("Version 1.0", text(other, R.id.tvOtherSettingsVersion));
    }

    /** Clicks the hub's profile row and starts the screen with the intent it sent. */
    private static ProfileSettingsActivity openProfile(SettingsActivity hub) {
        hub.findViewById(R.id.profileSettings).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        // The hub's intent is replayed, so any extras it sends reach the profile screen as they
        // would on a device.
        return Robolectric.buildActivity(ProfileSettingsActivity.class, intent).setup().get();
    }

    /** Opens the name editor, checks it starts with the shown name, types the name and presses the button. */
    private static void edit(ProfileSettingsActivity profile, String name, int button) {
        profile.findViewById(R.id.ivProfileSettingsEditName).performClick();
        // The name row disappears while the editor is open.
        assertEquals(View.GONE, profile.findViewById(R.id.RelativeLayName).getVisibility());
        EditText field = profile.findViewById(R.id.etProfileSettingsName);
        // The editor must be prefilled with the name currently shown.
        assertEquals(text(profile, R.id.ProfilesettingsProfileName), field.getText().toString());
        field.setText(name);
        profile.findViewById(button).performClick();
        // Lets the database and preference writes triggered by the button finish before the caller
        // asserts.
        idle();
    }

    /** Taps the photo icon and answers the cropper's image request with the file (null: cancelled); returns the crop. */
    private static Uri pickThroughCropper(ProfileSettingsActivity profile, Uri file) {
        profile.findViewById(R.id.ivProfileSettingsSelect).performClick();
        // The profile screen starts the cropper for a result, and that result is later fed back to
        // it.
        ShadowActivity.IntentForResult toCropper = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), toCropper.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCropper.intent).setup().get();
        // The cropper itself asks for an image with ACTION_GET_CONTENT; the test answers that
        // request instead of a gallery.
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(cropper).receiveResult(pick, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(file));
        // The cropper must finish by itself once the pick is answered, whether it was cancelled or
        // not; no crop screen is driven here.
        assertTrue(cropper.isFinishing());
        Intent result = shadowOf(cropper).getResultIntent();
        // Forwards the cropper's result code and intent to the profile screen, as the system would
        // when the cropper finishes.
        shadowOf(profile).receiveResult(toCropper.intent, shadowOf(cropper).getResultCode(), result);
        idle();
        // A cancelled pick leaves no result intent, so the caller gets null; otherwise it gets the
        // cropped file's URI.
        return result == null ? null : CropImage.getActivityResult(result).getUri();
    }

    /** Starts the theme screen, checks the saved choice is the checked one, picks the other; returns the restart. */
    private static Activity chooseTheme(int checked, int choice) {
        // Clears intents queued by earlier steps, so the null check below sees only what the theme
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ThemeSettingsActivity themes = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        assertTrue(((RadioButton) themes.findViewById(checked)).isChecked());
        // Building the theme screen must not restart anything; only the click may.
        assertNull(shadowOf(themes).getNextStartedActivity());
        themes.findViewById(choice).performClick();
        Intent restart = shadowOf(themes).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, which replaces the whole task so that
        // every screen is rebuilt in the new theme.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // MainActivity is built from the restart intent so that it picks up the saved theme when
        // it is created.
        return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }

    /** The bitmap Glide put in the hub's photo, once it is there instead of the placeholder. */
    private static ShadowBitmap shownBitmap(SettingsActivity hub) throws Exception {
        final ImageView photo = hub.findViewById(R.id.settingsProfileImage);
        // Glide shows the placeholder first and swaps in the bitmap later, so the test waits until
        // the drawable no longer comes from the placeholder resource.
        waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_profile_circle);
        return shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap());
    }

    private static int windowBackground(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a colour reference is followed, and data holds the colour itself,
        // ready to compare with getColor.
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        return value.data;
    }

    private static DatabaseReference user(String uid) {
        return FirebaseDatabase.getInstance().getReference().child("Users").child(uid);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so the same bitmap always gives the
        // same bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
