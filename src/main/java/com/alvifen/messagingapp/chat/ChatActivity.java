/*
 * Runs a one-to-one chat screen between the local user fromId and a peer toId, keeping messages in
 * a local SQLite store and exchanging them through Firebase Realtime Database. Outgoing messages
 * are inserted locally first; their row id is read back and they are pushed into the peer's inbox
 * at messages/toId/fromId. Incoming ones arrive from messages/fromId/toId, are stored and marked
 * read. A second listener copies the peer-side delivery flags of sent messages back into SQLite.
 * Loaders fill the shared messageList with pages and date headers, while lifecycle callbacks keep
 * presence, currentChatId, inBackground and notifications in step.
 */
package com.alvifen.messagingapp.chat;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.alvifen.messagingapp.Constants;
import com.alvifen.messagingapp.Database.NotificationSQLlite;
import com.alvifen.messagingapp.Database.UsersSQLlite;
import com.alvifen.messagingapp.ImageShowActivity;
import com.alvifen.messagingapp.MainActivity;
import com.alvifen.messagingapp.R;
import com.alvifen.messagingapp.chatCardView.DerpData;
import com.alvifen.messagingapp.chatCardView.Message;
import com.alvifen.messagingapp.chatCardView.MessagesAdapter;
import com.alvifen.messagingapp.games.ReflexGameActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.TextInsideCircleButton;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import io.codetail.animation.ViewAnimationUtils;
import io.fabric.sdk.android.Fabric;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Activity for one conversation. The adapter calls back into onMessageClick, onBodyClick and
 * onMessageLongClick with list positions, and these index messageList directly, so the adapter's
 * rows and messageList must keep the same length and order.
 */
public class ChatActivity extends AppCompatActivity implements MessagesAdapter.OnItemClickListener {
    private String logTag = "ChatActivity";
    private String gameLogTag = "GameInit";
    /**
     * Name of the SharedPreferences file and also the prefix of its keys: the theme is read from
     * prefsName + ".theme" and the user's own display name from prefsName + ".name".
     */
    private String prefsName = "com.alvifen.messagingapp";
    private SharedPreferences prefs;
    private FirebaseDatabase firebaseDb;

    private MessagesAdapter messagesAdapter;
    /**
     * Backing list of the adapter. It holds Message objects both for real messages and for day
     * headers of type "date", and every loader, selection routine and click handler works on this
     * same instance.
     */
    private ArrayList messageList;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ImageButton attachmentImageButton, attachmentGameButton;
    private CardView revealItems;
    private BoomMenuButton boomMenu;

    private FloatingActionButton sendButton;
    private FloatingActionButton gotoBottomButton;
    private TextInputEditText messageEditText;
    private ImageView attachmentButton;

    /**
     * SQLite helper for the conversation rows. Calls on it are followed by close(), and later
     * calls are made on the same object again.
     */
    private ChatSQLlite chatDb;
    private UsersSQLlite usersDb;
    private NotificationSQLlite notifyDb;

    private ImageView backButton, menuButton, copyIcon, shareIcon;
    private ImageView photoView;
    private TextView nameText, statusText;
    private Dialog deleteDialog;

    /**
     * Separate notification store used by refreshNotifications. notifyDb is used only once in
     * onCreate and closed there.
     */
    private NotificationSQLlite notificationDb;
    private Notification.InboxStyle inboxStyle;

    /**
     * All of these start at the database root. listenMessages, listenUserMessages and
     * listenWriting replace their own field with the narrowed child reference, so onDestroy
     * removes each listener from the location it was added on.
     */
    private DatabaseReference messagesRef, sentMessagesRef, sentMirrorRef, userMessagesRef, sendRootRef, readUpdateRef, statusRootRef, writingRef;
    private StorageReference storageRef;
    private ChildEventListener messagesListener, userMessagesListener;
    private ValueEventListener typingListener, onlineListener;

    private ProgressDialog progressDialog;

    /**
     * Static, so it outlives this instance. It holds toId while this chat is in the foreground and
     * scrolled to the bottom, and null while paused, stopped or destroyed, or while the
     * go-to-bottom button is shown.
     */
    public static String currentChatId = null;

    /**
     * Request code passed to requestPermissions in checkPermissions.
     */
    private final int permissionRequestCode = 123;
    /**
     * Of these flags only revealHidden starts true, which matches the reveal card being made
     * INVISIBLE in onCreate. The initializer binds to that last variable only, so all the others
     * start false.
     */
    private boolean hasPermissions, selectionMode, inBackground, writingSent, showingDefaultBar, fromNotification, gotoBottomShown, hideRequested, revealHidden = true;
    /**
     * extraItemCount counts day-header rows in messageList and starts at 1 for the header that
     * every load adds before its first row. loadedLimit is how many conversation rows the loaders
     * currently cover, and it grows by pageSize per page.
     */
    private int pendingPermissionSum, selectedImageCount, selectedTextCount, totalMessageCount, extraItemCount = 1, loadedLimit = 50, pageSize = 50;
    private String fromId, toId, onlineStatus;
    /**
     * The search that loadMessages was last given, "" when none. Paging filters by it too.
     */
    private String loadedSearch = "";
    /**
     * Timestamp of the last message row appended. 0 means none yet, which makes the loaders skip
     * the day comparison for the first row.
     */
    private long lastTimestamp = 0;

    /**
     * Used with the tag "App Name" in both notify calls, so each rebuilt summary replaces the
     * previous one.
     */
    private final int notificationId = 23;

