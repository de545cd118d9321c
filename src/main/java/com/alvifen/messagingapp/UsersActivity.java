/*
 * Lists the app's users found among the device contacts, headed by an invite row, and opens a chat
 * or a share sheet when a row is tapped. onCreate fills the list from the local SQLite store
 * through searchUsers, then restoreContactsState decides whether to reread contacts. readContacts
 * normalizes each number and records the count and date in preferences. checkUsers then runs one
 * Firebase query per distinct number. Each match reaches addUserData, which saves the profile
 * image to external storage, writes the SQLite row and redraws the list; these callbacks cancel
 * the refresh dialog.
 */
package com.alvifen.messagingapp;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.alvifen.messagingapp.Database.UsersSQLlite;
import com.alvifen.messagingapp.chat.ChatActivity;
import com.alvifen.messagingapp.login.CountryCodes;
import com.alvifen.messagingapp.users.UserItem;
import com.alvifen.messagingapp.users.UserListFactory;
import com.alvifen.messagingapp.users.UsersAdapter;
import com.google.firebase.auth.FirebaseAuth;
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

import org.joda.time.DateTime;
import org.joda.time.Days;

public class UsersActivity extends AppCompatActivity implements UsersAdapter.OnItemClickListener {

    private String TAG = "UsersActivity";

    /**
     * Local SQLite store of matched users; searchUsers reads it and addUserData inserts or updates
     * rows in it.
     */
    private UsersSQLlite usersDb;

    private FirebaseDatabase database;
    /**
     * Static, so it is shared by every instance and outlives this one; set in onCreate and passed
     * to the local search and to ChatActivity as the sender id.
     */
    private static String currentUserId;
    private DatabaseReference databaseReference;
    private RecyclerView recyclerView;
    /**
     * Raw list of UserItem rows shared with the adapter; rows are changed in place and announced
     * by index, so list positions must match adapter positions.
     */
    private ArrayList users;
    private UsersAdapter adapter;
    /**
     * Starts as a ProgressDialog picked with the theme; onCreate then replaces it with a
     * non-cancelable Dialog, the only one ever shown.
     */
    private Dialog progressDialog;
    private final int PERMISSION_REQUEST_CONTACTS = 123;
    /**
     * Normalized number to display name; when two contacts share a number, put keeps the name read
     * last.
     */
    private Map<String, String> contactNames;
    /**
     * Normalized numbers in cursor order with duplicates kept; its size is the saved contact
     * count, and checkUsers skips repeats.
     */
    private List<String> phoneNumbers;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Serves both as the preferences file name and as the prefix of every key, e.g. prefsName +
     * ".theme".
     */
    private String prefsName = "com.alvifen.messagingapp";
    /**
     * Set by the refresh item and on first run; the next readContacts shows the dialog and clears
     * it, so other rereads run with no dialog.
     */
    private boolean refreshRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The theme has to be set before setContentView. A stored 0, also the default when nothing
        // is stored, picks the dark theme; any other value picks the light one.
        if (prefs.getInt(prefsName + ".theme", 0) == 0) {
            setTheme(R.style.AppTheme_DarkTheme);
            progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        } else {
            setTheme(R.style.AppTheme_LightTheme);
            progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        }

        setContentView(R.layout.activity_users);

        users = (ArrayList) UserListFactory.create();
        recyclerView = (RecyclerView) findViewById(R.id.users_activity_recView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UsersAdapter(users, this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.replaceUsers(users);

        usersDb = new UsersSQLlite(this);

        database = FirebaseDatabase.getInstance();
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Needs a signed-in Firebase user: getCurrentUser() returns null when nobody is signed in,
        // and this call then throws.
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        databaseReference = database.getReference();

        // Replaces the dialog made above; setCancelable(false) below keeps back from dismissing it
        // during a refresh.
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.custom_progressbar_dialog);

        TextView progressDialogText = (TextView) progressDialog.findViewById(R.id.customProgressText);

        progressDialogText.setText(getString(R.string.refreshing));

        progressDialog.setCancelable(false);

        searchUsers("");

        // Runs last because it may reach readContacts, which uses the dialog, the database helper
        // and the Firebase reference set up above.
        restoreContactsState();

    }

