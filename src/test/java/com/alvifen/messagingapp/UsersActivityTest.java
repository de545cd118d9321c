/*
 * Robolectric tests of the contacts screen, which lists the address book entries whose numbers
 * belong to registered users, below a fixed invite row. Setup signs in, sets the SIM country,
 * installs three fake contacts and writes three users, so that two contacts match and one user has
 * no contact. Tests then start the activity, grant or deny the contacts permission, and poll the
 * list with waitFor and rowsAre, because the lookup finishes asynchronously. names lays out the
 * RecyclerView at a fixed size so that its rows exist as children before they are read.
 */
package com.alvifen.messagingapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvifen.messagingapp.Database.UsersSQLlite;
import com.alvifen.messagingapp.chat.ChatActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UsersActivityTest extends AppTestBase {
    /**
     * Uid of the signed-in account, expected as the sender id in the chat intent.
     */
    private String owner;
    /**
     * Kept so that a test can add a contact later and make the screen see a changed address book.
     */
    private FakeContacts contacts;

    @Before
    public void signedInWithContactsAndUsers() throws Exception {
        owner = signIn("+905550000001").getUid();
        // The contacts are stored in national form while the users are stored in international
        // form, so Bob's "0555 111 22 33" can only match uidB's number if the country is known.
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tr");
        // Bob and Dan have matching users. Eve has none until a test writes uidE, and uidF has no
        // contact until Fay is added.
        contacts = FakeContacts.install().add("Bob", "0555 111 22 33").add("Dan", "+90 555 444 55 66").add("Eve", "0555 999 88 77");
        // Only Bob has a photo; the first test asserts it has been saved as a local file.
        MainActivityTest.user("uidB", "+905551112233", MainActivityTest.photo("bob=b1").getPath());
        MainActivityTest.user("uidD", "+905554445566", "");
        MainActivityTest.user("uidF", "+905557778899", "");
    }

    @Test
    public void listsContactsWhoUseTheAppSearchesRefreshesInvitesAndOpensAChat() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_CONTACTS);
        final UsersActivity activity = Robolectric.buildActivity(UsersActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.users_activity_recView);
        // The invite row is always first; Eve is missing because no user has her number yet.
        waitFor(rowsAre(list, "[Invite a friend, Bob, Dan]"));
        // Column 2 of the user's cached row is read as the path of the saved photo.
        Cursor bob = new UsersSQLlite(context()).isUser("uidB");
        assertTrue(bob.moveToNext());
        assertTrue(new File(bob.getString(2)).isFile());

        Menu menu = MainActivityTest.menu(activity);
        SearchView search = (SearchView) menu.findItem(R.id.searchUser).getActionView();
        // Filtering is asserted without waiting, so it happens synchronously, and the invite row
        // stays on top even though it does not contain the query.
        search.setQuery("da", false);
        assertEquals("[Invite a friend, Dan]", names(list).toString());
        // The query is cleared first, so the refreshed list is compared unfiltered.
        search.setQuery("", false);
        // Fay's number, written without spaces, matches uidF, so only the refresh menu item can
        // make her appear.
        contacts.add("Fay", "05557778899");
        menu.performIdentifierAction(R.id.refresh, 0);
        waitFor(rowsAre(list, "[Invite a friend, Bob, Dan, Fay]"));

        // Row 0 is the invite row and starts a share; row 1 is Bob and opens a chat.
        list.getChildAt(0).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain https://play.google.com/store/apps/details?id=com.alvifen.messagingapp",
                share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        list.getChildAt(1).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        Bundle extras = chat.getBundleExtra("BUNDLE_USERS_EXTRAS");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The five extras are joined into one string so that a single assertion shows every
        // mismatch; the source is given as "users".
        assertEquals(owner + " uidB Bob " + bob.getString(2) + " users", extras.getString("EXTRA_FROM_ID") + " "
                + extras.getString("EXTRA_TO_ID") + " " + extras.getString("EXTRA_NAME") + " "
                + extras.getString("EXTRA_PHOTO") + " " + extras.getString("EXTRA_WHERE"));
    }

    @Test
    public void reopenedTheSameDayItLooksUpAgainOnlyWhenTheContactsChanged() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // list() opens a fresh activity each time; this first opening performs the lookup that
        // later openings are compared against.
        waitFor(rowsAre(list(), "[Invite a friend, Bob, Dan]"));
        // uidE is registered after the lookup, so a reopening that looks up again would show Eve.
        MainActivityTest.user("uidE", "+905559998877", "");
        RecyclerView cached = list();
        // Letting pending work run ensures that any lookup the reopening started has finished
        // before the rows are checked.
        idle();
        assertEquals("[Invite a friend, Bob, Dan]", names(cached).toString());
        // A changed address book makes the next opening look up again, which now finds both Eve
        // and Fay.
        contacts.add("Fay", "05557778899");
        waitFor(rowsAre(list(), "[Invite a friend, Bob, Dan, Eve, Fay]"));
    }

    @Test
    public void aRefreshThatFindsNobodyClosesItsDialog() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With every user removed, the refresh finds no matches and only the invite row remains.
        FirebaseDatabase.getInstance().getReference().child("Users").removeValue();
        UsersActivity activity = Robolectric.buildActivity(UsersActivity.class).setup().get();
        MainActivityTest.menu(activity).performIdentifierAction(R.id.refresh, 0);
        // The progress dialog shows at once on refresh and must be dismissed once the empty lookup
        // completes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[Invite a friend]", names((RecyclerView) activity.findViewById(R.id.users_activity_recView)).toString());
    }

    @Test
    public void withNoContactsTheDialogClosesAndOnlyTheInviteRowIsListed() throws Exception {
        // Installing again with no entries replaces the three contacts from setup with an empty
        // address book.
        FakeContacts.install();
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_CONTACTS);
        UsersActivity activity = Robolectric.buildActivity(UsersActivity.class).setup().get();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[Invite a friend]", names((RecyclerView) activity.findViewById(R.id.users_activity_recView)).toString());
    }

    @Test
    public void withoutTheContactsPermissionASnackbarLeadsToTheAppSettings() throws Exception {
        // No permission is granted here, so creating the activity must request READ_CONTACTS.
        UsersActivity activity = Robolectric.buildActivity(UsersActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The denial is simulated by calling the result callback directly with the request code
        // that was recorded.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        assertTrue(shown(activity, activity.getString(R.string.read_contact_permission)).isShown());
        assertEquals("[Invite a friend]", names((RecyclerView) activity.findViewById(R.id.users_activity_recView)).toString());
        // ENABLE is the snackbar's action text; the settings intent it starts names the app's
        // package.
        shown(activity, "ENABLE").performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.alvifen.messagingapp",
                settings.getAction() + " " + settings.getData());
    }

    @Test
    public void theMenuOpensTheThemedContactsHelp() throws Exception {
        // The theme preference is stored as 1 before any screen opens; the help screen's window
        // background is later expected to resolve to backgroundLight, so the stored theme must
        // reach the started activity.
        prefs().edit().putInt(PREFS + ".theme", 1).commit();
        UsersActivity activity = Robolectric.buildActivity(UsersActivity.class).setup().get();
        MainActivityTest.menu(activity).performIdentifierAction(R.id.contactHelp, 0);
        Intent help = shadowOf(activity).getNextStartedActivity();

        // Robolectric records the started intent but does not start the activity, so the intent is
        // replayed into a new activity here.
        ContactsHelpActivity screen = Robolectric.buildActivity(ContactsHelpActivity.class, help).setup().get();
        assertTrue(shown(screen, screen.getString(R.string.contacts_help_title)).isShown());
        TypedValue background = new TypedValue();
        screen.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(R.color.backgroundLight, background.resourceId);
    }

    private static RecyclerView list() {
        // Each call builds and sets up a new activity; earlier ones stay alive and are never
        // destroyed.
        return Robolectric.buildActivity(UsersActivity.class).setup().get().findViewById(R.id.users_activity_recView);
    }

    /**
     * Searches every view under the decor for a TextView whose text equals the given string
     * exactly, failing with that text if none is found.
     */
    private static View shown(Activity activity, String text) {
        for (View view : MainActivityTest.views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        }
        throw new AssertionError("not on screen: " + text);
    }

    /**
     * A condition for waitFor: it is true once the list's names, joined as a List string such as
     * "[Invite a friend, Bob]", equal the expected string. Each call lays the list out again.
     */
    private static Callable<Boolean> rowsAre(final RecyclerView list, final String names) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names.equals(names(list).toString());
            }
        };
    }

    /**
     * Measuring and laying out at exactly 1080 by 1920 pixels makes the RecyclerView bind its
     * children; only rows that fit in that height are returned.
     */
    private static List<String> names(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row, including the invite row, is expected to have a usersActivityName text
            // view; a row without one throws a NullPointerException.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.usersActivityName)).getText().toString());
        }
        return names;
    }
}
