/*
 * Drives the reflex game with two activities that share one in-memory database room: an owner
 * screen and a guest screen. createRoom writes the room node, open builds each screen from the
 * room key and the two uids, and startGame opens the owner before the guest. Time is advanced by
 * hand through play(), because a screen on green re-posts its timer without delay. until() and
 * round() wait for both screens to show a status and then click at chosen millisecond offsets.
 * Outcomes are read from the button texts, the end dialogs, the room's fields through roomValue(),
 * and the "game" rows saved in the local chat table.
 */
package com.alvifen.messagingapp.games;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import com.alvifen.messagingapp.AppTestBase;
import com.alvifen.messagingapp.R;
import com.alvifen.messagingapp.chat.ChatSQLlite;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: an owner screen (as the chat's game button opens it) and a guest screen (as an accepted request opens it) on one database. */
public class ReflexGameActivityTest extends AppTestBase {
    /**
     * Owner uid and guest uid. The guest screen gets them swapped, as the receiver of the request
     * sees them.
     */
    private static final String A = "uidA", B = "uidB";
    private DatabaseReference roomRef;
    private ActivityController<ReflexGameActivity> ownerScreen, guestScreen;
    private ReflexGameActivity owner, guest;

    /** A room as ChatActivity.createGameRoom makes it, with a gameTime of 2 s that the owner redraws for the first round. */
    private void createRoom() {
        Map<String, Object> room = new HashMap<>();
        room.put("gameTime", 2000.0);
        room.put("firstPlayerScore", 0);
        room.put("secondPlayerScore", 0);
        // The data fields are seeded as doubles and the scores as ints. The scores read back below
        // as Long from the database.
        room.put("firstPlayerData", 0D);
        room.put("secondPlayerData", 0D);
        room.put("firstPlayerConnected", false);
        room.put("secondPlayerConnected", false);
        room.put("secondPlayerNotAccept", false);
        room.put("firstPlayerRound", false);
        room.put("secondPlayerRound", false);
        // push() gives each room a fresh key, so a second createRoom in the same test opens a
        // separate room.
        roomRef = FirebaseDatabase.getInstance().getReference().child("games").push();
        roomRef.setValue(room);
        idle();
    }

    private ActivityController<ReflexGameActivity> open(boolean roomOwner) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_ROOM_OWNER", roomOwner);
        bundle.putString("EXTRA_ROOM_ID", roomRef.getKey());
        // The owner's screen is told it owns the room and that its peer is B. The guest's screen
        // is told the reverse.
        bundle.putString("EXTRA_GAME_OWNERID", roomOwner ? A : B);
        bundle.putString("EXTRA_GAME_RECIVERID", roomOwner ? B : A);
        Intent intent = new Intent(context(), ReflexGameActivity.class).putExtra("BUNDLE_REFLEX_EXTRAS", bundle);
        return Robolectric.buildActivity(ReflexGameActivity.class, intent).setup();
    }

    /** Owner first, then the guest, which starts round 1 on both. */
    private void startGame() {
        createRoom();
        ownerScreen = open(true);
        owner = ownerScreen.get();
        guestScreen = open(false);
        guest = guestScreen.get();
        // A single 1 ms step lets both screens' connect writes and listeners settle before any
        // test waits on a status.
        play(1);
    }

    /**
     * Runs the main looper for ms of clock time. From green until its click the screen re-posts its
     * timer without delay, which idle() would run forever, so this lets time pass millisecond by millisecond.
     */
    private static void play(long ms) {
        ShadowLooper looper = shadowOf(getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            // Runs at most 50 due tasks per pass. A task that keeps re-posting itself at the
            // current time therefore cannot stall the loop.
            for (int n = 0; n < 50 && due(looper); n++) looper.runOneTask();
            long now = SystemClock.uptimeMillis(), next = looper.getNextScheduledTaskTime().toMillis();
            if (now >= end) return;
            // The clock jumps to the next scheduled task, by at least 1 ms, and never past end. If
            // nothing is scheduled it jumps straight to end. Example: now 1000, end 1005, next
            // 1002 advances 2 ms; next 998 (still due) advances 1 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis((next == 0 ? end : Math.min(end, Math.max(next, now + 1))) - now));
        }
    }

    private static boolean due(ShadowLooper looper) {
        long next = looper.getNextScheduledTaskTime().toMillis();
        // getNextScheduledTaskTime gives 0 when the queue is empty, so 0 means nothing is due.
        return next != 0 && next <= SystemClock.uptimeMillis();
    }

    private static void playUntil(BooleanSupplier done) {
        // Allows up to 20000 ms of clock time before failing the assertion.
        for (int i = 0; i < 20000 && !done.getAsBoolean(); i++) play(1);
        assertTrue(done.getAsBoolean());
    }

    /** Plays until both screens' status shows the string. */
    private void until(int stringId) {
        // Resolved once from the owner, because both screens share the same resources.
        final String text = owner.getString(stringId);
        playUntil(() -> status(owner).equals(text) && status(guest).equals(text));
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.tvReflexGameStatus)).getText().toString();
    }

    private static Button me(Activity a) {
        return a.findViewById(R.id.btReflexGameMainPlayer);
    }

    private static String other(Activity a) {
        return ((TextView) a.findViewById(R.id.btReflexGameOtherPlayer)).getText().toString();
    }

    /** From green, each screen clicks the given milliseconds later (0: not in this phase). */
    private void round(long ownerMs, long guestMs) {
        until(R.string.reflex_now);
        // An offset of 0 never equals t, since t starts at 1, so that screen does not click in
        // this phase. For round(100, 300) the loop runs 300 steps, and the owner clicks at 100 and
        // the guest at 300.
        for (long t = 1; t <= Math.max(ownerMs, guestMs); t++) {
            play(1);
            if (t == ownerMs) me(owner).performClick();
            if (t == guestMs) me(guest).performClick();
        }
        // One extra step lets the last click's writes and listeners run.
        play(1);
    }

    /** The game rows of the chat between A and B, oldest first, as "sender:body". */
    private List<String> gameRows() {
        List<String> rows = new ArrayList<>();
        ChatSQLlite db = new ChatSQLlite(context());
        // Column 5 is the message type, column 1 the sender and column 3 the body. Up to 100 rows
        // of the chat between A and B are read.
        Cursor c = db.getSearchConversationDataLimit(A, B, "", 0, 100);
        while (c.moveToNext()) if (c.getString(5).equals("game")) rows.add(c.getString(1) + ":" + c.getString(3));
        c.close();
        db.close();
        return rows;
    }

    /** The dialog this screen shows that holds the view (null if none). */
    private static Dialog dialog(Activity a, int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog is matched to its screen through the base context, because dialogs wrap the
            // activity context.
            if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == a && d.findViewById(viewId) != null) return d;
        }
        return null;
    }

    private static String endText(Activity a) {
        Dialog d = dialog(a, R.id.tvGameEndText);
        return d == null ? null : ((TextView) d.findViewById(R.id.tvGameEndText)).getText().toString();
    }

    private Object roomValue(String child) {
        final Object[] value = new Object[1];
        roomRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The value is null when the child is absent, which the tests use to see that the
                // room was cleared.
                value[0] = snapshot.child(child).getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single-value read is delivered on the looper. If it has not arrived after one step,
        // the result stays null.
        play(1);
        return value[0];
    }

    @Test
    public void bothConnectAndTheFasterClickScores() {
        startGame();
        // Reads the fast and slow labels that frame the time difference in the button texts.
        String fast = owner.getString(R.string.reflex_player_fast), slow = owner.getString(R.string.reflex_player_slow);
        round(100, 300);
        // With clicks at 100 ms and 300 ms, both screens report the 200 ms gap. The owner is the
        // faster one and scores.
        assertEquals(fast + " 200 " + owner.getString(R.string.reflex_player_fastt), me(owner).getText().toString());
        assertEquals(slow + " 200 " + owner.getString(R.string.reflex_player_sloww), me(guest).getText().toString());
        assertEquals("1", other(guest));
        assertEquals(1L, roomValue("firstPlayerScore"));
        assertEquals(0L, roomValue("secondPlayerScore"));
        // Only one game row exists after the first round.
        assertEquals(Collections.singletonList(A + ":reflex,6,game_data"), gameRows());
    }

    @Test
    public void bothCountDownTheTimeTheOwnerDrewForTheRound() {
        startGame();
        for (int i = 0; i < 2; i++) {
            until(R.string.reflex_wait);
            long red = SystemClock.uptimeMillis();
            // gameTime is read during red, after the owner has redrawn it for this round.
            double drawn = ((Number) roomValue("gameTime")).doubleValue();
            until(R.string.reflex_now);
            // The red-to-green interval must match the drawn time within 150 ms of the clock
            // stepping.
            assertEquals(drawn, SystemClock.uptimeMillis() - red, 150);
            round(100, 300);
        }
    }

    @Test
    public void earlyClicksLoseTheRoundAndTwoEarlyClicksScoreNothing() {
        startGame();
        // This click comes before the round's red phase, so it is ignored and the button stays
        // blank.
        play(1000);
        me(owner).performClick();
        assertEquals("", me(owner).getText().toString());
        until(R.string.reflex_wait);
        me(owner).performClick();
        assertEquals(owner.getString(R.string.early_click), me(owner).getText().toString());
        // The owner's early click from the red phase stands. The guest's click at 200 ms wins the
        // round for the guest.
        round(0, 200);
        assertEquals(owner.getString(R.string.early_click), me(owner).getText().toString());
        assertEquals(owner.getString(R.string.reflex_other_player_early_click), me(guest).getText().toString());
        assertEquals("1", other(owner));
        until(R.string.reflex_wait);
        me(owner).performClick();
        // Both screens click during red, which scores nothing, so the scores stay 0 and 1.
        me(guest).performClick();
        final String both = owner.getString(R.string.reflex_both_player_early_click);
        playUntil(() -> me(owner).getText().toString().equals(both) && me(guest).getText().toString().equals(both));
        assertEquals(0L, roomValue("firstPlayerScore"));
        assertEquals(1L, roomValue("secondPlayerScore"));
        until(R.string.reflex_wait);
        // At the next red phase each button shows its own score.
        assertEquals("0", me(owner).getText().toString());
        assertEquals("1", me(guest).getText().toString());
        assertEquals(Collections.singletonList(A + ":reflex,6,game_data"), gameRows());
    }

    @Test
    public void noClickLosesTheRoundAndTwoMissedClicksDraw() {
        startGame();
        // The guest never clicks. After the screen's timeout the round goes to the owner.
        round(100, 0);
        final String missed = owner.getString(R.string.other_player_did_not_click);
        playUntil(() -> me(owner).getText().toString().equals(missed));
        assertEquals(owner.getString(R.string.you_did_not_click), me(guest).getText().toString());
        assertEquals(1L, roomValue("firstPlayerScore"));
        // Neither screen clicks, which draws the round and leaves the scores at 1 and 0.
        round(0, 0);
        final String draw = owner.getString(R.string.draw);
        playUntil(() -> me(owner).getText().toString().equals(draw) && me(guest).getText().toString().equals(draw));
        assertEquals(1L, roomValue("firstPlayerScore"));
        assertEquals(0L, roomValue("secondPlayerScore"));
        assertEquals(Collections.singletonList(A + ":reflex,6,game_data"), gameRows());
    }

    @Test
    public void firstToFiveWins() {
        startGame();
        for (int i = 0; i < 5; i++) {
            until(R.string.reflex_wait);
            assertEquals(String.valueOf(i), me(guest).getText().toString());
            assertEquals(String.valueOf(i), other(owner));
            // The guest clicks 200 ms sooner every round, so the guest reaches five after five
            // rounds. The checks before each round show the guest's score both on its own button
            // and as the owner's other-player text.
            round(300, 100);
        }
        assertEquals(owner.getString(R.string.you_lose), endText(owner));
        assertEquals(owner.getString(R.string.you_win), endText(guest));
        // Once the game ends, gameTime is absent from the room.
        assertNull(roomValue("gameTime"));
        // The game's rows, oldest first: the first-round row from A, then one more from each
        // player at the end.
        assertEquals(Arrays.asList(A + ":reflex,6,game_data", A + ":reflex,9,game_data", B + ":reflex,8,game_data"), gameRows());
        dialog(guest, R.id.btGameEndExit).findViewById(R.id.btGameEndExit).performClick();
        assertTrue(guest.isFinishing());
    }

    @Test
    public void aPlayerWhoLeavesGivesTheOtherTheWin() {
        startGame();
        until(R.string.reflex_wait);
        // Finishing the screen and destroying it stands for the guest leaving mid-round, while the
        // owner's screen is still running.
        guest.finish();
        guestScreen.pause().stop().destroy();
        play(1);
        assertEquals(owner.getString(R.string.game_exit_win_reflex), endText(owner));
        assertNull(roomValue("gameTime"));
        assertEquals(Arrays.asList(A + ":reflex,6,game_data", B + ":reflex,11,game_data", A + ":reflex,10,game_data"), gameRows());
        // After ten more seconds both data fields have been removed and no new round has started
        // on the remaining screen.
        play(10000);
        assertNull(roomValue("firstPlayerData"));
        assertNull(roomValue("secondPlayerData"));
        assertEquals(owner.getString(R.string.reflex_wait), status(owner));

        // The second game uses a new room in the same chat table.
        startGame();
        until(R.string.reflex_wait);
        owner.finish();
        ownerScreen.pause().stop().destroy();
        play(1);
        assertEquals(owner.getString(R.string.game_exit_win_reflex), endText(guest));
        assertNull(roomValue("gameTime"));
        assertEquals(Arrays.asList(A + ":reflex,6,game_data", A + ":reflex,11,game_data", B + ":reflex,10,game_data"),
                gameRows().subList(3, 6));
        play(10000);
        assertNull(roomValue("firstPlayerData"));
        assertNull(roomValue("secondPlayerData"));
        assertEquals(owner.getString(R.string.reflex_wait), status(guest));
    }

    @Test
    public void aDeclinedRequestEndsTheGameAndTheOwnerMayStopWaiting() {
        createRoom();
        owner = open(true).get();
        Map<String, Object> decline = new HashMap<>();
        decline.put("secondPlayerNotAccept", true);
        // Writing the decline flag stands in for the guest declining the request. The guest's
        // screen is never opened.
        roomRef.updateChildren(decline);
        play(1);
        assertEquals(owner.getString(R.string.game_request_not_accepted), endText(owner));
        assertNull(roomValue("gameTime"));
        dialog(owner, R.id.btGameEndExit).findViewById(R.id.btGameEndExit).performClick();
        assertTrue(owner.isFinishing());

        createRoom();
        owner = open(true).get();
        // Cancelling while waiting finishes the owner's screen and removes the room's gameTime.
        dialog(owner, R.id.btGameRequestWaitCancel).findViewById(R.id.btGameRequestWaitCancel).performClick();
        assertTrue(owner.isFinishing());
        assertNull(roomValue("gameTime"));
        // One row per room, both sent by A.
        assertEquals(Arrays.asList(A + ":reflex,3,game_data", A + ":reflex,12,game_data"), gameRows());
    }
}
