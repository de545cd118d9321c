/*
 * Opens chat images in ImageShowActivity. The test writes a 40x30 picture to external storage and
 * stores a received message that points at it and a sent message that points at a path that does
 * not exist. It opens the chat and clicks each image row. The existing file must appear at its own
 * size, with the sender and "Yesterday" plus the time in the action bar. The missing one must show
 * the not-found drawable and a dialog whose cancel closes the viewer. FileReadingMedia is the
 * shadow that makes the image loading actually read the file.
 */
package com.alvifen.messagingapp;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvifen.messagingapp.chat.ChatActivity;
import com.alvifen.messagingapp.chat.ChatSQLlite;
import com.google.firebase.database.FirebaseDatabase;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** A tall screen, so both image rows of the chat are laid out. */
@Config(qualifiers = "h1200dp", shadows = ImageShowActivityTest.FileReadingMedia.class)
public class ImageShowActivityTest extends AppTestBase {

    /**
     * Robolectric's own shadow of MediaStore.Images.Media.getBitmap answers a blank bitmap for any
     * Uri, so a missing file would never be noticed: this one runs the platform's code, which reads
     * the file through the ContentResolver.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class FileReadingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The reflector call with @Direct runs the real platform method instead of this
            // shadow, so a missing file fails as it would on a device.
            return reflector(Media.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface Media {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
        }
    }

    @Test
    public void opensAChatImageWithSenderAndDateAndSaysWhenItsFileIsGone() throws Exception {
        // A signed-in user is needed because the chat's own id comes from it.
        String me = signIn("+905550000012").getUid();
        // Sets the peer's connected flag in the database before the chat opens.
        FirebaseDatabase.getInstance().getReference().child("Users").child("uidAyse").child("connected").setValue(true);
        File picture = new File(Environment.getExternalStorageDirectory(), "GdApp/Image/1.jpeg");
        picture.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(picture);
        // PNG bytes under a .jpeg name: decoding goes by content, so the viewer must report 40x30.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Noon of the previous day, so at any hour the run happens the date label reads
        // "Yesterday" followed by that time.
        long sent = DateTime.now().minusDays(1).withTime(12, 0, 0, 0).getMillis();
        ChatSQLlite db = new ChatSQLlite(context());
        // Arguments are sender, receiver, body, time, type and three flags; the second row is sent
        // by the owner, points at a ".gone" path that is never created, and is one second later,
        // so it follows the first.
        db.insertData("uidAyse", me, picture.getPath(), sent, "image", true, true, true);
        db.insertData(me, "uidAyse", picture.getPath() + ".gone", sent + 1000, "image", true, true, true);
        Bundle extras = new Bundle();
        extras.putString("EXTRA_FROM_ID", me);
        extras.putString("EXTRA_TO_ID", "uidAyse");
        extras.putString("EXTRA_NAME", "Ayse");
        extras.putString("EXTRA_WHERE", "main");
        // The chat receives its extras in one bundle under "BUNDLE_USERS_EXTRAS", as MainActivity
        // sends them.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context(), ChatActivity.class).putExtra("BUNDLE_USERS_EXTRAS", extras)).setup().get();
        idle();
        RecyclerView list = chat.findViewById(R.id.chat_recView);

        // Children 1 and 2 are the two image messages; the tall screen qualifier keeps both laid
        // out.
        list.getChildAt(1).findViewById(R.id.messageItemBody2).performClick();
        // Robolectric only records the started intent, so the viewer is built from it by hand.
        ImageShowActivity viewer = Robolectric.buildActivity(ImageShowActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.ivImageShow)).getDrawable()).getBitmap();
        assertEquals("40x30", shown.getWidth() + "x" + shown.getHeight());
        assertEquals("Ayse", bar(viewer, R.id.tvImageShowActionBarName));
        assertEquals("Yesterday " + DateTimeFormat.shortTime().print(sent), bar(viewer, R.id.tvImageShowActionBarDate));
        // No dialog may appear when the file exists.
        assertNull(ShadowDialog.getLatestDialog());

        list.getChildAt(2).findViewById(R.id.messageItemBody2).performClick();
        viewer = Robolectric.buildActivity(ImageShowActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        // The owner's own message names the sender "You".
        assertEquals("You", bar(viewer, R.id.tvImageShowActionBarName));
        // getCreatedFromResId proves the placeholder was set from the photo_not_found resource.
        assertEquals(R.drawable.photo_not_found,
                shadowOf(((ImageView) viewer.findViewById(R.id.ivImageShow)).getDrawable()).getCreatedFromResId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.imageNotFoundCancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling both dismisses the dialog and finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    /**
     * Name and date sit in a custom action-bar view, not in the bar's title.
     */
    private static String bar(ImageShowActivity viewer, int id) {
        return ((TextView) viewer.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }
}
