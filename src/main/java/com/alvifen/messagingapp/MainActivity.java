/*
 * Shows the signed-in user's conversations as a list built from two local SQLite stores, and
 * copies Firebase data into those stores. Once contacts and storage permissions are granted,
 * device contacts are read into two parallel lists. Each conversation partner's profile under
 * "Users" then goes through updateUserData, which downloads the photo with Glide, saves it to
 * external storage and inserts or updates the partner's row, using the contact name when the phone
 * matches. Between onStart and onStop, Firebase listeners pass incoming messages to saveMessage,
 * and each stored change calls refreshChatList, which rebuilds the rows, optionally filtered by
 * search text.
 */
package com.alvifen.messagingapp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.alvifen.messagingapp.Database.UsersSQLlite;
import com.alvifen.messagingapp.chat.ChatActivity;
import com.alvifen.messagingapp.chat.ChatSQLlite;
import com.alvifen.messagingapp.chat.MessageData;
import com.alvifen.messagingapp.fcm.MyFirebaseInstanceIDService;
import com.alvifen.messagingapp.login.CountryCodes;
import com.alvifen.messagingapp.mainActivityCardView.DerpAdapter;
import com.alvifen.messagingapp.mainActivityCardView.ListItem;
import com.alvifen.messagingapp.mainActivityCardView.ListItemFactory;
import com.alvifen.messagingapp.settings.SettingsActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

/**
 * Acts as the adapter's click callback, so tapping a row opens that chat; the activity owns both
 * database helpers and every Firebase listener it attaches.
 */
public class MainActivity extends AppCompatActivity implements DerpAdapter.ItemClickListener{

    /**
     * The same list instance is handed to the adapter in onCreate; refreshChatList appends rows to
     * it and onItemClick reads a row from it by adapter position.
     */
    private ArrayList listItems;
    private DerpAdapter adapter;
    private RecyclerView recView;
    private  ChatSQLlite chatDb;
    private  UsersSQLlite usersDb;
    private String TAG="MainActivity";
    private SharedPreferences preferences;

    /**
     * Parallel lists filled by loadContacts: the name at index i belongs to the normalised number
     * at index i, and getNameForPhone relies on that pairing.
     */
    private List<String> contactPhones;
    private List<String> contactNames;

    private final int PERMISSION_REQUEST_CODE = 123;
    private FirebaseDatabase database;
    private DatabaseReference messagesRef;
    private DatabaseReference rootRef;
    private DatabaseReference usersRef;
    private ChildEventListener messageListener;
    /**
     * Maps each per-conversation value listener to the reference it was added on, because
     * removeEventListener has to be called on that same reference.
     */
    private Map<ValueEventListener, DatabaseReference> conversationListeners = new HashMap<>();
    private String userId;
    /**
     * Set to a conversation's message count and decremented once per message while that snapshot
     * is walked, so it reaches 0 after the last one.
     */
    private long pendingCount;
    private String packageName="com.alvifen.messagingapp";
    /**
     * Sum of the last permission grant results; 0 means every requested permission was granted.
     */
    private int permissionResult=0;

    /**
     * The theme must be set before setContentView inflates the layout, or the views are built with
     * the manifest theme. Order matters further down too: the contact lists are created before
     * checkPermissions, which may fill them at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        preferences = this.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        // A missing preference reads as 0, so the dark theme is the default and any other stored
        // value selects the light one.
        int theme = preferences.getInt(packageName + ".theme", 0);
        if(theme==0){
            setTheme(R.style.AppTheme_DarkTheme);
        }else {
            setTheme(R.style.AppTheme_LightTheme);
        }
        setContentView(R.layout.activity_main);
        Log.i("LifeCycle","onCreate");

        // Requires a signed-in Firebase user; this uid names the "messages" branch that is read
        // and listened to, and marks which side of each stored message is the current user.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        listItems = (ArrayList) ListItemFactory.createList();
        recView = (RecyclerView)findViewById(R.id.mainActivity_recView);
        recView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DerpAdapter(listItems, MainActivity.this,userId);
        recView.setAdapter(adapter);
        adapter.setItemClickCallback(this);

        adapter.setListData(listItems);

        database = FirebaseDatabase.getInstance();
        // All three references point at the database root; listenForNewMessages later reassigns
        // messagesRef to this user's own branch.
        messagesRef = database.getReference();
        rootRef = database.getReference();
        usersRef = database.getReference();

        usersDb = new UsersSQLlite(this);
        chatDb = new ChatSQLlite(this);

        contactPhones = new ArrayList<>();
        contactNames = new ArrayList<>();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(MainActivity.this, UsersActivity.class);
                startActivity(in);
            }
        });

        MyFirebaseInstanceIDService myFirebaseInstanceIDService = new MyFirebaseInstanceIDService();
        // Invoked directly on a new instance, so it runs on every creation of this activity.
        myFirebaseInstanceIDService.onTokenRefresh();

        // Runs last, after the contact lists exist, because when permissions are already held it
        // loads contacts straight away.
        checkPermissions();
    }

    /*---------------------------*/
    /* USER LOADING METHODS */
    /*---------------------------*/


