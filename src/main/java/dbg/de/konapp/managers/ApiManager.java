/*
 * Wraps the app's HTTP API for accounts, groups, chats, feed items, tasks, surveys, events and
 * push tokens, and mirrors server replies into the local database through DatabaseManager and
 * ProfileManager. Each method that sends an API request starts its own Thread. It opens a
 * connection with getHttpUrlConnectionByEndpoint, writes a URL-encoded form, reads the JSON body
 * with getJsonResponseFromInputStream and checks its "status" field, where 0 leads to the success
 * path. Results and error codes go to the listener field that belongs to that request and are
 * called on the worker thread, so a caller registers its listener before starting the request. One
 * shared instance holds the session id, the current Context and Activity, and one progress dialog,
 * and account creation runs as a chain of private internal-listener steps: create, store
 * credentials, log in, save the user.
 */
package dbg.de.konapp.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import dbg.de.konapp.R;
import dbg.de.konapp.models.Chat;
import dbg.de.konapp.models.Document;
import dbg.de.konapp.models.Group;
import dbg.de.konapp.models.Membership;
import dbg.de.konapp.models.User;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {

    // API URLS (the system property konapp.baseUrl, read once, points a run at another server)
    public static final String WEB_BASE_URL  = System.getProperty("konapp.baseUrl", "https://www.app-portal.example");
    /**
     * Every endpoint string is appended to this root, so an endpoint starts with a slash and
     * carries its own query string; for example "/groups/7?sid=abc" is requested as WEB_BASE_URL +
     * "/api/app/groups/7?sid=abc".
     */
    private static final String API_BASE_URL = WEB_BASE_URL + "/api/app";

    // TIMEOUT AND MAX IMAGE DIMENSION
    private static final int SERVER_TIMEOUT = 10000;
    /**
     * Upper bound in pixels that getCorrectlyOrientedImage compares against the width and height
     * of a picture as it will be displayed, before it picks a sampling factor. The timeout above
     * is in milliseconds and is used only as the connect timeout of each connection.
     */
    private static final int MAX_IMAGE_DIMENSION = 1920;

    // LISTENER
    private AppCompatActivity mActivity;
    /**
     * General listener shared by createUser, loginUser, joinGroup, requestOneTimeLoginCode and
     * updateGroupFeed. The private helpers that open connections and read replies also report
     * their own failures here, whichever request happens to be running, so a screen that registers
     * it can receive errors from any of these requests.
     */
    private OnResponseListener mOnResponseListener;
    /**
     * Each listener from here down serves one request or one small group of requests. When a
     * listener is null, that request still runs and still writes to the database where its method
     * does so, but its outcome is not reported anywhere.
     */
    private OnSaveEntryListener mOnSaveEntryListener;
    private OnCreatedChatListener mOnCreatedChatListener;
    private OnSaveAnswerListener mOnSaveAnswerListener;
    /**
     * Shared by deleteFeedEntryById, deleteChatById, deleteTaskAnswerById, deleteUser and
     * logoutFromGroup; none of them passes an error code to onError.
     */
    private OnDeletedListener mOnDeleteListener;
    private OnSaveEventStatusListener mOnSaveEventStatusListener;
    private OnSaveSurveyAnswerListener mOnSaveSurveyAnswerListener;
    private OnSaveNewProfileDataListener mOnSaveNewProfileDataListener;
    /**
     * Receives only failures from registerPushToken and unregisterPushToken; a successful
     * registration is logged and a successful unregistration produces nothing.
     */
    private OnRegisterPushTokenListener mOnRegisterPushTokenListener;
    private OnAcceptGroupCleanupSuspensionListener mOnAcceptGroupCleanupSuspensionListener;

    /**
     * Holds the current step handlers of the account-creation and login chain. createUser and
     * loginUser(String, boolean) each replace it before starting their thread, and only
     * createUser's onUploadedProfileImage handler sets it back to null.
     */
    private InternalOnResponseListener mInternalListener;
    /**
     * Session id taken from the last login reply and appended as "sid=" to every authenticated
     * URL. Before the first login it is null, and string concatenation then sends the text "null".
     */
    private String mSid;

    /**
     * Only the most recently shown dialog is kept: each showProgressDialog overwrites this
     * reference, and dismissProgressDialog leaves it set afterwards.
     */
    private ProgressDialog mProgressDialog;

    // Singleton
    private Context mContext;
    /**
     * The private constructor stores itself here, so the first getInstance call creates and
     * registers the instance and every later call returns that same object.
     */
    private static ApiManager mInstance = null;

    /**
     * Keeps updateGroupFeed from starting a second fetch while one is still running; it is set on
     * the calling thread and cleared on the worker thread.
     */
    private boolean groupFeedUpdateRunning = false;

    // ERROR CODES
    public static final int ERROR_UNKNOWN = -1;
    /**
     * Methods such as joinGroup, loginUser, createUser, saveEventStatus and updateUser(nickname,
     * ...) pass a nonzero server "status" to onError unchanged. Listeners therefore receive those
     * server values alongside the client-side codes ERROR_UNKNOWN, ERROR_TIMEOUT and ERROR_SERVER,
     * and the upload methods can also pass the HTTP code 413.
     */
    public static final int ERROR_NOT_LOGGED_IN = 1001;
    public static final int ERROR_REQUIRED_PARAMETERS_MISSING = 1002;
    public static final int ERROR_ACCESS_DENIED = 1002;
    public static final int ERROR_USER_NOT_FOUND = 1101;
    public static final int ERROR_INVALID_PASSWORD = 1103;
    public static final int ERROR_NO_ACTIVE_GROUP = 1104;
    public static final int ERROR_INVALID_ACTIVATION_CODE = 1105;
    public static final int ERROR_RECOVERY_INFORMATION_ALREADY_EXISTS = 1107;

    /**
     * Reported for an HTTP response other than 200 (the upload methods pass 413 on as is), and by
     * saveSurveyAnswer, savePublicEntry and saveTaskAnswer also for any nonzero "status" in the
     * reply body.
     */
    public static final int ERROR_SERVER = 2002;
    /**
     * Reported when a SocketTimeoutException reaches a catch block; the only timeout set on the
     * connections is the 10 000 ms connect timeout from SERVER_TIMEOUT.
     */
    public static final int ERROR_TIMEOUT = 2001;

    /**
     * Registers itself in mInstance, which is what lets getInstance hand out this same object on
     * every later call.
     */
    private ApiManager(Context context){
        mInstance = this;
        this.mContext = context;
    }

    /**
     * Every call rebinds the shared instance to the Context given, so threads that are already
     * running use whichever Context was passed last when they next read mContext to reach
     * DatabaseManager or ProfileManager.
     */
    public static ApiManager getInstance(Context context){
        if(mInstance != null){
            ApiManager.mInstance.setContext(context);
            return ApiManager.mInstance;
        }else{
            return new ApiManager(context);
        }
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * The Activity is used only to build the progress dialog; without one, showProgressDialog does
     * nothing and requests run without any visible progress.
     */
    public void setActivity(AppCompatActivity activity){
        this.mActivity = activity;
    }

    private void setInternalOnResponseListener(InternalOnResponseListener listener){
        this.mInternalListener = listener;
    }

    /**
     * There is a single slot for this listener, so setting it replaces the previous screen's
     * listener for every request that reports to it.
     */
    public void setOnResponseListener(OnResponseListener listener){
        this.mOnResponseListener = listener;
    }

    public void setOnSaveEntryListener(OnSaveEntryListener listener){
        this.mOnSaveEntryListener = listener;
    }

    public void setOnSaveAnswerListener(OnSaveAnswerListener listener){
        this.mOnSaveAnswerListener = listener;
    }

    public void setOnSaveEventStatusListener(OnSaveEventStatusListener listener){
        this.mOnSaveEventStatusListener = listener;
    }

    public void setOnSaveSurveyAnswerListener(OnSaveSurveyAnswerListener listener){
        this.mOnSaveSurveyAnswerListener = listener;
    }

    public void setOnSaveNewProfileDataListener(OnSaveNewProfileDataListener listener){
        this.mOnSaveNewProfileDataListener = listener;
    }

    public void setOnRegisterPushTokenListener(OnRegisterPushTokenListener listener){
        this.mOnRegisterPushTokenListener = listener;
    }

    public void setOnAcceptGroupCleanupSuspensionListener(OnAcceptGroupCleanupSuspensionListener listener){
        this.mOnAcceptGroupCleanupSuspensionListener = listener;
    }

    public void saveLoggedInUser(JSONObject jsonObject){
        saveLoggedInUser(jsonObject, false);
    }

    /**
     * Expects the login reply: a "sessionID" string and a "user" object with id, nickname, an
     * optional image, three optional counters and the arrays groupMemberships and chatMemberships.
     * It runs on the caller's thread and may download the profile image over the network, so it
     * must be called off the main thread, as loginUser's worker does. A missing required key ends
     * in ERROR_UNKNOWN, while the session id and any rows written before it stay in place.
     */
    public void saveLoggedInUser(JSONObject jsonObject, boolean neverInformListener){

        try {
            DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
            // The session id is stored before anything else, so later requests are authenticated
            // even when a later step of this method throws.
            this.setSid(jsonObject.getString("sessionID"));
            Log.d("API_MANAGER", "SID received");

            // Save User
            ProfileManager profileManager = ProfileManager.getInstance(mContext);
            JSONObject jsonUser = jsonObject.getJSONObject("user");

            Log.d("API_MANAGER", jsonUser.toString());

            User loggedInUser = new User();
            loggedInUser.setId(jsonUser.getInt("id"));
            // The user id is also kept in ProfileManager, where joinGroup and saveEventStatus read
            // it back to build their requests.
            profileManager.setUserId(jsonUser.getInt("id"));
            loggedInUser.setNickname(jsonUser.getString("nickname"));
            if(!jsonUser.isNull("image")){
                loggedInUser.setImageUrl(jsonUser.getString("image"));
            }
            // Change date in whole seconds from integer division of the millisecond clock; for
            // example 1 700 000 000 123 ms becomes 1 700 000 000.
            loggedInUser.setChangeDate(Math.round(new Date().getTime() / 1000));
            // optInt turns each absent or non-numeric counter into 0 instead of throwing, so
            // replies without these keys still save the user.
            loggedInUser.setChatsFetchedTimestamp(jsonUser.optInt("chatsFetchedTimestamp", 0));
            loggedInUser.setRecoveryEmailSet(jsonUser.optInt("recoveryEmailSet", 0));
            loggedInUser.setRecoveryPhoneSet(jsonUser.optInt("recoveryPhoneSet", 0));

            databaseManager.insertOrUpdateUser(loggedInUser);

            // Set Profile Image
            if(loggedInUser.getImageUrl() != null && loggedInUser.getImageUrl().startsWith("http")){
                try {
                    URL url = new URL(loggedInUser.getImageUrl());
                    profileManager.setProfileImage(BitmapFactory.decodeStream(url.openConnection().getInputStream()));
                } catch (IOException e) {
                    System.out.println(e);
                }
            }

            //Save GroupMemberships
            JSONArray jsonGroupMemberships = jsonUser.getJSONArray("groupMemberships");
            // Memberships are written after the user row; every group membership built here embeds
            // the same logged-in user, rebuilt from jsonUser for each entry.
            saveGroupMembershipsFromJsonArray(jsonGroupMemberships, jsonUser);

            //Save ChatMemberships
            JSONArray jsonChatMemberships = jsonUser.getJSONArray("chatMemberships");
            saveChatMembershipsFromJsonArray(jsonChatMemberships);

            // With neverInformListener set to true, the stored user and memberships are refreshed
            // without any callback to mOnResponseListener.
            if(!neverInformListener){
                if(mOnResponseListener != null){
                    mOnResponseListener.onResult(jsonObject);
                }
            }

        } catch (JSONException e) {
            dismissProgressDialog();
            if(mOnResponseListener != null){
                mOnResponseListener.onError(ERROR_UNKNOWN);
            }
            e.printStackTrace();
        }

    }

    /**
     * API Method: Register
     * ein Nutzer wird neu erstellt und eingeloggt
     * zugehörige Gruppen werden gespeichert
     */
    public void createUser(final String nickname){

        showProgressDialog();

        // The chain runs as follows: POST /user returns a loginname and password, onCreationResult
        // stores them through saveUserDataAfterCreation, onCreated logs in with them, and the
        // login reply is saved. loginUser installs its own internal listener before sending the
        // login, so from that point the login's onLoggedIn handler takes over from the one defined
        // here.
        setInternalOnResponseListener(new InternalOnResponseListener() {
            @Override
            public void onCreationResult(JSONObject jsonResult) {
                try {
                    saveUserDataAfterCreation(jsonResult.getString("loginname"), jsonResult.getString("password"));
                } catch (JSONException e) {
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onCreated() {
                ProfileManager profileManager = ProfileManager.getInstance(mContext);
                loginUser(profileManager.getLoginName(), profileManager.getLoginPassword());
            }

            @Override
            public void onLoggedIn(JSONObject jsonResult) {
                saveLoggedInUser(jsonResult);
            }

            @Override
            public void onUploadedProfileImage(JSONObject jsonResult) {
                dismissProgressDialog();
                if(mOnResponseListener != null){
                    mOnResponseListener.onResult(jsonResult);
                }
                setInternalOnResponseListener(null);
            }
        });

        new Thread(new Runnable() {
            public void run() {

                HttpURLConnection connection = null;
                int responseCode;
                JSONObject jsonResult = null;

                try {

                    // Sent as a POST without a session id, since no account exists yet; the only
                    // field is the encoded nickname.
                    connection = getHttpUrlConnectionByEndpoint("/user", false);

                    OutputStream outputStream = connection.getOutputStream();

                    String form = "nickname=" + URLEncoder.encode(nickname);
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    // The dialog is closed before the reply is read, so the credential storage and
                    // login steps that follow run without a visible dialog.
                    dismissProgressDialog();
                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        jsonResult = getJsonResponseFromInputStream(connection);

                    } else {
                        if(mOnResponseListener != null){
                            mOnResponseListener.onError(ERROR_SERVER);
                        }
                        return;
                    }

                } catch (SocketTimeoutException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_TIMEOUT);
                    }
                    return;
                } catch (IOException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }

                connection.disconnect();

                try {

                    if(jsonResult != null){

                        int status = jsonResult.getInt("status");
                        // Status 0 continues the chain with the generated credentials; any other
                        // status is passed to onError unchanged.
                        if(status == 0) {

                            if(mInternalListener != null){
                                mInternalListener.onCreationResult(jsonResult);
                            }

                        }else{

                            dismissProgressDialog();

                            if(mOnResponseListener != null){
                                mOnResponseListener.onError(status);
                            }
                        }

                    }else{

                        dismissProgressDialog();
                        if(mOnResponseListener != null){
                            mOnResponseListener.onError(ERROR_UNKNOWN);
                        }
                    }

                } catch (JSONException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Builds the path from the user id that ProfileManager saved at login and from the session id,
     * and posts the activation code as "code". On status 0 the returned group, and the chat when
     * the reply carries a non-null "chat", are written locally before onResult, so the listener
     * can read them from the database straight away.
     */
    public void joinGroup(final String code){

        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                int responseCode;
                JSONObject jsonResult = null;

                try {
                    connection = getHttpUrlConnectionByEndpoint("/user/" + ProfileManager.getInstance(mContext).getUserId() + "/joingroup?sid=" + mSid, false);

                    OutputStream outputStream = connection.getOutputStream();
                    String form = "code=" + URLEncoder.encode(code);
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        jsonResult = getJsonResponseFromInputStream(connection);
                    } else {
                        dismissProgressDialog();
                        // The error body is read only to be logged for diagnosis; the listener
                        // still gets ERROR_SERVER afterwards.
                        Log.d("API_MANAGER", "Error " + String.valueOf(responseCode) + "; Result: " + String.valueOf(getJsonResponseFromInputStream(connection)));
                        if(mOnResponseListener != null){
                            mOnResponseListener.onError(ERROR_SERVER);
                        }
                        return;
                    }

                } catch (SocketTimeoutException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_TIMEOUT);
                    }
                    return;
                } catch (IOException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }

                connection.disconnect();

                try {

                    if(jsonResult != null){
                        int status = jsonResult.getInt("status");
                        if(status != 0) {

                            dismissProgressDialog();

                            if(mOnResponseListener != null){
                                mOnResponseListener.onError(status);
                            }

                        }else {

                            JSONObject jsonGroup = jsonResult.getJSONObject("group");
                            saveGroupFromJsonObject(jsonGroup);

                            // isNull is true both for a missing key and for a JSON null, so a
                            // reply without any chat skips the chat save.
                            if(!jsonResult.isNull("chat")){
                                JSONObject jsonChat = jsonResult.getJSONObject("chat");
                                saveChatFromJsonObject(jsonChat);
                            }

                            dismissProgressDialog();
                            if(mOnResponseListener != null){
                                mOnResponseListener.onResult(jsonResult);
                            }
                        }
                    }else{
                        dismissProgressDialog();
                        if(mOnResponseListener != null){
                            mOnResponseListener.onError(ERROR_UNKNOWN);
                        }
                    }

                } catch (JSONException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the given mail or phone string as "recoveryString" to /requestotlc, without a session
     * id. Nothing is stored locally: a status-0 reply goes straight to onResult and any other
     * status goes to onError unchanged.
     */
    public void requestOneTimeLoginCode(final String mailPhone){

        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                int responseCode;
                JSONObject jsonResult = null;

                try {
                    connection = getHttpUrlConnectionByEndpoint("/requestotlc", false);

                    OutputStream outputStream = connection.getOutputStream();
                    String form = "recoveryString=" + URLEncoder.encode(mailPhone);
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        jsonResult = getJsonResponseFromInputStream(connection);
                    } else {
                        dismissProgressDialog();
                        if(mOnResponseListener != null){
                            mOnResponseListener.onError(ERROR_SERVER);
                        }
                        return;
                    }

                } catch (SocketTimeoutException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_TIMEOUT);
                    }
                    return;
                } catch (IOException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }

                connection.disconnect();

                try {

                    if(jsonResult != null){
                        int status = jsonResult.getInt("status");
                        if(status != 0) {

                            dismissProgressDialog();

                            if(mOnResponseListener != null){
                                mOnResponseListener.onError(status);
                            }

                        }else {

                            dismissProgressDialog();
                            if(mOnResponseListener != null){
                                mOnResponseListener.onResult(jsonResult);
                            }
                        }
                    }else{
                        dismissProgressDialog();
                        if(mOnResponseListener != null){
                            mOnResponseListener.onError(ERROR_UNKNOWN);
                        }
                    }

                } catch (JSONException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns whatever insertOrUpdateGroup returns, or -1 when one of the required keys (id,
     * title, userCount, chatMode, writeMode) is missing, in which case nothing is written.
     */
    public long saveGroupFromJsonObject(JSONObject jsonGroup){
        try {
            Log.d("API_MANAGER", "save group from json object");
            Group group = new Group();
            group.setId(jsonGroup.getInt("id"));
            group.setTitle(jsonGroup.getString("title"));

            if(!jsonGroup.isNull("image")){
                group.setImageUrl(jsonGroup.getString("image"));
            }

            group.setUserCount(jsonGroup.getInt("userCount"));
            // The local change date is the device's current time in seconds, not a value taken
            // from the server reply.
            group.setChangeDate(Math.round(new Date().getTime() / 1000f));

            // optInt with a default of -1 tells an absent or non-numeric confirmationDate, which
            // leaves the field unset, apart from a real timestamp of 0 or more.
            if(jsonGroup.optInt("confirmationDate", -1) > -1){
                group.setConfirmationDate(jsonGroup.getInt("confirmationDate"));
            }

            group.setChatMode(jsonGroup.getInt("chatMode"));
            group.setWriteMode(jsonGroup.getInt("writeMode"));

            return DatabaseManager.getInstance(mContext).insertOrUpdateGroup(group);

        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Each entry needs a "group" object plus "status" and "role". The group is upserted first so
     * that the membership can refer to the local id it returns. A JSONException stops the loop,
     * and memberships written before it are kept.
     */
    public void saveGroupMembershipsFromJsonArray(JSONArray jsonGroupMemberships, JSONObject jsonUser){

        DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);

        try {
            for (int i = 0; i < jsonGroupMemberships.length(); i++) {

                JSONObject jsonGroupMembership = (JSONObject) jsonGroupMemberships.get(i);

                JSONObject jsonGroup = jsonGroupMembership.getJSONObject("group");
                // -1 here means the group JSON was incomplete; that value is still stored as the
                // membership's group id.
                long groupId = saveGroupFromJsonObject(jsonGroup);

                Membership groupMembership = new Membership();
                groupMembership.setGroupId(groupId);

                User user = new User();
                user.setId(jsonUser.getInt("id"));
                user.setNickname(jsonUser.getString("nickname"));

                if(!jsonUser.isNull("image")){
                    user.setImageUrl(jsonUser.getString("image"));
                }

                user.setChatsFetchedTimestamp(jsonUser.optInt("chatsFetchedTimestamp", 0));
                user.setRecoveryEmailSet(jsonUser.optInt("recoveryEmailSet", 0));
                user.setRecoveryPhoneSet(jsonUser.optInt("recoveryPhoneSet", 0));

                groupMembership.setUser(user);
                groupMembership.setStatus(jsonGroupMembership.getInt("status"));
                groupMembership.setRole(jsonGroupMembership.getInt("role"));

                databaseManager.insertOrUpdateMembership(groupMembership);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every member of one group: the local list is cleared first, then each entry's user,
     * status and role are inserted. If an entry fails to parse, the group keeps only the members
     * stored before it.
     */
    public void saveGroupMembershipsFromMembershipsJsonArray(JSONArray jsonMemberships, int groupId){

        DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);

        try {

            // Clearing first means members who no longer appear in the server list disappear
            // locally instead of lingering next to the new rows.
            databaseManager.clearMembersForGroupId(groupId);

            for(int i = 0; i < jsonMemberships.length(); i++){
                JSONObject jsonMembership = (JSONObject) jsonMemberships.get(i);

                Membership groupMembership = new Membership();
                groupMembership.setGroupId(groupId);

                User user = new User();

                JSONObject jsonUser = jsonMembership.getJSONObject("user");

                user.setId(jsonUser.getInt("id"));
                user.setNickname(jsonUser.getString("nickname"));

                if(!jsonUser.isNull("image")){
                    user.setImageUrl(jsonUser.getString("image"));
                }

                user.setChatsFetchedTimestamp(jsonUser.optInt("chatsFetchedTimestamp", 0));
                user.setRecoveryEmailSet(jsonUser.optInt("recoveryEmailSet", 0));
                user.setRecoveryPhoneSet(jsonUser.optInt("recoveryPhoneSet", 0));

                groupMembership.setUser(user);
                groupMembership.setStatus(jsonMembership.getInt("status"));
                groupMembership.setRole(jsonMembership.getInt("role"));

                databaseManager.insertOrUpdateMembership(groupMembership);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry holds a "chat" object whose "memberships" array lists its participants. Every
     * chat is upserted first, and the local id it returns links the participant rows written for
     * it. The catch takes any Exception, so a failed cast also ends the loop, keeping what was
     * already written.
     */
    public void saveChatMembershipsFromJsonArray(JSONArray jsonChatMemberships){

        DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);

        try {
            for (int i = 0; i < jsonChatMemberships.length(); i++) {

                JSONObject jsonChatMembership = (JSONObject) jsonChatMemberships.get(i);

                JSONObject jsonChat = jsonChatMembership.getJSONObject("chat");
                long chatId = saveChatFromJsonObject(jsonChat);

                // Daten für Teilnehmer
                JSONArray jsonParticipants = jsonChat.getJSONArray("memberships");
                for(int a = 0; a < jsonParticipants.length(); a++){
                    // A JSON null in the participant array prints as "null" and is skipped, so
                    // such a slot does not end the loop early.
                    if(!jsonParticipants.get(a).toString().equals("null")) {
                        JSONObject jsonParticipant = (JSONObject) jsonParticipants.get(a);
                        Membership chatMembership = new Membership();
                        chatMembership.setChatId(chatId);

                        JSONObject user = jsonParticipant.getJSONObject("user");

                        User chatMember = new User();
                        chatMember.setId(user.getInt("id"));
                        chatMember.setNickname(user.getString("nickname"));

                        if (!user.isNull("image")) {
                            chatMember.setImageUrl(user.getString("image"));
                        }

                        chatMember.setChatsFetchedTimestamp(user.optInt("chatsFetchedTimestamp", 0));
                        chatMember.setRecoveryEmailSet(user.optInt("recoveryEmailSet", 0));
                        chatMember.setRecoveryPhoneSet(user.optInt("recoveryPhoneSet", 0));

                        chatMembership.setUser(chatMember);

                        chatMembership.setStatus(jsonParticipant.getInt("status"));
                        chatMembership.setRole(jsonParticipant.getInt("role"));

                        databaseManager.insertOrUpdateMembership(chatMembership);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the insertOrUpdateChat result or -1. A missing "title" key throws at the first
     * getString and yields -1, while a title present as JSON null is replaced by a fixed
     * placeholder text.
     */
    public long saveChatFromJsonObject(JSONObject jsonChat){
        try {
            Chat chat = new Chat();
            chat.setId(jsonChat.getInt("id"));
            chat.setTitle(jsonChat.getString("title"));

            if(!jsonChat.isNull("title")){
                chat.setTitle(jsonChat.getString("title"));
            }else{
                chat.setTitle("Gelöschter Teilnehmer");
            }

            if(!jsonChat.isNull("image")){
                chat.setImageUrl(jsonChat.getString("image"));
            }

            return DatabaseManager.getInstance(mContext).insertOrUpdateChat(chat);

        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Stores the generated credentials in ProfileManager before the chain moves on, so onCreated
     * can read them back from there; mInternalListener has to be set at this point, which
     * createUser does before its request starts.
     */
    private void saveUserDataAfterCreation(String loginname, String password){

        ProfileManager profileManager = ProfileManager.getInstance(mContext);
        profileManager.setLoginName(loginname);
        profileManager.setLoginPassword(password);

        mInternalListener.onCreated();
    }

    /**
     * Posts profile changes to /user/me. The nickname is always sent, while the image and the
     * recovery mail and phone are sent only when given, and an empty string leaves that field out
     * of the form. Replies go to mOnSaveNewProfileDataListener, and nothing is written to the
     * local database here.
     */
    public void updateUser(final String nickname, final String recoverymail, final String recoveryphone, final Bitmap profileImage){

        showProgressDialog();

        new Thread(new Runnable() {
            public void run() {

                HttpURLConnection connection = null;
                int responseCode;
                JSONObject jsonResult = null;

                try {

                    connection = getHttpUrlConnectionByEndpoint("/user/me?sid=" + mSid, false);

                    OutputStream outputStream = connection.getOutputStream();

                    // URLEncoder turns spaces into "+", so the nickname "Jo Ann" is sent as
                    // "nickname=Jo+Ann".
                    String form = "nickname=" + URLEncoder.encode(nickname);


                    if(profileImage != null) {
                        // Android's DEFAULT Base64 output wraps lines every 76 characters, so
                        // after URL encoding the form carries %0A sequences as well as escaped
                        // "+", "/" and "=".
                        form = form + "&imagedata=" + URLEncoder.encode(bitmapToBase64(profileImage));
                    }

                    if(recoverymail != null && recoverymail.length() > 0){
                        form = form + "&recoveryEmail=" + URLEncoder.encode(recoverymail);
                    }

                    if(recoveryphone != null && recoveryphone.length() > 0){
                        form = form + "&recoveryPhone=" + URLEncoder.encode(recoveryphone);
                    }

                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        jsonResult = getJsonResponseFromInputStream(connection);
                        connection.disconnect();

                        int status = jsonResult.getInt("status");

                        dismissProgressDialog();
                        if(status != 0){

                            if(mOnSaveNewProfileDataListener != null){
                                mOnSaveNewProfileDataListener.onError(status);
                            }

                        }else{

                            if(mOnSaveNewProfileDataListener != null){
                                mOnSaveNewProfileDataListener.onSaved(jsonResult);
                            }

                        }

                    } else {
                        dismissProgressDialog();
                        if(mOnSaveNewProfileDataListener != null){
                            mOnSaveNewProfileDataListener.onError(ERROR_SERVER);
                        }
                    }

                } catch (SocketTimeoutException e) {
                    dismissProgressDialog();
                    if(mOnSaveNewProfileDataListener != null){
                        mOnSaveNewProfileDataListener.onError(ERROR_TIMEOUT);
                    }
                } catch (IOException | JSONException e) {
                    dismissProgressDialog();
                    if(mOnSaveNewProfileDataListener != null){
                        mOnSaveNewProfileDataListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the chosen option id for one survey. Unlike saveEventStatus, a nonzero reply status is
     * reported as ERROR_SERVER instead of being passed through.
     */
    public void saveSurveyAnswer(final int surveyId, final int optionId){

        showProgressDialog();

        new Thread(new Runnable() {
            public void run() {

                HttpURLConnection connection = null;
                int responseCode;
                JSONObject jsonResult = null;

                try {

                    connection = getHttpUrlConnectionByEndpoint("/attachments/survey/" + surveyId + "?sid=" + mSid, false);

                    OutputStream outputStream = connection.getOutputStream();
                    String form = "option=" + URLEncoder.encode(String.valueOf(optionId));
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        jsonResult = getJsonResponseFromInputStream(connection);
                        connection.disconnect();

                        int status = jsonResult.getInt("status");

                        if(status != 0){

                            dismissProgressDialog();
                            if(mOnSaveSurveyAnswerListener != null){
                                mOnSaveSurveyAnswerListener.onError(ERROR_SERVER);
                            }

                        }else{
                            dismissProgressDialog();
                            if(mOnSaveSurveyAnswerListener != null){
                                mOnSaveSurveyAnswerListener.onSaved(jsonResult);
                            }
                        }

                    } else {

                        dismissProgressDialog();
                        if(mOnSaveSurveyAnswerListener != null){
                            mOnSaveSurveyAnswerListener.onError(ERROR_SERVER);
                        }
                    }

                } catch (SocketTimeoutException e) {

                    dismissProgressDialog();
                    if(mOnSaveSurveyAnswerListener != null){
                        mOnSaveSurveyAnswerListener.onError(ERROR_TIMEOUT);
                    }

                } catch (IOException | JSONException e) {

                    dismissProgressDialog();
                    if(mOnSaveSurveyAnswerListener != null){
                        mOnSaveSurveyAnswerListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Posts the stored user id together with the new participation status for one event; a nonzero
     * reply status goes to onError unchanged.
     */
    public void saveEventStatus(final int eventId, final int status){

        showProgressDialog();

        new Thread(new Runnable() {
            public void run() {

                HttpURLConnection connection = null;
                int responseCode;
                JSONObject jsonResult = null;

                try {
                    ProfileManager profileManager = ProfileManager.getInstance(mContext);

                    Log.d("API-ID", String.valueOf(eventId));
                    connection = getHttpUrlConnectionByEndpoint("/event/" + eventId + "/participants?sid=" + mSid, false);

                    OutputStream outputStream = connection.getOutputStream();
                    String form = "userId=" + URLEncoder.encode(String.valueOf(profileManager.getUserId()));
                    form = form + "&status=" + URLEncoder.encode(String.valueOf(status));
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();

                    Log.d("API", String.valueOf(responseCode));

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        jsonResult = getJsonResponseFromInputStream(connection);
                        connection.disconnect();

                        int responseStatus = jsonResult.getInt("status");
                        Log.d("API", jsonResult.toString());
                        if(responseStatus != 0){

                            dismissProgressDialog();
                            if(mOnSaveEventStatusListener != null){
                                mOnSaveEventStatusListener.onError(responseStatus);
                            }

                        }else{
                            dismissProgressDialog();
                            if(mOnSaveEventStatusListener != null){
                                mOnSaveEventStatusListener.onSaved(jsonResult);
                            }
                        }

                    } else {

                        dismissProgressDialog();
                        if(mOnSaveEventStatusListener != null){
                            mOnSaveEventStatusListener.onError(ERROR_SERVER);
                        }
                    }

                } catch (SocketTimeoutException e) {

                    dismissProgressDialog();
                    if(mOnSaveEventStatusListener != null){
                        mOnSaveEventStatusListener.onError(ERROR_TIMEOUT);
                    }

                } catch (IOException | JSONException e) {

                    dismissProgressDialog();
                    if(mOnSaveEventStatusListener != null){
                        mOnSaveEventStatusListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Chat messages reuse the feed-item upload with groupId -1, which also keeps the progress
     * dialog hidden for them.
     */
    public void sendChatMessage(int chatId, int type, String message, String link, Bitmap image, String verseStart, String verseEnd, Uri videoUri, Document document, boolean update, int feedItemId, boolean keepMedia, boolean keepDocument) {
        savePublicEntry(-1, chatId, type, message, link, image, verseStart, verseEnd, videoUri, document, update, feedItemId, keepMedia, keepDocument);
    }

    /**
     * Group posts pass chatId -1, so no chatId field is added to the form.
     */
    public void savePublicEntry(int groupId, int type, String message, String link, Bitmap image, String verseStart, String verseEnd, Uri videoUri, Document document, boolean update, final int feedItemId, boolean keepMedia, boolean keepDocument){
        savePublicEntry(groupId, -1, type, message, link, image, verseStart, verseEnd, videoUri, document, update, feedItemId, keepMedia, keepDocument);
    }

    /**
     * Uploads a new feed item, or with update set to true replaces item feedItemId, as one
     * URL-encoded form in a single POST. Only the values that are set become fields. Image, video
     * and document contents travel inline as Base64, so media make the body large, and a size
     * rejection reaches the listener as 413. The outcome is reported to mOnSaveEntryListener.
     */
    public void savePublicEntry(final int groupId, final int chatId, final int type, final String message, final String link, final Bitmap image, final String verseStart, final String verseEnd, final Uri videoUri, final Document document, final boolean update, final int feedItemId, final boolean keepMedia, final boolean keepDocument){

        // -1 on either id means "no such target"; only group posts show a dialog.
        if(groupId > - 1) {
            showProgressDialog();
        }

        new Thread(new Runnable() {
            public void run() {

                HttpURLConnection connection = null;
                int responseCode;
                JSONObject jsonResult = null;

                try {

                    String url = "/feeditems";
                    if(update){
                        url = url + "/" + feedItemId;
                        // The local attachments of the edited item are removed before the request
                        // is sent, whatever the request's outcome turns out to be.
                        DatabaseManager.getInstance(mContext).deleteAttachmentsById(feedItemId);
                    }

                    String parameter = "?sid=" + mSid;

                    connection = getHttpUrlConnectionByEndpoint(url + parameter, false);

                    OutputStream outputStream = connection.getOutputStream();
                    // For example type 2, text "Hi all", groupId 5 and no media give the form
                    // "type=2&text=Hi+all&groupId=5".
                    String form = "type=" + URLEncoder.encode(String.valueOf(type)) + "&text=" + URLEncoder.encode(message);

                    if(groupId > -1) {
                        form = form + "&groupId=" + groupId;
                    }

                    if(chatId > -1){
                        form = form + "&chatId=" + chatId;
                    }
                    if(link != null) {
                        form = form + "&link=" + URLEncoder.encode(link);
                    }
                    if(image != null) {
                        // The file name comes from the current millisecond clock, for example
                        // "1700000000123.jpg", and the image is JPEG-compressed by bitmapToBase64
                        // before it is encoded.
                        form = form + "&imagename=" + String.valueOf(new Date().getTime()) + ".jpg&imagedata=" + URLEncoder.encode(bitmapToBase64(image));
                    }
                    if(videoUri != null) {
                        form = form + "&videoname=" + String.valueOf(new Date().getTime()) + ".mp4&videodata=" + URLEncoder.encode(fileUriToBase64(videoUri));
                    }
                    if(verseStart != null) {
                        form = form + "&verseStart=" + URLEncoder.encode(verseStart);
                    }
                    if(verseEnd != null) {
                        form = form + "&verseEnd=" + URLEncoder.encode(verseEnd);
                    }

                    // When a verse start is set, the plain verse text is looked up in the local
                    // database and sent along; verseEnd may be null here and is passed to that
                    // lookup as it is.
                    if(verseStart != null){
                        form = form + "&bibleText=" + URLEncoder.encode(DatabaseManager.getInstance(mContext).getUnformattedTextByVerses(verseStart, verseEnd));
                    }

                    // A link beginning with "http" is neither read nor sent; any other link is
                    // parsed as a content URI and its bytes are uploaded inline.
                    if(document != null && !document.getLink().startsWith("http")) {
                        Log.i("API_MANAGER", "add document: " + document.toString());
                        form = form + "&documentname=" + URLEncoder.encode(String.valueOf(document.getTitle())) + "&documentdata=" + URLEncoder.encode(fileUriToBase64(Uri.parse(document.getLink())));
                    }

                    // The keep flags are sent only together with update=true and are ignored for
                    // new items.
                    if(update && keepMedia) {
                        form = form + "&keepMedia=1";
                    }

                    if(update && keepDocument){
                        Log.i("API_MANAGER", "keep document");
                        form = form + "&keepDocument=1";
                    }
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        jsonResult = getJsonResponseFromInputStream(connection);
                        connection.disconnect();

                        int status = jsonResult.getInt("status");
                        // A nonzero body status is logged and reported as ERROR_SERVER rather than
                        // passed through.
                        if(status != 0){
                            dismissProgressDialog();
                            Log.e("API_MANAGER", "Statuscode: " + status);
                            if(mOnSaveEntryListener != null){
                                mOnSaveEntryListener.onError(ERROR_SERVER);
                            }
                        }else{
                            dismissProgressDialog();
                            if(mOnSaveEntryListener != null){
                                mOnSaveEntryListener.onSaved(jsonResult);
                            }
                        }

                    } else {
                        Log.e("API_MANAGER", "response code" + responseCode);
                        dismissProgressDialog();
                        // Without a listener the error ends here, after the dialog has been
                        // dismissed.
                        if(mOnSaveEntryListener == null){
                            return;
                        }

                        // 413: request entity too large, passed on as is
                        if(responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE){
                            mOnSaveEntryListener.onError(responseCode);
                        } else {
                            mOnSaveEntryListener.onError(ERROR_SERVER);
                        }
                    }

                } catch (SocketTimeoutException e) {

                    Log.e("API_MANAGER", "timeout");

                    e.printStackTrace();

                    dismissProgressDialog();
                    if(mOnSaveEntryListener != null){
                        mOnSaveEntryListener.onError(ERROR_TIMEOUT);
                    }

                } catch (IOException | JSONException e) {

                    Log.e("API_MANAGER", "io or json exception");


                    e.printStackTrace();

                    dismissProgressDialog();
                    if(mOnSaveEntryListener != null){
                        mOnSaveEntryListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uploads an answer to task taskId, or replaces it when update is true, building the form the
     * same way as savePublicEntry but for different endpoints. On success mOnSaveAnswerListener
     * receives onSaved with deletedAnswer false, as opposed to the true that deleteTaskAnswerById
     * and deleteUser send.
     */
    public void saveTaskAnswer(final int taskId, final int type, final String message, final String link, final Bitmap image, final String verseStart, final String verseEnd, final Uri videoUri, final Document document, final boolean update, final boolean keepMedia, final boolean keepDocument){

        showProgressDialog();

        new Thread(new Runnable() {
            public void run() {

                HttpURLConnection connection = null;
                int responseCode;
                JSONObject jsonResult = null;

                try {

                    // The path ends in a slash so the task id can be appended directly: task 12
                    // gives "/attachments/task/12" or, for an update, "/taskanswer/update/12".
                    String url = "/attachments/task/";
                    if(update){
                        url = "/taskanswer/update/";
                    }

                    connection = getHttpUrlConnectionByEndpoint(url + taskId + "?sid=" + mSid, false);

                    OutputStream outputStream = connection.getOutputStream();
                    String form = "type=" + URLEncoder.encode(String.valueOf(type)) + "&text=" + URLEncoder.encode(message);

                    if(link != null) {
                        form = form + "&link=" + URLEncoder.encode(link);
                    }
                    if(image != null) {
                        form = form + "&imagename=" + String.valueOf(new Date().getTime()) + ".jpg&imagedata=" + URLEncoder.encode(bitmapToBase64(image));
                    }
                    if(videoUri != null) {
                        form = form + "&videoname=" + String.valueOf(new Date().getTime()) + ".mp4&videodata=" + URLEncoder.encode(fileUriToBase64(videoUri));
                    }
                    if(document != null && !document.getLink().startsWith("http")) {
                        form = form + "&documentname=" + URLEncoder.encode(String.valueOf(document.getTitle())) + "&documentdata=" + URLEncoder.encode(fileUriToBase64(Uri.parse(document.getLink())));
                    }

                    if(update && keepMedia) {
                        form = form + "&keepMedia=1";
                    }
                    if(update && keepDocument){
                        Log.i("API_MANAGER", "should keep document");
                        form = form + "&keepDocument=1";
                    }
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        jsonResult = getJsonResponseFromInputStream(connection);
                        connection.disconnect();
                        Log.i("API_MANAGER", jsonResult.toString());
                        int status = jsonResult.getInt("status");
                        if(status != 0){
                            dismissProgressDialog();
                            if(mOnSaveAnswerListener != null){
                                mOnSaveAnswerListener.onError(ERROR_SERVER);
                            }
                        }else{
                            dismissProgressDialog();
                            if(mOnSaveAnswerListener != null){
                                mOnSaveAnswerListener.onSaved(jsonResult, false);
                            }
                        }

                    } else {
                        dismissProgressDialog();
                        if(mOnSaveAnswerListener == null){
                            return;
                        }

                        if(responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE){
                            mOnSaveAnswerListener.onError(responseCode);
                        } else {
                            mOnSaveAnswerListener.onError(ERROR_SERVER);
                        }
                    }

                } catch (SocketTimeoutException e) {

                    dismissProgressDialog();
                    if(mOnSaveAnswerListener != null){
                        mOnSaveAnswerListener.onError(ERROR_TIMEOUT);
                    }

                } catch (IOException | JSONException e) {

                    dismissProgressDialog();
                    if(mOnSaveAnswerListener != null){
                        mOnSaveAnswerListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * -1 fetches all groups, and it is the only form that advances the stored lastUpdate.
     */
    public void updateGroupFeed(){
        updateGroupFeed(-1);
    }

    /**
     * Fetches feed items changed since ProfileManager's lastUpdate and hands the whole "feedItems"
     * array to DatabaseManager in one call. onUpdatedData fires only when at least one item came
     * back, or at once without any request when the profile has no groups. Errors go to
     * mOnResponseListener.
     */
    public void updateGroupFeed(final int groupId){

        // Only one feed update runs at a time. The flag is set before the worker starts, and every
        // exit path of the worker clears it again.
        if(groupFeedUpdateRunning) {
            return;
        }

        final ProfileManager profileManager = ProfileManager.getInstance(mContext);
        if(profileManager.hasGroups()){

            groupFeedUpdateRunning = true;

            new Thread(new Runnable() {
                public void run() {
                    try {

                        HttpURLConnection connection = null;
                        int responseCode;
                        JSONObject jsonResult = null;

                        Log.d("API_MANAGER", "update group feed now");

                        if (groupId == -1) {
                            // changedSince makes the fetch incremental; with lastUpdate 1500 the
                            // server is asked only for items changed since that server time.
                            connection = getHttpUrlConnectionByEndpoint("/feeditems?sid=" + mSid + "&changedSince=" + String.valueOf(profileManager.getLastUpdate()), true);
                        } else {
                            connection = getHttpUrlConnectionByEndpoint("/feeditems?sid=" + mSid + "&groupId=" + String.valueOf(groupId) + "&changedSince=" + String.valueOf(profileManager.getLastUpdate()), true);
                        }

                        responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            jsonResult = getJsonResponseFromInputStream(connection);
                        } else {

                            // The running flag is cleared before reporting, so a listener that
                            // retries from onError is not turned away by the guard.
                            dismissProgressDialog();
                            groupFeedUpdateRunning = false;

                            if (mOnResponseListener != null) {
                                mOnResponseListener.onError(ERROR_SERVER);
                            }

                            return;
                        }

                        connection.disconnect();

                        int status = jsonResult.getInt("status");
                        if (status != 0) {

                            dismissProgressDialog();
                            groupFeedUpdateRunning = false;

                            if (mOnResponseListener != null) {
                                mOnResponseListener.onError(ERROR_SERVER);
                            }

                            return;
                        }

                        DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);

                        JSONArray jsonFeedItems = jsonResult.getJSONArray("feedItems");

                        Log.d("API_MANAGER", "last update item count: " + jsonFeedItems.length());

                        // Items are written before lastUpdate moves, so if writing throws the old
                        // cursor is kept and the next run asks for the same range again.
                        databaseManager.insertOrReplaceFeedItemsAndAttachments(jsonFeedItems);

                        if (jsonFeedItems.length() > 0) {

                            // The cursor takes the server's currentTime, not the device clock:
                            // with lastUpdate 1000 and a reply of 3 items and currentTime 1500 it
                            // becomes 1500. A single-group fetch leaves it at 1000, so changes in
                            // the other groups are still fetched by the next all-groups run.
                            if(groupId < 0){
                                Log.d("API_MANAGER", "update lastUpdate from " + profileManager.getLastUpdate() + " to " + jsonResult.getInt("currentTime"));
                                profileManager.setLastUpdate(jsonResult.getInt("currentTime"));
                            }

                            mOnResponseListener.onUpdatedData();
                        }


                        dismissProgressDialog();
                        groupFeedUpdateRunning = false;

                    } catch (SocketTimeoutException e) {

                        dismissProgressDialog();
                        groupFeedUpdateRunning = false;

                        if (mOnResponseListener != null) {
                            mOnResponseListener.onError(ERROR_TIMEOUT);
                        }

                    } catch (IOException | JSONException e) {

                        dismissProgressDialog();
                        groupFeedUpdateRunning = false;

                        if (mOnResponseListener != null) {
                            mOnResponseListener.onError(ERROR_UNKNOWN);
                        }
                        e.printStackTrace();

                    } catch (Exception e) {

                        dismissProgressDialog();
                        groupFeedUpdateRunning = false;
                        if (mOnResponseListener != null) {
                            mOnResponseListener.onError(ERROR_UNKNOWN);
                        }
                        e.printStackTrace();
                    }
                }
            }).start();

        }else{
            mOnResponseListener.onUpdatedData();
        }
    }

    /**
     * Refreshes the member list of one group in the background and reports nothing. Any failure,
     * including a non-200 reply that leaves jsonResult null, ends in the catch and is only
     * printed.
     */
    public void loadGroupInfo(final int groupId){

        new Thread(new Runnable() {
            public void run() {
                try {

                    Log.d("API_MANAGER", "update group info for group " + groupId);

                    HttpURLConnection connection = null;
                    int responseCode;
                    JSONObject jsonResult = null;

                    connection = getHttpUrlConnectionByEndpoint("/groups/" + groupId + "?sid=" + mSid, true);
                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        jsonResult = getJsonResponseFromInputStream(connection);
                    } else {
                        jsonResult = null;
                    }

                    connection.disconnect();

                    int status = jsonResult.getInt("status");
                    if (status == 0) {

                        JSONArray jsonMembers = jsonResult.getJSONObject("group").getJSONArray("memberships");
                        saveGroupMembershipsFromMembershipsJsonArray(jsonMembers, groupId);

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches one user's profile and upserts it locally, then reports to the listener passed in
     * rather than to a field, so callers that run at the same time each get their own answer. A
     * nonzero status produces no callback; exceptions report ERROR_UNKNOWN.
     */
    public void updateUser(final int userId, final OnResponseListener onResponseListener){

        new Thread(new Runnable() {
            public void run() {
                try {

                    HttpURLConnection connection = null;
                    int responseCode;
                    JSONObject jsonResult = null;

                    connection = getHttpUrlConnectionByEndpoint("/user/" + userId + "?sid=" + mSid, true);
                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        jsonResult = getJsonResponseFromInputStream(connection);
                    } else {
                        jsonResult = null;
                    }

                    connection.disconnect();

                    int status = jsonResult.getInt("status");
                    if (status == 0) {

                        JSONObject jsonUser = jsonResult.getJSONObject("user");
                        User user = new User();

                        user.setId(jsonUser.getInt("id"));
                        user.setNickname(jsonUser.getString("nickname"));
                        if(!jsonUser.isNull("image")){
                            user.setImageUrl(jsonUser.getString("image"));
                        }
                        user.setChangeDate(Math.round(new Date().getTime() / 1000));
                        user.setChatsFetchedTimestamp(jsonUser.optInt("chatsFetchedTimestamp", 0));
                        user.setRecoveryEmailSet(jsonUser.optInt("recoveryEmailSet", 0));
                        user.setRecoveryPhoneSet(jsonUser.optInt("recoveryPhoneSet", 0));

                        DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);
                        databaseManager.insertOrUpdateUser(user);

                        if(onResponseListener != null){
                            onResponseListener.onResult(jsonResult);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if(onResponseListener != null){
                        onResponseListener.onError(ERROR_UNKNOWN);
                    }
                }
            }
        }).start();
    }

    /**
     * Posts the other user's id and the group id. On status 0 the returned chat is stored locally
     * and its server id is handed to onCreated; every failure calls onError, which takes no
     * argument.
     */
    public void createChat(final int userId, final int groupId){

        new Thread(new Runnable() {
            public void run() {

                HttpURLConnection connection = null;

                try {

                    connection = getHttpUrlConnectionByEndpoint("/chat?sid=" + mSid, false);

                    OutputStream outputStream = connection.getOutputStream();

                    String form = "userId=" + userId + "&groupId=" + groupId;
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    int responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK){

                        JSONObject jsonResult = getJsonResponseFromInputStream(connection);

                        Log.i("API_MANAGER", jsonResult.toString());

                        if(jsonResult.getInt("status") == 0){

                            JSONObject jsonChat = jsonResult.getJSONObject("chat");
                            saveChatFromJsonObject(jsonResult.getJSONObject("chat"));

                            if(mOnCreatedChatListener != null){
                                // The id comes from the reply itself, not from the result of the
                                // local insert.
                                mOnCreatedChatListener.onCreated(jsonChat.getInt("id"));
                            }

                        }else{

                            if(mOnCreatedChatListener != null){
                                mOnCreatedChatListener.onError();
                            }

                        }

                    }else{
                        if(mOnCreatedChatListener != null){
                            mOnCreatedChatListener.onError();
                        }
                    }

                    connection.disconnect();

                } catch (Exception e) {

                    e.printStackTrace();
                    if(mOnCreatedChatListener != null){
                        mOnCreatedChatListener.onError();
                    }
                }
            }
        }).start();
    }

    /**
     * Logs in with a login name and password through the shared form-based login below.
     */
    public void loginUser(final String loginName, final String loginPassword){
        loginUser(loginName, loginPassword, false);
    }

    /**
     * Builds the login form with both values URL-encoded; for example "max b" and "p&ss" become
     * "loginname=max+b&password=p%26ss".
     */
    public void loginUser(final String loginName, final String loginPassword, boolean useLoginByOnetimelogincode){

        final String form = "loginname=" + URLEncoder.encode(loginName) + "&password=" + URLEncoder.encode(loginPassword);
        loginUser(form, useLoginByOnetimelogincode);

    }

    /**
     * Sends a one-time login code as "otlc" in place of credentials; the reply is then handled
     * like any other login.
     */
    public void loginUserByOtlc(String otlc){

        final String loginData = "otlc=" + URLEncoder.encode(otlc);
        loginUser(loginData, true);
    }

    /**
     * Posts the prepared form to /login without a session id. On status 0 the reply goes to the
     * internal onLoggedIn step, which calls saveLoggedInUser to store the session id, the user and
     * the memberships and then notifies mOnResponseListener. A nonzero status goes to onError
     * unchanged.
     */
    public void loginUser(final String loginData, boolean useLoginByOnetimelogincode){

        // Replacing the internal listener here discards any earlier chain, including createUser's,
        // for the rest of this login.
        setInternalOnResponseListener(new InternalOnResponseListener() {

            @Override
            public void onCreated() {}

            @Override
            public void onCreationResult(JSONObject jsonResult) {}

            @Override
            public void onLoggedIn(JSONObject jsonResult) {
                saveLoggedInUser(jsonResult);
            }

            @Override
            public void onUploadedProfileImage(JSONObject jsonResult) {
            }

        });

        new Thread(new Runnable() {
            public void run() {

                HttpURLConnection connection = null;
                int responseCode;
                JSONObject jsonResult = null;

                try {

                    connection = getHttpUrlConnectionByEndpoint("/login", false);

                    OutputStream outputStream = connection.getOutputStream();

                    outputStream.write(loginData.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        jsonResult = getJsonResponseFromInputStream(connection);
                        connection.disconnect();

                        int status = jsonResult.getInt("status");
                        if(status != 0){

                            dismissProgressDialog();

                            if(mOnResponseListener != null){
                                mOnResponseListener.onError(status);
                            }
                            return;
                        }

                        if(mInternalListener != null){
                            mInternalListener.onLoggedIn(jsonResult);
                        }else{
                            if(mOnResponseListener != null){
                                mOnResponseListener.onResult(jsonResult);
                            }
                        }

                    } else {
                        dismissProgressDialog();
                        if(mOnResponseListener != null){
                            mOnResponseListener.onError(ERROR_SERVER);
                        }
                    }

                } catch (SocketTimeoutException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_TIMEOUT);
                    }
                } catch (IOException | JSONException e) {
                    dismissProgressDialog();
                    if(mOnResponseListener != null){
                        mOnResponseListener.onError(ERROR_UNKNOWN);
                    }
                    e.printStackTrace();
                }

            }
        }).start();

    }

    public void setOnDeleteListener(OnDeletedListener listener) {
        this.mOnDeleteListener = listener;
    }

    /**
     * Sends a DELETE for one feed item and reports through mOnDeleteListener; the local feed data
     * is not touched here.
     */
    public void deleteFeedEntryById(final int feedItemId){

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection;
                int responseCode;

                try {
                    connection = getHttpUrlConnectionByEndpoint("/feeditems/" + feedItemId + "?sid=" + mSid, "DELETE");
                    connection.getOutputStream();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        JSONObject jsonResult = getJsonResponseFromInputStream(connection);
                        int status = jsonResult.getInt("status");
                        if(status == 0){
                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onDeleted();
                            }
                        }else{
                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onError();
                            }
                        }

                        connection.disconnect();

                    } else {
                        if(mOnDeleteListener != null){
                            mOnDeleteListener.onError();
                        }
                    }

                } catch (SocketTimeoutException e) {
                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }
                } catch (IOException | JSONException e) {
                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Works the same way as deleteFeedEntryById but for a chat; removing local chat data is left
     * to the caller.
     */
    public void deleteChatById(final int chatId){

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection;
                int responseCode;

                try {
                    connection = getHttpUrlConnectionByEndpoint("/chat/" + chatId + "?sid=" + mSid, "DELETE");
                    connection.getOutputStream();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        JSONObject jsonResult = getJsonResponseFromInputStream(connection);
                        int status = jsonResult.getInt("status");
                        if(status == 0){

                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onDeleted();
                            }

                        }else{
                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onError();
                            }
                        }

                        connection.disconnect();

                    } else {

                        if(mOnDeleteListener != null){
                            mOnDeleteListener.onError();
                        }

                    }

                } catch (SocketTimeoutException e) {

                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }

                } catch (IOException | JSONException e) {

                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uses a POST to a delete path rather than the DELETE method. On status 0 both
     * mOnDeleteListener and mOnSaveAnswerListener are told, the latter with deletedAnswer true.
     */
    public void deleteTaskAnswerById(final int taskAnswerId) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection;
                int responseCode;

                try {
                    connection = getHttpUrlConnectionByEndpoint("/taskanswer/delete/" + taskAnswerId + "?sid=" + mSid, false);
                    connection.getOutputStream();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        JSONObject jsonResult = getJsonResponseFromInputStream(connection);
                        int status = jsonResult.getInt("status");
                        if(status == 0){
                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onDeleted();
                            }
                            if(mOnSaveAnswerListener != null){
                                mOnSaveAnswerListener.onSaved(jsonResult, true);
                            }
                        }else{
                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onError();
                            }
                        }

                        connection.disconnect();

                    } else {

                        if(mOnDeleteListener != null){
                            mOnDeleteListener.onError();
                        }

                    }

                } catch (SocketTimeoutException e) {

                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }

                } catch (IOException | JSONException e) {

                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Deletes the account of the session owner through POST /user/me/delete. On success it
     * notifies the same two listeners as deleteTaskAnswerById, and no local data is cleared here.
     */
    public void deleteUser() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection;
                int responseCode;

                try {
                    connection = getHttpUrlConnectionByEndpoint("/user/me/delete?sid=" + mSid, false);
                    connection.getOutputStream();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        JSONObject jsonResult = getJsonResponseFromInputStream(connection);
                        int status = jsonResult.getInt("status");
                        if(status == 0){

                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onDeleted();
                            }

                            if(mOnSaveAnswerListener != null){
                                mOnSaveAnswerListener.onSaved(jsonResult, true);
                            }

                        }else{
                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onError();
                            }
                        }

                        connection.disconnect();

                    } else {

                        if(mOnDeleteListener != null){
                            mOnDeleteListener.onError();
                        }

                    }

                } catch (SocketTimeoutException e) {

                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }

                } catch (IOException | JSONException e) {

                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Leaves a group on the server and only after status 0 deletes the group locally, so a failed
     * request keeps the local copy.
     */
    public void logoutFromGroup(final int groupId) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection;
                int responseCode;

                try {
                    connection = getHttpUrlConnectionByEndpoint("/user/me/leavegroup?sid=" + mSid, false);

                    OutputStream outputStream = connection.getOutputStream();
                    String form = "groupId=" + groupId;
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        JSONObject jsonResult = getJsonResponseFromInputStream(connection);
                        int status = jsonResult.getInt("status");
                        if(status == 0){
                            DatabaseManager.getInstance(mContext).deleteGroup(groupId);
                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onDeleted();
                            }

                        }else{
                            if(mOnDeleteListener != null){
                                mOnDeleteListener.onError();
                            }
                        }

                        connection.disconnect();

                    } else {

                        if(mOnDeleteListener != null){
                            mOnDeleteListener.onError();
                        }

                    }

                } catch (SocketTimeoutException e) {

                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }

                } catch (IOException | JSONException e) {

                    if(mOnDeleteListener != null){
                        mOnDeleteListener.onError();
                    }

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the group id to /user/me/acceptgcs; mOnAcceptGroupCleanupSuspensionListener gets
     * onSaved on status 0 and onError for any other outcome.
     */
    public void acceptGroupCleanupSuspension(final int groupId){

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection;
                int responseCode;

                try {
                    ProfileManager.getInstance(mContext);

                    connection = getHttpUrlConnectionByEndpoint("/user/me/acceptgcs?sid=" + mSid, false);

                    OutputStream outputStream = connection.getOutputStream();
                    String form = "groupId=" + groupId;
                    outputStream.write(form.getBytes(Charset.defaultCharset()));
                    outputStream.flush();

                    responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        JSONObject jsonResult = getJsonResponseFromInputStream(connection);
                        Log.i("API_MANAGER", jsonResult.toString());
                        int status = jsonResult.getInt("status");
                        if(status == 0){

                            if(mOnAcceptGroupCleanupSuspensionListener != null){
                                mOnAcceptGroupCleanupSuspensionListener.onSaved();
                            }

                        }else{
                            if(mOnAcceptGroupCleanupSuspensionListener != null){
                                mOnAcceptGroupCleanupSuspensionListener.onError();
                            }
                        }

                    } else {

                        if(mOnAcceptGroupCleanupSuspensionListener != null){
                            mOnAcceptGroupCleanupSuspensionListener.onError();
                        }

                    }

                    // Disconnects after both a 200 and any other response; the exception paths
                    // skip this call.
                    connection.disconnect();

                } catch (SocketTimeoutException e) {

                    if(mOnAcceptGroupCleanupSuspensionListener != null){
                        mOnAcceptGroupCleanupSuspensionListener.onError();
                    }
                    e.printStackTrace();

                } catch (IOException | JSONException e) {

                    if(mOnAcceptGroupCleanupSuspensionListener != null){
                        mOnAcceptGroupCleanupSuspensionListener.onError();
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void registerPushToken(final String deviceToken, final int messageNotificationsSetting) {
        registerPushToken(deviceToken, messageNotificationsSetting, false);
    }

    /**
     * Sends the device token and notification setting as query parameters of a POST with no body.
     * A successful registration is only logged, and failures go to onRegistrationError.
     * suppressProgressDialog skips both showing and dismissing the dialog.
     */
    public void registerPushToken(final String deviceToken, final int messageNotificationsSetting, final boolean suppressProgressDialog) {

        if(!suppressProgressDialog) {
            showProgressDialog();
        }

        new Thread(() -> {

            HttpURLConnection connection;
            int responseCode;
            JSONObject jsonResult = null;

            try {

                // The token and setting are appended without URL encoding, so the token has to
                // consist of characters that are valid in a query string.
                connection = getHttpUrlConnectionByEndpoint("/pushnotifications/register?sid=" + mSid + "&deviceType=android&deviceId=" + deviceToken + "&messageNotifications=" + messageNotificationsSetting, false);

                responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    jsonResult = getJsonResponseFromInputStream(connection);
                    connection.disconnect();

                    int status = jsonResult.getInt("status");

                    if(!suppressProgressDialog) {
                        dismissProgressDialog();
                    }

                    if(status != 0){
                        if(mOnRegisterPushTokenListener != null){
                            mOnRegisterPushTokenListener.onRegistrationError(status);
                        }
                    } else {
                        Log.d("API_MANAGER", "registered push token " + deviceToken + " successfully");
                    }

                } else {
                    if(!suppressProgressDialog) {
                        dismissProgressDialog();
                    }
                    if(mOnRegisterPushTokenListener != null){
                        mOnRegisterPushTokenListener.onRegistrationError(ERROR_SERVER);
                    }
                }

            } catch (SocketTimeoutException e) {

                if(!suppressProgressDialog) {
                    dismissProgressDialog();
                }

                if(mOnRegisterPushTokenListener != null){
                    mOnRegisterPushTokenListener.onRegistrationError(ERROR_TIMEOUT);
                }

            } catch (IOException | JSONException e) {

                if(!suppressProgressDialog) {
                    dismissProgressDialog();
                }

                if(mOnRegisterPushTokenListener != null){
                    mOnRegisterPushTokenListener.onRegistrationError(ERROR_UNKNOWN);
                }

                e.printStackTrace();
            }

        }).start();

    }

    public void unregisterPushToken(final String deviceToken) {
        unregisterPushToken(deviceToken, false);
    }

    /**
     * Works like registerPushToken but uses GET; a status-0 reply produces neither a log line nor
     * a callback.
     */
    public void unregisterPushToken(final String deviceToken, final boolean suppressProgressDialog) {

        if(!suppressProgressDialog) {
            showProgressDialog();
        }

        new Thread(() -> {

            HttpURLConnection connection;
            int responseCode;
            JSONObject jsonResult = null;

            try {

                connection = getHttpUrlConnectionByEndpoint("/pushnotifications/unregister?sid=" + mSid + "&deviceType=android&deviceId=" + deviceToken, true);

                responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    jsonResult = getJsonResponseFromInputStream(connection);
                    connection.disconnect();

                    int status = jsonResult.getInt("status");

                    if(!suppressProgressDialog) {
                        dismissProgressDialog();
                    }

                    if(status != 0){
                        if(mOnRegisterPushTokenListener != null){
                            mOnRegisterPushTokenListener.onUnregistrationError(status);
                        }
                    }

                } else {

                    if(!suppressProgressDialog) {
                        dismissProgressDialog();
                    }

                    if(mOnRegisterPushTokenListener != null){
                        mOnRegisterPushTokenListener.onUnregistrationError(ERROR_SERVER);
                    }
                }

            } catch (SocketTimeoutException e) {

                if(!suppressProgressDialog) {
                    dismissProgressDialog();
                }

                if(mOnRegisterPushTokenListener != null){
                    mOnRegisterPushTokenListener.onUnregistrationError(ERROR_TIMEOUT);
                }

            } catch (IOException | JSONException e) {

                if(!suppressProgressDialog) {
                    dismissProgressDialog();
                }

                if(mOnRegisterPushTokenListener != null){
                    mOnRegisterPushTokenListener.onUnregistrationError(ERROR_UNKNOWN);
                }

                e.printStackTrace();
            }

        }).start();

    }

    /**
     * SET SESSION ID
     */
    public void setSid(String sid){
        // Called by saveLoggedInUser with the "sessionID" of a login reply; the id is appended to
        // URLs raw, so it is used exactly as the server sent it.
        this.mSid = sid;
    }


    /**
     * RETURN HTTP URL CONNECTION
     */
    private HttpURLConnection getHttpUrlConnectionByEndpoint(String endPoint, boolean isGetMethod){
        // true selects GET and false selects POST.
        return getHttpUrlConnectionByEndpoint(endPoint, isGetMethod ? "GET" : "POST");
    }

    /**
     * RETURN HTTP URL CONNECTION
     */
    private HttpURLConnection getHttpUrlConnectionByEndpoint(String endPoint, String method){

        HttpURLConnection connection = null;

        try {

            URL url = new URL(API_BASE_URL + endPoint);

            // openConnection only prepares the request; the server is first contacted, under the
            // connect timeout, when the caller opens the output stream or asks for the response
            // code.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(SERVER_TIMEOUT);

            // Every request carries this header in addition to any session id in its URL.
            connection.setRequestProperty("X-API-KEY", "YOUR_API_KEY");

            // Only non-GET requests get a body: doOutput, the method and the form content type are
            // set for them, while a GET keeps HttpURLConnection's default method.
            if(method != null && ! method.equals("GET")){
                connection.setDoOutput(true);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

            return connection;

        } catch (SocketTimeoutException e) {
            dismissProgressDialog();
            if(mOnResponseListener != null){
                mOnResponseListener.onError(ERROR_TIMEOUT);
            }
            e.printStackTrace();
        } catch (IOException e) {
            dismissProgressDialog();
            if(mOnResponseListener != null){
                mOnResponseListener.onError(ERROR_UNKNOWN);
            }
            e.printStackTrace();
        }

        // Reached only after a failure that was reported to mOnResponseListener; connection is
        // then null unless the failure came after openConnection.
        return connection;
    }

    /**
     * RETURN JSON RESPONSE
     */
    private JSONObject getJsonResponseFromInputStream(HttpURLConnection connection){

        // Reads the whole body as UTF-8, one character at a time, and then parses it. After a read
        // failure only the partial text remains, and an empty text fails to parse. Either failure
        // is reported to mOnResponseListener, whichever request called, and the method returns
        // null.
        StringBuilder builder = new StringBuilder();

        try {

            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(reader);

            int c;
            while ((c = in.read()) != -1) {
                builder.append((char)c);
            }

            in.close();

        } catch (SocketTimeoutException e) {
            dismissProgressDialog();
            if(mOnResponseListener != null){
                mOnResponseListener.onError(ERROR_TIMEOUT);
            }
            e.printStackTrace();
        } catch (IOException e) {
            dismissProgressDialog();
            if(mOnResponseListener != null){
                mOnResponseListener.onError(ERROR_UNKNOWN);
            }
            e.printStackTrace();
        }

        try {
            return new JSONObject(builder.toString());
        } catch (JSONException e) {
            dismissProgressDialog();
            if(mOnResponseListener != null){
                mOnResponseListener.onError(ERROR_UNKNOWN);
            }
            e.printStackTrace();
        }

        return null;
    }

    public void setOnCreatedChatListener(OnCreatedChatListener listener){
        this.mOnCreatedChatListener = listener;
    }

    /**
     * Compresses to JPEG at quality 85 of 100 and Base64-encodes the bytes, so the text is about
     * 4/3 of the JPEG size plus its line breaks.
     */
    private String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Reads the whole file into memory and Base64-encodes it, so the text is about 4/3 the size of
     * the file: a 30 MB video becomes about 40 MB before URL encoding. Throws when the URI cannot
     * be opened or read, so the request reports the error.
     */
    private String fileUriToBase64(Uri fileUri) throws IOException {
        try {

            // openInputStream handles content:, file: and android.resource: URIs and throws
            // FileNotFoundException when the URI cannot be opened; both catches rethrow, so the
            // calling request reports the failure.
            InputStream inputStream = mContext.getContentResolver().openInputStream(fileUri);
            byte[] bytes = IOUtils.toByteArray(inputStream);

            return Base64.encodeToString(bytes, Base64.DEFAULT);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a new non-cancelable dialog on the registered Activity each time. It is called from
     * the request methods on the caller's thread, before their worker starts. If building or
     * showing fails, the reference is cleared so that dismissProgressDialog has nothing to act on.
     */
    private void showProgressDialog(){

        if(mActivity != null){
            try {
                mProgressDialog = new ProgressDialog(mActivity, R.style.AppTheme_ProgressDialog);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage("Daten werden geladen ...");
                mProgressDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Leaves mProgressDialog set, so a later call dismisses the same dialog again.
     */
    private void dismissProgressDialog(){

        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }


    /**
     * Queries the MediaStore orientation column, which holds degrees. A URI that does not yield
     * exactly one row gives -1, which getCorrectlyOrientedImage treats as no rotation.
     */
    private static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor.getCount() != 1) {
            return -1;
        }

        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    /**
     * Decodes an image URI into a Bitmap that is upright and subsampled when it is larger than
     * MAX_IMAGE_DIMENSION. The first pass reads only the bounds and the second decodes the pixels,
     * so the stream is opened twice.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(is, null, dbo);

        is.close();

        int width;
        int height;

        int orientation = getOrientation(context, photoUri);

        // A 90 or 270 degree orientation swaps the sides, so the limit is checked against the size
        // as the picture will be shown.
        if(orientation == 90 || orientation == 270){

            width = dbo.outHeight;
            height = dbo.outWidth;

        }else{
            width = dbo.outWidth;
            height = dbo.outHeight;

        }

        is = context.getContentResolver().openInputStream(photoUri);
        Bitmap srcBitmap;

        if(width > MAX_IMAGE_DIMENSION || height > MAX_IMAGE_DIMENSION) {

            float widthRatio = ((float) width) / MAX_IMAGE_DIMENSION;
            float heightRatio = ((float) height) / MAX_IMAGE_DIMENSION;
            float maxRatio = Math.max(widthRatio, heightRatio);

            // Create the bitmap from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size is the largest ratio truncated, and the decoder rounds it down to a
            // power of two. A 4000x3000 picture at orientation 90 gives ratios 1.5625 and 2.083,
            // sample size 2, a 2000x1500 decode and a 1500x2000 result after rotation. A ratio
            // under 2, as for 2100/1920, truncates to 1 and decodes at full size.
            options.inSampleSize = (int) maxRatio;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

        }else{

            srcBitmap = BitmapFactory.decodeStream(is);
            is.close();

        }

        /*
         * if the orientation is not 0 (or -1, which means we don't know), we have to do a rotation.
         */
        if (orientation > 0) {
            // Rotates by the stored number of degrees; the createBitmap call below filters the
            // result while resampling.
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                    srcBitmap.getHeight(), matrix, true);
        }

        return srcBitmap;
    }

    /**
     * onResult carries the raw reply, onUpdatedData is called only by updateGroupFeed, and onError
     * receives either an ERROR_ constant or a server status.
     */
    public interface OnResponseListener {
        void onResult(JSONObject jsonResult);
        void onUpdatedData();
        void onError(int errorCode);
    }

    /**
     * Only failures are reported through this interface; no method here has a success callback for
     * push tokens.
     */
    public interface OnRegisterPushTokenListener {
        void onRegistrationError(int errorCode);
        void onUnregistrationError(int errorCode);
    }

    /**
     * onCreated receives the server chat id, the same id under which saveChatFromJsonObject stored
     * the chat.
     */
    public interface OnCreatedChatListener {
        void onCreated(int chatId);
        void onError();
    }

    /**
     * errorCode is ERROR_SERVER, ERROR_TIMEOUT, ERROR_UNKNOWN or the HTTP code 413.
     */
    public interface OnSaveEntryListener {
        void onError(int errorCode);
        void onSaved(JSONObject jsonResult);
    }

    /**
     * deletedAnswer is false after saveTaskAnswer and true after deleteTaskAnswerById or
     * deleteUser; errorCode can also be the HTTP code 413.
     */
    public interface OnSaveAnswerListener {
        void onError(int errorCode);
        void onSaved(JSONObject jsonResult, boolean deletedAnswer);
    }

    /**
     * No error code is passed, so all failures look the same to the listener.
     */
    public interface OnDeletedListener {
        void onDeleted();
        void onError();
    }

    public interface OnAcceptGroupCleanupSuspensionListener {
        void onSaved();
        void onError();
    }

    /**
     * onError may receive the server's nonzero status unchanged, as well as the ERROR_ constants.
     */
    public interface OnSaveEventStatusListener {
        void onError(int errorCode);
        void onSaved(JSONObject jsonResult);
    }

    /**
     * onError never receives a server status: saveSurveyAnswer, its only caller, turns any nonzero
     * status into ERROR_SERVER.
     */
    public interface OnSaveSurveyAnswerListener {
        void onError(int errorCode);
        void onSaved(JSONObject jsonResult);
    }

    /**
     * Used by updateUser(nickname, ...); nonzero statuses are passed to onError unchanged.
     */
    public interface OnSaveNewProfileDataListener {
        void onError(int errorCode);
        void onSaved(JSONObject jsonResult);
    }

    /**
     * Private steps of the creation and login chain, invoked on the request worker threads. Only
     * one chain is active at a time, because both createUser and loginUser overwrite
     * mInternalListener when they start.
     */
    private interface InternalOnResponseListener {
        void onCreationResult(JSONObject jsonResult);
        void onCreated();
        void onLoggedIn(JSONObject jsonResult);
        void onUploadedProfileImage(JSONObject jsonResult);
    }
}
