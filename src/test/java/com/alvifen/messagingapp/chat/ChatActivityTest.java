/*
 * Robolectric tests of the one-to-one chat screen, driven from both sides. Setup signs in, derives
 * the two mirrored message paths (messages/me/partner for incoming messages and
 * messages/partner/me for outgoing ones), marks the partner connected, and opens the local
 * ChatSQLlite store, which tests seed before calling open. The partner's phone is simulated by
 * writing to those paths directly. The screen is read through rows, views and row, which let the
 * main looper run first, and the local store is read through last and flags. Action bar controls
 * are reached through bar and menu.
 */
package com.alvifen.messagingapp.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvifen.messagingapp.AppTestBase;
import com.alvifen.messagingapp.R;
import com.alvifen.messagingapp.games.ReflexGameActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so every row of a chat is laid out. */
@Config(qualifiers = "h1200dp")
public class ChatActivityTest extends AppTestBase {
    /**
     * Fixed uid of the other side of every chat in these tests.
     */
    private static final String PARTNER = "uidPartner";
    private String me;
    /**
     * inbox holds the partner's messages to me, and partnerInbox holds my messages to the partner;
     * the partner's flag updates are written into partnerInbox.
     */
    private DatabaseReference root, inbox, partnerInbox;
    private ChatSQLlite db;
    private ChatActivity chat;
    /**
     * Kept so that tests can replay lifecycle steps such as stop and restart on the open chat.
     */
    private ActivityController<ChatActivity> controller;
    private RecyclerView list;

    @Before
    public void signedInWithPartner() throws Exception {
        me = signIn("+905550000011").getUid();
        root = FirebaseDatabase.getInstance().getReference();
        inbox = root.child("messages").child(me).child(PARTNER).child("messages");
        partnerInbox = root.child("messages").child(PARTNER).child(me).child("messages");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The partner starts out connected, so the bar shows "online" until the status changes.
        root.child("Users").child(PARTNER).child("connected").setValue(true);
        // This display name labels my own lines when selected rows are copied, as in "Me: one".
        prefs().edit().putString(PREFS + ".name", "Me").apply();
        db = new ChatSQLlite(context());
    }

    @Test
    public void sendsReceivesOnceAndFollowsTheTicks() throws Exception {
        open();
        send("Hello");
        // getConversationCount counts the stored rows between the two ids in either direction.
        assertEquals(1, db.getConversationCount(me, PARTNER));
        Cursor row = last();
        // Column 3 holds the body, column 5 the type, and columns 6 to 8 the three flags, all 0
        // for a message just sent.
        assertEquals("Hello text 0 0 0", row.getString(3) + " " + row.getString(5) + " " + flags(row));
        DataSnapshot pushed = read(partnerInbox);
        assertEquals(1, pushed.getChildrenCount());
        pushed = pushed.getChildren().iterator().next();
        // A message on the wire has nine fields; the one-field push further down must be ignored.
        assertEquals(9, pushed.getChildrenCount());
        MessageData data = pushed.getValue(MessageData.class);
        // The pushed id equals the local row id in column 0, so that the partner's flag updates
        // can be matched back to this row.
        assertEquals(row.getInt(0) + " Hello " + me + " " + PARTNER + " text", data.getID() + " " + data.getBody()
                + " " + data.getFrom() + " " + data.getTo() + " " + data.getType());
        assertTrue(data.getTimestampLong() > 0);
        assertEquals("[text:Hello]", rows().toString());
        // Before the partner sets any flag, the row shows the clock icon.
        assertEquals(R.drawable.ic_query_builder_grey_300_18dp, tick("Hello"));

        // the partner's phone sets forwarded, received, then read; once all three hold its copy is removed
        int[] ticks = {R.drawable.ic_done_grey_300_18dp, R.drawable.ic_done_all_grey_300_18dp,
                R.drawable.ic_done_all_blue_a700_18dp};
        String[] flags = {"forwarded", "received", "read"};
        for (int i = 0; i < 3; i++) {
            // Each flag is written alone and followed by idle, so every intermediate tick is
            // checked: forwarded gives a single grey tick, received a double grey tick, and read a
            // double blue tick.
            partnerInbox.child(pushed.getKey()).updateChildren(Collections.<String, Object>singletonMap(flags[i], true));
            idle();
            assertEquals(flags[i], ticks[i], tick("Hello"));
        }
        assertEquals("1 1 1", flags(last()));
        // Once all three flags hold, the sender removes the partner's copy, so the whole path no
        // longer exists.
        assertFalse(read(partnerInbox).exists());

        // an arriving message is stored, shown and its read flag written back; delivered again it stays one
        DatabaseReference arrived = inbox.push();
        // message() leaves the timestamp to the database; the chat must store the arrival and
        // write read back to it.
        arrived.setValue(message("Hi there", "text"));
        idle();
        DataSnapshot stored = read(arrived);
        assertEquals(true, stored.child("read").getValue());
        // Re-pushing the same value under a new key checks that a duplicate is not stored twice;
        // the malformed push must not be stored either, so the count stays 2.
        inbox.push().setValue(stored.getValue());
        inbox.push().setValue(Collections.singletonMap("body", "not nine children"));
        idle();
        assertEquals(2, db.getConversationCount(me, PARTNER));
        row = last();
        // Column 1 is the sender, and column 4 must equal the timestamp that the database stamped
        // on the message.
        assertEquals(PARTNER + " Hi there " + stored.child("timestamp").getValue() + " 1 1 1", row.getString(1)
                + " " + row.getString(3) + " " + row.getString(4) + " " + flags(row));
        assertEquals("[text:Hello, text:Hi there]", rows().toString());
    }

