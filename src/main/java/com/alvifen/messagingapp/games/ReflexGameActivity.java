/*
 * Runs one side of a two-player reaction game kept in step through the Firebase Realtime Database
 * node games/<roomId>, where each player writes its own flags and click times and reads the other
 * player's. onCreate marks the player as connected and attaches a listener, and each snapshot then
 * moves the round through its stages: both players connect, the owner draws a random delay, both
 * mark ready, the countdown runs, and both click times arrive and are compared. The listener fires
 * on every write, including this device's own, so one-shot boolean flags make each stage run once
 * per round. The first player to five points wins, a departure ends the match early, and each
 * outcome is stored as a game message in the local chat database.
 */
package com.alvifen.messagingapp.games;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.alvifen.messagingapp.Constants;
import com.alvifen.messagingapp.R;
import com.alvifen.messagingapp.chat.ChatSQLlite;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import io.fabric.sdk.android.Fabric;

/**
 * The room owner plays as the first player and the other device as the second; scores, click
 * fields and connection flags in the node are split by that role.
 */
public class ReflexGameActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Used both as the shared preferences file name and as the prefix of the theme key.
     */
    private String packageName = "com.alvifen.messagingapp";

    private Button mainPlayerButton, otherPlayerButton;
    private TextView statusText, waitText;
    private CountDownTimer countdownTimer, clickTimeoutTimer;
    private boolean roomOwner = false;
    private boolean requestAccepted = false;
    private boolean gameTimeReceived = true;
    /**
     * These three start true so their stages stay idle. generateGameTime, sendRoundReady and the
     * countdown's onFinish set them false to arm the next stage, and the listener sets each back
     * to true the first time that stage's condition holds.
     */
    private boolean roundSent = true;
    private boolean resultHandled = true;
    /**
     * Starts true and is set true again on each tick of the red wait phase, until onFinish clears
     * it at the go signal.
     */
    private boolean tooEarly = true;
    /**
     * Set on a match point or a departure, and read by showEndDialog to choose between the first
     * player's and the second player's outcome.
     */
    private boolean firstPlayerWon = false;
    private boolean bothConnected = false;
    /**
     * bothConnected and gameActive are set together once both connection flags are seen true. They
     * gate the departure checks in the listener and the exit record in onDestroy.
     */
    private boolean gameActive = false;
    /**
     * Makes the both-connected setup run only on the first snapshot that shows both players.
     */
    private boolean connectionHandled = false;
    /**
     * Record which side's connection flag went false. showEndDialog uses this to decide whether
     * the non-owner deletes the node, and onDestroy uses it to skip reporting a leave when the
     * other player already left.
     */
    private boolean firstPlayerLeft = false;
    private boolean secondPlayerLeft = false;

    private FirebaseDatabase database;
    private DatabaseReference rootReference;
    /**
     * Starts at the database root and becomes the games/<roomId> reference in listenGameData; the
     * listener is later removed from it.
     */
    private DatabaseReference gameReference;
    private ValueEventListener gameListener;
    private Dialog waitDialog, endDialog;
    private String roomId, ownerId, receiverId;
    private ChatSQLlite chatDb;

    private Handler handler;
    private Runnable clickRunnable;

    /**
     * gameTimeMs is the current round's random delay in milliseconds, as read from the node.
     * gameDelayMs is only the owner's own draw before it is written.
     */
    private double gameTimeMs;
    private double gameDelayMs;
    private boolean clickDone = false;
    /**
     * Lets the layout switch for the wait phase run on the first red tick only.
     */
    private boolean firstTick = true;
    /**
     * Clicks are ignored until the red wait phase starts, so pressing during the yellow ready
     * phase neither counts as early nor ends the round.
     */
    private boolean clickEnabled = false;
    private String logTag = "REFLEX";
    private long startTime = 0L;
    /**
     * Holds the reaction time in milliseconds since the go signal, or 400000 for an early click
     * and 500000 for no click. evaluateRound compares these raw values, so the smaller number
     * wins.
     */
    private long myClickTime = 0L;
    private long otherClickTime = 0L;
    /**
     * Each device counts both scores itself from the same pair of click times, so both reach five
     * on the same round.
     */
    private int firstScore = 0;
    private int secondScore = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics()); //CRASH REPORT

        prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE);
        // A stored theme of 0, or no stored value, selects the dark theme. setTheme comes before
        // setContentView so the layout is inflated with it.
        if (prefs.getInt(packageName + ".theme", 0) == 0) {
            setTheme(R.style.AppTheme_DarkTheme);
        } else {
            setTheme(R.style.AppTheme_LightTheme);
        }

        setContentView(R.layout.activity_reflex_game);

        mainPlayerButton = (Button) findViewById(R.id.btReflexGameMainPlayer);
        otherPlayerButton = (Button) findViewById(R.id.btReflexGameOtherPlayer);
        statusText = (TextView) findViewById(R.id.tvReflexGameStatus);
        database = FirebaseDatabase.getInstance();
        gameReference = database.getReference();
        rootReference = database.getReference();
        handler = new Handler();

        waitDialog = new Dialog(this);
        waitDialog.setContentView(R.layout.game_request_wait_dialog);
        waitDialog.setCancelable(false);
        waitText = (TextView) waitDialog.findViewById(R.id.tvGameRequestWaitText);

        // The bundle supplies the room key, whether this device owns the room, and the two user
        // ids that each saved game message is stored under.
        Bundle bundle = getIntent().getBundleExtra("BUNDLE_REFLEX_EXTRAS");
        roomId = bundle.getString("EXTRA_ROOM_ID");
        roomOwner = bundle.getBoolean("EXTRA_ROOM_OWNER");
        ownerId = bundle.getString("EXTRA_GAME_OWNERID");
        receiverId = bundle.getString("EXTRA_GAME_RECIVERID");

        chatDb = new ChatSQLlite(this);
        showWaitDialog(roomId);

        sendConnected();
        listenGameData();

        // Keeps measuring the elapsed reaction time until the player has clicked
        clickRunnable = new Runnable() {
            @Override
            public void run() {
                if (!clickDone) {
                    // Re-posting with no delay keeps myClickTime tracking uptime until a click or
                    // the timeout removes the callback, so the value read at click time is the
                    // current reaction time.
                    myClickTime = SystemClock.uptimeMillis() - startTime;
                    handler.postDelayed(this, 0);
                }
            }

        };

        mainPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(logTag, "onClick: basildi");
                Log.i(logTag, String.valueOf(tooEarly));
                Log.i(logTag, "clickTime: " + String.valueOf(myClickTime));
                // Only the first click after the wait phase starts counts; clickDone then blocks
                // further clicks until the next countdown resets it.
                if (clickEnabled && !clickDone){
                    if (!tooEarly) {
                        handler.removeCallbacks(clickRunnable);
                        // A click after the go signal publishes the last measured reaction time at
                        // once.
                        sendClickTime();
                    } else { //TOOEARLY
                        Log.i(logTag, "onClick: Erken bastın");
                        // An early click sends nothing here; the countdown's onFinish sees
                        // clickDone and sends the early value 400000.
                        handler.removeCallbacks(clickRunnable);
                        mainPlayerButton.setTextSize(20);
                        mainPlayerButton.setGravity(Gravity.CENTER_HORIZONTAL);
                        mainPlayerButton.setText(getResources().getString(R.string.early_click));
                    }
                    clickDone = true;
                }
            }
        });
    }

    /**
     * Writes this player's result into its own field of the room node. The listener waits until
     * both fields are non-zero before comparing.
     */
    private void sendClickTime() {
        Map<String, Object> map = new HashMap<>();
        if (roomOwner) {
            map.put("firstPlayerData", myClickTime);
            rootReference.child("games").child(roomId).updateChildren(map);
        } else {
            map.put("secondPlayerData", myClickTime);
            rootReference.child("games").child(roomId).updateChildren(map);
        }
    }

    /**
     * The dialog cannot be dismissed, so its button is the only way out of the wait. It stops
     * listening, deletes the room node, records a cancelled game and closes the activity.
     */
    private void showWaitDialog(final String gameKey) {
        Button waitButton = (Button) waitDialog.findViewById(R.id.btGameRequestWaitCancel);
        waitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gameListener != null) {
                    gameReference.removeEventListener(gameListener);
                }
                database.getReference().child("games").child(gameKey).removeValue();

                // Every saved game message has the form reflex,<action>,game_data and is stored
                // with the owner as sender and the receiver as recipient, whichever side saves it.
                saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_cancel + ",game_data", "game", true, true, true);
                waitDialog.dismiss();
                finish();
            }
        });

        waitDialog.show();
    }

    /**
     * A single listener drives every stage of the match and receives the whole room node on each
     * change. Each block below therefore re-checks its own flag and field values on every call.
     */
    private void listenGameData() {
        gameReference = gameReference.child("games").child(roomId);
        gameListener = gameReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i(logTag, "onDataChange: " + dataSnapshot.getValue());
                if (dataSnapshot.exists()) {
                    // The fields read with getValue().toString() must be present in the node. The
                    // connection flags are compared as the text true.
                    if (dataSnapshot.child("firstPlayerConnected").getValue().toString().equals("true") &&
                            dataSnapshot.child("secondPlayerConnected").getValue().toString().equals("true")) {

                        if (!connectionHandled) {
                            connectionHandled = true;
                            if (roomOwner) {
                                // Only the owner records that the request was accepted.
                                saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_request_accepted_reflex_sender + ",game_data", "game", true, true, true);
                            }
                            bothConnected = true;
                            gameActive = true;
                            // The room's first gameTime counts as used, so the first round also waits
                            // for the owner's draw.
                            gameTimeMs = Double.parseDouble(dataSnapshot.child("gameTime").getValue().toString());
                        }

                        // requestAccepted is false at the start and again after every round that
                        // does not end the match, so this block begins each new round by asking
                        // for a fresh delay.
                        if (!requestAccepted) {
                            requestAccepted = true;
                            waitText.setText(getString(R.string.game_request_accepted));
                            generateGameTime();
                        }

                        // Only a gameTime other than the last one used is the owner's new draw.
                        if (!gameTimeReceived && Double.parseDouble(dataSnapshot.child("gameTime").getValue().toString()) != gameTimeMs) {
                            gameTimeReceived = true;
                            Log.i(logTag, "gameTimeString: " + dataSnapshot.child("gameTime").getValue().toString());
                            gameTimeMs = Double.parseDouble(dataSnapshot.child("gameTime").getValue().toString());
                            sendRoundReady();
                        }

                        // Both round flags must be true, and sendRoundReady sets only this
                        // player's own flag. The countdown therefore starts on both devices only
                        // after the slower device has read the new delay.
                        if (!roundSent) {
                            if (dataSnapshot.child("firstPlayerRound").getValue().toString().equals("true") &&
                                    dataSnapshot.child("secondPlayerRound").getValue().toString().equals("true")) {
                                waitDialog.cancel();
                                startCountdown();
                                roundSent = true;
                            }
                        }

                        // A zero field means that player has not reported yet, so the comparison
                        // waits for both.
                        if (!resultHandled) {
                            if((Long.parseLong(dataSnapshot.child("firstPlayerData").getValue().toString()) != 0) &&
                                    (Long.parseLong(dataSnapshot.child("secondPlayerData").getValue().toString()) != 0)){
                                resultHandled = true;
                                // Each side takes the other player's field as otherClickTime and
                                // keeps its own measured value in myClickTime.
                                if (roomOwner) {
                                    otherClickTime = Long.parseLong(dataSnapshot.child("secondPlayerData").getValue().toString());
                                } else {
                                    otherClickTime = Long.parseLong(dataSnapshot.child("firstPlayerData").getValue().toString());
                                }
                                evaluateRound();
                            }
                        }
                    }

                    // A decline flag from the second player ends the game with the rejected
                    // outcome, even before both players have connected.
                    if (dataSnapshot.child("secondPlayerNotAccept").getValue().toString().equals("true")) {
                        showEndDialog(false);
                    }

                    // After both were connected, a connection flag turning false means that player
                    // left (onDestroy writes it), and the player still here is shown the exit
                    // result.
                    if (gameActive) {
                        if (bothConnected) {
                            if (!dataSnapshot.child("firstPlayerConnected").getValue().toString().equals("true")){
                                firstPlayerWon = false;
                                firstPlayerLeft = true;
                                showEndDialog(true);
                            }
                            if(!dataSnapshot.child("secondPlayerConnected").getValue().toString().equals("true")){
                                firstPlayerWon = true;
                                secondPlayerLeft = true;
                                showEndDialog(true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void evaluateRound() {
        Map<String, Object> map = new HashMap<>();
        Log.i(logTag, "click Time: " + String.valueOf(myClickTime));
        Log.i(logTag, "otherClickTime: " + String.valueOf(otherClickTime));
        if (myClickTime > otherClickTime) {
            // The owner is the first player, so losing gives the second score a point, and the
            // other player's button shows it.
            if (roomOwner) {
                secondScore++;
                otherPlayerButton.setText(String.valueOf(secondScore));
            } else {
                firstScore++;
                otherPlayerButton.setText(String.valueOf(firstScore));
            }
            mainPlayerButton.setTextSize(20);
            mainPlayerButton.setGravity(Gravity.CENTER_HORIZONTAL);
            if (myClickTime == 400000) {
                mainPlayerButton.setText(getString(R.string.early_click));
            } else if (myClickTime == 500000) {
                mainPlayerButton.setText(getString(R.string.you_did_not_click));
            } else {
                mainPlayerButton.setText(getString(R.string.reflex_player_slow) + " " + String.valueOf(
                        myClickTime - otherClickTime) + " " + getString(R.string.reflex_player_sloww));
            }
            Log.i(logTag, "zaman farkı: " + String.valueOf(myClickTime - otherClickTime));
        } else if (otherClickTime > myClickTime) {
            if (roomOwner) {
                firstScore++;
                // My own new point is not shown here. The main button shows the result text, and
                // the scores are redrawn on the next countdown's first red tick.
                otherPlayerButton.setText(String.valueOf(secondScore));
            } else {
                secondScore++;
                otherPlayerButton.setText(String.valueOf(firstScore));
            }
            mainPlayerButton.setTextSize(20);
            mainPlayerButton.setGravity(Gravity.CENTER_HORIZONTAL);
            if (otherClickTime == 400000) {
                mainPlayerButton.setText(getString(R.string.reflex_other_player_early_click));
            } else if (otherClickTime == 500000) {
                mainPlayerButton.setText(getString(R.string.other_player_did_not_click));
            } else {
                mainPlayerButton.setText(getString(R.string.reflex_player_fast) + " " + String.valueOf(
                        otherClickTime - myClickTime) + " " + getString(R.string.reflex_player_fastt));
            }
            Log.i(logTag, "zaman farkı: " + String.valueOf(otherClickTime - myClickTime));
        } else {
            if (myClickTime == 400000 && otherClickTime == 400000){
                mainPlayerButton.setText(getString(R.string.reflex_both_player_early_click));
            } else{
                mainPlayerButton.setText(getString(R.string.draw));
            }
        }
        // Only the owner publishes the scores; the other device keeps its own tally.
        if (roomOwner) {
            map.put("firstPlayerScore", firstScore);
            map.put("secondPlayerScore", secondScore);
            rootReference.child("games").child(roomId).updateChildren(map);
        }
        checkMatchEnd();
        // Cleared after the end check. The runnable writes myClickTime again after the next go
        // signal.
        otherClickTime = 0;
        myClickTime = 0;
    }

    /**
     * Five points end the match with a win for whoever reached them. Otherwise, clearing
     * requestAccepted lets the next snapshot start a new round, and the owner resets both click
     * fields and round flags so the listener waits for fresh values. That owner write is itself a
     * change that produces the next snapshot on both devices.
     */
    private void checkMatchEnd() {
        if (firstScore == 5) {
            firstPlayerWon = true;
            showEndDialog(true);
        } else if (secondScore == 5) {
            firstPlayerWon = false;
            showEndDialog(true);
        } else {
            requestAccepted = false;
            if (roomOwner) {
                Map<String, Object> map = new HashMap<>();
                map.put("firstPlayerData", 0.0);
                map.put("secondPlayerData", 0.0);
                map.put("firstPlayerRound", false);
                map.put("secondPlayerRound", false);
                rootReference.child("games").child(roomId).updateChildren(map);
            }
        }
    }

    /**
     * The timer runs for 3000 ms plus the round's delay, ticking every 100 ms. While the remaining
     * time is above the delay the yellow ready phase shows, after that the red wait phase, and
     * onFinish gives the green go signal. With a 4000 ms delay, ready lasts about 3 s, wait 4 s,
     * and go comes at 7 s.
     */
    private void startCountdown() {
        // Clearing clickDone here re-enables clicks for the round once the wait phase sets
        // clickEnabled.
        clickDone = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        firstTick = true;
        clickEnabled = false;
        countdownTimer = new CountDownTimer(3000 + (long) gameTimeMs, 100) {
            @Override
            public void onTick(long l) {
                statusText.setText(getResources().getString(R.string.reflex_ready));
                statusText.setBackgroundResource(R.color.yellow);
                // Each wait tick sets tooEarly again, so any click before onFinish counts as
                // early.
                if (l <= gameTimeMs) {
                    statusText.setText(getResources().getString(R.string.reflex_wait));
                    statusText.setBackgroundResource(R.color.red);
                    tooEarly = true;
                    if (firstTick){
                        mainPlayerButton.setGravity(Gravity.TOP);
                        otherPlayerButton.setGravity(Gravity.RIGHT | Gravity.TOP);
                        clickEnabled = true;
                        mainPlayerButton.setTextSize(50);
                        otherPlayerButton.setTextSize(50);
                        // The main button always shows this player's own score and the other
                        // button the opponent's.
                        if (roomOwner){
                            mainPlayerButton.setText(String.valueOf(firstScore));
                            otherPlayerButton.setText(String.valueOf(secondScore));
                        }else{
                            mainPlayerButton.setText(String.valueOf(secondScore));
                            otherPlayerButton.setText(String.valueOf(firstScore));
                        }
                        firstTick = false;
                    }
                }
            }

            @Override
            public void onFinish() {
                tooEarly = false;
                statusText.setText(getResources().getString(R.string.reflex_now));
                statusText.setBackgroundResource(R.color.green);
                // startTime is taken as the go signal is shown, so myClickTime counts from it.
                // resultHandled is armed here so the listener compares only results sent after
                // this point.
                startTime = SystemClock.uptimeMillis();
                resultHandled = false;
                handler.postDelayed(clickRunnable, 0);
                // If clickDone is already true here, the click came during the wait phase.
                if (clickDone) {
                    myClickTime = 400000;
                    sendClickTime();
                }
                // This is started even after an early click; its onFinish then does nothing
                // because clickDone is true.
                startClickTimeout();
            }
        }.start();
    }

    /**
     * Gives the player three seconds after go. Without a click it sends 500000, so the other
     * device can still complete the round. The new timer is stored in countdownTimer, replacing
     * the finished countdown.
     */
    private void startClickTimeout() {
        if (clickTimeoutTimer != null) {
            clickTimeoutTimer.cancel();
        }
        countdownTimer = new CountDownTimer(3000, 100) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (!clickDone) {
                    clickDone = true;
                    handler.removeCallbacks(clickRunnable);
                    myClickTime = 500000;
                    sendClickTime();
                    mainPlayerButton.setTextSize(20);
                    mainPlayerButton.setGravity(Gravity.CENTER_HORIZONTAL);
                    mainPlayerButton.setText(getResources().getString(R.string.you_did_not_click));
                }
            }
        }.start();
    }

    /**
     * The owner draws a delay of 2 + nextDouble() * 4 seconds, times 1000; a nextDouble of 0.5
     * gives 4000 ms. Only the owner writes gameTime, so both devices use the same delay.
     */
    private void generateGameTime() {
        myClickTime = 0;
        Map<String, Object> map = new HashMap<>();
        if (roomOwner) {
            Random g = new Random();
            gameDelayMs = 2 + g.nextDouble() * (6 - 2);
            gameDelayMs = gameDelayMs * 1000;
            map.put("gameTime", gameDelayMs);
            rootReference.child("games").child(roomId).updateChildren(map);
        }
        // Both roles arm this flag. The first snapshot that holds the new gameTime then reads it
        // from the node rather than from gameDelayMs, so the non-owner uses the owner's value.
        gameTimeReceived = false;
    }

    /**
     * Each side writes only its own connection flag; onDestroy writes false to the same field when
     * leaving mid-match.
     */
    private void sendConnected() {
        Map<String, Object> map = new HashMap<>();
        if (roomOwner) {
            map.put("firstPlayerConnected", true);
            rootReference.child("games").child(roomId).updateChildren(map);
        } else {
            map.put("secondPlayerConnected", true);
            rootReference.child("games").child(roomId).updateChildren(map);
        }
    }

    /**
     * Marks this player ready once it has read the new delay. roundSent false lets the listener
     * start the countdown once both flags are true.
     */
    private void sendRoundReady() {
        roundSent = false;
        Map<String, Object> map = new HashMap<>();
        if (roomOwner) {
            map.put("firstPlayerRound", true);
            rootReference.child("games").child(roomId).updateChildren(map);
        } else {
            map.put("secondPlayerRound", true);
            rootReference.child("games").child(roomId).updateChildren(map);
        }
    }

    /**
     * The parameter is false only for a declined request and hides the field of the same name.
     * Teardown comes first: timers, the runnable and the listener are stopped so no later snapshot
     * reaches the finished match.
     */
    private void showEndDialog(boolean requestAccepted) {
        waitDialog.cancel();
        // countdownTimer holds either the round countdown or the click timeout.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        handler.removeCallbacks(clickRunnable);
        endDialog = new Dialog(this);
        endDialog.setContentView(R.layout.game_end_dialog);
        endDialog.setCancelable(false);
        Button exitButton = (Button) endDialog.findViewById(R.id.btGameEndExit);
        TextView infoText = (TextView) endDialog.findViewById(R.id.tvGameEndText);
        if (gameListener != null) {
            gameReference.removeEventListener(gameListener);
        }
        // The owner always deletes the room node; the non-owner deletes it only when the owner has
        // left.
        if (roomOwner) {
            database.getReference().child("games").child(roomId).removeValue();
        } else {
            if (firstPlayerLeft) {
                database.getReference().child("games").child(roomId).removeValue();
            }
        }
        if (requestAccepted) {
            // If firstPlayerWon is set and firstScore is five, the owner has won. If it is set
            // without five points, the second player left, and the owner records an exit win. In
            // the branch below, the second player reaching five is a loss for the owner; otherwise
            // the first player left.
            if (firstPlayerWon) {
                if (firstScore == 5) {
                    if (roomOwner) {
                        saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_win_reflex + ",game_data", "game", true, true, true);
                        infoText.setText(getString(R.string.you_win));
                    } else {
                        saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_lose_reflex + ",game_data", "game", true, true, true);
                        infoText.setText(getString(R.string.you_lose));
                    }
                } else {
                    if (roomOwner) {
                        saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_exit_win_reflex + ",game_data", "game", true, true, true);
                        infoText.setText(getString(R.string.game_exit_win_reflex));
                    }
                }
            } else {
                if (secondScore == 5) {
                    if (roomOwner) {
                        saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_lose_reflex + ",game_data", "game", true, true, true);
                        infoText.setText(getString(R.string.you_lose));
                    } else {
                        saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_win_reflex + ",game_data", "game", true, true, true);
                        infoText.setText(getString(R.string.you_win));
                    }
                } else {
                    saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_exit_win_reflex + ",game_data", "game", true, true, true);
                    infoText.setText(getString(R.string.game_exit_win_reflex));
                }
            }
        } else {
            // Reached only when the second player declined the request.
            saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_request_rejected_reflex + ",game_data", "game", true, true, true);
            infoText.setText(getString(R.string.game_request_not_accepted));
        }
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDialog.cancel();
                finish();
            }
        });
        endDialog.show();
    }

    /**
     * Stores a game message in the local chat database, using the current time in milliseconds as
     * its timestamp. If a row for the sender already has that exact timestamp, that row is updated
     * instead of a second one being inserted. The cursor is closed and chatDb.close() is called
     * after every save.
     */
    public void saveGameAction(String senderId, String receiverId, String message, String type, boolean sended, boolean newMessage, boolean synced) {
        Date date = new Date();
        long dbTimestamp = date.getTime();
        Cursor checkCursor = chatDb.isTimestampEqual(senderId, String.valueOf(dbTimestamp));
        Log.i(logTag, "addDataSQLlite: " + String.valueOf(checkCursor.getCount()));

        if (checkCursor.getCount() == 0) {
            if (chatDb.insertData(senderId, receiverId, message, dbTimestamp, type, sended, newMessage, synced)) {
                Log.i(logTag, "Added: " + message);
            } else {
                Log.i(logTag, "Error: " + message);
            }
        } else {
            Integer isDone = chatDb.updateReceiveMessage(senderId, receiverId, dbTimestamp, sended, newMessage, synced);
            if (isDone != -1) {
                Log.i(logTag, "addDataSQLlite: Update Success");
            } else {
                Log.i(logTag, "addDataSQLlite: Update error");
            }
        }
        checkCursor.close();
        chatDb.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        handler.removeCallbacks(clickRunnable);
        if (gameListener != null) {
            gameReference.removeEventListener(gameListener);
        }
        // Leaving while the match is still running writes this player's connection flag false,
        // which the other device sees as a departure, and records an exit loss here. Nothing is
        // written if the match ended on score or the other player had already left.
        if ((firstScore < 5 && secondScore < 5) && (bothConnected && gameActive)) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (roomOwner) {
                if (!secondPlayerLeft) {
                    map.put("firstPlayerConnected", false);
                    rootReference.child("games").child(roomId).updateChildren(map);
                    saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_exit_lose_reflex + ",game_data", "game", true, true, true);
                }
            } else {
                if (!firstPlayerLeft) {
                    map.put("secondPlayerConnected", false);
                    rootReference.child("games").child(roomId).updateChildren(map);
                    saveGameAction(ownerId, receiverId, "reflex" + "," + Constants.game_exit_lose_reflex + ",game_data", "game", true, true, true);
                }
            }
        }
    }
}
