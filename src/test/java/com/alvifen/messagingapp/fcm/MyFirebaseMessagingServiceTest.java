/*
 * Checks how the messaging service handles a pushed data message: it marks the sender's stored
 * message as received, saves a row in the notification table, and posts a notification that names
 * the sender from the device contacts or falls back to their phone number. Each test seeds the
 * database and the contacts in setup, hands one or more built messages to a created service
 * through receive(), and then reads back the database, the notification table and the single
 * notification slot that posted() looks up. A second message handed to the same service instance
 * turns the post into an inbox, and a message from a second sender turns it into a summary.
 */
package com.alvifen.messagingapp.fcm;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.alvifen.messagingapp.AppTestBase;
import com.alvifen.messagingapp.FakeContacts;
import com.alvifen.messagingapp.Database.NotificationSQLlite;
import com.alvifen.messagingapp.MainActivity;
import com.alvifen.messagingapp.chat.ChatActivity;
import com.alvifen.messagingapp.chat.MessageData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyFirebaseMessagingServiceTest extends AppTestBase {

    private static final String ALICE = "aliceUid", BOB = "bobUid", CAROL = "carolUid";
    private String owner;

    @Before
    public void signInWithContacts() throws Exception {
        // The SIM country matters here. The contact's local number "(555) 123-4567" only matches
        // the E.164 phoneNumber written for ALICE below when it is read with a US country, and
        // that match is what makes the notifications show the name "Alice".
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Only ALICE has a contact entry. BOB's notifications therefore show his raw phoneNumber
        // from Users, as the summary line in the first test expects.
        FakeContacts.install().add("Alice", "(555) 123-4567");
        owner = signIn("+15550001111").getUid();
        FirebaseDatabase.getInstance().getReference().child("Users").child(ALICE).child("phoneNumber").setValue("+15551234567");
        FirebaseDatabase.getInstance().getReference().child("Users").child(BOB).child("phoneNumber").setValue("+15559876543");
        // Lets the pending database writes and the sign-in callbacks run, so every test starts
        // against settled data.
        idle();
    }

    @Test
    public void pushNotificationShowsTheMessageThenTheSendersInboxThenTheSummary() throws Exception {
        // The message node has to exist before the push arrives, because the service flags that
        // same node as received.
        FirebaseDatabase.getInstance().getReference().child("messages").child(owner).child(ALICE).child("messages")
                .child("k1").setValue(new MessageData(1, "Hi there", ALICE, owner, "text", true, false, false));
        idle();

        receive(service(), ALICE, "Hi there", "text", "k1");

        DataSnapshot sent = read("messages/" + owner + "/" + ALICE + "/messages/k1");
        assertEquals(true, sent.child("received").getValue());
        // The count shows that the service only set the received child and added no other fields
        // to the stored message.
        assertEquals(9, sent.getChildrenCount());
        Cursor stored = new NotificationSQLlite(context()).getAllData();
        assertTrue(stored.moveToNext());
        // Column 1 holds the sender uid, column 2 the display name and column 3 the body.
        assertEquals(Arrays.asList(ALICE, "Alice", "Hi there"),
                Arrays.asList(stored.getString(1), stored.getString(2), stored.getString(3)));
        Notification n = posted();
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensChatWith(n, ALICE, "Alice");

        // the host hands the next two messages to one running service
        MyFirebaseMessagingService running = service();
        // The body is "ignored" because a non-text type is shown by its label ("Photo" here), not
        // by its text. The inbox lines run newest first.
        receive(running, ALICE, "ignored", "image", "k2");

        n = posted();
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.<CharSequence>asList("Photo", "Hi there"),
                Arrays.asList(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertOpensChatWith(n, ALICE, "Alice");

        receive(running, BOB, "ignored", "game", "k3");

        n = posted();
        // With a second sender the title counts messages and chats: 3 messages across the chats of
        // ALICE and BOB.
        assertEquals("3 messages from 2 chats", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Arrays.<CharSequence>asList("+15559876543: Game", "Alice: Photo", "Alice: Hi there"),
                Arrays.asList(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // A summary covering several chats opens the chat list rather than a single chat.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void openChatRepostsTheOtherSendersNotificationAndGetsNoneItself() throws Exception {
        // This seeds CAROL's user node and the message c1 that will later be pushed while her chat
        // is open.
        FirebaseDatabase.getInstance().getReference().child("Users").child(CAROL).child("connected").setValue(true);
        FirebaseDatabase.getInstance().getReference().child("messages").child(owner).child(CAROL).child("messages")
                .child("c1").setValue(new MessageData(1, "Hello", CAROL, owner, "text", true, false, false));
        NotificationSQLlite stored = new NotificationSQLlite(context());
        // These two stored rows for ALICE are what the chat screen reposts, which is why the inbox
        // shows 2 lines.
        stored.insertData(ALICE, "Alice", "one");
        stored.insertData(ALICE, "Alice", "two");
        Bundle extras = new Bundle();
        extras.putString("EXTRA_FROM_ID", owner);
        extras.putString("EXTRA_TO_ID", CAROL);
        extras.putString("EXTRA_NAME", "Carol");
        // The full pause/stop/restart/start/resume cycle drives the chat screen through its
        // lifecycle callbacks before the notification state is checked.
        Robolectric.buildActivity(ChatActivity.class,
                new Intent(context(), ChatActivity.class).putExtra("BUNDLE_USERS_EXTRAS", extras)).setup()
                .pause().stop().restart().start().resume();
        idle();

        Notification n = posted();
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals(2, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("2 messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensChatWith(n, ALICE, "Alice");

        receive(service(), CAROL, "Hello", "text", "c1");

        // A push from the sender whose chat is open is still marked received in the database.
        assertEquals(true, read("messages/" + owner + "/" + CAROL + "/messages/c1/received").getValue());
        // The count stays at 2, so the open chat's message was neither stored nor posted.
        assertEquals(2, new NotificationSQLlite(context()).getAllData().getCount());
        // Only ALICE's reposted notification is left, and it is unchanged.
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        assertEquals("2 messages", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void withNobodySignedInAMessageIsDroppedWithoutACrash() {
        // Signs out, so the service has no current user when the message arrives.
        FirebaseAuth.resetForTests();
        receive(service(), ALICE, "Hi there", "text", "k1");
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());
    }

    @Test
    public void aPendingLookupsNotificationOpensItsOwnSendersChat() {
        // currentChatId is static. It is set so that CAROL counts as the open chat, and it is
        // cleared again below so the value cannot leak into other tests.
        ChatActivity.currentChatId = CAROL;
        MyFirebaseMessagingService running = service();
        // There is no idle() here, so BOB's lookups are still pending when CAROL's message arrives
        // on the same service. The notification posted afterwards must still open BOB's chat and
        // show his number as the name.
        running.onMessageReceived(message(BOB, "Hello", "text", "b1"));
        receive(running, CAROL, "Hi", "text", "c1");
        ChatActivity.currentChatId = null;
        assertOpensChatWith(posted(), BOB, "+15559876543");
    }

    private static MyFirebaseMessagingService service() {
        // Each call builds and creates a new service instance, so any state the service keeps per
        // instance starts empty.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** Plays the messaging host: a data message handed to a started service. */
    private void receive(MyFirebaseMessagingService service, String sender, String body, String type, String key) {
        service.onMessageReceived(message(sender, body, type, key));
        idle();
    }

    private static RemoteMessage message(String sender, String body, String type, String key) {
        Bundle bundle = new Bundle();
        // The message carries the sender uid as "title" plus the body, type and key of the
        // database message. "from" is a fixed sender id, not a user.
        bundle.putString("from", "1234567890");
        bundle.putString("title", sender);
        bundle.putString("body", body);
        bundle.putString("type", type);
        bundle.putString("key", key);
        return new RemoteMessage(bundle);
    }

    private static NotificationManager manager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification posted() {
        // Every test expects one fixed tag and id, so each new post replaces the previous one and
        // only the latest state is visible here.
        Notification n = shadowOf(manager()).getNotification("App Name", 23);
        assertTrue("no notification posted", n != null);
        return n;
    }

    private void assertOpensChatWith(Notification n, String id, String name) {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getBundleExtra("BUNDLE_USERS_EXTRAS");
        // The bundle must carry the owner, the peer uid, the display name and "notification" as
        // the origin so the chat screen can open that conversation.
        assertEquals(Arrays.asList(owner, id, name, "notification"), Arrays.asList(extras.getString("EXTRA_FROM_ID"),
                extras.getString("EXTRA_TO_ID"), extras.getString("EXTRA_NAME"), extras.getString("EXTRA_WHERE")));
    }

}
