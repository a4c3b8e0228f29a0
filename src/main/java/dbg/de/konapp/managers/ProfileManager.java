/*
 * Keeps the user's profile and app settings in the default SharedPreferences, with one field per
 * value serving as an in-memory copy. Setters update the field and then write the preference, some
 * with apply(), which writes in the background, and others with commit(), which writes before
 * returning. Most getters read the preference only while their field still holds a sentinel (null,
 * -1 or a value ≤ 0), while the bible book, testament, push and contrast getters read it again on
 * every call. The profile picture is stored as a square PNG in the app's private "profile"
 * directory, and a boolean preference records whether one exists and gates every image getter.
 * clear() wipes all preferences and resets the fields so later reads reload.
 */
package dbg.de.konapp.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import dbg.de.konapp.BibleFragment;
import dbg.de.konapp.R;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileManager {
    public final static String PREF_KEY_NAME = "profile_name";
    public final static String PREF_KEY_COLOR = "profile_color";
    public final static String PREF_KEY_INIT = "app_initialized";
    public final static String PREF_KEY_IMAGE = "profile_image";
    public final static String PREF_KEY_ID = "user_id";
    public final static String PREF_KEY_LOGIN_NAME = "login_name";
    public final static String PREF_KEY_LOGIN_PASSWORD = "login_password";
    public final static String PREF_KEY_CLAIM_BAPTISM = "claim_baptism";
    public final static String PREF_KEY_CLAIM_CONFIRMATION = "claim_confirmation";
    public final static String PREF_KEY_CLAIM_BAPTISM_SOURCE = "claim_baptism_source";
    public final static String PREF_KEY_CLAIM_CONFIRMATION_SOURCE = "claim_confirmation_source";
    public final static String PREF_KEY_LAST_UPDATE = "last_update";
    public final static String PREF_KEY_LAST_BIBLE_VERSION = "last_bible_version";
    public final static String PREF_KEY_LAST_VERSION = "last_installed_version";
    public final static String PREF_KEY_BIBLE_BOOK = "bible_book";
    public final static String PREF_KEY_BIBLE_TESTAMENT = "bible_testament";
    public final static String PREF_KEY_PUSH_TOKEN = "push_token";
    public final static String PREF_KEY_PUSH_GROUP_ONLY = "push_group_only";
    public final static String PREF_KEY_HIGH_CONTRAST = "high_contrast";
    public final static String PREF_KEY_FIRST_START_SINCE_PUSH = "push_first_start_since_push";
    public final static String PREF_KEY_LAST_OPENED_EVENT_VIEW = "last_opened_event_view";

    /**
     * Color indices 0 to 6 are what setColor stores; getColorFromResource and
     * getOverlayDrawableForColor map each one to a resource.
     */
    public static final int COLOR_AQUA = 0;
    public static final int COLOR_BLUE = 1;
    public static final int COLOR_PURPLE = 2;
    public static final int COLOR_RED = 3;
    public static final int COLOR_ORANGE = 4;
    public static final int COLOR_YELLOW = 5;
    public static final int COLOR_GREY = 6;

    public static final int PUSH_GROUP_ADMIN_ONLY_INACTIVE = 0;
    public static final int PUSH_GROUP_ADMIN_ONLY_ACTIVE = 1;

    /**
     * Assigned inside the constructor, so after the first getInstance call every later call
     * returns this object and ignores the context it is given.
     */
    private static ProfileManager mInstance;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private String name;
    /**
     * -1 marks the color as not yet loaded; getColor then reads the preference, defaulting to
     * COLOR_AQUA.
     */
    private int color = -1;
    private Drawable mProfileImg;
    private String loginName;
    private String loginPassword;
    private String claimBaptism;
    private String claimBaptismSource;
    private String claimConfirmation;
    private String claimConfirmationSource;
    /**
     * The numeric fields below start at the sentinel their getter tests for (≤ 0 or < 0), so the
     * first read loads from preferences.
     */
    private int lastUpdate = 0;
    private int userId = -1;
    private int bibleVersion = 0;
    private String bibleBook = BibleFragment.BOOK_BB;
    private String bibleTestament = BibleFragment.TESTAMENT_AT;
    private String pushToken = "";
    private int pushGroupOnly = 0;
    private boolean highContrast = false;
    private boolean firstStartSincePush = true;
    private int lastInstalledVersion = -1;
    private long lastOpenedEventView = -1;
    private ProfileManager(Context context){
        mInstance = ProfileManager.this;
        mContext = context;
        // Preferences come from the application context, so the same file is used whichever
        // Activity or Service context was passed in.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static ProfileManager getInstance(Context context){
        if(mInstance != null) return mInstance;
        else return new ProfileManager(context);
    }

    /**
     * apply() writes in the background, but the field is set first, so getName returns the new
     * value at once.
     */
    public void setName(String name){
        this.name = name;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_NAME, this.name);
        editor.apply();
    }

    public String getName(){
        // With nothing stored this caches "", so the preference is read only once. setName(null)
        // leaves the field null; because putString with null removes the key, the next call reads
        // "" back.
        if(this.name == null){
            this.name = mSharedPreferences.getString(PREF_KEY_NAME, "");
        }
        return this.name;
    }

    public void setColor(int color){
        this.color = color;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_COLOR, this.color);
        editor.apply();
    }

    public int getColor(){
        // Calling setColor(-1) makes this read the preference again on every call.
        if(this.color == -1){
            this.color = mSharedPreferences.getInt(PREF_KEY_COLOR, COLOR_AQUA);
        }
        return this.color;
    }

    public int getColorFromResource(){
        // Turns the stored index into a color int. An index outside 0..6, such as 9, falls to the
        // default branch and yields the aqua color.
        switch(getColor()){
            case COLOR_AQUA:
                return ResourcesCompat.getColor(mContext.getResources(), R.color.colorAqua, null);
            case COLOR_BLUE:
                return ResourcesCompat.getColor(mContext.getResources(), R.color.colorBlue, null);
            case COLOR_PURPLE:
                return ResourcesCompat.getColor(mContext.getResources(), R.color.colorPurple, null);
            case COLOR_RED:
                return ResourcesCompat.getColor(mContext.getResources(), R.color.colorRed, null);
            case COLOR_ORANGE:
                return ResourcesCompat.getColor(mContext.getResources(), R.color.colorOrange, null);
            case COLOR_YELLOW:
                return ResourcesCompat.getColor(mContext.getResources(), R.color.colorYellow, null);
            case COLOR_GREY:
                return ResourcesCompat.getColor(mContext.getResources(), R.color.colorGrey, null);
            default:
                return ResourcesCompat.getColor(mContext.getResources(), R.color.colorAqua, null);
        }
    }

    /**
     * commit() is synchronous, so the flag is on disk before the method returns, unlike the
     * apply() setters.
     */
    public void setIsInitialized(boolean isInitialized){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREF_KEY_INIT, isInitialized);
        editor.commit();
    }

    /**
     * Not cached: each call reads the preference, with false when the key is absent.
     */
    public boolean isInitialized(){
        return mSharedPreferences.getBoolean(PREF_KEY_INIT, false);
    }

    public void setProfileImage(Bitmap profileImage) {
        // A null bitmap removes the picture: the cached drawable is dropped, the PNG and its
        // directory are deleted, and the flag is set to false.
        if (profileImage == null) {
            this.mProfileImg = null;
            //Delete old picture
            final ContextWrapper cw = new ContextWrapper(mContext);
            // getDir creates the directory if it does not exist, so this check normally passes.
            final File directory = cw.getDir("profile", Context.MODE_PRIVATE);
            if (directory.isDirectory()) {
                new File(directory, "profileimg.png").delete();
                // File.delete on a directory only succeeds when it is empty, which is why the PNG
                // is deleted first.
                directory.delete();
            }

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(PREF_KEY_IMAGE, false);
            editor.commit();
        } else {
            // Dropping the cached drawable forces getProfileImage to decode the newly written
            // file.
            mProfileImg = null;
            profileImage = cropToSquare(profileImage);

            final ContextWrapper cw = new ContextWrapper(mContext);
            final File directory = cw.getDir("profile", Context.MODE_PRIVATE);
            final File path = new File(directory, "profileimg.png");

            // try-with-resources closes the stream on every path. The flag is written only when
            // compress returns without throwing; if it throws, the exception is logged and the
            // flag keeps its old value. PNG is lossless, so the quality value 100 has no effect.
            try (FileOutputStream os = new FileOutputStream(path)) {
                profileImage.compress(Bitmap.CompressFormat.PNG, 100, os);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean(PREF_KEY_IMAGE, true);
                editor.apply();
            } catch (Exception e) {
                Log.e("SAVE_IMAGE", e.getMessage(), e);
            }
        }
    }

    public boolean hasProfileImage(){
        return mSharedPreferences.getBoolean(PREF_KEY_IMAGE, false);
    }

    /**
     * Decodes the file once and keeps the drawable; createFromPath may return null if the file
     * cannot be read, and that null is returned.
     */
    public Drawable getProfileImage(){
        if(hasProfileImage()) {
            if (mProfileImg == null) {
                mProfileImg = Drawable.createFromPath(getProfileImagePath());
            }
            return mProfileImg;
        } else return null;
    }

    /**
     * Returns null when the flag is false or decoding failed.
     */
    public Bitmap getProfileImageBitmap(){
        Bitmap bm = null;
        if(hasProfileImage()){
            Drawable img = getProfileImage();
            if(img != null) {
                // The cast relies on createFromPath producing a BitmapDrawable for the stored PNG.
                BitmapDrawable profileDrawable = (BitmapDrawable) img;
                // Tint and MULTIPLY mode are set on the cached drawable itself, so they also apply
                // when the drawable from getProfileImage is drawn. getBitmap returns the
                // underlying pixels, and a tint only takes effect at draw time.
                profileDrawable.setTint(ResourcesCompat.getColor(mContext.getResources(), R.color.colorTertiary, null));
                profileDrawable.setTintMode(PorterDuff.Mode.MULTIPLY);
                bm = profileDrawable.getBitmap();
            }
        }
        return bm;
    }

    /**
     * Builds the same path that setProfileImage writes to, but only while the flag is true, so the
     * image getters never receive a path for a picture that is flagged absent.
     */
    public String getProfileImagePath(){
        if(mSharedPreferences.getBoolean(PREF_KEY_IMAGE, false)){
            final ContextWrapper cw = new ContextWrapper(mContext);
            final File directory = cw.getDir("profile", Context.MODE_PRIVATE);
            final File path = new File(directory, "profileimg.png");
            return path.getPath();
        }
        return null;
    }

    public Drawable getOverlayDrawable(){
        return getOverlayDrawableForColor(getColor());
    }

    /**
     * Each call loads a new drawable for the given color index, and any unknown index falls back
     * to the aqua overlay.
     */
    public Drawable getOverlayDrawableForColor(int color){
        switch(color){
            case COLOR_AQUA:
                return mContext.getDrawable(R.drawable.overlay_aqua);
            case COLOR_BLUE:
                return mContext.getDrawable(R.drawable.overlay_blue);
            case COLOR_PURPLE:
                return mContext.getDrawable(R.drawable.overlay_purple);
            case COLOR_RED:
                return mContext.getDrawable(R.drawable.overlay_red);
            case COLOR_ORANGE:
                return mContext.getDrawable(R.drawable.overlay_orange);
            case COLOR_YELLOW:
                return mContext.getDrawable(R.drawable.overlay_yellow);
            case COLOR_GREY:
                return mContext.getDrawable(R.drawable.overlay_grey);
            default:
                return mContext.getDrawable(R.drawable.overlay_aqua);
        }
    }

    /**
     * The claim and its source go into one editor, so both values are written together.
     */
    public void setClaimBaptismWithSource(String claimBaptism, String source){
        this.claimBaptism = claimBaptism;
        this.claimBaptismSource = source;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_CLAIM_BAPTISM, claimBaptism);
        editor.putString(PREF_KEY_CLAIM_BAPTISM_SOURCE, source);
        editor.apply();
    }

    /**
     * Once loaded, "" is cached when nothing is stored; a null set through the setter makes the
     * next call read the preference again.
     */
    public String getClaimBaptism(){
        if(this.claimBaptism == null)
            this.claimBaptism = mSharedPreferences.getString(PREF_KEY_CLAIM_BAPTISM, "") ;
        return this.claimBaptism;
    }

    public String getClaimBaptismSource(){
        if(this.claimBaptismSource == null)
            this.claimBaptismSource = mSharedPreferences.getString(PREF_KEY_CLAIM_BAPTISM_SOURCE, "") ;
        return this.claimBaptismSource;
    }

    public void setClaimConfirmationWithSource(String claimConfirmation, String source){
        this.claimConfirmation = claimConfirmation;
        this.claimConfirmationSource = source;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_CLAIM_CONFIRMATION, this.claimConfirmation);
        editor.putString(PREF_KEY_CLAIM_CONFIRMATION_SOURCE, this.claimConfirmationSource);
        editor.apply();
    }

    public String getClaimConfirmation(){
        if(this.claimConfirmation == null)
            this.claimConfirmation = mSharedPreferences.getString(PREF_KEY_CLAIM_CONFIRMATION, "") ;
        return this.claimConfirmation;
    }

    public String getClaimConfirmationSource(){
        if(this.claimConfirmationSource == null)
            this.claimConfirmationSource = mSharedPreferences.getString(PREF_KEY_CLAIM_CONFIRMATION_SOURCE, "") ;
        return this.claimConfirmationSource;
    }

    public String getLoginName(){
        if(this.loginName == null)
            this.loginName = mSharedPreferences.getString(PREF_KEY_LOGIN_NAME, "");
        return this.loginName;
    }

    public void setLoginName(String loginName){
        this.loginName = loginName;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_LOGIN_NAME, this.loginName);
        editor.apply();
    }

    public String getLoginPassword(){
        if(this.loginPassword == null)
            this.loginPassword = mSharedPreferences.getString(PREF_KEY_LOGIN_PASSWORD, "");
        return this.loginPassword;
    }

    public void setLoginPassword(String password){
        this.loginPassword = password;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_LOGIN_PASSWORD, this.loginPassword);
        editor.apply();
    }


    /**
     * Queries the database on every call; true when at least one chat group exists.
     */
    public boolean hasGroups(){
        DatabaseManager db = DatabaseManager.getInstance(mContext);
        return db.getChatGroupList().size() > 0;
    }

    public int getUserId() {
        // When no id is stored the default -1 keeps the field below 0, so the preference is read
        // again on each call until setUserId stores an id.
        if(this.userId < 0) this.userId = mSharedPreferences.getInt(PREF_KEY_ID, -1);
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_ID, this.userId);
        editor.apply();
    }

    public void setLastUpdate(int timestampSeconds){
        this.lastUpdate = timestampSeconds;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_LAST_UPDATE, this.lastUpdate);
        editor.apply();
    }

    public int getLastUpdate(){
        // Stored as int seconds; a value of 0, whether stored or absent, is reread on every call.
        if(lastUpdate <= 0) lastUpdate = mSharedPreferences.getInt(PREF_KEY_LAST_UPDATE, 0);
        return lastUpdate;
    }

    /**
     * Cuts a centered square whose side is the shorter dimension. For 400x300: newWidth 300,
     * newHeight 300, cropW 50, cropH -50 clamped to 0, so columns 50 to 349 are kept. For 300x400:
     * newHeight = 400 - 100 = 300, cropW clamps to 0, and cropH = 50. A square input is returned
     * at full size.
     */
    private Bitmap cropToSquare(Bitmap bitmap){
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        // When height > width this reduces to width, so both sides become the shorter edge.
        int newHeight = (height > width)? height - ( height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0)? 0: cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0)? 0: cropH;
        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
    }

    /**
     * Static and independent of the profile: saturation 0 turns colors into gray, and each call
     * returns a new filter.
     */
    public static ColorMatrixColorFilter getGrayscaleColorMatrixFilter(){
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        return new ColorMatrixColorFilter(cm);
    }

    public int getBibleVersion(){
        // Version 0 is treated as unknown, so when nothing is stored the preference is read on
        // every call.
        if(bibleVersion <= 0){
            bibleVersion = mSharedPreferences.getInt(PREF_KEY_LAST_BIBLE_VERSION, 0);
        }
        return bibleVersion;
    }

    public void setBibleVersion(int bibleVersion){
        this.bibleVersion = bibleVersion;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_LAST_BIBLE_VERSION, this.bibleVersion);
        editor.commit();
    }

    /**
     * Always reads the preference, defaulting to BOOK_BB; the field is overwritten with the
     * result.
     */
    public String getBibleBook(){
        bibleBook = mSharedPreferences.getString(PREF_KEY_BIBLE_BOOK, BibleFragment.BOOK_BB);
        return bibleBook;
    }

    public void setBibleBook(String book){
        this.bibleBook = book;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_BIBLE_BOOK, this.bibleBook);
        editor.commit();
    }

    public String getBibleTestament(){
        bibleTestament = mSharedPreferences.getString(PREF_KEY_BIBLE_TESTAMENT, BibleFragment.TESTAMENT_AT);
        return bibleTestament;
    }

    /**
     * commit() makes the testament durable before returning, like the book setter.
     */
    public void setBibleTestament(String testament){
        this.bibleTestament = testament;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_BIBLE_TESTAMENT, this.bibleTestament);
        editor.commit();
    }

    public void setPushToken(String token){
        this.pushToken = token;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_KEY_PUSH_TOKEN, this.pushToken);
        editor.apply();
    }

    /**
     * Read on every call; "" means no token has been stored.
     */
    public String getPushToken(){
        pushToken = mSharedPreferences.getString(PREF_KEY_PUSH_TOKEN, "");
        return pushToken;
    }

    /**
     * The constants PUSH_GROUP_ADMIN_ONLY_INACTIVE (0) and PUSH_GROUP_ADMIN_ONLY_ACTIVE (1) are
     * the values this stores.
     */
    public void setPushGroupOnly(int status){
        this.pushGroupOnly = status;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_PUSH_GROUP_ONLY, this.pushGroupOnly);
        editor.apply();
    }

    public int getPushGroupOnly(){
        pushGroupOnly = mSharedPreferences.getInt(PREF_KEY_PUSH_GROUP_ONLY, PUSH_GROUP_ADMIN_ONLY_INACTIVE);
        return pushGroupOnly;
    }

    public void setHighContrast(boolean status){
        this.highContrast = status;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREF_KEY_HIGH_CONTRAST, this.highContrast);
        editor.apply();
    }

    public boolean getHighContrast(){
        highContrast = mSharedPreferences.getBoolean(PREF_KEY_HIGH_CONTRAST, false);
        return highContrast;
    }

    /**
     * The preference is committed before the field changes; isFirstStartSincePush reads only the
     * preference.
     */
    public void setFirstStartSincePush(boolean status){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PREF_KEY_FIRST_START_SINCE_PUSH, status);
        editor.commit();
        this.firstStartSincePush = status;
    }

    /**
     * The default true makes a fresh install, or one with cleared preferences, count as a first
     * start.
     */
    public boolean isFirstStartSincePush(){
        return mSharedPreferences.getBoolean(PREF_KEY_FIRST_START_SINCE_PUSH, true);
    }

    public int getLastInstalledVersion(){
        // With nothing stored this caches 0, which is no longer below 0, so the preference is read
        // just once.
        if(lastInstalledVersion < 0){
            lastInstalledVersion = mSharedPreferences.getInt(PREF_KEY_LAST_VERSION, 0);
        }
        return lastInstalledVersion;
    }

    public void setLastInstalledVersion(int versionCode){
        this.lastInstalledVersion = versionCode;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_KEY_LAST_VERSION, this.lastInstalledVersion);
        editor.commit();
    }

    /**
     * Read with getLong to match the long written by the setter. An absent key gives 0, which is
     * then cached.
     */
    public long getLastOpenedEventView(){
        if(lastOpenedEventView < 0){
            lastOpenedEventView = mSharedPreferences.getLong(PREF_KEY_LAST_OPENED_EVENT_VIEW, 0);
        }
        return lastOpenedEventView;
    }

    public void setLastOpenedEventView(long timestampSeconds){
        this.lastOpenedEventView = timestampSeconds;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(PREF_KEY_LAST_OPENED_EVENT_VIEW, this.lastOpenedEventView);
        editor.commit();
    }

    /**
     * commit() removes every key before the fields are reset, including the init flag and the
     * image flag, so isInitialized and hasProfileImage both return false afterwards.
     */
    public void clear(){
        mSharedPreferences.edit().clear().commit();
        // the getters read the preferences again, so nothing of the old profile stays in this process
        name = loginName = loginPassword = claimBaptism = claimBaptismSource = claimConfirmation = claimConfirmationSource = null;
        // -1 restores the "not loaded" sentinel that these three getters test for.
        color = userId = lastInstalledVersion = -1;
        lastOpenedEventView = -1;
        // 0 is the value that makes getLastUpdate and getBibleVersion read again.
        lastUpdate = bibleVersion = 0;
        mProfileImg = null;
    }
}
