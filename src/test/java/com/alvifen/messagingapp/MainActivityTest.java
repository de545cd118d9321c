/*
 * Exercises MainActivity's chat list. Rows come from the local chat table and from messages
 * arriving under messages/<owner>/<peer>/messages in the database. The tests also cover opening a
 * chat, search, the fab and menu, listening across stop and restart, status ticks and time labels,
 * and storing the device token. Each test starts signed in with SIM country "tr", contact and
 * storage permissions granted, and two contacts whose numbers are in local form. The static
 * helpers write Users nodes and photos, find the action-bar menu, and read the list as name|last
 * message|unread count after a forced layout.
 */
package com.alvifen.messagingapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvifen.messagingapp.Database.UsersSQLlite;
import com.alvifen.messagingapp.chat.ChatActivity;
import com.alvifen.messagingapp.chat.ChatSQLlite;
import com.alvifen.messagingapp.chat.MessageData;
import com.alvifen.messagingapp.settings.SettingsActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    private String owner;
    private DatabaseReference root;

    @Before
    public void signedInWithContacts() throws Exception {
        // The owner's uid keys the message paths and fills sender and receiver in stored rows.
        owner = signIn("+905550000001").getUid();
        root = FirebaseDatabase.getInstance().getReference();
        // With country "tr" the contact "0555 111 22 33" has to be matched to the user
        // "+905551112233", and "(555) 333-4455" to "+905553334455"; the rows showing "Bob" and
        // "Cem" depend on that matching.
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tr");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FakeContacts.install().add("Bob", "0555 111 22 33").add("Cem", "(555) 333-4455");
    }

    @Test
    public void listsStoredAndArrivingChatsAndLeadsToChatUsersAndSettings() throws Exception {
        ChatSQLlite chats = new ChatSQLlite(context());
        // Two incoming texts from uidB: the row must show the later one, "see you", with an unread
        // count of 2.
        chats.insertData("uidB", owner, "hello", 1000L, "text", true, true, false);
        chats.insertData("uidB", owner, "see you", 2000L, "text", true, true, false);
        // uidB is known only to the local users table, while uidC exists only in the database.
        new UsersSQLlite(context()).saveUserData("uidB", "Bob", null, null, "+905551112233");
        // The Users node's photoURL is a local file path; the app's cached copy is checked at 470.
        user("uidC", "+905553334455", photo("cem=c1").getPath());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.mainActivity_recView);
        assertEquals("[Bob|see you|2]", rows(list).toString());

        // push() adds the message under a generated key, as a sender's client would.
        root.child("messages").child(owner).child("uidC").child("messages").push()
                .setValue(new MessageData(7, "hi there", "uidC", owner, "text", false, false, false));
        // Arrival is asynchronous, so the test polls until the second row exists.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).size() == 2;
            }
        });
        // uidC is shown under the contact name "Cem", not the "registered as uidC" stored in
        // Users.
        assertEquals("[Bob|see you|2, Cem|hi there|1]", rows(list).toString());
        // Column 2 of the cached user row holds the local photo path, which must name a real file.
        Cursor cached = new UsersSQLlite(context()).isUser("uidC");
        assertTrue(cached.moveToNext());
        assertTrue(new File(cached.getString(2)).isFile());

        list.getChildAt(1).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        Bundle extras = chat.getBundleExtra("BUNDLE_USERS_EXTRAS");
        // All five extras are joined into one string, so a mismatch shows every value at once.
        assertEquals(owner + " uidC Cem " + cached.getString(2) + " main", extras.getString("EXTRA_FROM_ID") + " "
                + extras.getString("EXTRA_TO_ID") + " " + extras.getString("EXTRA_NAME") + " "
                + extras.getString("EXTRA_PHOTO") + " " + extras.getString("EXTRA_WHERE"));

        Menu menu = menu(activity);
        ((SearchView) menu.findItem(R.id.searchUserMain).getActionView()).setQuery("ce", false);
        assertEquals("[Cem|hi there|1]", rows(list).toString());

        activity.findViewById(R.id.fab).performClick();
        assertEquals(UsersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // performIdentifierAction runs the same handler as tapping the settings item.
        menu.performIdentifierAction(R.id.settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aChatOpenedFromTheListShowsWhatArrivesThere() throws Exception {
        // An empty photoURL means there is no picture to fetch.
        user("uidB", "+905551112233", "");
        root.child("Users").child("uidB").child("connected").setValue(true);
        root.child("messages").child(owner).child("uidB").child("messages").push()
                .setValue(new MessageData(7, "hello", "uidB", owner, "text", false, false, false));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((RecyclerView) main.get().findViewById(R.id.mainActivity_recView)).getChildAt(0).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused before the chat is set up and stopped after it, as when one screen covers
        // another; the stop must not cut off what the open chat receives.
        main.pause();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        main.stop();
        final RecyclerView messages = chat.findViewById(R.id.chat_recView);
        // The count before the second message; exactly one more item must appear.
        final int shown = messages.getAdapter().getItemCount();

        root.child("messages").child(owner).child("uidB").child("messages").push()
                .setValue(new MessageData(8, "are you there", "uidB", owner, "text", false, false, false));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.getAdapter().getItemCount() == shown + 1;
            }
        });
    }

    @Test
    public void aNewSenderIsListedAfterComingBackFromAnotherScreen() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // A full stop-and-restart round trip: a sender that first appears afterwards must still be
        // listed, so listening has to resume on start.
        screen.pause().stop().restart().start().resume();
        user("uidC", "+905553334455", "");
        root.child("messages").child(owner).child("uidC").child("messages").push()
                .setValue(new MessageData(7, "back", "uidC", owner, "text", false, false, false));
        final RecyclerView list = screen.get().findViewById(R.id.mainActivity_recView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).size() == 1;
            }
        });
        assertEquals("[Cem|back|1]", rows(list).toString());
    }

    @Test
    public void aStoppedListStoresNothingUntilItStartsAgain() throws Exception {
        user("uidC", "+905553334455", "");
        root.child("messages").child(owner).child("uidC").child("messages").push()
                .setValue(new MessageData(7, "first", "uidC", owner, "text", false, false, false));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = screen.get().findViewById(R.id.mainActivity_recView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).toString().equals("[Cem|first|1]");
            }
        });
        // While stopped, a second message arrives from uidC and a first one from the new sender
        // uidB.
        screen.pause().stop();
        root.child("messages").child(owner).child("uidC").child("messages").push()
                .setValue(new MessageData(8, "later", "uidC", owner, "text", false, false, false));
        root.child("messages").child(owner).child("uidB").child("messages").push()
                .setValue(new MessageData(9, "new", "uidB", owner, "text", false, false, false));
        idle();
        final SQLiteDatabase chats = new ChatSQLlite(context()).getReadableDatabase();
        // One row means nothing was stored while stopped; the count of 3 after restart means both
        // waiting messages were picked up on start.
        assertEquals(1, DatabaseUtils.queryNumEntries(chats, ChatSQLlite.TABLE_NAME));
        screen.restart().start().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtils.queryNumEntries(chats, ChatSQLlite.TABLE_NAME) == 3;
            }
        });
    }

    @Test
    public void theFriendsTableAnswersQueriesOnTheLastMessageTime() {
        UsersSQLlite users = new UsersSQLlite(context());
        users.saveUserData("uidB", "Bob", null, null, "+905551112233");
        // Both queries must return empty cursors without failing when no message time is stored
        // for the user.
        assertEquals(0, users.getLastMessageNotNull("", owner).getCount());
        assertEquals(0, users.isTimestampEqual("uidB", "1000").getCount());
    }

    @Test
    public void rowsShowTicksOfOwnMessagesWordsForMediaAndTheDay() throws Exception {
        long now = System.currentTimeMillis();
        ChatSQLlite chats = new ChatSQLlite(context());
        UsersSQLlite users = new UsersSQLlite(context());
        String[] names = {"Ann", "Ben", "Can", "Dee", "Eda"};
        // Five users "p0" to "p4" with numbers ending in 0 to 4.
        for (int i = 0; i < names.length; i++) users.saveUserData("p" + i, names[i], null, null, "+9055500000" + i);
        // Messages sent by the owner to p0–p3 with flags (false,false,false), (true,false,false),
        // (true,true,false) and (true,true,true) map, in that order, to the clock, single grey
        // tick, double grey tick and double blue tick at 586.
        chats.insertData(owner, "p0", "/x/pic.jpeg", now, "image", false, false, false);
        // Image and game bodies show as "Photo" and "Game", not the stored body.
        chats.insertData(owner, "p1", "round", DateTime.now().minusDays(1).getMillis(), "game", true, false, false);
        chats.insertData(owner, "p2", "hey", 1577934000000L, "text", true, true, false);
        chats.insertData(owner, "p3", "hey", now, "text", true, true, true);
        // Only p4's message is incoming, so only its row shows an unread count, 1, and no tick.
        chats.insertData("p4", owner, "yo", now, "text", true, true, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.mainActivity_recView);
        assertEquals("[Ann|Photo|, Ben|Game|, Can|hey|, Dee|hey|, Eda|yo|1]", rows(list).toString());

        int[] ticks = {R.drawable.ic_query_builder_grey_300_18dp, R.drawable.ic_done_grey_300_18dp,
                R.drawable.ic_done_all_grey_300_18dp, R.drawable.ic_done_all_blue_a700_18dp};
        for (int i = 0; i < ticks.length; i++) {
            ImageView tick = list.getChildAt(i).findViewById(R.id.mainActivityStatus);
            assertEquals(names[i], ticks[i], shadowOf(tick.getDrawable()).getCreatedFromResId());
        }
        // The received message's row hides the status icon entirely.
        assertEquals(View.GONE, list.getChildAt(4).findViewById(R.id.mainActivityStatus).getVisibility());
        assertEquals("Yesterday", time(list, 1));
        // A fixed past time shows a short date, yesterday shows "Yesterday", and today shows a
        // short time.
        assertEquals(DateTimeFormat.shortDate().print(1577934000000L), time(list, 2));
        assertEquals(DateTimeFormat.shortTime().print(now), time(list, 3));
    }

    @Test
    public void storesTheDeviceTokenForTheSignedInUser() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The token must be written to Users/<owner>/token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read(root.child("Users").child(owner).child("token")).getValue());
    }

    /** A Users node as sign-up writes it, under a name that is not the contact's. */
    static void user(String uid, String number, String photoURL) {
        // The name differs from any contact name, so the tests can tell which name a row shows.
        Map<String, Object> user = new HashMap<>();
        user.put("name", "registered as " + uid);
        user.put("phoneNumber", number);
        user.put("photoURL", photoURL);
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).setValue(user);
    }

    /** A small picture under a name holding '=', as photo URLs do; the app names its copy after the part behind it. */
    static File photo(String name) throws Exception {
        // The file path doubles as the photoURL the app downloads.
        File file = new File(context().getCacheDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The options menu the activity made for its action bar (found through the bar's menu view). */
    static Menu menu(Activity activity) {
        // Idling first lets the activity build its menu before the search.
        idle();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
        }
        throw new AssertionError("no action bar menu");
    }

    /** The view and all views inside it. */
    static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // Breadth-first: the list grows while it is walked, so an index loop is used; an iterator
        // would fail on the additions.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) views.add(group.getChildAt(j));
            }
        }
        return views;
    }

    private static String time(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.mainActivityTime)).getText().toString();
    }

    /** Each shown row as name|last message|unread count. */
    private static List<String> rows(RecyclerView list) {
        // Measuring and laying out at 1080x1920 makes the adapter bind its rows; without it,
        // changes can leave getChildCount stale.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView count = row.findViewById(R.id.mainActivityCount);
            rows.add(((TextView) row.findViewById(R.id.mainActivityName)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.mainActivityLastMessage)).getText() + "|"
                    + (count.getVisibility() == View.VISIBLE ? count.getText() : ""));
        }
        return rows;
    }
}
