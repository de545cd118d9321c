/*
 * Handles Firebase Cloud Messaging data messages for the signed-in user. It marks the matching
 * message in the Realtime Database as received and raises one app notification for it.
 * onMessageReceived hands the title, body, type and key fields to handleNow, which treats title as
 * the sender's user id and key as the message key. getUserInfo then finds a display name: first
 * from the local users table, then from device contacts matched by the sender's phone number, and
 * otherwise the phone number itself. It stores the message in the notification table and calls
 * myNotify, which reads every stored row and builds a single-message, single-chat or multi-chat
 * notification under one fixed tag and id. onCreate sets ownerID, and contactData fills numberList
 * and nameList; both are shared state used by the later steps.
 */
package com.alvifen.messagingapp.fcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvifen.messagingapp.Database.NotificationSQLlite;
import com.alvifen.messagingapp.Database.UsersSQLlite;
import com.alvifen.messagingapp.MainActivity;
import com.alvifen.messagingapp.R;
import com.alvifen.messagingapp.chat.ChatActivity;
import com.alvifen.messagingapp.login.CountryCodes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@Keep
public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private static final String TAG = "Notification";

    /**
     * Local users table, queried by isUser and getPhotoPath. Both helpers are created in onCreate,
     * and every handler assumes that has already run.
     */
    private UsersSQLlite userSQL;
    /**
     * Local table of pending notifications; getUserInfo adds a row per message and myNotify reads
     * all rows back to build the notification.
     */
    private NotificationSQLlite notificationSQL;

    /**
     * Android creates services through a public no-argument constructor, so setup is done in
     * onCreate instead.
     */
    public MyFirebaseMessagingService() {
    }

    /**
     * The uid is read only once here, so a user who signs in after the service was created is not
     * seen until the service is created again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: ");

        userSQL = new UsersSQLlite(getApplicationContext());
        notificationSQL = new NotificationSQLlite(getApplicationContext());
        // ownerID stays null while no user is signed in, and then no message is handled. ownerID
        // keys the message path in handleNow and is the "from" id in the chat intents.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            ownerID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i(TAG, "onMessageReceived: ");

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0 && ownerID != null) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG, "Message data payload: " + remoteMessage.getData().get("type"));

            // The title field carries the sender's user id, not display text: handleNow uses it as
            // the chat node and getUserInfo uses it as the Users key.
            handleNow(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"),
                    remoteMessage.getData().get("type"), remoteMessage.getData().get("key"));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "onMessageReceived: " + ChatActivity.currentChatId);
        }

    }


    /**
     * The received-flag write is asynchronous, and the notification path below does not wait for
     * it, so the two can finish in either order.
     */
    private void handleNow(String title, String body, String type, String key) {
        // Both references point at the database root; they are fields so the anonymous listener
        // below can reach updateState when its callback runs.
        database = FirebaseDatabase.getInstance();
        updateState = database.getReference();
        searchData = database.getReference();

        // Mark the message as received
        searchData.child("messages").child(ownerID).child(title).child("messages")
                .orderByKey().equalTo(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Log.i(TAG, "onDataChange: " + dataSnapshot.getValue());

                // updateChildren merges only the received field, and the message's other fields
                // stay as they are.
                Map<String, Object> updateReceived = new HashMap<>();
                updateReceived.put("received", true);

                // onDataChange fires even when the query matched nothing, so the flag is written
                // only where the message is still there.
                if (dataSnapshot.exists()) {
                    updateState.child("messages").child(ownerID)
                            .child(title).child("messages").
                            child(key).updateChildren(updateReceived);
                }

            }

            // Read errors are ignored, so in that case the received flag is simply not written.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // Skip the notification when the sender's chat is already open
        if (ChatActivity.currentChatId != null) {

            // When the open chat belongs to this sender, no notification is raised, but the
            // received flag above is still written.
            if (!ChatActivity.currentChatId.equals(title)) {

                // Image and game messages show a fixed localized label such as R.string.photo in
                // place of the body; any other type shows the body text.
                if (type.equals("image")) {
                    getUserInfo(title, getString(R.string.photo));
                } else if (type.equals("game")) {
                    getUserInfo(title, getString(R.string.game));
                } else {
                    getUserInfo(title, body);
                }

            }
        } else {
            // No chat screen is open, so every message is notified, with the same type-to-text
            // mapping as above.
            if (type.equals("image")) {
                getUserInfo(title, getString(R.string.photo));

            } else if (type.equals("game")) {
                getUserInfo(title, getString(R.string.game));
            } else {
                getUserInfo(title, body);
            }
        }
    }

    /**
     * These references are reassigned on each call and kept as fields so the anonymous listeners
     * can read them.
     */
    private FirebaseDatabase database;
    private DatabaseReference userData;
    private DatabaseReference updateState;
    private DatabaseReference searchData;

    /**
     * Resolves the name shown for sender fireID, stores the message with it, then notifies. The
     * local path finishes synchronously, while the remote path finishes later inside a database
     * callback.
     */
    private void getUserInfo(String fireID, String message) {

        Cursor data = userSQL.isUser(fireID);

        Log.i(TAG, "onMessageReceived: " + String.valueOf(data.getCount()));


        // Only exactly one local row counts as a known user, and column 1 of that row is taken as
        // the name. Zero or several rows fall through to the remote lookup.
        if (data.getCount() == 1) {
            if (data.moveToNext()) {
                //insertData Method
                boolean notificationSQL_result = notificationSQL.insertData(fireID, data.getString(1), message);
                notificationSQL.close();
                Log.i(TAG, "notificationSQL: " + String.valueOf(notificationSQL_result));

                myNotify(fireID, data.getString(1), message);

            }
        } else {

            database = FirebaseDatabase.getInstance();
            userData = database.getReference();

            // Reads Users/fireID once to get the sender's phoneNumber for matching against device
            // contacts.
            userData.child("Users").child(fireID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Log.i(TAG, "onDataChange: " + dataSnapshot.child("phoneNumber").getValue().toString());

                    // The contact lists are rebuilt on every remote lookup, so contact edits made
                    // since the last message are seen, at the cost of a full contacts scan.
                    contactData();

                    // getName compares whole strings, so a match needs the stored phoneNumber in
                    // the same form contactData produces, for example "+" followed by the country
                    // code and the digits.
                    String name = getName(dataSnapshot.child("phoneNumber").getValue().toString());

                    if (name != null) {

                        //insertData Method
                        boolean notificationSQL_result = notificationSQL.insertData(fireID, name, message);
                        notificationSQL.close();
                        Log.i(TAG, "notificationSQL: " + String.valueOf(notificationSQL_result));

                        myNotify(fireID, name, message);


                    } else {
                        //insertData Method
                        boolean notificationSQL_result = notificationSQL.insertData(fireID, dataSnapshot.child("phoneNumber").getValue().toString(), message);
                        notificationSQL.close();
                        Log.i(TAG, "notificationSQL: " + String.valueOf(notificationSQL_result));


                        myNotify(fireID, dataSnapshot.child("phoneNumber").getValue().toString(), message);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        // The remote callback reads only fireID and message, never this cursor, so it can be
        // closed before that callback runs.
        data.close();
    }

    /**
     * Parallel lists built by contactData: nameList.get(i) is the contact that owns
     * numberList.get(i).
     */
    private List<String> numberList;
    private List<String> nameList;

    /**
     * Rebuilds numberList and nameList from all device contacts on every call. Index i in one list
     * belongs to index i in the other. Without the contacts permission both stay empty.
     */
    private void contactData() {

        numberList = new ArrayList<>();
        nameList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The Phone table holds one row per phone number, so a contact with two numbers gets two
        // entries in the lists.
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final char[] number = "0123456789".toCharArray();

        while (phones.moveToNext()) {

            String contactName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String rawNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            Log.i(TAG, "Name: " + contactName);
            Log.i(TAG, "Get Number: " + rawNumber);

            // Keep only the digits
            String phoneNumber = "";
            // Each character is checked against the ten digits, so "(555) 123-4567" becomes
            // "5551234567".
            for (int i = 0; i < rawNumber.length(); i++) {
                for (int j = 0; j < number.length; j++) {
                    if (rawNumber.charAt(i) == number[j]) {
                        phoneNumber = phoneNumber + rawNumber.charAt(i);
                        break;
                    }
                }
            }

            // Normalize to international format using the SIM country code
            if (tm.getSimCountryIso() != null) {

                if (phoneNumber.length() == 10) {
                    phoneNumber = "+" + CountryCodes.getCode(tm.getSimCountryIso().toString()) + phoneNumber;
                } else if (phoneNumber.length() == 11) {
                    if (phoneNumber.charAt(0) == '0') {
                        phoneNumber = phoneNumber.substring(1, phoneNumber.length());
                        phoneNumber = "+" + CountryCodes.getCode(tm.getSimCountryIso().toString()) + phoneNumber;
                    }
                } else if (phoneNumber.length() == 12) {
                    phoneNumber = "+" + phoneNumber;
                }

            }

            Log.i(TAG, "Phone Number: " + phoneNumber);

            numberList.add(phoneNumber);
            nameList.add(contactName);


        }
        phones.close();
    }

    /**
     * Linear scan where the first equal number wins, so a number shared by two contacts returns
     * the earlier one. Returns null when nothing matches. It must run after contactData, which
     * creates the lists.
     */
    public String getName(String phone) {
        if (!numberList.isEmpty()) {

            for (int i = 0; i < numberList.size(); i++) {
                if (numberList.get(i).equals(phone)) {
                    return nameList.get(i);
                }
            }
        }
        return null;
    }

    private void sendNotification2(String title, String message) {


        // On Android O and later a notification needs an existing channel; creating channel "1"
        // again updates only its name and description, not the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "1";
            String description = "GD";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(id, description, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(mChannel);

            Notification.Builder notification = new Notification.Builder(getApplicationContext(), id)
                    .setContentText(message)
                    .setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true);

            // A random id makes each post a separate notification instead of replacing an earlier
            // one.
            notificationManager.notify(new Random().nextInt(), notification.build());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String name = "GD";
            String description = "test";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", name, importance);
            mChannel.setDescription(description);

            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(mChannel);
        }
    }


    /**
     * Rebuilt at the start of every myNotify call, so lines from earlier calls never carry over.
     */
    private Notification.InboxStyle inboxStyle;
    /**
     * Together with the "App Name" tag used in notify, this fixed id makes each myNotify post
     * replace the previous one.
     */
    private final int NOTIFICATION_ID = 23;

    /**
     * Keys for the bundle placed under BUNDLE_USERS_EXTRAS in the intent that opens the chat
     * screen from the notification.
     */
    private static final String EXTRA_FROM_ID = "EXTRA_FROM_ID";
    private static final String EXTRA_TO_ID = "EXTRA_TO_ID";
    private static final String EXTRA_NAME = "EXTRA_NAME";
    private static final String EXTRA_PHOTO = "EXTRA_PHOTO";
    private static final String EXTRA_WHERE = "EXTRA_WHERE";
    private static final String BUNDLE_USERS_EXTRAS = "BUNDLE_USERS_EXTRAS";

    private String ownerID;

    /**
     * The layout is chosen from the notification table. For example, 5 rows from 2 senders give a
     * summary that opens MainActivity. 3 rows from 1 sender give the sender's name with "3"
     * messages, opening that chat. A single row shows the message itself.
     */
    private void myNotify(String userID, String name, String message) {

        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(this);
        inboxStyle = new Notification.InboxStyle();

        Cursor count = notificationSQL.getAllData();

        Log.i(TAG, "count: " + String.valueOf(count.getCount()));

        if (count.getCount() > 1) {

            // The row count of getFireID is used as the number of chats, which decides between the
            // multi-chat and single-chat layouts.
            Cursor fireCount = notificationSQL.getFireID();
            Log.i(TAG, "fireCount: " + String.valueOf(fireCount.getCount()));

            if (fireCount.getCount() > 1) {

                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // replaces its extras with the current ones.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The title is built from the two counts and localized words, for example "5
                // <messages_from> 2 <chats>".
                String notifyTitle = String.valueOf(count.getCount()) + " " + getString(R.string.messages_from) + " "
                        + String.valueOf(fireCount.getCount()) + " " + getString(R.string.chats);

                mBuilder.setContentTitle(notifyTitle);
                mBuilder.setContentText(notifyTitle);
                mBuilder.setLights(Color.WHITE, 1000, 2000);
                mBuilder.setVibrate(new long[]{100, 200, 200, 100});
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                mBuilder.setSmallIcon(R.drawable.ic_logo);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setAutoCancel(true);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_logo));
                // Unlike the other layouts, this summary is ongoing, so it cannot be swiped away.
                mBuilder.setOngoing(true);
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                int i = 0;

                inboxStyle.setBigContentTitle(getString(R.string.app_name));

                // Each line is "name: message" from columns 2 and 3. Reading stops after six rows,
                // so with 9 stored rows only the first 6 in cursor order are shown.
                while (count.moveToNext()) {
                    i++;

                    if (i <= 6) {
                        inboxStyle.addLine(count.getString(2) + ": " + count.getString(3));
                    } else {
                        break;
                    }
                }

            } else {
                Intent resultIntent = new Intent(this, ChatActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_FROM_ID, ownerID);
                bundle.putString(EXTRA_TO_ID, userID);
                bundle.putString(EXTRA_NAME, name);
                // Column 2 of the users row holds the photo path; if the sender is not in the
                // local table, photo stays null.
                Cursor photoCursor = userSQL.getPhotoPath(userID);
                String photo = null;
                if (photoCursor.moveToNext()) {
                    photo = photoCursor.getString(2);
                }
                photoCursor.close();
                bundle.putString(EXTRA_PHOTO, photo);
                bundle.putString(EXTRA_WHERE, "notification");
                resultIntent.putExtra(BUNDLE_USERS_EXTRAS, bundle);

                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                int i = 0;

                String notifyTitle = name;

                mBuilder.setContentTitle(notifyTitle);
                mBuilder.setContentText(String.valueOf(count.getCount()) + " " + getString(R.string.messages_no_question_mark));
                mBuilder.setSmallIcon(R.drawable.ic_logo);
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mBuilder.setLights(Color.WHITE, 1000, 2000);
                mBuilder.setAutoCancel(true);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_logo));
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                mBuilder.setVibrate(new long[]{100, 200, 200, 100});

                inboxStyle.setBigContentTitle(name);

                // All rows come from one sender, whose name is already the title, so each line
                // shows only the message column.
                while (count.moveToNext()) {
                    i++;
                    if (i <= 6) {
                        inboxStyle.addLine(count.getString(3));
                    } else {
                        break;
                    }
                }
            }
            fireCount.close();

            mBuilder.setStyle(inboxStyle);

        } else {

            // At most one stored row: the notification shows this message directly, with no inbox
            // style, and opens the sender's chat.
            Intent resultIntent = new Intent(this, ChatActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_FROM_ID, ownerID);
            bundle.putString(EXTRA_TO_ID, userID);
            Cursor photoCursor = userSQL.getPhotoPath(userID);
            String photo = null;
            if (photoCursor.moveToNext()) {
                photo = photoCursor.getString(2);
            }
            photoCursor.close();
            bundle.putString(EXTRA_NAME, name);
            bundle.putString(EXTRA_PHOTO, photo);
            bundle.putString(EXTRA_WHERE, "notification");
            resultIntent.putExtra(BUNDLE_USERS_EXTRAS, bundle);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentTitle(name);
            mBuilder.setContentText(message);
            mBuilder.setSmallIcon(R.drawable.ic_logo);
            mBuilder.setAutoCancel(true);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_logo));
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            mBuilder.setVibrate(new long[]{100, 200, 200, 100});
            mBuilder.setLights(Color.WHITE, 1000, 2000);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        }

        count.close();
        notificationSQL.close();
        // getSystemService can return null, and then nothing is posted; the cursors and helpers
        // are still closed.
        if (mNotifyMgr != null) {
            mNotifyMgr.notify("App Name", NOTIFICATION_ID, mBuilder.build());


        }

        // Closed after the final use in this call; the next onCreate opens a new helper.
        userSQL.close();
    }
}