    //check chats and loading them
    private void loadUsersFromMessages() {
        // Reads messages/<uid> once; each child key is the id of a user this account has a
        // conversation with, and that user's profile under Users/<id> is then read once. Both
        // reads complete asynchronously, so updateUserData runs later, once per partner whose
        // profile exists.
        database.getReference().child("messages").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An account with no conversations has no node here, and nothing is loaded.
                if(dataSnapshot.exists()) {
                    for (DataSnapshot file : dataSnapshot.getChildren()) {
                        Log.i(TAG, "onDataChange: " + file.getKey());
                        database.getReference().child("Users").child(file.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Partners without a Users entry are skipped, so no local user row
                                // is written for them.
                                if(dataSnapshot.exists()) {
                                    User user = dataSnapshot.getValue(User.class);
                                    Log.i(TAG, "onDataChange: " + user.getName());
                                    Log.i(TAG, "onDataChange: " + user.getPhotoURL());
                                    Log.i(TAG, "onDataChange: " + dataSnapshot.getValue().toString());
                                    Log.i(TAG, "onDataChange: " + dataSnapshot.getKey());
                                    // The snapshot key, not a field of User, is passed as the id
                                    // that keys the local row.
                                    updateUserData(dataSnapshot.getKey(), user.getPhoneNumber(), user.getPhotoURL());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //listening new messages
    private void listenForNewMessages() {
        // The listeners of an earlier call are detached first, so only one set stays attached.
        stopListeningForNewMessages();
        // Stored so that stopListeningForNewMessages removes the child listener from the reference
        // it was added to.
        messagesRef = rootRef.child("messages").child(userId);
        // onChildAdded fires once for every existing conversation, then again for each new one.
        // Each call attaches a value listener that re-delivers that conversation's whole message
        // list on every change; it is kept so that it can be detached with the child listener.
        messageListener = messagesRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.i(TAG, "onChildAdded: "+dataSnapshot.getValue());
                // Each conversation's messages sit one level down, under
                // messages/<uid>/<partnerId>/messages.
                DatabaseReference conversationRef = rootRef.child("messages").child(userId).child(dataSnapshot.getKey()).child("messages");
                conversationListeners.put(conversationRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            pendingCount = dataSnapshot.getChildrenCount();
                            for(DataSnapshot file : dataSnapshot.getChildren()){
                                pendingCount--;
                                Log.i(TAG, "Gelen Data: "+file.getKey());
                                Log.i(TAG, "Gelen Data: "+file.getValue());
                                MessageData data = file.getValue(MessageData.class);
                                Log.i("Dinliyorum","Geldi");
                                Log.i(TAG, "childCount out: " +String.valueOf(file.getChildrenCount()));
                                // Only records whose snapshot has exactly nine children are read
                                // as messages; any other record is skipped.
                                if (file.getChildrenCount() == 9) {
                                    Log.i(TAG, "childCount: 9");
                                    // Messages this user sent are not stored from here; only those
                                    // from the other party reach saveMessage, which skips a sender
                                    // and timestamp pair already stored, so repeated deliveries of
                                    // the same list add nothing.
                                    if(!data.getFrom().equals(userId)){
                                        Log.i(TAG, "addDataSQLLite");
                                        saveMessage(data.getFrom(), data.getTo(), data.getBody(), data.getTimestampLong(), data.getType(), data.isForwarded(), data.isReceived(), data.isRead());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }), conversationRef);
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

    //detaching the listeners of listenForNewMessages
    private void stopListeningForNewMessages() {
        // messageListener is null until the first attach, so the first call only clears the still
        // empty conversation map.
        if (messageListener != null) {
            messagesRef.removeEventListener(messageListener);
        }
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : conversationListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        // Clearing after removal stops a later call from removing the same listeners again and
        // lets the map fill afresh on the next attach.
        conversationListeners.clear();
    }

    //save message method
    public void saveMessage(String from, String to, String body, long timestamp, String type, boolean isForwarded, boolean isReceived, boolean isRead) {
        // A message counts as already stored when a row with the same sender and timestamp exists;
        // the count is read and the cursor closed before any insert.
        Cursor timestampCursor = chatDb.isTimestampEqual(from, String.valueOf(timestamp));
        int storedCount = timestampCursor.getCount();
        timestampCursor.close();
        if (storedCount == 0) {
            if (chatDb.insertData(from, to, body, timestamp, type, isForwarded, isReceived, isRead)) {
                Log.i(TAG, "Added: " + body);
                // A sender with no row in the users store triggers loadUsersFromMessages, which
                // re-reads every partner's profile and so creates the missing row through
                // updateUserData.
                Cursor userCursor = usersDb.isUser(from);
                if (userCursor.getCount() == 0) {
                    loadUsersFromMessages();
                }
                userCursor.close();
                // Rebuilds the list after each successful insert so the new last message and
                // unread count show.
                refreshChatList("");
            } else {
                Log.i(TAG, "Error: " + body);
            }
        }
        chatDb.close();
    }

    /*---------------------------*/
    /* CHAT LIST SHOW METHODS */
    /*---------------------------*/

    //refreshing list data
    private void refreshChatList(String search) {
        adapter.setListData(listItems);
        adapter.notifyDataSetChanged();
        Cursor res;
        //Check if there are any friends
        List<String> friendsIdArray = new ArrayList<>();
        Cursor fromToCursor = chatDb.getFromToID();
        while (fromToCursor.moveToNext()) {
            if (!userId.equals(fromToCursor.getString(0))) {
                boolean isNotEquals = true;
                for (int i = 0; i < friendsIdArray.size(); i++) {
                    if (friendsIdArray.get(i).equals(fromToCursor.getString(0))) {
                        isNotEquals = false;
                        break;
                    }
                }
                if (isNotEquals) {
                    friendsIdArray.add(fromToCursor.getString(0));
                }
            }
            if (!userId.equals(fromToCursor.getString(1))) {
                boolean isNotEquals = true;
                for (int i = 0; i < friendsIdArray.size(); i++) {
                    if (friendsIdArray.get(i).equals(fromToCursor.getString(1))) {
                        isNotEquals = false;
                        break;
                    }
                }
                if (isNotEquals) {
                    friendsIdArray.add(fromToCursor.getString(1));
                }
            }
        }
        fromToCursor.close();
        for(int i = 0; i<friendsIdArray.size();i++){
            Log.i(TAG,"test: "+friendsIdArray.get(i));
            //Get receicer details
            try {
                // The search text is passed through to getIDData, so the query typed in the menu
                // decides which partners yield rows.
                res = usersDb.getIDData(friendsIdArray.get(i), search);
                while (res.moveToNext()) {
                    ListItem item = new ListItem();
                    item.setID(res.getString(0));
                    item.setName(res.getString(1));
                    item.setImagePath(res.getString(2));
                    // Last-message columns used: 1 sender, 3 body, 4 timestamp stored as text and
                    // parsed to long, 5 type, and 6 to 8 integers where any value above 0 reads as
                    // true.
                    Cursor lastMessageData = chatDb.getLastMessage(friendsIdArray.get(i));
                    while (lastMessageData.moveToNext()) {
                        Log.i(TAG, "SQL LAST MESSAGE: " + lastMessageData.getString(3));
                        item.setFrom(lastMessageData.getString(1));
                        item.setLastMessage(lastMessageData.getString(3));
                        item.setTimeStamp(Long.parseLong(lastMessageData.getString(4)));
                        item.setType(lastMessageData.getString(5));
                        item.setForwarded(lastMessageData.getInt(6) > 0);
                        item.setReceived(lastMessageData.getInt(7) > 0);
                        item.setRead(lastMessageData.getInt(8) > 0);
                        // The unread badge is the number of rows notReadCount returns for this
                        // user and this partner.
                        Cursor cursor = chatDb.notReadCount(userId, friendsIdArray.get(i));
                        item.setCount(cursor.getCount());
                        cursor.close();
                    }
                    lastMessageData.close();
                    listItems.add(item);
                    // Each row is announced at its own index so the adapter updates just that
                    // insertion.
                    adapter.notifyItemInserted(listItems.indexOf(item));
                }
                res.close();
            }catch (Exception e){
                Log.e("ERROR",e.getMessage());
            }
        }
        usersDb.close();
        chatDb.close();
    }

    //updating list
    public void updateUserData(final String user_id,final String user_phone, final String user_image) {
        // A count of 1 means the partner already has a local row, which is updated; any other
        // count takes the insert branch.
        Cursor resIsUser = usersDb.isUser(user_id);
        System.out.println("updateUserData isUSER: "+resIsUser.getCount());

        // The saved photo's file name is the text after the last "=" in its URL: for "x?a=1=k9" it
        // is "k9", stored as "k9.jpeg". With no "=", lastIndexOf gives -1 and the whole URL is
        // used.
        final int index = user_image.lastIndexOf("=");
        Log.i(TAG, "index: " + String.valueOf(index));
        final String temp = user_image.substring(index+1, user_image.length());
        Log.i(TAG, "temp: " + temp);

        if(resIsUser.getCount()==1){
            String oldImagePath = null;
            // Column 2 holds the local path of the current photo file, kept so that file can be
            // deleted once a new one replaces it.
            if(resIsUser.moveToNext()) {
                oldImagePath = resIsUser.getString(2);
                Log.i(TAG, "oldImagePath: "+oldImagePath);
            }
            // URLs longer than ten characters are downloaded as photos; shorter values go to the
            // branch that clears the image columns.
            if (user_image.length() > 10) {
                Cursor resIsPhoto = usersDb.isPhotoURL(user_id, user_image);
                System.out.println("updateUserData isPhoto: "+resIsPhoto.getCount());
                int photoCount = resIsPhoto.getCount();
                resIsPhoto.close();
                // One matching row means the stored URL equals this one, so the photo is not
                // downloaded again and only the display name is refreshed from contacts.
                if(photoCount==1) {
                    Log.i(TAG,"updateUserData: photo not new");
                    String tempName = getNameForPhone(user_phone);
                    if(tempName!=null){
                        Integer update = usersDb.updateName(user_id,tempName);
                        Log.i(TAG, "update: "+String.valueOf(update));
                        // The list is rebuilt only when exactly one row changed.
                        if(update==1){
                            refreshChatList("");
                        }
                    }
                }else {
                    // Copied into a final local because oldImagePath is assigned twice and the
                    // anonymous callback below can only capture an effectively final variable.
                    final String finalOldImagePath = oldImagePath;
                    // Glide loads the bitmap asynchronously and calls onResourceReady on the main
                    // thread after this method has returned, and only when the load succeeds.
                    Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(user_image)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    String imagePath = saveProfileImage(resource,temp+".jpeg");
                                    String tempName = getNameForPhone(user_phone);
                                    // A failed save gives null and leaves the row as it was.
                                    if(imagePath!=null){
                                        if(tempName!=null){
                                            // The contact name is stored when the phone matches a
                                            // device contact; otherwise the phone number itself
                                            // becomes the displayed name.
                                            Integer update = usersDb.updateUserData(user_id,tempName, imagePath,user_image);
                                            if(update==1){
                                                Log.i(TAG, "user true/photo new/name!=null: success");
                                                // The old file is deleted only after the row points
                                                // at the new one.
                                                if(finalOldImagePath !=null){
                                                    deleteProfileImage(finalOldImagePath);
                                                }
                                                refreshChatList("");
                                            } else {
                                                Log.i(TAG, "user true/photo new/name!=null: error");
                                            }
                                            Log.i(TAG, "update: "+String.valueOf(update));
                                        } else {
                                            Integer update = usersDb.updateUserData(user_id,user_phone, imagePath,user_image);
                                            if(update==1){
                                                Log.i(TAG, "user true/photo new/name=null: success");
                                                if(finalOldImagePath !=null){
                                                    deleteProfileImage(finalOldImagePath);
                                                }
                                                refreshChatList("");
                                            } else {
                                                Log.i(TAG, "user true/photo new/name=null: error");
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
            else {
                // Without a usable photo URL, the image path and URL are set to null and any
                // previous photo file is deleted.
                String tempName = getNameForPhone(user_phone);
                if(tempName!=null){
                    Integer update = usersDb.updateUserData(user_id, tempName, null, null);
                    if (update == 1) {
                        if (oldImagePath != null) {
                            deleteProfileImage(oldImagePath);
                        }
                        Log.i(TAG, "user true/photo null/name!=null: success");
                        refreshChatList("");
                    } else {
                        Log.i(TAG, "user true/photo null/name!=null: error");
                    }
                    Log.i(TAG, "update: " + String.valueOf(update));
                } else {
                    Integer update = usersDb.updateUserData(user_id, user_phone, null, null);
                    if (update == 1) {
                        if (oldImagePath != null) {
                            deleteProfileImage(oldImagePath);
                        }
                        Log.i(TAG, "user true/photo null/name=null: success");
                        refreshChatList("");
                    } else {
                        Log.i(TAG, "user true/photo null/name=null: error");
                    }
                }
            }
        }else{
            // Partner not yet stored: a new row is inserted that keeps the phone number in its own
            // column beside the name.
            if(user_image.length()>10) {
                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(user_image)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                String imagePath = saveProfileImage(resource,temp+".jpeg");
                                if(imagePath!=null) {
                                    String tempName = getNameForPhone(user_phone);
                                    if(tempName!=null){
                                        boolean result = usersDb.saveUserData(user_id, tempName, imagePath, user_image,user_phone);
                                        if(result){
                                            Log.i(TAG,"new name full user added: "+tempName);
                                            // After a new partner is stored, the message listeners
                                            // are detached and reattached and the list is rebuilt
                                            // to include the new row.
                                            listenForNewMessages();
                                            Log.i("Heyyyy","new name full user added");
                                            refreshChatList("");
                                        }else {
                                            Log.i(TAG,"new name full user not added: "+tempName);
                                        }
                                    }else {
                                        boolean result = usersDb.saveUserData(user_id, user_phone, imagePath, user_image,user_phone);
                                        if(result){
                                            Log.i(TAG,"new null name user added: "+user_phone);
                                            listenForNewMessages();
                                            refreshChatList("");
                                        }else {
                                            Log.i(TAG,"new null name user not added: "+user_phone);
                                        }
                                    }
                                }
                            }
                        });
            }else{
                String tempName = getNameForPhone(user_phone);
                if(tempName!=null){
                    // Same insert without a photo: the image path and URL are stored as null.
                    boolean result = usersDb.saveUserData(user_id, tempName, null, null,user_phone);
                    if(result){
                        Log.i(TAG,"new name full user added: "+tempName);
                        listenForNewMessages();
                        Log.i("Heyyyy","new name full user added");
                        refreshChatList("");
                    }else {
                        Log.i(TAG,"new name full user not added: "+tempName);
                    }
                }else {
                    boolean result = usersDb.saveUserData(user_id, user_phone, null, null,user_phone);
                    if(result){
                        Log.i(TAG,"new null name user added: "+user_phone);
                        listenForNewMessages();
                        Log.i("Heyyyy","new null name user added");
                        refreshChatList("");
                    }else {
                        Log.i(TAG,"new null name user not added: "+user_phone);
                    }
                }
            }
        }
        resIsUser.close();
        usersDb.close();
    }

    /*---------------------------*/
    /* PICTURE SAVE METHODS */
    /*---------------------------*/

    // COMPRESS AND SAVE PROFILE IMAGE
    private String saveProfileImage(Bitmap finalBitmap,String imageName) {
        // The hidden folder under external storage is created on first use; mkdirs also creates
        // any missing parent folders.
        if(!new File(Environment.getExternalStorageDirectory(), "/GdApp/Image/.ProfileImage").exists()) {
            File wallpaperDirectory = new File(Environment.getExternalStorageDirectory(), "/GdApp/Image/.ProfileImage");
            wallpaperDirectory.mkdirs();
        }
        File profileImageDir = new File(Environment.getExternalStorageDirectory(), "/GdApp/Image/.ProfileImage");
        File file = new File(profileImageDir, imageName);
        try {
            // The canonical check rejects any name that resolves outside the folder, such as
            // "../a.jpeg", and returns null, so the caller leaves the row unchanged.
            String dirPath = profileImageDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(dirPath)) {
                Log.i(TAG, "saveProfileImage: invalid image name");
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A file with the same name is replaced: it is deleted and the media scanner told, then
        // the new JPEG is written at quality 100 and scanned again.
        if (file.exists()) {
            file.delete();
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            Log.i(TAG, "saveProfileImage: file exists");
        } else {
            Log.i(TAG, "saveProfileImage: file not exists");
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            Log.i(TAG,"createDirectoryAndSaveFile: getAbsolutePath: "+file.getAbsolutePath());
            // This absolute path is what the users store keeps, and deleteProfileImage later
            // receives it to remove the file.
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any write failure is printed and falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    // DELETE EARLIER PROFILE IMAGE
    private void deleteProfileImage(final String oldImagePath) {
        // The media scanner is told about the path after deletion so the media index drops the
        // file.
        File fdelete = new File(oldImagePath);
        fdelete.delete();
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(oldImagePath))));
    }

    /*---------------------------*/
    /* CONTACTS METHODS */
    /*---------------------------*/

    // GET NAME FOR PHONES THAT ARE SAVED LOCALLY
    public String getNameForPhone(String phone){
        // Linear search over the parallel lists: returns the name at the first index whose
        // normalised number equals phone exactly, and null when the list is empty or nothing
        // matches. A phone only matches if loadContacts produced exactly the same string.
        if(!contactPhones.isEmpty()){
            for(int i=0;i<contactPhones.size();i++){
                if(contactPhones.get(i).equals(phone)){
                    return contactNames.get(i);
                }
            }
            return null;
        }else {
            return null;
        }
    }

    /*---------------------------*/
    /* RECYCLERVIEW METHODS */
    /*---------------------------*/

    //item click method for recyclerview
    @Override
    public void onItemClick(int position) {
        // position is used directly as an index into listItems, the list the adapter displays.
        ListItem clickedDataItem = (ListItem) listItems.get(position);
        Intent intent = new Intent(MainActivity.this, ChatActivity.class);
        // The ids, name and photo path travel in one bundle stored under BUNDLE_USERS_EXTRAS;
        // EXTRA_WHERE records that the chat was opened from this screen.
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_FROM_ID", userId);
        bundle.putString("EXTRA_TO_ID",clickedDataItem.getID());
        bundle.putString("EXTRA_NAME",clickedDataItem.getName());
        bundle.putString("EXTRA_PHOTO",clickedDataItem.getImagePath());
        bundle.putString("EXTRA_WHERE","main");
        intent.putExtra("BUNDLE_USERS_EXTRAS", bundle);
        startActivity(intent);
    }

    /*---------------------------*/
    /* ANDROID PERMISSION METHODS */
    /*---------------------------*/

    //permission functions
    public void checkPermissions() {
        try {
            Log.i("INFO","Read contacts permission");
            final String[] permissions = {
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // Contacts and profiles load only when all three permissions are held; if any one is
            // missing, all three are requested together.
            if ((ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                permissionResult = 0;
                loadContacts();
                loadUsersFromMessages();
            } else {
                // Runtime permission requests exist from API 23; below that no request is made.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions, PERMISSION_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            Log.w("WARNING",e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // result is a grant; for [0, -1, 0] it is -1 and the snackbar is shown. An empty result
        // array also leaves 0 and takes the load branch.
        permissionResult = 0;
        for (int i : grantResults) {
            permissionResult = permissionResult + i;
            Log.i(TAG, "İzin toplamı "+String.valueOf(permissionResult));
        }
        if (permissionResult != 0) {
            // The indefinite snackbar's action opens this app's system settings page in a new task
            // kept out of recents; onRestart checks permissions again when the activity comes back
            // from the stopped state.
            Snackbar.make(findViewById(android.R.id.content), R.string.permission_text, Snackbar.LENGTH_INDEFINITE)
                    .setAction("ENABLE", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    }).show();
        } else {
            loadContacts();
            loadUsersFromMessages();
        }
    }

    private void loadContacts() {
        String phone = null;
        String name = null;
        ContentResolver CR = getContentResolver();
        // Queries every phone row of every contact, so a contact with several numbers gives
        // several entries in the parallel lists.
        Cursor CUR = CR.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String number;
        // Characters other than these ten digits, such as spaces, dashes, brackets and "+", are
        // dropped.
        final char[] phoneChecker = "0123456789".toCharArray();
        while (CUR.moveToNext()) {
            name = CUR.getString(CUR.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            phone =CUR.getString(CUR.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            Log.i(TAG, "Name: "+name);
            Log.i(TAG, "Get Number: "+phone);
            number = "";
            for(int i=0;i<phone.length();i++){
                for(int j=0;j<phoneChecker.length;j++){
                    if(phone.charAt(i)==phoneChecker[j]){
                        number+=phone.charAt(i);
                        break;
                    }
                }
            }
            // Normalisation by digit count, done only when the SIM reports a country: 10 digits
            // get "+" and the code CountryCodes.getCode returns for that country; 11 digits
            // starting with 0 lose the 0 and get the same prefix; 12 digits just get "+"; other
            // lengths stay as bare digits. Example: "(555) 123-4567" becomes "5551234567", ten
            // digits, so it is prefixed.
            if(manager.getSimCountryIso() !=null){
                if(number.length() == 10){
                    number = "+" + CountryCodes.getCode(manager.getSimCountryIso().toString())+ number;
                }else if(number.length() == 11){
                    if(number.charAt(0) == '0'){
                        String temp = number.substring(1,number.length());
                        number = "+" + CountryCodes.getCode(manager.getSimCountryIso().toString()) + temp;
                    }
                }else if(number.length() == 12){
                    number = "+"+number;
                }
            }
            Log.i(TAG, "Phone Number: "+number);
            // Both lists grow together so an index stays paired; each call appends to what earlier
            // calls added.
            contactPhones.add(number);
            contactNames.add(name);
        }
        CUR.close();
    }

    /*---------------------------*/
    /* ANDROID ANDROID LIFE CYCLE */
    /*---------------------------*/

    @Override
    protected void onStart() {
        super.onStart();
        // The list is rebuilt from the local stores first, then message listeners are attached;
        // they stay attached only until onStop.
        refreshChatList("");
        Log.i("LifeCycle","onStart");
        listenForNewMessages();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Running this on every restart reloads contacts and profiles, so permissions granted in
        // settings or contacts edited in the meantime take effect.
        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("LifeCycle","onDestroy");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("LifeCycle","onStop");
        // Detaching here means nothing is copied while the activity is stopped; onStart
        // reattaches, and onChildAdded then fires again for every conversation.
        stopListeningForNewMessages();
    }

    /*---------------------------*/
    /* ANDROID MENU METHODS */
    /*---------------------------*/

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        // The search field is the action view of the menu's searchUserMain item.
        final SearchView searchView = (SearchView) menu.findItem(R.id.searchUserMain).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every change to the text rebuilds the list with the typed text as the filter;
                // returning false leaves the default SearchView handling in place.
                refreshChatList(s);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                // Any other item is also reported as handled, so no default processing follows.
                return true;
        }
    }
}