    /**
     * Builds the screen from the BUNDLE_USERS_EXTRAS bundle, which must be present because its
     * fields are read without a null check. Order matters: the theme is set before setContentView,
     * the list and adapter exist before loadMessages fills them, and the Firebase listeners start
     * only after the local history has been drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics()); // Crashlytics started
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        // Theme 0, which is also the default when unset, selects the dark theme, and any other
        // value selects light. It has to be applied before setContentView, because inflation reads
        // the theme.
        if (prefs.getInt(prefsName + ".theme", 0) == 0)
            setTheme(R.style.AppTheme_DarkTheme);
        else
            setTheme(R.style.AppTheme_LightTheme);

        this.setContentView(R.layout.activity_chat);
        // Only the custom view is shown. This lets setupDefaultActionBar and the other bar setups
        // swap whole layouts in as the mode changes.
        this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        setupDefaultActionBar();

        Log.i(logTag, "LifeCycle: onCreate");
        progressDialog = new ProgressDialog(ChatActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Shown while deletions run and dismissed afterwards. It is not cancellable, so the user
        // cannot close it by pressing back.
        progressDialog.setCancelable(false);

        Bundle bundle = this.getIntent().getBundleExtra("BUNDLE_USERS_EXTRAS");
        fromId = bundle.getString("EXTRA_FROM_ID");
        toId = bundle.getString("EXTRA_TO_ID");
        // Marks this peer's chat as the one on screen from the start.
        currentChatId = toId;

        // When EXTRA_WHERE is missing, fromNotification keeps its default of false; the else
        // belongs to the inner if. Any value other than "notification" also gives false.
        if (bundle.getString("EXTRA_WHERE") != null)
            if (bundle.getString("EXTRA_WHERE").equals("notification"))
                fromNotification = true;
            else
                fromNotification = false;

        attachmentButton = (ImageView) findViewById(R.id.btChatAttachment);

        // The list comes from DerpData.getListData() and is cast, so it must be an ArrayList at
        // runtime or a ClassCastException ends onCreate.
        messageList = (ArrayList) DerpData.getListData();
        recyclerView = (RecyclerView) findViewById(R.id.chat_recView);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        messagesAdapter = new MessagesAdapter(messageList, this, fromId);
        // Stacking from the end fills the view from the bottom, so a short conversation sits just
        // above the input and the newest message is the lowest row.
        layoutManager.setStackFromEnd(true);
        recyclerView.setAdapter(messagesAdapter);
        messagesAdapter.setItemClickCallback(this);
        messagesAdapter.setListData(messageList);


        sendButton = (FloatingActionButton) findViewById(R.id.sendMessageButton);
        gotoBottomButton = (FloatingActionButton) findViewById(R.id.gotoBottomFab);

        messageEditText = (TextInputEditText) findViewById(R.id.messageEditText);
        attachmentImageButton = (ImageButton) findViewById(R.id.attachmentImage);
        attachmentGameButton = (ImageButton) findViewById(R.id.attachmentGame);
        revealItems = (CardView) findViewById(R.id.reveal_items);
        revealItems.setVisibility(View.INVISIBLE);
        boomMenu = (BoomMenuButton) findViewById(R.id.bmb);

        firebaseDb = FirebaseDatabase.getInstance();
        messagesRef = firebaseDb.getReference();
        userMessagesRef = firebaseDb.getReference();
        statusRootRef = firebaseDb.getReference();
        writingRef = firebaseDb.getReference();
        sentMessagesRef = firebaseDb.getReference();
        sentMirrorRef = firebaseDb.getReference();

        storageRef = FirebaseStorage.getInstance().getReference();

        sendRootRef = firebaseDb.getReference();
        // keepSynced keeps the data under this reference, here the whole root, synchronized in the
        // local cache even when no listener is attached.
        sendRootRef.keepSynced(true);
        Log.i(logTag, "sendUserID: " + toId);

        chatDb = new ChatSQLlite(this);
        usersDb = new UsersSQLlite(this);
        notifyDb = new NotificationSQLlite(this);

        // Stored notifications for this peer are dropped as soon as the chat opens. notifyDb is
        // then closed and not used again.
        notifyDb.deleteConversationNotify(toId);
        notifyDb.close();
        notificationDb = new NotificationSQLlite(getApplicationContext());

        inboxStyle = new Notification.InboxStyle();

        // Local history is drawn first. The listeners that start next deliver any remote children,
        // which go through addMessageToDb and loadLastMessage and are appended after it.
        loadMessages("");
        listenMessages();
        listenUserMessages();
        listenWriting();

        sendButton.requestFocus();

        // Typing indicator. The first change writes writing true under
        // messages/fromId/toId/chatData, and every change restarts a 3-second timer whose end
        // writes false. Keystrokes at 0, 1 and 2 seconds give one write of true at 0 and one write
        // of false at 5. setValue replaces the whole chatData node with this one-entry map.
        messageEditText.addTextChangedListener(new TextWatcher() {
            // One timer per watcher. It is kept between calls so that the next keystroke can
            // cancel it.
            CountDownTimer countDownTimer;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i(logTag, "afterTextChanged: " + s.toString());
                // writingSent makes true go out once per burst of typing rather than on every
                // character. onFinish and a completed send reset it.
                if (!writingSent) {
                    writingSent = true;
                    Map writingMap = new HashMap();
                    writingMap.put("writing", true);
                    statusRootRef.child("messages").child(fromId).child(toId).child("chatData").setValue(writingMap);
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Only onFinish matters: the 1-second ticks do nothing, so the timer is a 3-second
                // delay that each keystroke pushes back.
                countDownTimer = new CountDownTimer(3000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        writingSent = false;
                        Map writingMap = new HashMap();
                        writingMap.put("writing", false);
                        statusRootRef.child("messages").child(fromId).child(toId).child("chatData").setValue(writingMap);
                    }
                }.start();

                // Typing into the field closes the attachment menu if it is open.
                if (!revealHidden)
                    hideRevealMenu();
            }
        });

        messageEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!revealHidden)
                    hideRevealMenu();
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored. Without permissions the text stays in
                // the field and the request is made instead. With permissions the trimmed text is
                // taken and the field is cleared before sendMessage runs.
                if (!messageEditText.getText().toString().trim().isEmpty()) {
                    if (hasPermissions) {
                        String sendMessage = messageEditText.getText().toString().trim();
                        messageEditText.setText("");
                        sendMessage(sendMessage, "text");
                        hideRevealMenu();
                    } else
                        checkPermissions();
                }
            }
        });

        attachmentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The paperclip toggles the reveal card, using revealHidden as the current state.
                if (revealHidden)
                    showRevealMenu();
                else
                    hideRevealMenu();
            }
        });

        attachmentImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches close the menu first. The cropper opens only when all three
                // permissions are granted; otherwise checkPermissions asks for them and the user
                // has to tap again.
                if (hasPermissions) {
                    hideRevealMenu();
                    pickImage();
                } else {
                    hideRevealMenu();
                    checkPermissions();
                }

            }
        });

        attachmentGameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the boom menu. Its only button, added in setupBoomMenu, starts a reflex
                // game.
                boomMenu.boom();
            }
        });

        // A nonzero theme means light, which takes the grey attachment icon.
        if (prefs.getInt(prefsName + ".theme", 0) != 0)
            this.attachmentButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_attachment_grey_600_36dp));

        setupBoomMenu();

        // Runs on every scroll event. It pages in older rows when the top is near, shows or hides
        // the go-to-bottom button, and closes the attachment menu.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging fires when position 5 is the first visible row. With 180 rows and limits
                // starting at 50: 180 > 100 gives limit 100 and a jump to 56, then 180 > 150 gives
                // 150 and 56 again. Next, only 180 > 150 holds, which gives 200 and a jump to 7;
                // after that neither test passes. 56 is the trigger position 5 plus pageSize plus
                // one.
                if (5 == layoutManager.findFirstVisibleItemPosition()) {
                    Log.i(logTag, "onScrolled: Girdi");
                    if (totalMessageCount > loadedLimit + pageSize) {
                        loadedLimit += pageSize;
                        loadMoreMessages(loadedSearch, loadedLimit);
                        layoutManager.scrollToPositionWithOffset(56, 0);
                    } else if (totalMessageCount > loadedLimit) {
                        loadedLimit += pageSize;
                        loadMoreMessages(loadedSearch, loadedLimit);
                        layoutManager.scrollToPositionWithOffset(7, 0);
                    }

                }

                // The button appears once the last visible row is more than extraItemCount plus 2
                // rows above the end. With 60 items and 3 headers, 60 - 3 - 2 = 55, so it shows
                // when the last visible position is 54 or lower.
                if (!gotoBottomShown) {
                    if (layoutManager.getItemCount() - extraItemCount - 2 > layoutManager.findLastVisibleItemPosition()) {
                        showGotoBottom();
                        Log.i(logTag, "onScrolled: girdi");
                    }
                } else if (layoutManager.findLastVisibleItemPosition() == countConversation() || layoutManager.findLastVisibleItemPosition() == loadedLimit) {
                    // The button is hidden when the last visible position equals the conversation
                    // row count, which countConversation reads from SQLite on each such scroll, or
                    // equals loadedLimit. hideRequested keeps the hide animation from restarting
                    // on every scroll event until the end of hideGotoBottom resets it.
                    if (!hideRequested) {
                        hideGotoBottom();
                        hideRequested = true;
                    }
                    gotoBottomShown = false;
                    currentChatId = toId;
                }

                if (!revealHidden)
                    hideRevealMenu();
            }
        });

        gotoBottomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the last list index. hideRequested is set before hiding, so the scroll
                // listener does not start a second hide animation in the meantime.
                layoutManager.scrollToPosition(messageList.size() - 1);
                hideRequested = true;
                hideGotoBottom();
                hideRevealMenu();
            }
        });

    }

    /**
     * Circular reveal of the attachment card over 300 ms. The center's x is the sum of the card's
     * left and right edges divided by 1.2, and its y is the bottom edge; for example, left 0 and
     * right 600 give x 500. The radius is the card's larger side, so the circle covers it. The
     * card is made visible before starting so the animation can be seen, and revealHidden flips at
     * once.
     */
    private void showRevealMenu() {


        // get the center for the clipping circle
        int cx = (int) ((revealItems.getLeft() + revealItems.getRight()) / 1.2);
        int cy = revealItems.getBottom();

        // get the final radius for the clipping circle
        int finalRadius = Math.max(revealItems.getWidth(), revealItems.getHeight());

        Animator animator =
                ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, 0, finalRadius);

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);

        // make the view visible and start the animation
        revealItems.setVisibility(View.VISIBLE);
        animator.start();

        revealHidden = false;
    }

    /**
     * Reverse of showRevealMenu from the same center, shrinking from the larger side to 0 over 300
     * ms. The card stays VISIBLE during the animation, and revealHidden turns true only in
     * onAnimationEnd, so callers still see the menu as open for those 300 ms.
     */
    private void hideRevealMenu() {


        // get the center for the clipping circle
        int cx = (int) ((revealItems.getLeft() + revealItems.getRight()) / 1.2);
        int cy = revealItems.getBottom();

        // get the initial radius for the clipping circle
        int initialRadius = Math.max(revealItems.getWidth(), revealItems.getHeight());

        // create the animation (the final radius is zero)
        Animator anim =
                ViewAnimationUtils.createCircularReveal(revealItems, cx, cy, initialRadius, 0);

        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(300);

        // make the view invisible when the animation is done
        anim.start();
        // The listener is attached after start(). onAnimationEnd, the only callback with a body,
        // still arrives when the 300 ms finish.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                revealItems.setVisibility(View.INVISIBLE);
                revealHidden = true;

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Slides the button down by its own height while fading it out. Only at the end is it set GONE
     * and the state reset: gotoBottomShown becomes false, currentChatId goes back to toId, and
     * hideRequested is cleared so a later hide may run.
     */
    private void hideGotoBottom() {
        gotoBottomButton.animate().translationY(gotoBottomButton.getHeight()).alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                gotoBottomButton.setVisibility(View.GONE);
                gotoBottomShown = false;
                currentChatId = toId;
                hideRequested = false;
            }
        });
    }

    /**
     * Slides the button back into place and fades it in. Once done, gotoBottomShown is set and
     * currentChatId becomes null while the user reads older messages.
     */
    private void showGotoBottom() {
        gotoBottomButton.animate().translationY(0).alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                gotoBottomShown = true;
                currentChatId = null;
                gotoBottomButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Adds a single text-in-circle button. The click index is ignored, since this is the only
     * button added.
     */
    private void setupBoomMenu() {
        TextInsideCircleButton.Builder reflexButton = new TextInsideCircleButton.Builder()
                .normalText(getString(R.string.reflex))
                .textSize(16)
                .normalColorRes(R.color.colorAccent_Light)
                .highlightedColorRes(R.color.colorPrimaryDark_Light)
                .normalImageRes(R.drawable.ic_reflex)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                        initGame("reflex");
                    }
                });
        boomMenu.addBuilder(reflexButton);
    }

    /**
     * Creates the game room, tells the peer with a game message and opens the game as room owner.
     * The body "reflex,<request code>,<room id>" is what showGameRequestDialog splits on the other
     * side, reading the game name at index 0 and the room id at index 2. Any other game name does
     * nothing.
     */
    private void initGame(String game) {
        Log.i(gameLogTag, "gameInit: " + game);
        if (game.equals("reflex")) {
            Log.i(gameLogTag, "game: " + game);
            String gameId = createGameRoom("reflex");

            sendMessage("reflex," + Constants.reflex_game_request + "," + gameId, "game");

            Intent intent = new Intent(ChatActivity.this, ReflexGameActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("EXTRA_ROOM_OWNER", true);
            bundle.putString("EXTRA_ROOM_ID", gameId);
            bundle.putString("EXTRA_GAME_OWNERID", fromId);
            bundle.putString("EXTRA_GAME_RECIVERID", toId);
            intent.putExtra("BUNDLE_REFLEX_EXTRAS", bundle);

            startActivity(intent);
        }

    }


    /**
     * Opens the cropper with no initial padding and with guidelines on, producing a JPEG at
     * quality 50. The result arrives in onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void pickImage() {
        CropImage.activity()
                .setInitialCropWindowPaddingRatio(0.0F)
                .setActivityTitle(getString(R.string.send_image))
                .setGuidelines(CropImageView.Guidelines.ON)
                .setOutputCompressQuality(50)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .start(ChatActivity.this);
    }

    /**
     * The cropped image is inserted locally before its copy is saved. This lets updateImageInDb
     * find the row by the same timestamp and replace the body with the copy's path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri resultUri = result.getUri();
                    Log.i(logTag, resultUri.getPath());
                    // Reads the cropped file back as a bitmap for the local copy. A failure here
                    // lands in the IOException catch before anything is stored.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    Date date = new Date();
                    long time = date.getTime();
                    int id = -1;
                    // The row keeps the cropped file's path as its body, with all flags false, and
                    // time as the key that saveSentImageFile later passes to updateImageInDb.
                    addMessageToDb(fromId, toId, resultUri.getPath(), time, "image", false, false, false);
                    // new Date(1000L * time).getTime() is time times 1000, so a time of
                    // 1500000000000 names the copy 1500000000000000.jpeg in GdApp/Image/Sent.
                    saveSentImageFile(bitmap, String.valueOf(new Date(1000L * time).getTime()) + ".jpeg", fromId, toId, time);
                    // The id of the row just inserted is taken as column 0 of the last row the
                    // cursor returns. It stays -1 when the cursor is empty.
                    Cursor messageCursor = chatDb.getLastConversationData(fromId, toId);

                    if (messageCursor.getCount() != 0) {

                        while (messageCursor.moveToNext()) {
                            id = messageCursor.getInt(0);
                        }

                    }
                    messageCursor.close();
                    chatDb.close();
                    // Uploads the cropped file, not the saved copy, and tags the remote message
                    // with the local row id.
                    uploadImage(resultUri.getPath(), id);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }

    }

    /**
     * Uploads the file to Storage at users/fromId/image/<current millis>.jpeg. On success the
     * download URL becomes the body of a MessageData pushed into the peer's inbox, carrying the
     * local row id so the peer-side flag updates map back to this row. Unlike sendMessage, nothing
     * is written under sMessages. A failed upload only logs and cancels the progress dialog.
     */
    private void uploadImage(String imageUrl, final int id) {
        Uri file = Uri.fromFile(new File(imageUrl));
        Date date = new Date();
        long time = date.getTime();
        StorageReference imageRef = storageRef.child("users").child(fromId).child("image").child(String.valueOf(time) + ".jpeg");

        UploadTask uploadTask = imageRef.putFile(file);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Uri downloadURL = taskSnapshot.getDownloadUrl();
                Log.i(logTag, "downloadURL " + downloadURL);
                Date date = new Date();
                long time = date.getTime();

                // The flags start false. The peer's side sets them later, and listenUserMessages
                // copies them back.
                MessageData messageData = new MessageData(id, String.valueOf(downloadURL), fromId, toId, "image", false, false, false);

                sendRootRef = firebaseDb.getReference();
                sendRootRef.child("messages").child(toId).child(fromId).child("messages").push().setValue(messageData).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> completeTask) {
                        Log.i(logTag, "message send");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(logTag, "Message send2 error");

                    }
                });


            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i(logTag, "Failure");
                progressDialog.cancel();

            }
        });

    }


    /**
     * Fetches a received image with Glide as a bitmap, using the application context so the load
     * is not tied to this activity's lifecycle, then saves it with saveImageFile. time is the
     * message timestamp: it names the file as time times 1000 and locates the row to update.
     */
    private void downloadAndSaveImage(final String from, final String to, String imageUrl, final long time) {

        RequestOptions options = new RequestOptions()
                .dontAnimate()
                .placeholder(R.drawable.ic_profile_circle)
                .error(R.drawable.ic_profile_circle)
                .fallback(R.drawable.ic_profile_circle)
                .priority(Priority.HIGH);
        Glide.with(getApplicationContext())
                .asBitmap()
                .apply(options)
                .load(imageUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        Date date = new Date(time * 1000);
                        saveImageFile(bitmap, String.valueOf(date.getTime()) + ".jpeg", from, to, time);
                    }
                });


    }

    private void saveImageFile(Bitmap bitmap, String id, String from, String to, long time) {

        // Creates GdApp/Image and any missing parent folders on first use.
        if (!new File(Environment.getExternalStorageDirectory(), "/GdApp/Image/").exists()) {
            new File(Environment.getExternalStorageDirectory() + "/GdApp/Image").mkdirs();
        }

        File imageFile = new File(new File(Environment.getExternalStorageDirectory() + "/GdApp/Image"), id);
        // A file with the same name is removed first, so the new bitmap replaces an earlier copy
        // of the same image.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);

            // The bitmap is written at JPEG quality 100, then the row's body is switched from the
            // remote URL to this absolute path. Any exception is only printed, and in that case
            // the row keeps the URL.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            Log.i(logTag, "createDirectoryAndSaveFile: getAbsolutePath: " + imageFile.getAbsolutePath());
            updateImageInDb(from, to, imageFile.getAbsolutePath(), time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as saveImageFile, but writes into GdApp/Image/Sent for images this user sends. Because
     * it is a subfolder of GdApp/Image, these files are also accepted by isInImageFolder when
     * deleting.
     */
    private void saveSentImageFile(Bitmap bitmap, String id, String from, String to, long time) {

        if (!new File(Environment
                .getExternalStorageDirectory() + "/GdApp/Image/Sent").exists()) {
            new File(Environment.getExternalStorageDirectory() + "/GdApp/Image/Sent").mkdirs();
        }

        File imageFile = new File(new File(Environment.getExternalStorageDirectory() + "/GdApp/Image/Sent"), id);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            Log.i(logTag, "createDirectoryAndSaveFile: getAbsolutePath: " + imageFile.getAbsolutePath());
            updateImageInDb(from, to, imageFile.getAbsolutePath(), time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the message locally and reads the newest row's id back before sending, so the remote
     * MessageData carries the local id that listenUserMessages later uses to update flags. It
     * pushes into the peer's inbox at messages/toId/fromId and adds copies under sMessages for
     * both directions. If no id is found, nothing is sent. Either way, the list then scrolls to
     * the end and the go-to-bottom button hides.
     */
    public void sendMessage(String message, String type) {
        Date date = new Date();
        long time = date.getTime();
        int id = -1;

        addMessageToDb(fromId, toId, message, time, type, false, false, false);

        Cursor messageCursor = chatDb.getLastConversationData(fromId, toId);
        if (messageCursor.getCount() != 0) {
            while (messageCursor.moveToNext()) {
                id = messageCursor.getInt(0);
            }
        }
        messageCursor.close();
        chatDb.close();

        if (id != -1) {
            MessageData messageData = new MessageData(id, message, fromId, toId, type, false, false, false);
            // push() makes a new unique key per message. Once the write completes, the typing flag
            // is reset to false so the peer stops seeing the typing text.
            sendRootRef.child("messages").child(toId).child(fromId).child("messages").push().setValue(messageData).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> completeTask) {
                    Log.i(logTag, "message send");

                    writingSent = false;
                    Map writingMap = new HashMap();
                    writingMap.put("writing", false);
                    statusRootRef.child("messages").child(fromId).child(toId).child("chatData").setValue(writingMap);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(logTag, "Message send2 error");

                }
            });
            // Each push() creates its own key, so the two sMessages copies have keys different
            // from each other and from the inbox entry.
            sentMessagesRef.child("sMessages").child(toId).child(fromId).child("messages").push().setValue(messageData);
            sentMirrorRef.child("sMessages").child(fromId).child(toId).child("messages").push().setValue(messageData);

        } else {
            Log.i(logTag, "sendMessage: ERROR");
        }

        layoutManager.scrollToPosition(messageList.size() - 1);
        hideGotoBottom();
    }

    /**
     * Installs the normal bar and rebinds nameText, statusText, photoView, backButton and
     * menuButton to the new views, since the custom view is replaced each time. It resets the
     * selection counters and mode, but the Message flags stay unless clearSelection is also
     * called. statusText starts with the cached onlineStatus, which is null and shows as empty
     * until the first presence event.
     */
    private void setupDefaultActionBar() {
        showingDefaultBar = true;
        selectionMode = false;
        selectedImageCount = 0;
        selectedTextCount = 0;
        this.getSupportActionBar().setCustomView(R.layout.actionbar_chat);
        this.nameText = (TextView) this.getSupportActionBar().getCustomView().findViewById(R.id.tvActionBarUserName);
        this.statusText = (TextView) this.getSupportActionBar().getCustomView().findViewById(R.id.tvActionBarUserOnline);
        this.photoView = (ImageView) this.getSupportActionBar().getCustomView().findViewById(R.id.ivUserImage);
        this.backButton = (ImageView) this.getSupportActionBar().getCustomView().findViewById(R.id.ivActionBarBack);
        this.menuButton = (ImageView) this.getSupportActionBar().getCustomView().findViewById(R.id.chat_other);

        // The peer's name and photo are read again from the launch extras each time this bar is
        // rebuilt.
        Bundle bundle = this.getIntent().getBundleExtra("BUNDLE_USERS_EXTRAS");

        nameText.setText(bundle.getString("EXTRA_NAME"));
        loadProfilePhoto(bundle.getString("EXTRA_PHOTO"));
        statusText.setText(onlineStatus);

        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                ChatActivity.this.onBackPressed();
            }
        });

        menuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Opening the overflow menu closes the attachment card first.
                if (!revealHidden)
                    hideRevealMenu();
                final PopupMenu popup = new PopupMenu(ChatActivity.this, menuButton);

                popup.getMenuInflater().inflate(R.menu.chat_activity_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        CheckBox mediaCheckBox;
                        Button cancelButton, okButton;
                        TextView titleText;
                        switch (item.getItemId()) {
                            // Clear chat reuses the delete dialog with the media checkbox shown.
                            // Confirming removes local image files when the box is ticked, deletes
                            // every local row of this conversation, removes this user's inbox node
                            // messages/fromId/toId/messages from Firebase, and reloads the list.
                            case R.id.clearChat:
                                deleteDialog = new Dialog(ChatActivity.this);
                                deleteDialog.setContentView(R.layout.delete_message_dialog);
                                mediaCheckBox = (CheckBox) ChatActivity.this.deleteDialog.findViewById(R.id.cbDeleteMedia);
                                cancelButton = (Button) ChatActivity.this.deleteDialog.findViewById(R.id.deleteCancel);
                                okButton = (Button) ChatActivity.this.deleteDialog.findViewById(R.id.deleteOk);
                                titleText = (TextView) ChatActivity.this.deleteDialog.findViewById(R.id.tvDeleteMessage);

                                titleText.setText(ChatActivity.this.getResources().getString(R.string.clear_chat_message));
                                okButton.setText(ChatActivity.this.getResources().getString(R.string.clear));
                                mediaCheckBox.setVisibility(View.VISIBLE);

                                cancelButton.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        deleteDialog.dismiss();
                                    }
                                });
                                okButton.setOnClickListener(new OnClickListener() {
                                    public void onClick(View v) {
                                        progressDialog.show();
                                        if (mediaCheckBox.isChecked()) {
                                            Cursor imagesCursor = chatDb.getImageMessage(fromId, toId);

                                            if (imagesCursor.getCount() != 0) {
                                                while (imagesCursor.moveToNext()) {
                                                    // Column 3 is the body, which for image rows is a
                                                    // file path. deleteMediaFile ignores anything
                                                    // outside GdApp/Image.
                                                    deleteMediaFile(imagesCursor.getString(3));
                                                }
                                                chatDb.close();
                                            }
                                            imagesCursor.close();
                                        }
                                        chatDb.deleteConversation(fromId, toId);
                                        chatDb.close();
                                        // Only the incoming inbox node is removed. The sMessages
                                        // copies and the peer's inbox are left as they are.
                                        firebaseDb.getReference().child("messages").child(fromId).child(toId).child("messages").removeValue();

                                        Toast.makeText(ChatActivity.this, getString(R.string.chat_cleared), Toast.LENGTH_SHORT).show();
                                        loadMessages("");
                                        deleteDialog.dismiss();
                                        progressDialog.dismiss();
                                        popup.dismiss();
                                        hideGotoBottom();
                                        Toast.makeText(ChatActivity.this, getString(R.string.message_deleted), Toast.LENGTH_SHORT).show();
                                    }
                                });

                                deleteDialog.show();
                                break;
                            case R.id.searchChat:
                                setupSearchActionBar();
                                popup.dismiss();
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

    }

    /**
     * Swaps in the search bar. Pressing the keyboard's search action reloads the list with that
     * text, which loadMessages stores in loadedSearch so paging keeps the filter. Closing the bar
     * restores the normal bar and the unfiltered list.
     */
    private void setupSearchActionBar() {
        showingDefaultBar = false;
        this.getSupportActionBar().setCustomView(R.layout.actionbar_chat_search);
        ImageView searchCloseButton = (ImageView) this.getSupportActionBar().getCustomView().findViewById(R.id.searchChatClose);
        final EditText searchEditText = (EditText) this.getSupportActionBar().getCustomView().findViewById(R.id.etChatSearch);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadMessages(view.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        searchCloseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setupDefaultActionBar();
                loadMessages("");
            }
        });

    }

    /**
     * Swaps in the selection bar. copyIcon and shareIcon are kept in fields because
     * toggleSelection changes their visibility after each tap. Back clears selections and returns
     * to the normal bar, delete opens showDeleteDialog, and share sends the first selected image.
     */
    private void setupSelectedActionBar() {
        showingDefaultBar = false;
        this.getSupportActionBar().setCustomView(R.layout.actionbar_chat_selected);

        ImageView selectedBackButton = (ImageView) this.getSupportActionBar().getCustomView().findViewById(R.id.ivActionBarChatBack);
        ImageView selectedDeleteButton = (ImageView) this.getSupportActionBar().getCustomView().findViewById(R.id.ivActionBarChatDelete);
        copyIcon = (ImageView) this.getSupportActionBar().getCustomView().findViewById(R.id.ivActionBarChatCopy);
        shareIcon = (ImageView) this.getSupportActionBar().getCustomView().findViewById(R.id.ivActionBarChatShare);

        selectedBackButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                clearSelection();
                setupDefaultActionBar();
            }
        });

        selectedDeleteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog();

            }
        });

        copyIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                copySelectedMessages();
            }
        });

        shareIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                int imageIndex = findFirstSelectedImage();
                if (imageIndex != -1) {
                    Message message = (Message) messageList.get(imageIndex);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + message.getBody()));
                    sendIntent.setType("image/jpeg");
                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
                }
            }
        });

    }

    /**
     * Watches the peer's typing flag at messages/toId/fromId/chatData/writing, the path the peer's
     * text watcher writes for this pair. While the normal bar shows, "true" displays the typing
     * text and anything else restores the cached onlineStatus. In the other bar modes the
     * condition fails and the status text is left alone.
     */
    private void listenWriting() {
        writingRef = writingRef.child("messages").child(toId).child(fromId).child("chatData").child("writing");
        typingListener = writingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.i(logTag, "onDataChange: " + snapshot.getValue());
                if (snapshot.exists() && showingDefaultBar)
                    if (snapshot.getValue().toString().equals("true"))
                        statusText.setText(getString(R.string.typing));
                    else
                        statusText.setText(onlineStatus);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Users/toId must have a connected child, and when it is not "true", a numeric lastOnline.
     * Otherwise the parsing below throws. The listener is added on every onStart and removed on
     * every onStop.
     */
    private void listenOnlineStatus() {
        onlineListener = firebaseDb.getReference().child("Users").child(toId).addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.child("connected").getValue().toString().equals("true")) {
                    // The label is cached in onlineStatus so that the typing indicator and later
                    // bar rebuilds can restore it.
                    onlineStatus = getString(R.string.online);
                    statusText.setText(onlineStatus);
                } else {
                    String lastOnline = getString(R.string.lastOnline) + " " + formatLastOnline(Long.parseLong(snapshot.child("lastOnline").getValue().toString()));
                    onlineStatus = lastOnline;
                    statusText.setText(lastOnline);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Formats a last-seen time. The yesterday interval starts at midnight of the day 24 hours ago,
     * and the today interval at midnight today; each is one day long and excludes its end. At
     * 10:00, a time 12 hours earlier prints as the yesterday label plus its short time, a time
     * from this morning prints only the short time, and anything outside both days prints as a
     * short date.
     */
    private String formatLastOnline(long milliseconds) {

        DateTime endOfDay = new DateTime(DateTime.now().getMillis() - 86400000)
                .withTime(0, 0, 0, 0);

        Interval today = new Interval(
                DateTime.now().withTimeAtStartOfDay(), Days.ONE);
        Interval yesterday = new Interval(endOfDay, Days.ONE);

        DateTimeFormatter shortTime = DateTimeFormat.shortTime();
        DateTimeFormatter shortDate = DateTimeFormat.shortDate();

        String formattedLastOnline;
        if (today.contains(milliseconds)) {
            formattedLastOnline = shortTime.print(milliseconds);
        } else if (yesterday.contains(milliseconds)) {
            formattedLastOnline = getString(R.string.yesterday) + " " + shortTime.print(milliseconds);
        } else {
            formattedLastOnline = shortDate.print(milliseconds);
        }

        return formattedLastOnline;
    }

    /**
     * Uses the same buckets as formatLastOnline, but gives a day label for header rows: the today
     * label, the yesterday label or a short date, never a time.
     */
    private String formatDateHeader(long milliseconds) {

        DateTime endOfDay = new DateTime(DateTime.now().getMillis() - 86400000)
                .withTime(0, 0, 0, 0);

        Interval today = new Interval(
                DateTime.now().withTimeAtStartOfDay(), Days.ONE);
        Interval yesterday = new Interval(endOfDay, Days.ONE);

        DateTimeFormatter shortDate = DateTimeFormat.shortDate();

        String dateString;
        if (today.contains(milliseconds)) {
            dateString = getString(R.string.today);
        } else if (yesterday.contains(milliseconds)) {
            dateString = getString(R.string.yesterday);
        } else {
            dateString = shortDate.print(milliseconds);
        }

        return dateString;
    }

    /**
     * Counts calendar-date changes in the default time zone, not 24-hour spans: 23:50 and 00:10
     * the next day give 1, while 00:10 and 23:50 of the same day give 0. The result is negative
     * when currentMessage is the earlier one, which addDateHeaderIfNeeded treats like 0.
     */
    private int daysBetween(long previousMessage, long currentMessage) {

        DateTime messageDate1 = new DateTime(previousMessage);
        DateTime messageDate2 = new DateTime(currentMessage);

        return Days.daysBetween(messageDate1.toLocalDate(), messageDate2.toLocalDate()).getDays();
    }

    /**
     * Listens on this user's inbox, messages/fromId/toId/messages, the node the peer's sendMessage
     * pushes into. Existing children are delivered first, then new ones. Each is stored locally
     * with all flags true; images are downloaded, and game bodies open the request dialog. While
     * in the foreground, each child is marked read remotely, which the peer's listenUserMessages
     * sees as a change.
     */
    private void listenMessages() {
        Log.i(logTag, "getMessage: ");

        messagesRef = messagesRef.child("messages").child(fromId).child(toId).child("messages");
        messagesListener = messagesRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.i(logTag, "onChildAdded: " + dataSnapshot);
                MessageData data = dataSnapshot.getValue(MessageData.class);
                Log.i(logTag, "childCount: " + String.valueOf(dataSnapshot.getChildrenCount()));
                // Only snapshots with exactly 9 children are treated as complete messages; the
                // others skip the local insert but still get the read update below. Redelivered
                // children do not create duplicate rows, since addMessageToDb finds the same
                // sender and timestamp and only updates flags.
                if (dataSnapshot.getChildrenCount() == 9) {
                    addMessageToDb(data.getFrom(), data.getTo(), data.getBody(), data.getTimestampLong(), data.getType(), true, true, true);
                    if (data.getType().equals("image"))
                        downloadAndSaveImage(data.getFrom(), data.getTo(), data.getBody(), data.getTimestampLong());
                    else if (data.getType().equals("game"))
                        showGameRequestDialog(data.getBody());
                }

                Log.i(logTag, "onChildAddedKey: " + dataSnapshot.getKey());

                // In the background the read flag is not written.
                if (!inBackground) {

                    readUpdateRef = firebaseDb.getReference();
                    Map<String, Object> updateReadMap = new HashMap<String, Object>();
                    updateReadMap.put("read", true);
                    readUpdateRef.child("messages").child(fromId).child(toId).child("messages").child(dataSnapshot.getKey()).updateChildren(updateReadMap);
                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Watches this user's sent messages in the peer's inbox, messages/toId/fromId/messages. Each
     * complete child's flags are copied into the local row named by the id sent with it. Once
     * forwarded, received and read are all true, the node is removed: for newly added children
     * only while in the foreground, and for changed ones at any time.
     */
    private void listenUserMessages() {
        Log.i(logTag, "isRead: ");
        userMessagesRef = userMessagesRef.child("messages").child(toId).child(fromId).child("messages");
        userMessagesListener = userMessagesRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.i(logTag, "onChildAdded USER SIDE: " + dataSnapshot.getValue());
                MessageData data = dataSnapshot.getValue(MessageData.class);

                if (dataSnapshot.getChildrenCount() == 9) {
                    updateMessageInDb(data.getID(), data.getFrom(), data.getTo(), data.getBody(), data.getTimestampLong(), data.getType(), data.isForwarded(), data.isReceived(), data.isRead());

                    if (data.isRead() && data.isForwarded() && data.isReceived() && !inBackground) {
                        firebaseDb.getReference().child("messages").child(toId).child(fromId).child("messages").child(dataSnapshot.getKey()).removeValue();
                        Log.i(logTag, "delete child: ");
                    }

                }

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.i(logTag, "onChildChanged USER SIDE: " + dataSnapshot.getValue());
                MessageData data = dataSnapshot.getValue(MessageData.class);
                if (dataSnapshot.getChildrenCount() == 9) {
                    updateMessageInDb(data.getID(), data.getFrom(), data.getTo(), data.getBody(), data.getTimestampLong(), data.getType(), data.isForwarded(), data.isReceived(), data.isRead());

                    if (data.isRead() && data.isForwarded() && data.isReceived()) {
                        firebaseDb.getReference().child("messages").child(toId).child(fromId).child("messages").child(dataSnapshot.getKey()).removeValue();
                        Log.i(logTag, "delete child: ");
                    }

                }

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The title shows the count when more than one message is selected, for example 3. The media
     * checkbox appears only if an image is selected. Confirming gathers the ids of all selected
     * messages, joined as "12, 15, 20" for deleteMessage. When the box is ticked, every selected
     * body goes to deleteMediaFile, which skips bodies that are not paths inside GdApp/Image, such
     * as plain text. The list is then reloaded and the normal bar restored.
     */
    private void showDeleteDialog() {
        deleteDialog = new Dialog(ChatActivity.this);
        deleteDialog.setContentView(R.layout.delete_message_dialog);
        CheckBox mediaCheckBox = (CheckBox) deleteDialog.findViewById(R.id.cbDeleteMedia);
        Button cancelButton = (Button) deleteDialog.findViewById(R.id.deleteCancel);
        Button okButton = (Button) deleteDialog.findViewById(R.id.deleteOk);
        TextView titleText = (TextView) deleteDialog.findViewById(R.id.tvDeleteMessage);

        if (selectedTextCount + selectedImageCount > 1)
            titleText.setText(getString(R.string.delete) + " " + String.valueOf(selectedTextCount + selectedImageCount) + " " + getString(R.string.messages));
        else
            titleText.setText(getString(R.string.delete) + " " + getString(R.string.message));

        if (selectedImageCount != 0)
            mediaCheckBox.setVisibility(View.VISIBLE);

        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                progressDialog.show();
                String ids;
                List selectedIndexes = new ArrayList();
                for (int i = 0; i < messageList.size(); i++) {
                    Message message = (Message) messageList.get(i);
                    if (message.isSelected()) {
                        Log.i(logTag, "getSelectedMessage: " + String.valueOf(message.getID()) + " " + message.getBody());
                        selectedIndexes.add(String.valueOf(message.getID()));
                        if (mediaCheckBox.isChecked()) {
                            deleteMediaFile(message.getBody());
                        }
                    }
                }

                ids = TextUtils.join(", ", selectedIndexes);
                // deleteMessage receives all selected ids at once as that single joined string.
                chatDb.deleteMessage(ids);
                chatDb.close();

                if (selectedIndexes.size() > 1)
                    Toast.makeText(ChatActivity.this, String.valueOf(selectedIndexes.size()) + " " + getString(R.string.messages_deleted), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(ChatActivity.this, getString(R.string.message_deleted), Toast.LENGTH_SHORT).show();

                loadMessages("");
                setupDefaultActionBar();
                deleteDialog.dismiss();
                progressDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Deletes the file only if it lies inside GdApp/Image, then asks the media scanner to rescan
     * that path so galleries drop the entry.
     */
    private void deleteMediaFile(String imagePath) {
        File file = new File(imagePath);
        if (!isInImageFolder(file))
            return;
        file.delete();
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(imagePath))));
    }

    /**
     * Accepts a file only if its canonical path lies strictly inside GdApp/Image on external storage.
     * Canonical paths resolve ".." and symbolic links before the check. Appending the separator
     * means a sibling such as GdApp/ImageX does not match, and neither does the folder
     * itself. Subfolders such as Image/Sent do match. An IOException counts as outside, so the
     * file is kept.
     */
    private boolean isInImageFolder(File file) {
        try {
            String base = new File(Environment.getExternalStorageDirectory() + "/GdApp/Image").getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only clears the Message flags and redraws. The selection counters and mode are reset
     * separately by setupDefaultActionBar.
     */
    private void clearSelection() {
        for (int i = 0; i < messageList.size(); i++) {
            Message message = (Message) messageList.get(i);
            if (message.isSelected())
                message.setSelected(false);
        }
        messagesAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the selected messages in list order, one line each as "[time] name: body", for
     * example "[10:05] <name>: hi", where the time comes from formatLastOnline. Own messages use
     * the name stored under prefsName + ".name", which is "null" when unset; other messages use
     * the peer's name from the launch extras. Afterwards the selections clear and the normal bar
     * returns.
     */
    private void copySelectedMessages() {
        String selectedMessage = "";
        int copiedCount = 0;
        String myName = prefs.getString(prefsName + ".name", "null");
        Bundle bundle = getIntent().getBundleExtra("BUNDLE_USERS_EXTRAS");
        String friendName = bundle.getString("EXTRA_NAME");
        for (int i = 0; i < messageList.size(); i++) {
            Message message1 = (Message) messageList.get(i);
            if (message1.isSelected()) {
                copiedCount++;
                selectedMessage += "[" + formatLastOnline(message1.getTimestamp()) + "] ";
                if (message1.getFrom().equals(fromId))
                    selectedMessage += myName + ": " + message1.getBody() + "\n";
                else
                    selectedMessage += friendName + ": " + message1.getBody() + "\n";
            }
        }
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("messenger", selectedMessage);
        clipboard.setPrimaryClip(clip);
        if (copiedCount > 1)
            Toast.makeText(this, String.valueOf(copiedCount) + " " + getString(R.string.messages_copied), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getString(R.string.message_copied), Toast.LENGTH_SHORT).show();

        clearSelection();
        setupDefaultActionBar();
    }

    /**
     * Presence flag under Users/fromId that the peer's listenOnlineStatus reads.
     */
    private void setConnected() {
        firebaseDb.getReference().child("Users").child(fromId).child("connected").setValue(true);
    }

    /**
     * Marks this user offline and stores the server's current time as lastOnline, which the peer
     * formats with formatLastOnline.
     */
    private void setDisconnected() {
        firebaseDb.getReference().child("Users").child(fromId).child("connected").setValue(false);
        firebaseDb.getReference().child("Users").child(fromId).child("lastOnline").setValue(ServerValue.TIMESTAMP);
    }

    /**
     * Stores a message unless a row with the same sender and timestamp already exists. A new row
     * is inserted and appended to the list through loadLastMessage. An existing row only gets its
     * three flags updated, with body and type left as they were, so a received message seen twice
     * becomes one row.
     */
    public void addMessageToDb(String fromId, String toId, String body, long timestamp, String type, boolean isForwarded, boolean isReceived, boolean isRead) {
        Cursor timestampCursor = chatDb.isTimestampEqual(fromId, String.valueOf(timestamp));
        Log.i(logTag, "addDataSQLlite: " + String.valueOf(timestampCursor.getCount()));

        if (timestampCursor.getCount() == 0) {
            if (chatDb.insertData(fromId, toId, body, timestamp, type, isForwarded, isReceived, isRead)) {
                Log.i(logTag, "Added: " + body);
                loadLastMessage();
            } else
                Log.i(logTag, "Error: " + body);
        } else {

            int updated = chatDb.updateReceiveMessage(fromId, toId, timestamp, isForwarded, isReceived, isRead);

            if (updated != -1)
                Log.i(logTag, "addDataSQLlite: Update Success");
            else
                Log.i(logTag, "addDataSQLlite: Update error");

        }
        timestampCursor.close();
        chatDb.close();
    }

    /**
     * Writes a remote state into the local row, using the owner variant when this user sent the
     * message. Only when exactly one row changed is the in-memory Message with the same id updated
     * and redrawn, with itself as payload; zero or several updated rows leave the list unchanged.
     */
    public void updateMessageInDb(int id, String fromId, String toId, String body, long timestamp, String type, boolean isForwarded, boolean isReceived, boolean isRead) {
        int updated;

        if (fromId.equals(this.fromId))
            updated = chatDb.ownerMessageUpdateData(id, fromId, toId, body, timestamp, type, isForwarded, isReceived, isRead);
        else
            updated = chatDb.updateData(id, fromId, toId, body, timestamp, type, isForwarded, isReceived, isRead);

        Log.i(logTag, "updateDataSQLlite update: " + String.valueOf(updated));

        if (updated == 1) {
            Log.i(logTag, "updateDataSQLlite: Success");

            // The first list message with a matching id is updated, and the loop stops there.
            for (int i = 0; i < messageList.size(); i++) {
                Message message = (Message) messageList.get(i);
                if (message.getID() == id) {
                    message.setForwarded(isForwarded);
                    message.setReceived(isReceived);
                    message.setRead(isRead);

                    Log.i(logTag, "notifyItemChanged: " + message.getBody());
                    messagesAdapter.notifyItemChanged(i, message);
                    break;
                }
            }

        }

        chatDb.close();
    }


    /**
     * Replaces a row's body, looked up with sender, receiver and timestamp, with a local file
     * path. When exactly one row is updated, the first list message with that timestamp gets the
     * new body and is redrawn, so an image switches from its URL or crop path to the saved copy.
     */
    public void updateImageInDb(String fromId, String toId, String body, long timestamp) {
        int updated = chatDb.updateImageData(fromId, toId, body, timestamp);

        Log.i(logTag, "updateImageSQLlite update: " + String.valueOf(updated));

        if (updated == 1) {
            Log.i(logTag, "updateImageSQLlite: Success");

            for (int i = 0; i < messageList.size(); i++) {
                Message message = (Message) messageList.get(i);
                if (message.getTimestamp() == timestamp) {
                    message.setBody(body);
                    Log.i(logTag, "notifyItemChanged: " + message.getBody());
                    messagesAdapter.notifyItemChanged(i, message);
                    break;
                }
            }

        }

        chatDb.close();
    }

    /**
     * Total rows of this conversation, not filtered by any search. It is used for paging and for
     * the go-to-bottom hide check.
     */
    private int countConversation() {
        int messageCount = chatDb.getConversationCount(fromId, toId);
        chatDb.close();
        return messageCount;
    }

    /**
     * Shows the last page of the conversation and starts paging afresh. With 120 rows and pageSize
     * 50, offset is 70 and rows 70 to 119 are read. The list is emptied here; lastTimestamp
     * restarts, so days are compared only among the rows read, and extraItemCount restarts at 1
     * for the first header. The search is kept for paging. Exceptions are only logged, which
     * leaves the list as it was at that point.
     */
    private void loadMessages(String search) {

        try {

            Message message;
            Log.i(logTag, "getDataSQLlite: ");

            // The adapter is pointed at messageList and told that everything changed, before any
            // rows are read.
            messagesAdapter.setListData(messageList);
            messagesAdapter.notifyDataSetChanged();
            // Paging restarts from one page, and the scroll listener adds pageSize from here.
            loadedLimit = pageSize;
            extraItemCount = 1;
            lastTimestamp = 0;
            loadedSearch = search;

            totalMessageCount = countConversation();

            Log.i(logTag, "countAAA: " + String.valueOf(totalMessageCount));

            // The offset comes from the unfiltered total, even when a search is given.
            int offset = totalMessageCount - pageSize;

            Cursor messageCursor = chatDb.getSearchConversationDataLimit(fromId, toId, search, offset, pageSize);
            if (messageCursor.getCount() != 0) {
                boolean first = true;

                while (messageCursor.moveToNext()) {
                    // The first row read always gets a header for its own day, which
                    // extraItemCount already counts as 1.
                    if (first) {
                        message = new Message();
                        message.setBody(formatDateHeader(Long.parseLong(messageCursor.getString(4))));
                        message.setFrom(toId);
                        message.setType("date");
                        messageList.add(message);
                        messagesAdapter.notifyItemInserted(messageList.indexOf(message));
                    }

                    message = new Message();

                    message.setID(messageCursor.getInt(0));
                    message.setFrom(messageCursor.getString(1));
                    message.setTo(messageCursor.getString(2));
                    message.setBody(messageCursor.getString(3));
                    message.setTimestamp(Long.parseLong(messageCursor.getString(4)));

                    // When the day differs from the previous row's, the header is appended before
                    // this message is added, so it sits above it.
                    if (lastTimestamp != 0)
                        addDateHeaderIfNeeded(lastTimestamp, Long.parseLong(messageCursor.getString(4)));

                    // Updated after the comparison, so the next row is compared with this one.
                    lastTimestamp = Long.parseLong(messageCursor.getString(4));

                    message.setType(messageCursor.getString(5));
                    // Flag columns are stored as integers, and any positive value reads as true.
                    message.setForwarded(messageCursor.getInt(6) > 0);
                    message.setReceived(messageCursor.getInt(7) > 0);
                    message.setRead(messageCursor.getInt(8) > 0);
                    message.setSelected(false);

                    Log.i("Gelenler", "getLastItemSQL: " + messageCursor.getString(3) + " " + messageCursor.getString(4) + " " + String.valueOf(messageCursor.getInt(0)));
                    messageList.add(message);
                    messagesAdapter.notifyItemInserted(messageList.indexOf(message));
                    first = false;
                }
                // The view jumps to the end only when the go-to-bottom button is hidden, that is,
                // when the user has not scrolled up.
                if (!gotoBottomShown)
                    recyclerView.scrollToPosition(messagesAdapter.getItemCount() - 1);
                chatDb.close();
            }
            messageCursor.close();
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Rereads a window of the last limit rows. With 120 rows and limit 100, offset is 20 and 100
     * rows are read. extraItemCount restarts at 1 for the first header of this pass, and
     * lastTimestamp restarts with the emptied list.
     */
    public void loadMoreMessages(String search, int limit) {

        try {
            Message message;
            Log.i(logTag, "loadMore: ");

            messagesAdapter.setListData(messageList);
            messagesAdapter.notifyDataSetChanged();
            extraItemCount = 1;
            lastTimestamp = 0;

            // Uses totalMessageCount from the last loadMessages, so rows added since then are not
            // counted.
            int offset = totalMessageCount - limit;
            Cursor messageCursor = chatDb.getSearchConversationDataLimit(fromId, toId, search, offset, limit);
            if (messageCursor.getCount() != 0) {
                boolean first = true;

                // Rows are built exactly as in loadMessages, including the header for the first
                // row and the day headers.
                while (messageCursor.moveToNext()) {
                    if (first) {
                        message = new Message();
                        message.setBody(formatDateHeader(Long.parseLong(messageCursor.getString(4))));
                        message.setFrom(toId);
                        message.setType("date");
                        messageList.add(message);
                        messagesAdapter.notifyItemInserted(messageList.indexOf(message));
                    }

                    message = new Message();

                    message.setID(messageCursor.getInt(0));
                    message.setFrom(messageCursor.getString(1));
                    message.setTo(messageCursor.getString(2));
                    message.setBody(messageCursor.getString(3));
                    message.setTimestamp(Long.parseLong(messageCursor.getString(4)));

                    if (lastTimestamp != 0)
                        addDateHeaderIfNeeded(lastTimestamp, Long.parseLong(messageCursor.getString(4)));

                    lastTimestamp = Long.parseLong(messageCursor.getString(4));

                    message.setType(messageCursor.getString(5));
                    message.setForwarded(messageCursor.getInt(6) > 0);
                    message.setReceived(messageCursor.getInt(7) > 0);
                    message.setRead(messageCursor.getInt(8) > 0);
                    message.setSelected(false);

                    Log.i("Gelenler", "getLastItemSQL: " + messageCursor.getString(3) + " " + messageCursor.getString(4) + " " + String.valueOf(messageCursor.getInt(0)));
                    messageList.add(message);
                    first = false;
                }
                if (!gotoBottomShown)
                    recyclerView.scrollToPosition(messagesAdapter.getItemCount() - 1);
                chatDb.close();
            }
            messageCursor.close();
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Appends the rows returned by getLastConversationData after addMessageToDb inserts.
     * lastTimestamp carries over from earlier loads, so the first message after midnight gets a
     * new day header above it. When rows are present and the user is at the bottom, the view
     * follows to the end.
     */
    public void loadLastMessage() {

        try {
            Message message;
            Log.i(logTag, "getLastItemSQL: ");
            Cursor messageCursor = chatDb.getLastConversationData(fromId, toId);
            Log.i(logTag, "getLastItemSQL: " + String.valueOf(messageCursor.getCount()));
            if (messageCursor.getCount() != 0) {
                while (messageCursor.moveToNext()) {
                    message = new Message();
                    message.setID(messageCursor.getInt(0));
                    message.setFrom(messageCursor.getString(1));
                    message.setTo(messageCursor.getString(2));
                    message.setBody(messageCursor.getString(3));
                    message.setTimestamp(Long.parseLong(messageCursor.getString(4)));

                    if (lastTimestamp != 0)
                        addDateHeaderIfNeeded(lastTimestamp, Long.parseLong(messageCursor.getString(4)));

                    lastTimestamp = Long.parseLong(messageCursor.getString(4));

                    message.setType(messageCursor.getString(5));
                    message.setForwarded(messageCursor.getInt(6) > 0);
                    message.setReceived(messageCursor.getInt(7) > 0);
                    message.setRead(messageCursor.getInt(8) > 0);
                    message.setSelected(false);

                    Log.i("Gelenler", "getLastItemSQL: " + messageCursor.getString(3) + " " + messageCursor.getString(4));
                    messageList.add(message);
                    messagesAdapter.notifyItemInserted(messageList.indexOf(message));
                }
                if (!gotoBottomShown)
                    recyclerView.scrollToPosition(messagesAdapter.getItemCount() - 1);
                chatDb.close();
            }
            messageCursor.close();
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Adds a header only when newTimestamp falls on a later calendar day. The header is counted in
     * extraItemCount so that the go-to-bottom threshold allows for headers.
     */
    private void addDateHeaderIfNeeded(long lastTimestamp, long newTimestamp) {
        if (daysBetween(lastTimestamp, newTimestamp) > 0) {
            Message message = new Message();
            message.setBody(formatDateHeader(newTimestamp));
            message.setFrom(toId);
            message.setType("date");
            extraItemCount++;
            messageList.add(message);
            messagesAdapter.notifyItemInserted(messageList.indexOf(message));
        }
    }

    /**
     * Returns the lowest list index of a selected image, or -1 if there is none.
     */
    private int findFirstSelectedImage() {

        for (int i = 0; i < messageList.size(); i++) {
            Message message = (Message) messageList.get(i);
            if (message.isSelected() && message.getType().equals("image"))
                return i;
        }
        return -1;
    }

    @Override
    public void onMessageClick(int position) {
        if (!revealHidden)
            hideRevealMenu();
        handleMessageClick(position);

    }

    private void handleMessageClick(int position) {
        Message message = (Message) messageList.get(position);
        if (selectionMode) {
            toggleSelection(position);
        }
        else if (message.getBody().contains("http") || message.getBody().contains("www.")) {
            String[] linkArray = message.getBody().split(" ");
            for (int i = 0; i < linkArray.length; i++) {
                if (linkArray[i].contains("http") || linkArray[i].contains("www.")) {
                    ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("link", linkArray[i]);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Tapping an image outside selection mode opens the viewer with its position, formatted time,
     * sender label and body path. The tap then also goes through handleMessageClick, so in
     * selection mode it toggles the image instead.
     */
    @Override
    public void onBodyClick(int position) {
        Message message = (Message) messageList.get(position);
        if (message.getType().equals("image"))
            if (!selectionMode) {

                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_IMAGE_ID", position);
                bundle.putString("EXTRA_IMAGE_DATE", formatLastOnline(message.getTimestamp()));
                if (message.getFrom().equals(fromId)) {
                    bundle.putString("EXTRA_IMAGE_SENT_NAME", getString(R.string.you));
                } else {
                    Bundle userBundle = getIntent().getBundleExtra("BUNDLE_USERS_EXTRAS");
                    bundle.putString("EXTRA_IMAGE_SENT_NAME", userBundle.getString("EXTRA_NAME"));
                }
                bundle.putString("EXTRA_IMAGE", message.getBody());
                Intent intent = new Intent(this, ImageShowActivity.class);
                intent.putExtra("BUNDLE_IMAGE_EXTRAS", bundle);
                startActivity(intent);
            }

        handleMessageClick(position);
    }

    @Override
    public void onMessageLongClick(int position) {
        // A long press toggles the selection, and so enters selection mode from any state.
        toggleSelection(position);
    }

    /**
     * Flips one message and adjusts the per-type counters; anything whose type is not "image"
     * counts as text. The selection bar is installed on the first selection, and the normal bar
     * comes back when nothing is selected. Icons: exactly one image and no text shows share only,
     * text without images shows copy only, and any mix hides both, so 1 image plus 1 text shows
     * neither.
     */
    private void toggleSelection(int position) {
        Message message = (Message) messageList.get(position);

        if (message.isSelected()) {
            message.setSelected(false);
            if (message.getType().equals("image"))
                selectedImageCount--;
            else selectedTextCount--;
        } else {
            message.setSelected(true);
            if (message.getType().equals("image"))
                selectedImageCount++;
            else selectedTextCount++;
        }

        messagesAdapter.notifyItemChanged(position);

        if (!selectionMode)
            setupSelectedActionBar();
        if (!hasSelection()) {
            setupDefaultActionBar();
            selectionMode = false;
        } else
            selectionMode = true;
        if (selectedImageCount == 1 && selectedTextCount == 0) {
            shareIcon.setVisibility(View.VISIBLE);
            copyIcon.setVisibility(View.GONE);
        } else {
            shareIcon.setVisibility(View.GONE);
            copyIcon.setVisibility(View.GONE);
        }

        if (selectedImageCount == 0 && selectedTextCount != 0) {
            shareIcon.setVisibility(View.GONE);
            copyIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans for any selected message, so the result reflects the flags rather than the counters.
     */
    private boolean hasSelection() {
        for (int i = 0; i < messageList.size(); i++) {
            Message message = (Message) messageList.get(i);
            if (message.isSelected())
                return true;
        }
        return false;
    }

    /**
     * Clears all of this app's notifications, then builds a new one from notificationDb only when
     * it holds more than one row. With several chats, the summary opens MainActivity; its title
     * joins the row and chat counts with the messages_from and chats strings, and it shows up to
     * six "name: text" lines. With one chat, it opens this activity for that sender through the
     * same extras onCreate reads. With zero or one row, nothing is posted.
     */
    public void refreshNotifications() {
        Log.i(logTag, "onCreate: ");
        inboxStyle = new Notification.InboxStyle();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        if (manager != null) {
            manager.cancel(notificationId);
            manager.cancelAll();
        } else
            Toast.makeText(this, "Manager null", Toast.LENGTH_SHORT).show();

        Cursor messageCursor = notificationDb.getAllData();
        Log.i(logTag, "count: " + String.valueOf(messageCursor.getCount()));

        if (messageCursor.getCount() > 1) {
            Cursor fireCursor = notificationDb.getFireID();
            Log.i(logTag, "fireCount: " + String.valueOf(fireCursor.getCount()));
            if (fireCursor.getCount() > 1) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String title = String.valueOf(messageCursor.getCount()) + " " + getString(R.string.messages_from) + " " + String.valueOf(fireCursor.getCount()) + " " + getString(R.string.chats);

                builder.setContentTitle(title);
                builder.setContentText(title);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setSmallIcon(R.drawable.ic_logo);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_launcher));
                builder.setVibrate(new long[]{100, 200, 200, 100});
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                builder.setLights(Color.WHITE, 1000, 2000);
                inboxStyle.setBigContentTitle(getString(R.string.app_name));
                int i = 0;
                while (messageCursor.moveToNext()) {
                    i++;
                    // Counting stops after six lines, and the seventh row ends the loop.
                    if (i <= 6)
                        inboxStyle.addLine(messageCursor.getString(2) + ": " + messageCursor.getString(3));
                    else
                        break;
                }
                notificationDb.close();
                if (manager != null) {

                    manager.notify("App Name", notificationId, builder.build());
                }
            } else {
                Intent intent = new Intent(this, ChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_FROM_ID", fromId);
                String userId = null, userName = null;
                fireCursor.close();
                // The sender's id and name come from columns 1 and 2 of the first stored row, and
                // the photo from column 2 of the users row for that id. EXTRA_WHERE "notification"
                // makes back go to MainActivity.
                fireCursor = notificationDb.getAllData();
                if (fireCursor.moveToNext()) {
                    userId = fireCursor.getString(1);
                    userName = fireCursor.getString(2);
                }
                bundle.putString("EXTRA_TO_ID", userId);
                Cursor userCursor = usersDb.getPhotoPath(userId);
                String userPhoto = null;
                if (userCursor.moveToNext()) {
                    userPhoto = userCursor.getString(2);

                }
                userCursor.close();
                bundle.putString("EXTRA_NAME", userName);
                bundle.putString("EXTRA_PHOTO", userPhoto);
                bundle.putString("EXTRA_WHERE", "notification");
                intent.putExtra("BUNDLE_USERS_EXTRAS", bundle);

                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // so the notification always carries the latest sender.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentText(String.valueOf(messageCursor.getCount()) + " " + getString(R.string.messages_no_question_mark));

                builder.setSmallIcon(R.drawable.ic_logo);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                builder.setAutoCancel(true);
                builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_launcher));
                builder.setContentIntent(pendingIntent);
                builder.setVibrate(new long[]{100, 200, 200, 100});
                builder.setLights(Color.WHITE, 1000, 2000);
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                int i = 0;
                while (messageCursor.moveToNext()) {
                    i++;
                    if (i <= 6) {
                        inboxStyle.addLine(messageCursor.getString(3));
                        inboxStyle.setBigContentTitle(messageCursor.getString(2));
                        builder.setContentTitle(messageCursor.getString(2));
                    } else
                        break;
                }
            }
            fireCursor.close();
            builder.setStyle(inboxStyle);
            notificationDb.close();
            if (manager != null) {
                manager.notify("App Name", notificationId, builder.build());

            }
        }
        messageCursor.close();
    }

    /**
     * When the chat was opened from a notification, MainActivity is started with CLEAR_TOP before
     * this activity finishes, so back leads to the main screen.
     */
    @Override
    public void onBackPressed() {
        if (fromNotification) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * Shows the peer's photo, circle-cropped. A null path loads the default profile drawable with
     * the same options.
     */
    private void loadProfilePhoto(String imagePath) {

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .dontAnimate()
                .circleCrop()
                .placeholder(R.drawable.ic_profile_circle)
                .error(R.drawable.ic_profile_circle)
                .fallback(R.drawable.ic_profile_circle)
                .priority(Priority.HIGH);

        if (imagePath != null)
            Glide.with(getApplicationContext())
                    .load(imagePath)
                    .apply(options)
                    .into(photoView);
        else
            Glide.with(getApplicationContext())
                    .load(R.drawable.ic_profile_circle)
                    .apply(options)
                    .into(photoView);

    }

    /**
     * Sets hasPermissions true only when contacts, read storage and write storage are all granted.
     * Otherwise it sets false and, from API level M on, requests all three; the answer arrives in
     * onRequestPermissionsResult. Sending and image picking call this instead of acting while
     * permissions are missing, and onStart calls it each time.
     */
    public void checkPermissions() {

        try {
            Log.i("INFO", "Read contacts permission");
            String[] wantedPermissions = {
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
            if (
                    ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {

                pendingPermissionSum = 0;
                hasPermissions = true;
            } else {
                hasPermissions = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(wantedPermissions, permissionRequestCode);
                }
            }
        } catch (Exception e) {

            Log.w("WARNING", e.getMessage());

        }
    }

    /**
     * PERMISSION_GRANTED is 0 and DENIED is -1, so the sum is 0 only when everything was granted.
     * Two denials give -2. The Snackbar stays until dismissed, and ENABLE opens this app's settings
     * page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reset so the sum reflects this answer alone.
        pendingPermissionSum = 0;

        for (int result : grantResults) {
            pendingPermissionSum += result;
            Log.i(logTag, "İzin toplamı " + String.valueOf(pendingPermissionSum));
        }
        if (pendingPermissionSum != 0) {
            hasPermissions = false;
            Snackbar
                    .make(this.findViewById(android.R.id.content), R.string.permission_text, Snackbar.LENGTH_INDEFINITE)
                    .setAction("ENABLE", new OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.parse("package:" + ChatActivity.this.getPackageName()));
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            ChatActivity.this.startActivity(i);
                        }
                    })
                    .show();
        } else {
            hasPermissions = true;
        }
    }

    /**
     * The body must have at least three comma-separated parts: the game name at index 0 and the
     * room id at index 2, as initGame writes them. The dialog shows only if a single-value query
     * finds that room key under games, and it cannot be dismissed without a choice. Accept and
     * decline each re-check the room and record the outcome locally as a game message with all
     * flags true; that record is not sent to the peer.
     */
    private void showGameRequestDialog(String body) {
        final Dialog gameRequestDialog = new Dialog(ChatActivity.this);
        gameRequestDialog.setContentView(R.layout.game_request_dialog);
        gameRequestDialog.setCancelable(false);
        TextView requestText = (TextView) gameRequestDialog.findViewById(R.id.tvGameRequestText);
        Button okButton = (Button) gameRequestDialog.findViewById(R.id.btGameRequestOk);
        Button cancelButton = (Button) gameRequestDialog.findViewById(R.id.btGameRequestCancel);

        String[] gameSplitData = body.split(",");

        // Only reflex sets a request text; other names leave the layout's text in place.
        if (gameSplitData[0].equals("reflex"))
            requestText.setText(getString(R.string.reflex_game_request));

        final String roomId = gameSplitData[2];

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting while the room exists opens ReflexGameActivity with EXTRA_ROOM_OWNER
                // false. If the room is missing, the not-found code is recorded and a toast is
                // shown.
                firebaseDb.getReference().child("games").orderByKey().equalTo(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Date date = new Date();
                            long time = date.getTime();

                            addMessageToDb(fromId, toId, "reflex," + String.valueOf(Constants.game_request_accepted_reflex) + ",game_data", time, "game", true, true, true);

                            Intent intent = new Intent(ChatActivity.this, ReflexGameActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("EXTRA_ROOM_OWNER", false);
                            bundle.putString("EXTRA_ROOM_ID", roomId);
                            bundle.putString("EXTRA_GAME_OWNERID", fromId);
                            bundle.putString("EXTRA_GAME_RECIVERID", toId);
                            intent.putExtra("BUNDLE_REFLEX_EXTRAS", bundle);

                            startActivity(intent);
                        } else {
                            Date date = new Date();
                            long time = date.getTime();
                            addMessageToDb(fromId, toId, "reflex," + String.valueOf(Constants.game_room_not_found) + ",game_data", time, "game", true, true, true);
                            Toast.makeText(ChatActivity.this, getString(R.string.game_room_not_found), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                gameRequestDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining while the room exists sets secondPlayerNotAccept true on it. A missing
                // room is handled as in accept.
                firebaseDb.getReference().child("games").orderByKey().equalTo(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Map conData = new HashMap();
                            conData.put("secondPlayerNotAccept", true);
                            firebaseDb.getReference().child("games").child(roomId).updateChildren(conData);

                            Date date = new Date();
                            long time = date.getTime();
                            addMessageToDb(fromId, toId, "reflex," + String.valueOf(Constants.game_request_decline_reflex) + ",game_data", time, "game", true, true, true);
                        } else {
                            Date date = new Date();
                            long time = date.getTime();
                            addMessageToDb(fromId, toId, "reflex," + String.valueOf(Constants.game_room_not_found) + ",game_data", time, "game", true, true, true);
                            Toast.makeText(ChatActivity.this, getString(R.string.game_room_not_found), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                gameRequestDialog.dismiss();
            }
        });
        firebaseDb.getReference().child("games").orderByKey().equalTo(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists())
                    gameRequestDialog.show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds the initial reflex room state and writes it under a new games key. gameTime is a
     * random 2 to 6 seconds stored in milliseconds: a nextDouble of 0.5 gives 2.0 + 2.0 = 4.0 s,
     * stored as 4000.0. push().getKey() makes the key locally, so it is returned at once while
     * setValue completes later. For other game names the map stays empty.
     */
    private String createGameRoom(String game) {
        DatabaseReference dbRef = firebaseDb.getReference();
        Map<String, Object> conData = new HashMap<String, Object>();
        if (game.equals("reflex")) {
            double gameTime = 2.0 + new Random().nextDouble() * 4.0;
            conData.put("gameTime", gameTime * 1000.0);

            conData.put("firstPlayerScore", 0);
            conData.put("secondPlayerScore", 0);

            conData.put("firstPlayerData", 0D);
            conData.put("secondPlayerData", 0D);

            conData.put("firstPlayerConnected", false);
            conData.put("secondPlayerConnected", false);

            conData.put("secondPlayerNotAccept", false);

            conData.put("firstPlayerRound", false);
            conData.put("secondPlayerRound", false);
        }
        String roomKey = dbRef.child("games").push().getKey();
        dbRef.child("games").child(roomKey).setValue(conData);
        Log.i(gameLogTag, roomKey);
        return roomKey;
    }

    /**
     * Runs on every return to the foreground: marks this user connected, re-adds the presence
     * listener that onStop removes, rechecks permissions and reloads the visible list from SQLite.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(logTag, "LifeCycle: Start");
        inBackground = false;
        setConnected();
        listenOnlineStatus();
        checkPermissions();
        loadMessages("");
    }

    /**
     * Marks the user offline and detaches the three listeners added in onCreate, each from the
     * narrowed reference it was registered on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentChatId = null;
        inBackground = true;

        setDisconnected();
        Log.i(logTag, "LifeCycle: Destroy");
        if (messagesListener != null)
            messagesRef.removeEventListener(messagesListener);
        if (userMessagesListener != null)
            userMessagesRef.removeEventListener(userMessagesListener);
        if (typingListener != null)
            writingRef.removeEventListener(typingListener);
    }

    /**
     * Going to the background marks the user disconnected, so the peer sees a last-online time,
     * and removes the online listener that onStart adds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        currentChatId = null;
        inBackground = true;
        setDisconnected();
        // A fresh reference to the same Users/toId path is used to detach onlineListener.
        firebaseDb.getReference().child("Users").child(toId).removeEventListener(onlineListener);
        Log.i(logTag, "LifeCycle: Stop");
        // An open delete dialog is dismissed when the screen leaves the foreground.
        if (deleteDialog != null)
            deleteDialog.dismiss();
    }

    /**
     * From pause on, currentChatId is null and inBackground is true, so listenMessages stops
     * marking incoming messages read and listenUserMessages stops removing newly added, fully read
     * nodes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        currentChatId = null;
        inBackground = true;
        Log.i(logTag, "LifeCycle: Pause");
    }

    /**
     * Rebuilds notifications when returning from the stopped state; onResume, which follows, does
     * so again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        currentChatId = toId;
        inBackground = false;
        refreshNotifications();
    }

    /**
     * The chat is in front again: currentChatId points at this peer, notifications are rebuilt,
     * and any selection is dropped with the normal bar restored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        currentChatId = toId;
        inBackground = false;
        Log.i(logTag, "LifeCycle: Resume");
        refreshNotifications();
        clearSelection();
        setupDefaultActionBar();
    }

}