    @Test
    public void dateHeadersMarkEachNewDay() throws Exception {
        // Anchoring at noon keeps the one-hour offsets below within the same calendar day.
        DateTime noon = DateTime.now().withTime(12, 0, 0, 0);
        // insertData takes sender, receiver, body, time, type and the three flags.
        db.insertData(PARTNER, me, "old", noon.minusDays(3).getMillis(), "text", true, true, true);
        db.insertData(me, PARTNER, "y1", noon.minusDays(1).getMillis(), "text", true, true, true);
        db.insertData(PARTNER, me, "y2", noon.minusDays(1).plusHours(1).getMillis(), "text", true, true, true);
        open();
        // Days before yesterday are headed by the locale's short date; yesterday and today get
        // words.
        String old = "date:" + DateTimeFormat.shortDate().print(noon.minusDays(3));
        assertEquals("[" + old + ", text:old, date:Yesterday, text:y1, text:y2]", rows().toString());

        // The delivered and the sent message fall on the same day, so only one Today header
        // precedes both.
        deliver("new day", "text");
        send("same day");
        assertEquals("[" + old + ", text:old, date:Yesterday, text:y1, text:y2, date:Today, text:new day, "
                + "text:same day]", rows().toString());
    }

    @Test
    public void tapCopiesALinkAndSelectedRowsAreCopiedOrDeletedWithOrWithoutMedia() throws Exception {
        // One hour after midnight, so the seeded times, at most five seconds earlier, all still
        // fall on the same day.
        long now = DateTime.now().withTimeAtStartOfDay().plusHours(1).getMillis();
        // Sent images live in the Sent subfolder and received ones in the image folder itself, as
        // the paths checked in the image test show.
        File sent = image("Sent/a.jpeg");
        File got = image("b.jpeg");
        db.insertData(PARTNER, me, "see www.example.com now", now - 5000, "text", true, true, true);
        db.insertData(me, PARTNER, "one", now - 4000, "text", true, true, true);
        db.insertData(PARTNER, me, "two", now - 3000, "text", true, true, true);
        db.insertData(me, PARTNER, sent.getPath(), now - 2000, "image", true, true, true);
        db.insertData(PARTNER, me, got.getPath(), now - 1000, "image", true, true, true);
        open();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);