    /**
     * Reads contacts at once when READ_CONTACTS is granted. Otherwise, on API 23 and above, it
     * asks, and the answer arrives in onRequestPermissionsResult. Below API 23 nothing is
     * requested. Exceptions are logged and swallowed.
     */
    public void checkContactsPermission() {

        try {

            Log.i("INFO", "Read contacts permission");
            String[] permissions = {Manifest.permission.READ_CONTACTS};

            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                readContacts();
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions, PERMISSION_REQUEST_CONTACTS);
                }
            }
        } catch (Exception e) {
            Log.w("WARNING", e.getMessage());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CONTACTS:

                // An empty grantResults array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    readContacts();
                } else {
                    // A denial leaves an indefinite Snackbar whose action opens this app's page in
                    // system settings.
                    Snackbar
                            .make(findViewById(android.R.id.content), R.string.read_contact_permission, Snackbar.LENGTH_INDEFINITE)
                            .setAction("ENABLE", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + getPackageName());
                                    intent.setData(uri);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            })
                            .show();
                }
        }
    }

    private void readContacts() {

        if (refreshRequested) {
            progressDialog.show();
            refreshRequested = false;
        }

        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        Map<String, Object> map = new HashMap<>();

        contactNames = new HashMap<>();
        contactNames.clear();
        phoneNumbers = new ArrayList<>();
        phoneNumbers.clear();
        String phoneNumber;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Digits let through by the filter below; every other character is dropped.
        char[] tokenArray = "0123456789".toCharArray();

        while (phones.moveToNext()) {

            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String rawNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            Log.i(TAG, "Name: " + name);
            Log.i(TAG, "Get Number: " + rawNumber);

            // Keeps only ASCII digits, in order: "(555) 010-2030" becomes "5550102030".
            phoneNumber = "";
            for (int i = 0; i < rawNumber.length(); i++) {
                for (int j = 0; j < tokenArray.length; j++) {
                    if (rawNumber.charAt(i) == tokenArray[j]) {
                        phoneNumber += rawNumber.charAt(i);
                        break;
                    }
                }
            }

            // The country prefix needs the SIM country ISO; without it the number stays bare
            // digits.
            if (tm.getSimCountryIso() != null) {
                // Ten digits get "+" plus the code CountryCodes returns for the SIM country:
                // "5550102030" becomes "+" + code + "5550102030".
                if (phoneNumber.length() == 10) {

                    phoneNumber = "+" + CountryCodes.getCode(tm.getSimCountryIso().toString()) + phoneNumber;

                } else if (phoneNumber.length() == 11) {

                    // Eleven digits with a leading 0 lose the 0 first, so "05550102030" ends like
                    // the ten-digit case; eleven digits without it stay unchanged.
                    if (phoneNumber.charAt(0) == '0') {
                        String temp = phoneNumber.substring(1, phoneNumber.length());
                        phoneNumber = "+" + CountryCodes.getCode(tm.getSimCountryIso().toString()) + temp;
                    }

                } else if (phoneNumber.length() == 12) {

                    // Twelve digits only gain "+"; any other length keeps the bare digits.
                    phoneNumber = "+" + phoneNumber;
                }
            }
                
            Log.i(TAG, "Phone Number: " + phoneNumber);
            contactNames.put(phoneNumber, name);
            phoneNumbers.add(phoneNumber);
        }

        phones.close();

        map.put("userContacts", contactNames);

        // Saves the number of rows read, not of distinct numbers; restoreContactsState compares it
        // with the provider's row count on later launches.
        prefsEditor.putInt(prefsName + ".lastContactsCount", phoneNumbers.size());
        // DateTime.toString writes an ISO-8601 string, which DateTime.parse reads back in
        // restoreContactsState.
        prefsEditor.putString(prefsName + ".lastCheckFriends", DateTime.now().toString());
        prefsEditor.commit();
        checkUsers(map);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.users_activity_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.searchUser);

        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Every change of the search text reruns searchUsers on the local store; both handlers
        // return false, leaving SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchUsers(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.contactHelp:
                Intent contactHelpIntent = new Intent(this, ContactsHelpActivity.class);
                startActivity(contactHelpIntent);
                break;
            case R.id.refresh:
                // The flag is set first so readContacts shows the dialog, then the permission
                // check runs.
                refreshRequested = true;
                checkContactsPermission();
                break;
        }
        return true;
    }

    /**
     * Queries Users once per distinct number for a child whose phoneNumber equals it exactly.
     * Results arrive later in the listeners, and each match goes to addUserData.
     */
    private void checkUsers(Map<String, Object> map) {

        Log.i(TAG, "checkUsers: buraya geldi");

        // With no number there is no lookup to close the refresh dialog.
        if (phoneNumbers.isEmpty()) {
            progressDialog.cancel();
        }

        if (currentUserId != null) {

            databaseReference = database.getReference();

            for (int i = 0; i < phoneNumbers.size(); i++) {

                // Only the first occurrence of a number is queried, so a number shared by two
                // contacts costs one lookup.
                if (!isDuplicateContact(phoneNumbers, i)) {

                    // addListenerForSingleValueEvent fires once and removes itself, so each query
                    // ends in one onDataChange or one onCancelled.
                    databaseReference.child("Users")
                            .orderByChild("phoneNumber")
                            .equalTo(phoneNumbers.get(i))
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {

                                        // Each matching child gives its key, the contact name
                                        // found through its phoneNumber, its photoURL and its
                                        // phoneNumber; if name, photoURL or phoneNumber is
                                        // missing, getValue() is null and toString() throws.
                                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                                            Log.d(TAG, "Data: " + data.getValue());
                                            Log.i(TAG, "Data name: " + data.child("name").getValue().toString());
                                            addUserData(data.getKey().toString(), contactNames.get(data.child("phoneNumber").getValue().toString()), data.child("photoURL").getValue().toString(), data.child("phoneNumber").getValue().toString());
                                        }

                                    } else {
                                        Log.i(TAG, "Data yok");
                                        // A miss, a failure and every finished addUserData each
                                        // cancel the dialog, so it closes with whichever lookup
                                        // completes first.
                                        progressDialog.cancel();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    progressDialog.cancel();
                                }
                            });
                }
            }
        }
    }

    /**
     * True when the element at index has the same toString() as any earlier one: for
     * ["a","b","a"], index 2 gives true, indexes 0 and 1 give false.
     */
    private boolean isDuplicateContact(List list, int index) {

        boolean isDupe = false;

        for (int i = 0; i < index; i++)
            if (list.get(index).toString().equals(list.get(i).toString())) {
                isDupe = true;
                break;
            }

        return isDupe;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named sname under GdApp/Image/.ProfileImage on
     * external storage. Returns the absolute path, or null when the name leaves that folder, the
     * path cannot be resolved or the write fails.
     */
    private String saveProfileImage(Bitmap image, String sname) {

        File sd = null;
        String saveFilePath = null;

        if (!(new File(Environment.getExternalStorageDirectory(), "/GdApp/Image/.ProfileImage").exists())) {

            sd = new File(Environment.getExternalStorageDirectory(), "/GdApp/Image/.ProfileImage");

            // mkdirs also creates missing parents; if it fails, opening the stream below throws
            // and null is returned.
            boolean success = sd.mkdirs();
        } else {
            sd = new File(Environment.getExternalStorageDirectory(), "/GdApp/Image/.ProfileImage");
        }

        File f = new File(sd, sname);

        try {
            // Canonical paths resolve "..", so "../a.jpeg" is rejected; the appended separator
            // stops a sibling such as ".ProfileImageX" from passing the prefix test.
            if (!f.getCanonicalPath().startsWith(sd.getCanonicalPath() + File.separator)) {
                Log.w(TAG, "saveProfileImage: file name outside profile image folder: " + sname);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // An existing file of that name is deleted and the media scanner is notified before the
        // new one is written.
        if (f.exists()) {
            f.delete();

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
        }

        try {

            FileOutputStream out = new FileOutputStream(f);

            image.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));

            Log.i(TAG, "createDirectoryAndSaveFile: getAbsolutePath: " + f.getAbsolutePath());

            saveFilePath = f.getAbsolutePath();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return saveFilePath;

    }

    /**
     * Mirrors one Firebase user into the local store. With no local row for key it inserts one,
     * downloading and saving the photo first when there is one. With a row, an unchanged photoURL
     * updates the name alone; a new one is downloaded, the stored path replaced and the old file
     * deleted. Inserts and name updates rebuild the list through searchUsers, while photo changes
     * patch the matching row in place.
     */
    public void addUserData(final String key, final String name, final String imageURL, final String phoneNumber) {

        Log.i(TAG, "addData: " + name);
        Cursor data = usersDb.isUser(key);
        System.out.println(data.getCount());

        // The file name is the text after the last "=" plus ".jpeg": a URL ending "?id=abc" gives
        // "abc.jpeg". Without "=", lastIndexOf is -1 and the whole URL is used.
        int index = imageURL.lastIndexOf("=");
        Log.i(TAG, "index: " + String.valueOf(index));
        String temp = imageURL.substring(index + 1, imageURL.length());
        Log.i(TAG, "temp: " + temp);

        if (data.getCount() == 0) {
            Log.i(TAG, String.valueOf(imageURL.length()));
            // A URL of 10 characters or fewer counts as no photo, and the row is saved with null
            // path and URL.
            if (imageURL.length() > 10) {

                // Glide loads the bitmap asynchronously; the row is written only after the file is
                // saved, and the list is rebuilt only when saveUserData returns true.
                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(imageURL)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap imagePath, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                String url = saveProfileImage(imagePath, temp + ".jpeg");
                                if (url != null) {
                                    if (usersDb.saveUserData(key, name, url, imageURL, phoneNumber)) {
                                        searchUsers("");
                                    }
                                }

                            }
                        });

            } else {
                if (usersDb.saveUserData(key, name, null, null, phoneNumber)) {
                    searchUsers("");
                }
            }
        } else {
            Log.i(TAG, "Kay\u0131tl\u0131");
            Log.i(TAG, String.valueOf(imageURL.length()));
            String oldImagePath = null;

            if (data.moveToNext()) {
                // Column 2 of the existing row is read as the local path of the previously saved
                // image.
                oldImagePath = data.getString(2);
                Log.i(TAG, "oldImagePath: " + oldImagePath);
            }

            if (imageURL.length() > 10) {
                final String finalOldImagePath = oldImagePath;
                Cursor isPhotoExist = usersDb.isPhotoURL(key, imageURL);

                System.out.println("isPhoto: " + isPhotoExist.getCount());

                // Exactly one match means this key already stores this URL, so nothing is
                // downloaded and only the name is updated.
                if (isPhotoExist.getCount() == 1) {
                    Log.i(TAG, "updateUserData: photo not new");
                    int update = usersDb.updateName(key, name);
                    Log.i(TAG, "update: " + String.valueOf(update));

                    if (update == 1) {
                        searchUsers("");
                    }
                } else {
                    // After a one-row update with the new image, the old file is deleted and the
                    // list row with this key is updated and redrawn through notifyItemChanged,
                    // with no full rebuild.
                    Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(imageURL)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap imagePath, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    String url = saveProfileImage(imagePath, temp + ".jpeg");
                                    if (url != null) {
                                        int update = usersDb.updateUserData(key, name, url, imageURL);
                                        Log.i(TAG, "update: " + String.valueOf(update));
                                        if (update == 1) {
                                            if (finalOldImagePath != null) {
                                                deleteImageFile(finalOldImagePath);
                                            }
                                            for (int i = 0; i < users.size(); i++) {

                                                UserItem user = (UserItem) users.get(i);

                                                if (user.getID().equals(key)) {

                                                    user.setID(key);
                                                    user.setName(name);
                                                    user.setImagePath(url);
                                                    user.setImageUrl(imageURL);
                                                    Log.i(TAG, "notifyItemChanged: " + user.getName());
                                                    adapter.notifyItemChanged(i, user);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                }
                isPhotoExist.close();
            } else {
                // Without a photo now, path and URL are cleared in the store and the old file is
                // deleted before the row is patched.
                int update = usersDb.updateUserData(key, name, null, null);

                if (update == 1) {
                    if (oldImagePath != null) {
                        deleteImageFile(oldImagePath);
                    }
                    for (int i = 0; i < users.size(); i++) {

                        UserItem user = (UserItem) users.get(i);

                        if (user.getID().equals(key)) {

                            user.setID(key);
                            user.setName(name);
                            user.setImagePath(null);
                            user.setImageUrl(imageURL);
                            Log.i(TAG, "notifyItemChanged: " + user.getName());
                            adapter.notifyItemChanged(i, user);
                            break;
                        }
                    }
                }


                Log.i(TAG, "update: " + String.valueOf(update));
            }
        }

        data.close();
        usersDb.close();

        // The dialog is cancelled here even when a download started above has not yet finished.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }


    /**
     * Deletes the file without checking the result, then notifies the media scanner of that path.
     */
    private void deleteImageFile(String url) {
        File file = new File(url);
        file.delete();

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(url))));
    }

    /**
     * Hands the list to adapter.replaceUsers, then appends the invite row and one row per local
     * match for query and currentUserId, announcing each insert at its position. Any exception is
     * logged and shown as a short toast.
     */
    public void searchUsers(String query) {
        try {
            adapter.replaceUsers(users);
            adapter.notifyDataSetChanged();

            UserItem fileRow = new UserItem();
            // The "invite" value in ID marks this row; onItemClick checks for it.
            fileRow.setID("invite");
            fileRow.setName(getString(R.string.invite_friend));
            fileRow.setImagePath("invite");
            users.add(fileRow);
            adapter.notifyItemInserted(users.indexOf(fileRow));

            Cursor data = usersDb.getSearchData(query, currentUserId);

            // usersDb is closed only when rows were found; the cursor is closed either way.
            if (data.getCount() != 0) {

                while (data.moveToNext()) {
                    UserItem row = new UserItem();

                    // Columns 0, 1 and 2 become id, name and local image path; the image URL is
                    // left unset.
                    row.setID(data.getString(0));
                    row.setName(data.getString(1));
                    row.setImagePath(data.getString(2));
                    users.add(row);
                    adapter.notifyItemInserted(users.indexOf(row));
                }
                usersDb.close();
            }
            data.close();
        } catch (Exception ex) {
            Log.e("ERROR", ex.getMessage());
            Toast.makeText(this, "error  161", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Decides at launch whether to reread contacts. With no stored date it reads with the dialog
     * shown, and on another calendar day it reads with no dialog. On the same day it reads only if
     * permission is already granted and the provider's row count differs from the saved count.
     */
    private void restoreContactsState() {

        String lastCheckFriendsData = prefs.getString(prefsName + ".lastCheckFriends", null);

        if (lastCheckFriendsData != null) {

            DateTime lastData = DateTime.parse(lastCheckFriendsData);

            Log.i(TAG, "lastData: " + lastData.toString());

            // Counts calendar days between local dates, not 24-hour spans: saved yesterday at
            // 23:59 and opened today at 00:01 gives 1.
            int lastCheckFriendsListSaveDays = Days.daysBetween(lastData.toLocalDate(), DateTime.now().toLocalDate()).getDays();

            Log.i(TAG, "lastCheckFriendsListSaveDays: " + String.valueOf(lastCheckFriendsListSaveDays));

            // Any nonzero value triggers a reread, including a negative one when the clock moved
            // back.
            if (lastCheckFriendsListSaveDays != 0) {

                checkContactsPermission();
            } else {
                int lastSavedContactCount = prefs.getInt(prefsName + ".lastContactsCount", 0);

                // No prompt is made on this path; for example, 120 saved and 121 rows now triggers
                // a reread.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

                    Log.i(TAG, "phones: " + String.valueOf(phones.getCount()));

                    int currentContactCount = phones.getCount();

                    phones.close();

                    if (currentContactCount != lastSavedContactCount) {
                        checkContactsPermission();
                    }
                }
            }

        } else {
            // The date is stored before the read, and readContacts later overwrites it;
            // refreshRequested makes this first read show the dialog.
            prefsEditor.putString(prefsName + ".lastCheckFriends", DateTime.now().toString());
            prefsEditor.commit();
            refreshRequested = true;
            checkContactsPermission();

            Log.i(TAG, "nullll");
            Log.i(TAG, "lastData2: " + DateTime.now().toString());
        }
    }

    @Override
    public void onItemClick(int position) {

        UserItem user = (UserItem) users.get(position);

        // An ID of "invite" marks the share row; any other value is the other user's key.
        if (user.getID().equals("invite")) {
            try {
                String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                Intent sendIntent = new Intent();
                // Shares plain text holding a store link built from this app's package name; a
                // failure is logged and shown as a toast.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception ex) {
                Log.e("ERROR", ex.getMessage());
                Toast.makeText(this, getString(R.string.occurred_error) + " 110", Toast.LENGTH_SHORT).show();
            }

        } else {
            // The target user's key is sent with the current user id, name and photo in one
            // bundle.
            Intent i = new Intent(this, ChatActivity.class);
            Bundle extras = new Bundle();
            extras.putString("EXTRA_FROM_ID", currentUserId);
            extras.putString("EXTRA_TO_ID", user.getID());
            extras.putString("EXTRA_NAME", user.getName());
            // The local image path, which is null for users saved without a photo.
            extras.putString("EXTRA_PHOTO", user.getImagePath());
            extras.putString("EXTRA_WHERE", "users");
            i.putExtra("BUNDLE_USERS_EXTRAS", extras);

            UsersActivity.this.startActivity(i);
        }
    }
}