        // Tapping a text containing a link copies only the link and shows a toast.
        row("see www.example.com now").findViewById(R.id.messageItemBody).performClick();
        assertEquals("www.example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        // long press selects, a tap then adds to the selection; copy writes "[time] name: body" lines
        row("one").performLongClick();
        row("two").performClick();
        assertEquals(View.VISIBLE, bar(R.id.ivActionBarChatCopy).getVisibility());
        bar(R.id.ivActionBarChatCopy).performClick();
        // Each copied line is the short time, the sender's name (my own from the preferences, the
        // partner's from the EXTRA_NAME extra) and the body, ending in a newline.
        assertEquals("[" + DateTimeFormat.shortTime().print(now - 4000) + "] Me: one\n["
                        + DateTimeFormat.shortTime().print(now - 3000) + "] Ayse: two\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("2 messages copied", ShadowToast.getTextOfLatestToast());
        // The bar's name field holds the EXTRA_NAME given in open.
        assertEquals("Ayse", ((TextView) bar(R.id.tvActionBarUserName)).getText().toString());

        // a text and an image: neither copy nor share; deleted without media, the image file stays
        row("one").performLongClick();
        // Rows are ordered by time, so the first image is the sent one at now minus 2000.
        images().get(0).performLongClick();
        assertEquals(View.GONE, bar(R.id.ivActionBarChatShare).getVisibility());
        assertEquals(View.GONE, bar(R.id.ivActionBarChatCopy).getVisibility());
        // The media box is left unchecked, so the rows go but the file stays.
        delete("Delete 2 messages?", false);
        assertEquals("2 messages deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.exists());
        // The date header stays because rows of that day remain.
        assertEquals("[date:Today, text:see www.example.com now, text:two, image]", rows().toString());

        // one image: share instead of copy; deleted with media, its file goes too
        images().get(0).performLongClick();
        assertEquals(View.VISIBLE, bar(R.id.ivActionBarChatShare).getVisibility());
        assertEquals(View.GONE, bar(R.id.ivActionBarChatCopy).getVisibility());
        delete("Delete message?", true);
        assertFalse(got.exists());
        // Only the link text and "two" remain in the store.
        assertEquals(2, db.getConversationCount(me, PARTNER));
        assertEquals("[date:Today, text:see www.example.com now, text:two]", rows().toString());
    }

    @Test
    public void searchFiltersTheChatAndClearChatEmptiesItWithItsMedia() throws Exception {
        long now = DateTime.now().withTimeAtStartOfDay().plusHours(1).getMillis();
        File picture = image("Sent/c.jpeg");
        db.insertData(PARTNER, me, "apple pie", now - 4000, "text", true, true, true);
        db.insertData(me, PARTNER, "banana", now - 3000, "text", true, true, true);
        db.insertData(me, PARTNER, picture.getPath(), now - 2000, "image", true, true, true);
        // Pushed before opening, this arrives while the chat opens, and it is listed last because
        // the database stamps it with the current time.
        inbox.push().setValue(message("apple juice", "text"));
        open();

        menu("Search in chat");
        EditText search = (EditText) bar(R.id.etChatSearch);
        search.setText("apple");
        // The search runs on the keyboard's search action, not while the text changes.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("[date:Today, text:apple pie, text:apple juice]", rows().toString());
        bar(R.id.searchChatClose).performClick();
        // Closing the search restores every row, in time order.
        assertEquals("[date:Today, text:apple pie, text:banana, image, text:apple juice]", rows().toString());

        menu("Clear chat");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Clear all messages in this chat?", ((TextView) dialog.findViewById(R.id.tvDeleteMessage)).getText());
        ((CheckBox) dialog.findViewById(R.id.cbDeleteMedia)).setChecked(true);
        dialog.findViewById(R.id.deleteOk).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Chat cleared"));
        assertEquals(0, db.getConversationCount(me, PARTNER));
        assertFalse(picture.exists());
        // Clearing also removes my incoming path in the database, not only the local rows.
        assertFalse(read(inbox).exists());
        assertEquals("[]", rows().toString());
    }

    @Test
    public void aChatLongerThanAPageIsSearchedByPageAndPagedAgainAfterItIsReopened() throws Exception {
        DateTime noon = DateTime.now().withTime(12, 0, 0, 0);
        // Indexes below 18 go three days back, 18 to 35 go to yesterday and the rest to today,
        // each a minute later than the last. Even indexes are sent ("m") and odd ones received
        // ("p"). Indexes 1, 18, 35 and 52 carry the word "lighthouse".
        for (int i = 0; i < 58; i++) {
            DateTime day = noon.minusDays(i < 18 ? 3 : i < 36 ? 1 : 0);
            db.insertData(i % 2 == 0 ? me : PARTNER, i % 2 == 0 ? PARTNER : me, (i % 2 == 0 ? "m" : "p") + i + (i % 17 == 1 ? " lighthouse" : ""),
                    day.plusMinutes(i).getMillis(), "text", true, true, true);
        }
        open();
        // Measured before any search, to compare with the same measure after the chat is reopened.
        int rowsUp = rowsUpToGotoBottom();
        menu("Search in chat");
        EditText search = (EditText) bar(R.id.etChatSearch);
        search.setText("m");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Every sent row matches "m"; scrolling to the top must page in the older results, so that
        // the first twelve rows run from m0 through the Yesterday header.
        scrollToTop();
        assertEquals("[date:" + DateTimeFormat.shortDate().print(noon.minusDays(3)) + ", text:m0, text:m2, text:m4, text:m6, "
                + "text:m8, text:m10, text:m12, text:m14, text:m16, date:Yesterday, text:m18 lighthouse]", rows().subList(0, 12).toString());
        search.setText("lighthouse");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("[date:Yesterday, text:m18 lighthouse, text:p35 lighthouse, date:Today, text:m52 lighthouse]",
                rows().toString());
        search.setText("m18");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("[date:Yesterday, text:m18 lighthouse]", rows().toString());
        search.setText("p57");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("[date:Today, text:p57]", rows().toString());
        search.setText("Saturday");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // No row contains that word, so not even a date header is shown.
        assertEquals("[]", rows().toString());
        bar(R.id.searchChatClose).performClick();

        scrollToTop();
        assertTrue(rows().contains("text:m0"));
        // After a restart, the chat must show only its newest page again, and the go-to-bottom
        // button must appear at the same depth as before.
        controller.pause().stop().restart().start().resume();
        assertFalse(rows().contains("text:m0"));
        assertEquals(rowsUp, rowsUpToGotoBottom());
        scrollToTop();
        assertTrue(rows().contains("text:m0"));
    }

    @Test
    public void imagesGoOutThroughTheCropperAndStorageAndComeInThroughTheDownload() throws Exception {
        open();
        // The attachment button opens a panel whose image entry starts the cropper for a result.
        chat.findViewById(R.id.btChatAttachment).performClick();
        chat.findViewById(R.id.attachmentImage).performClick();
        Intent cropping = shadowOf(chat).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        // A generated PNG is returned as the picked content, then the cropper's own result is
        // passed on to the chat.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        shadowOf(chat).receiveResult(cropping, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Compressing, saving and uploading happen asynchronously, so the test polls until the
        // message reaches the partner.
        waitFor(() -> read(partnerInbox).exists());
        Cursor row = last();
        // The saved name is column 4 times 1000 plus ".jpeg"; for example, a value of 1700 gives
        // 1700000.jpeg.
        File saved = new File(Environment.getExternalStorageDirectory(), "GdApp/Image/Sent/" + row.getLong(4) * 1000 + ".jpeg");
        assertEquals("image " + saved.getPath(), row.getString(5) + " " + row.getString(3));
        assertTrue(saved.isFile());
        DataSnapshot pushed = read(partnerInbox).getChildren().iterator().next();
        assertEquals(9, pushed.getChildrenCount());
        MessageData data = pushed.getValue(MessageData.class);
        assertEquals(row.getInt(0) + " image", data.getID() + " " + data.getType());
        // The body sent is the storage download URL for my image folder, and its path names a file
        // that exists locally.
        assertTrue(data.getBody(), data.getBody().contains("/firebase-storage/users/" + me + "/image/"));
        assertTrue(new File(Uri.parse(data.getBody()).getPath()).isFile());

        // the partner's image: the row first holds its URL, then the downloaded copy's path
        final String[] url = new String[1];
        FirebaseStorage.getInstance().getReference().child("users/" + PARTNER + "/image/1.jpeg")
                .putFile(Uri.fromFile(png())).addOnSuccessListener(upload -> url[0] = upload.getDownloadUrl().toString());
        idle();
        // The message body is the URL; the chat downloads the image into its image folder and then
        // replaces the body with the local path, which waitFor polls for.
        deliver(url[0], "image");
        final File folder = new File(Environment.getExternalStorageDirectory(), "GdApp/Image");
        waitFor(() -> last().getString(3).startsWith(folder.getPath()));
        row = last();
        saved = new File(folder, row.getLong(4) * 1000 + ".jpeg");
        assertEquals(PARTNER + " image " + saved.getPath(), row.getString(1) + " " + row.getString(5) + " " + row.getString(3));
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
        assertEquals("[image, image]", rows().toString());
        // Both image rows must have loaded a drawable, the sent one from disk and the received one
        // from its download.
        for (View image : images()) {
            assertNotNull(((ImageView) image.findViewById(R.id.messageItemBody2)).getDrawable());
        }
    }

    @Test
    public void thePartnersStatusIsFollowedOnlyWhileTheChatIsStarted() throws Exception {
        open();
        // While the chat is stopped, the partner's status changes must not reach the bar, so it
        // still reads "online".
        controller.pause().stop();
        root.child("Users").child(PARTNER).child("lastOnline").setValue(1000L);
        root.child("Users").child(PARTNER).child("connected").setValue(false);
        idle();
        assertEquals("online", ((TextView) bar(R.id.tvActionBarUserOnline)).getText().toString());
        // Starting again re-reads the status, and now shows the last-seen time.
        controller.restart().start().resume();
        idle();
        assertTrue(((TextView) bar(R.id.tvActionBarUserOnline)).getText().toString().startsWith("last seen:"));
    }

    @Test
    public void gameRequestsAreAcceptedOrDeclinedWhileTheirRoomExists() throws Exception {
        open();
        // Three game rooms, each with secondPlayerNotAccept set to false.
        String[] rooms = new String[3];
        for (int i = 0; i < 3; i++) {
            DatabaseReference room = root.child("games").push();
            room.child("secondPlayerNotAccept").setValue(false);
            rooms[i] = room.getKey();
        }
        // A message of type game with the body "reflex,0," plus a room key shows the request
        // dialog.
        Dialog request = request(rooms[0]);
        assertEquals("Wants to play a reflex game with you.",
                ((TextView) request.findViewById(R.id.tvGameRequestText)).getText().toString());
        request.findViewById(R.id.btGameRequestOk).performClick();
        idle();
        Intent game = shadowOf(chat).getNextStartedActivity();
        Bundle extras = game.getBundleExtra("BUNDLE_REFLEX_EXTRAS");
        // Accepting starts the game as the non-owner of the room, with me in EXTRA_GAME_OWNERID
        // and the partner in EXTRA_GAME_RECIVERID.
        assertEquals(ReflexGameActivity.class.getName() + " false " + rooms[0] + " " + me + " " + PARTNER,
                game.getComponent().getClassName() + " " + extras.getBoolean("EXTRA_ROOM_OWNER") + " "
                        + extras.getString("EXTRA_ROOM_ID") + " " + extras.getString("EXTRA_GAME_OWNERID") + " "
                        + extras.getString("EXTRA_GAME_RECIVERID"));
        // After accepting, the request row's stored body becomes "reflex,5,game_data"; after
        // declining, it becomes "reflex,4,game_data", and when the room is missing it becomes
        // "reflex,7,game_data".
        assertEquals("reflex,5,game_data", last().getString(3));

        request(rooms[1]).findViewById(R.id.btGameRequestCancel).performClick();
        idle();
        // Declining marks the room by setting secondPlayerNotAccept to true.
        assertEquals(true, read(root.child("games").child(rooms[1]).child("secondPlayerNotAccept")).getValue());
        assertEquals("reflex,4,game_data", last().getString(3));

        // the room is gone by the time the answer is given
        request = request(rooms[2]);
        // The room is removed while the dialog is still open, so accepting must find no room and
        // start nothing.
        root.child("games").child(rooms[2]).removeValue();
        idle();
        request.findViewById(R.id.btGameRequestOk).performClick();
        idle();
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertEquals("The game room was not found.", ShadowToast.getTextOfLatestToast());
        assertEquals("reflex,7,game_data", last().getString(3));
        assertEquals(6, db.getConversationCount(me, PARTNER));
        assertEquals(6, rows().size());
    }

    /** Opens the chat with the extras MainActivity gives it. */
    private void open() {
        Bundle extras = new Bundle();
        extras.putString("EXTRA_FROM_ID", me);
        extras.putString("EXTRA_TO_ID", PARTNER);
        extras.putString("EXTRA_NAME", "Ayse");
        // The photo is null, so the bar has no photo path to load.
        extras.putString("EXTRA_PHOTO", null);
        extras.putString("EXTRA_WHERE", "main");
        Intent intent = new Intent(context(), ChatActivity.class).putExtra("BUNDLE_USERS_EXTRAS", extras);
        // setup runs the full start-up, and idle lets the database listeners deliver what is
        // already stored.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chat = controller.get();
        list = chat.findViewById(R.id.chat_recView);
        idle();
    }

    /** Scrolls up from the bottom as a finger does: past the sixth row, which pages in older messages, to the first. */
    private void scrollToTop() {
        // The positions are fixed before scrolling starts: the last row, then position 5, which
        // pages in older messages, then the new first row.
        for (int position : new int[]{list.getAdapter().getItemCount() - 1, 5, 0}) {
            list.scrollToPosition(position);
            idle();
        }
    }

    /** Goes to the end (through the go-to-bottom button where it shows), then scrolls up a little at a time until the button shows; returns how many rows are below the screen then. */
    private int rowsUpToGotoBottom() {
        View button = chat.findViewById(R.id.gotoBottomFab);
        // Advancing the main looper 400 ms lets delayed posts run before the button's visibility
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        if (button.getVisibility() == View.VISIBLE) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        // Moving up 30 pixels at a time stops as soon as the button shows, or at the top if it
        // never does.
        while (button.getVisibility() != View.VISIBLE && list.canScrollVertically(-1)) {
            list.scrollBy(0, -30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // For example, with 40 items and position 34 the last visible one, 40 - 1 - 34 gives 5
        // rows below the screen.
        return layout.getItemCount() - 1 - layout.findLastVisibleItemPosition();
    }

    private void send(String text) {
        ((TextView) chat.findViewById(R.id.messageEditText)).setText(text);
        chat.findViewById(R.id.sendMessageButton).performClick();
        idle();
    }

    /** A message from the partner, as its phone writes it (the database stamps the time). */
    private MessageData message(String body, String type) {
        // The id is 1, the sender is the partner, the receiver is me, and all three flags are
        // false.
        return new MessageData(1, body, PARTNER, me, type, false, false, false);
    }

    private void deliver(String body, String type) throws Exception {
        // Waiting for a new millisecond keeps this message from being taken as the same row as the
        // partner's previous one.
        nextMillisecond();
        inbox.push().setValue(message(body, type));
        idle();
    }

    /** A game request for the room; returns the dialog it shows. */
    private Dialog request(String room) throws Exception {
        deliver("reflex,0," + room, "game");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Lets the clock pass a millisecond: the chat takes one sender's rows of the same millisecond for one. */
    private static void nextMillisecond() throws Exception {
        final long now = System.currentTimeMillis();
        // The clock is read once, then polled until it moves past that value.
        waitFor(() -> System.currentTimeMillis() > now);
    }

    /** The conversation's newest row. */
    private Cursor last() {
        // The row must exist, so asking for the newest row of an empty conversation fails the
        // test.
        Cursor row = db.getLastConversationData(me, PARTNER);
        assertTrue(row.moveToNext());
        return row;
    }

    private static String flags(Cursor row) {
        // Columns 6, 7 and 8 hold forwarded, received and read, in that order, as the tick test
        // sets them.
        return row.getInt(6) + " " + row.getInt(7) + " " + row.getInt(8);
    }

    /** Deletes the selection through its dialog, which offers the media box as an image is selected. */
    private void delete(String title, boolean withMedia) {
        // The dialog's title and media box are checked before confirming, so a wrong count or a
        // hidden media box fails here.
        bar(R.id.ivActionBarChatDelete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.tvDeleteMessage)).getText().toString());
        CheckBox media = dialog.findViewById(R.id.cbDeleteMedia);
        assertEquals(View.VISIBLE, media.getVisibility());
        media.setChecked(withMedia);
        dialog.findViewById(R.id.deleteOk).performClick();
    }

    /** Picks the item with that title from the menu of the button in the chat's bar. */
    private void menu(String title) {
        bar(R.id.chat_other).performClick();
        // The bar button opens a popup whose content is a list of menu items, matched here by
        // title.
        ListView items = (ListView) shadowOf((Application) context()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private View bar(int id) {
        // These controls sit in the action bar's custom view, not in the activity's layout.
        return chat.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** A picture in the chat's image folder. */
    private static File image(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "GdApp/Image/" + name);
        // mkdirs creates the image folder and any subfolder, such as Sent, on first use.
        file.getParentFile().mkdirs();
        // renameTo reports failure only through its return value, hence the assertion.
        assertTrue(png().renameTo(file));
        return file;
    }

    private static File png() throws Exception {
        File file = File.createTempFile("picked", ".png", context().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 by 30 bitmap is enough for a decodable image file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The rows on screen, top to bottom: "date:Today", "text:Hello", "image", "game:...". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (View row : views()) {
            // A date header is the TextView itself with the dateItemBody id; an image row has
            // messageItemBody2; a text row has messageItemTime; anything else is listed as a game
            // row with its body.
            rows.add(row.getId() == R.id.dateItemBody ? "date:" + ((TextView) row).getText()
                    : row.findViewById(R.id.messageItemBody2) != null ? "image"
                    : (row.findViewById(R.id.messageItemTime) != null ? "text:" : "game:") + text(row));
        }
        return rows;
    }

    private List<View> views() {
        // Pending work runs first, so newly bound rows are counted.
        idle();
        List<View> views = new ArrayList<>();
        // Only attached children are returned, so only rows laid out on screen count; the tall
        // screen makes every row of a small chat fit.
        for (int i = 0; i < list.getChildCount(); i++) views.add(list.getChildAt(i));
        return views;
    }

    private View row(String text) {
        for (View row : views()) if (text.equals(text(row))) return row;
        throw new AssertionError("no row " + text + " in " + rows());
    }

    private List<View> images() {
        List<View> images = new ArrayList<>();
        for (View row : views()) if (row.findViewById(R.id.messageItemBody2) != null) images.add(row);
        return images;
    }

    /** A row's body as written (a link is drawn after a space and a no-break space). */
    private static String text(View row) {
        TextView body = row.findViewById(R.id.messageItemBody);
        // Rows without a body view, such as date headers, give null. No-break spaces become plain
        // spaces and the ends are trimmed, so a body with a link reads as it was written.
        return body == null ? null : body.getText().toString().replace('\u00a0', ' ').trim();
    }

    private int tick(String text) {
        ImageView status = row(text).findViewById(R.id.messageStatusItem);
        // The drawable's source resource id is returned so that it can be compared with the
        // R.drawable tick constants.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
