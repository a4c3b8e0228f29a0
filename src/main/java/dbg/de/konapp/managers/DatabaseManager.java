/*
 * Keeps the app's data in one SQLite database, reached through a single shared instance that
 * getInstance creates and replaces only when the application context changes. Server JSON enters
 * through insertOrReplaceFeedItemsAndAttachments and saveItem, which split each item into a
 * feed_item row, one attachment row per attachment (the JSON kept as text), author rows in
 * app_user and extra rows for task answers. On the way out, queryEntries runs readEntry on each
 * row, and readEntry reloads the attachments and builds the entry subclass that fits the item's
 * type. Private entries use the same tables with is_private 1, their own numbering and copies of
 * their media under the app's files directory. The bible tables stay empty until updateBible has
 * imported the asset file, and the bible queries return nothing before that.
 */
package dbg.de.konapp.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;

import dbg.de.konapp.models.BibleBookEntry;
import dbg.de.konapp.models.BibleLexiconEntry;
import dbg.de.konapp.models.BibleVerse;
import dbg.de.konapp.models.Chat;
import dbg.de.konapp.models.ChatGroupListItem;
import dbg.de.konapp.models.Document;
import dbg.de.konapp.models.EventEntry;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.Group;
import dbg.de.konapp.models.HeaderEntry;
import dbg.de.konapp.models.MediaFeedEntry;
import dbg.de.konapp.models.Membership;
import dbg.de.konapp.models.Option;
import dbg.de.konapp.models.SearchResultEntry;
import dbg.de.konapp.models.Survey;
import dbg.de.konapp.models.SurveyEntry;
import dbg.de.konapp.models.TaskEntry;
import dbg.de.konapp.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * The app's local store on SQLite: the bible (imported from assets/bible.txt), groups, chats,
 * members, the feed items the server sends and the private entries kept only on the device.
 * Feed items keep their attachments as the server's JSON objects ({id, kind, ...}); private
 * entries use the same shape with app-private file paths as urls.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Has one callback, fired only after updateBible has committed a full import. It is not fired
     * when reading the asset fails.
     */
    public interface OnBibleUpdatedListener {
        void onUpdatedData();
    }

    private static final String DATABASE_NAME = "konapp.db";
    /**
     * Raising this number makes onUpgrade drop and rebuild every table, so all stored data,
     * private entries included, is lost.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Read with AssetManager.open, so the file must be bundled in the app's assets.
     */
    private static final String BIBLE_FILE = "bible.txt";
    /**
     * Subdirectory of getFilesDir() that holds copies of private images, videos and documents;
     * clearAdditionalData empties it.
     */
    private static final String PRIVATE_FILES = "private";
    /**
     * Compared against membership.role as stored from Membership.getRole(); getMembersOfGroup
     * sorts rows with this role first.
     */
    private static final int ROLE_MANAGER = 1;
    /**
     * Compared against membership.status. getChatGroupList also assigns it to every chat, since
     * chats have no status of their own.
     */
    private static final int STATUS_ACTIVE = 1;

    /**
     * The order is fixed: readEntry reads by index, 0 id, 1 is_private, 2 type, 3 group_id, 4
     * chat_id, 5 text, 6 link, 7 created_at, 8 changed_at, 9 user_id, 10 task_id. Changing the
     * list means changing those indexes.
     */
    private static final String[] ITEM_COLUMNS = {"id", "is_private", "type", "group_id", "chat_id",
            "text", "link", "created_at", "changed_at", "user_id", "task_id"};
    /**
     * readUser reads these as indexes 0 to 6, and getMembersOfGroup appends m.role as index 7.
     * Every query that uses them aliases app_user as u.
     */
    private static final String USER_COLUMNS = "u.id, u.nickname, u.image_url, u.change_date, u.chats_fetched, u.recovery_email, u.recovery_phone";
    // Entries shown in a group feed: no task answers and no events (those are listed in the
    // events tab, the feed has no row for them).
    private static final String GROUP_FEED = "group_id = ? AND is_private = 0 AND task_id IS NULL AND type != 4";
    /**
     * Unlike GROUP_FEED it has no type filter, so a chat lists every type; the single ? takes the
     * chat id.
     */
    private static final String CHAT_FEED = "chat_id = ? AND is_private = 0 AND task_id IS NULL";
    /**
     * id breaks ties between items created in the same second, so the order stays the same from
     * one query to the next and LIMIT 1 always picks the same row.
     */
    private static final String NEWEST_FIRST = "created_at DESC, id DESC";

    /**
     * Shared by all callers; it is read and replaced only inside the synchronized getInstance.
     */
    private static DatabaseManager mInstance;

    private final Context mContext;
    /**
     * A single slot: a second setOnBibleUpdatedListener replaces the first listener, and null
     * turns the callback off.
     */
    private OnBibleUpdatedListener mOnBibleUpdatedListener;

    /**
     * Private so that every caller goes through getInstance and shares one open helper.
     */
    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Keeping the application context, not the caller's activity, lets the instance outlive
     * activities and makes repeated calls compare equal. Calls from two activities of one app get
     * the same object.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity. A new application context closes the old helper before a new one
        // opens the same file.
        if (mInstance == null || mInstance.mContext != appContext) {
            // Only a new application (as each Robolectric test brings) replaces the store.
            if (mInstance != null) mInstance.close();
            mInstance = new DatabaseManager(appContext);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uid has the form bible_testament_code, built in updateBible; position keeps the books in
        // file order.
        db.execSQL("CREATE TABLE bible_book (uid TEXT PRIMARY KEY, bible TEXT, testament TEXT, code TEXT, name TEXT, position INTEGER)");
        // AUTOINCREMENT ids follow the order of the lines in the asset file. The chapter reading
        // and the verse ranges of getUnformattedTextByVerses both rely on this order.
        db.execSQL("CREATE TABLE bible_verse (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, chapter_uid TEXT, book_uid TEXT, bible TEXT, chapter INTEGER, verse INTEGER, xml TEXT, text TEXT, search_text TEXT)");
        // Speeds up the chapter_uid lookups of isExistingChapter and
        // getBibleXmlVersesByChapterUid.
        db.execSQL("CREATE INDEX bible_verse_chapter ON bible_verse (chapter_uid)");
        db.execSQL("CREATE TABLE lexicon (lemma TEXT PRIMARY KEY, headline TEXT, short_xml TEXT, xml TEXT)");
        // last_opened is never in the values that insertOrUpdateGroup writes, so it survives
        // server updates and starts at 0 for a new group.
        db.execSQL("CREATE TABLE app_group (id INTEGER PRIMARY KEY, title TEXT, image_url TEXT, user_count INTEGER, change_date INTEGER, confirmation_date INTEGER, chat_mode INTEGER, write_mode INTEGER, last_opened INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE chat (id INTEGER PRIMARY KEY, title TEXT, image_url TEXT, last_opened INTEGER DEFAULT 0)");
        // recovery_email and recovery_phone are written only by insertOrUpdateUser; saveUser
        // leaves them alone.
        db.execSQL("CREATE TABLE app_user (id INTEGER PRIMARY KEY, nickname TEXT, image_url TEXT, change_date INTEGER DEFAULT 0, chats_fetched INTEGER DEFAULT 0, recovery_email INTEGER DEFAULT 0, recovery_phone INTEGER DEFAULT 0)");
        // With the -1 used for the unused side, one user can hold a group row (chat -1) and a chat
        // row (group -1) at once. Saving the same pair again replaces the row.
        db.execSQL("CREATE TABLE membership (group_id INTEGER, chat_id INTEGER, user_id INTEGER, status INTEGER, role INTEGER, PRIMARY KEY (group_id, chat_id, user_id))");
        // Group and chat items, task answers (task_id set) and private entries (is_private 1,
        // numbered locally, hence the key on both columns).
        db.execSQL("CREATE TABLE feed_item (id INTEGER, is_private INTEGER, task_id INTEGER, type INTEGER, group_id INTEGER, chat_id INTEGER, text TEXT, link TEXT, created_at INTEGER, changed_at INTEGER, user_id INTEGER, PRIMARY KEY (id, is_private))");
        // Has no key: rows belong to feed_item through (item_id, is_private), and data holds the
        // whole JSON object, which getAttachments parses back.
        db.execSQL("CREATE TABLE attachment (item_id INTEGER, is_private INTEGER, kind TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The list must name every table that onCreate creates, or a CREATE TABLE would fail on a
        // table that still exists. Add any new table here as well.
        for (String table : new String[]{"bible_book", "bible_verse", "lexicon", "app_group", "chat", "app_user", "membership", "feed_item", "attachment"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // The rebuilt bible tables are empty until updateBible runs again.
        onCreate(db);
    }

    public void setOnBibleUpdatedListener(OnBibleUpdatedListener listener) {
        mOnBibleUpdatedListener = listener;
    }

    /*
        Bible
     */

    /**
     * Rebuilds the bible tables from assets/bible.txt, then tells the listener. Lines are
     * tab-separated: "B bible testament code name" starts a book, "V chapter verse xml" adds a
     * verse to it, "L lemma headline shortXml xml" adds a lexicon entry; other lines are comments.
     */
    public void updateBible() {
        // The deletes and all inserts share one transaction, so readers see either the old bible
        // or the complete new one. If reading fails, endTransaction without success rolls back to
        // the old data.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Opening a missing asset throws IOException, which is caught below. A line with too few
        // tab fields throws ArrayIndexOutOfBoundsException, and an unparsable number throws
        // NumberFormatException. Both propagate out of the method after the finally rollback.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(BIBLE_FILE), StandardCharsets.UTF_8))) {
            db.delete("bible_book", null, null);
            db.delete("bible_verse", null, null);
            db.delete("lexicon", null, null);

            String line;
            // Parsing state carried across lines: each V line belongs to the book of the most
            // recent B line, so the order of the lines in the file matters.
            String bible = null;
            String bookUid = null;
            // One running counter for all bibles, used only to sort the books of one bible in file
            // order.
            int position = 0;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\t");
                ContentValues values = new ContentValues();
                switch (f[0]) {
                    case "B":
                        bible = f[1];
                        // Example: "B\tLUT\tNT\tJHN\tJohannes" gives the uid "LUT_NT_JHN".
                        bookUid = f[1] + "_" + f[2] + "_" + f[3];
                        values.put("uid", bookUid);
                        values.put("bible", bible);
                        values.put("testament", f[2]);
                        values.put("code", f[3]);
                        values.put("name", f[4]);
                        values.put("position", position++);
                        db.insert("bible_book", null, values);
                        break;
                    case "V":
                        String text = plainText(f[3]);
                        // With book "LUT_NT_JHN", "V\t3\t16\t<xml>" gives the verse uid
                        // "LUT_NT_JHN.3.16" and the chapter uid "LUT_NT_JHN.3".
                        values.put("uid", bookUid + "." + f[1] + "." + f[2]);
                        values.put("chapter_uid", bookUid + "." + f[1]);
                        values.put("book_uid", bookUid);
                        values.put("bible", bible);
                        values.put("chapter", Integer.parseInt(f[1]));
                        values.put("verse", Integer.parseInt(f[2]));
                        values.put("xml", f[3]);
                        values.put("text", text);
                        // Lowercased with the same locale as the search term in
                        // getBibleSearchResultsByBookAndSearchTerm, so instr matching ignores
                        // case.
                        values.put("search_text", text.toLowerCase(Locale.GERMAN));
                        db.insert("bible_verse", null, values);
                        break;
                    case "L":
                        values.put("lemma", f[1]);
                        values.put("headline", f[2]);
                        values.put("short_xml", f[3]);
                        values.put("xml", f[4]);
                        db.insert("lexicon", null, values);
                        break;
                    default:
                        break;
                }
            }
            // Reached only after the last line has been read, so a partial import is never
            // committed.
            db.setTransactionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            // Returns before the listener runs; the finally block still ends the transaction,
            // which rolls back the deletes.
            return;
        } finally {
            db.endTransaction();
        }

        // Runs on the caller's thread, after the commit.
        if (mOnBibleUpdatedListener != null) {
            mOnBibleUpdatedListener.onUpdatedData();
        }
    }

    /**
     * The verse's reading text: headings, notes and the verse number are left out.
     */
    private static String plainText(String xml) {
        // The order matters. Notes go first, so their inner tags do not survive as text. Heading
        // paragraphs of the listed styles and the verse-number char go next. Then all other tags
        // are stripped, and the entities are decoded, &amp; last, so "&amp;lt;" ends as "&lt;" and
        // not "<". Example: "<char style=\"vp\">16</char>Denn  also" becomes "Denn also".
        return xml.replaceAll("<note\\b.*?</note>", "")
                .replaceAll("<para style=\"(s1|ms1|mr|r|d)\">.*?</para>", "")
                .replaceAll("<char style=\"vp\">.*?</char>", "")
                .replaceAll("<[^>]+>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
                .replace("\\n", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Runs one query for the books, in position order, and then one distinct chapter query per
     * book. Each chapter becomes a BibleVerse carrying its number, its label and its chapter uid.
     */
    public ArrayList<FeedEntry> getBibleBooksFeedEntriesByTestamentAndBook(String testament, String bible) {
        ArrayList<FeedEntry> books = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.query("bible_book", new String[]{"uid", "name"}, "testament = ? AND bible = ?",
                new String[]{testament, bible}, null, null, "position")) {
            while (c.moveToNext()) {
                BibleBookEntry book = new BibleBookEntry(mContext, c.getString(1));
                // DISTINCT on (chapter, chapter_uid) gives one row per chapter. Because chapter is
                // INTEGER, chapter 10 sorts after 9.
                try (Cursor chapters = db.query(true, "bible_verse", new String[]{"chapter", "chapter_uid"}, "book_uid = ?",
                        new String[]{c.getString(0)}, null, null, "chapter", null)) {
                    while (chapters.moveToNext()) {
                        book.addVerse(new BibleVerse(chapters.getInt(0), String.valueOf(chapters.getInt(0)), chapters.getString(1)));
                    }
                }
                books.add(book);
            }
        }
        return books;
    }

    public ArrayList<String> getChapterUidsByBookUid(String bookUid) {
        ArrayList<String> chapters = new ArrayList<>();
        // chapter is selected so that DISTINCT and the numeric sort work; only the uid is
        // returned, e.g. "LUT_NT_JHN.1", "LUT_NT_JHN.2".
        try (Cursor c = getReadableDatabase().query(true, "bible_verse", new String[]{"chapter_uid", "chapter"}, "book_uid = ?",
                new String[]{bookUid}, null, null, "chapter", null)) {
            while (c.moveToNext()) {
                chapters.add(c.getString(0));
            }
        }
        return chapters;
    }

    public String getBibleBookNameByChapterUid(String chapterUid) {
        // The part before the first dot is the book uid: "LUT_NT_JHN.3" looks up "LUT_NT_JHN". The
        // result is null for an unknown book.
        return stringForQuery("SELECT name FROM bible_book WHERE uid = ?", chapterUid.split("\\.")[0]);
    }

    public ArrayList<String> getBibleXmlVersesByChapterUid(String chapterUid) {
        ArrayList<String> verses = new ArrayList<>();
        // Sorting by id returns the verses in file order.
        try (Cursor c = getReadableDatabase().query("bible_verse", new String[]{"xml"}, "chapter_uid = ?",
                new String[]{chapterUid}, null, null, "id")) {
            while (c.moveToNext()) {
                verses.add(c.getString(0));
            }
        }
        return verses;
    }

    /**
     * Compares case-insensitively and without dots, so "1 Mose" finds "1. Mose". The book code
     * ("GEN") is accepted as well.
     */
    public String getBibleBookUidByNameAndBible(String name, String bible) {
        // Example: "1. Mose " becomes "1 mose", which equals the stored "1. Mose" with its dots
        // removed and lowercased. "GEN" matches by code. The first book in position order wins.
        String wanted = name.replace(".", "").trim().toLowerCase(Locale.GERMAN);
        try (Cursor c = getReadableDatabase().query("bible_book", new String[]{"uid", "name", "code"}, "bible = ?",
                new String[]{bible}, null, null, "position")) {
            while (c.moveToNext()) {
                if (c.getString(1).replace(".", "").toLowerCase(Locale.GERMAN).equals(wanted)
                        || c.getString(2).toLowerCase(Locale.GERMAN).equals(wanted)) {
                    return c.getString(0);
                }
            }
        }
        return null;
    }

    public boolean isExistingChapter(String chapterUid) {
        // count() returns 0 when the query gives no row, so an unknown uid gives false.
        return count("SELECT COUNT(*) FROM bible_verse WHERE chapter_uid = ?", chapterUid) > 0;
    }

    public boolean isExistingVerse(String verseUid) {
        return count("SELECT COUNT(*) FROM bible_verse WHERE uid = ?", verseUid) > 0;
    }

    public ArrayList<FeedEntry> getBibleSearchResultsByBookAndSearchTerm(String bible, String searchTerm, int limit) {
        ArrayList<FeedEntry> results = new ArrayList<>();
        // instr gives the 1-based position of the term, or 0 when it is absent, so this is a
        // substring match that also hits inside words. limit caps the rows in verse order.
        try (Cursor c = getReadableDatabase().query("bible_verse", new String[]{"uid", "text"}, "bible = ? AND instr(search_text, ?) > 0",
                new String[]{bible, searchTerm.toLowerCase(Locale.GERMAN)}, null, null, "id", String.valueOf(limit))) {
            while (c.moveToNext()) {
                // The term is passed on in its original case.
                results.add(new SearchResultEntry(mContext, c.getString(0), c.getString(1), searchTerm));
            }
        }
        return results;
    }

    /**
     * A reference "JHN.3.16" or "JHN.3" becomes the chapter uid in the bible currently chosen,
     * e.g. "LUT_NT_JHN.3"; null for an unknown book.
     */
    public String getChapterUidByVerseCode(String refLoc) {
        // Only the code and the chapter are used; a verse part such as ".16" is ignored. "JHN"
        // alone gives chapter 1. The chapter is not checked for existence.
        String[] parts = refLoc.trim().split("\\.");
        // The value ProfileManager gives for the chosen bible is matched against the bible column.
        String bookUid = stringForQuery("SELECT uid FROM bible_book WHERE code = ? AND bible = ?",
                parts[0], ProfileManager.getInstance(mContext).getBibleBook());
        if (bookUid == null) return null;
        return bookUid + "." + (parts.length > 1 ? parts[1] : "1");
    }

    /**
     * Plain text of the verses from verseStart to verseEnd (or verseStart alone), joined by
     * spaces; "" for an unknown verse.
     */
    public String getUnformattedTextByVerses(String verseStart, String verseEnd) {
        // The ids come from AUTOINCREMENT, so BETWEEN covers every verse in file order from start
        // to end, across chapter borders. Example: "X.3.36" to "X.4.2" returns five verses if
        // chapter 3 ends at 36.
        String startId = stringForQuery("SELECT id FROM bible_verse WHERE uid = ?", verseStart);
        if (startId == null) return "";
        // An unknown or null end gives null, and the range then shrinks to the start verse alone.
        String endId = verseEnd != null ? stringForQuery("SELECT id FROM bible_verse WHERE uid = ?", verseEnd) : null;

        StringBuilder text = new StringBuilder();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT text FROM bible_verse WHERE id BETWEEN ? AND ? ORDER BY id",
                new String[]{startId, endId != null ? endId : startId})) {
            while (c.moveToNext()) {
                if (text.length() > 0) text.append(" ");
                text.append(c.getString(0));
            }
        }
        return text.toString();
    }

    /**
     * All entries whose headline contains the query, alphabetically, each first letter under a
     * header of type BIBLE_LEXICON_HEADER.
     */
    public ArrayList<FeedEntry> getLexiconEntries(String query) {
        ArrayList<BibleLexiconEntry> found = new ArrayList<>();
        String wanted = query.trim().toLowerCase(Locale.GERMAN);
        // Every row is loaded and filtered in Java; SQL does no filtering here.
        try (Cursor c = getReadableDatabase().query("lexicon", new String[]{"headline", "lemma"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0).toLowerCase(Locale.GERMAN).contains(wanted)) {
                    found.add(new BibleLexiconEntry(mContext, c.getString(0), c.getString(1)));
                }
            }
        }
        // The German Collator places umlauts next to their base letters, which a plain String
        // compare would not do.
        Collator collator = Collator.getInstance(Locale.GERMAN);
        Collections.sort(found, (a, b) -> collator.compare(a.getHeadline(), b.getHeadline()));

        ArrayList<FeedEntry> entries = new ArrayList<>();
        String letter = null;
        for (BibleLexiconEntry entry : found) {
            // NFD splits a letter such as "Ä" into "A" plus a combining mark, and substring keeps
            // the "A", so "Ärger" goes under the header "A".
            String first = Normalizer.normalize(entry.getHeadline().substring(0, 1), Normalizer.Form.NFD)
                    .substring(0, 1).toUpperCase(Locale.GERMAN);
            // A header is added whenever the first letter differs from the previous entry's, and
            // the sort keeps equal letters together.
            if (!first.equals(letter)) {
                letter = first;
                HeaderEntry header = new HeaderEntry(mContext, letter);
                header.setType(FeedEntry.Type.BIBLE_LEXICON_HEADER);
                entries.add(header);
            }
            entries.add(entry);
        }
        return entries;
    }

    public BibleLexiconEntry getLexiconEntryByLinkName(String linkName) {
        // The full entry; the small variant reads short_xml instead.
        return getLexiconEntry(linkName, "xml");
    }

    public BibleLexiconEntry getSmallLexiconEntryByLinkName(String linkName) {
        return getLexiconEntry(linkName, "short_xml");
    }

    /**
     * xmlColumn is inserted as a column name, and only the two fixed names "xml" and "short_xml"
     * are passed. The result is null when the lemma is unknown.
     */
    private BibleLexiconEntry getLexiconEntry(String linkName, String xmlColumn) {
        try (Cursor c = getReadableDatabase().query("lexicon", new String[]{"headline", xmlColumn}, "lemma = ?",
                new String[]{linkName}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            BibleLexiconEntry entry = new BibleLexiconEntry(mContext, c.getString(0), linkName);
            entry.setXmlData(c.getString(1));
            return entry;
        }
    }

    /*
        Groups, chats, members and users
     */

    public long insertOrUpdateGroup(Group group) {
        ContentValues values = new ContentValues();
        values.put("title", group.getTitle());
        values.put("image_url", group.getImageUrl());
        values.put("user_count", group.getUserCount());
        values.put("change_date", group.getChangeDate());
        values.put("confirmation_date", group.getConfirmationDate());
        values.put("chat_mode", group.getChatMode());
        values.put("write_mode", group.getWriteMode());
        // Goes through upsert, so the locally kept last_opened survives. The returned value is the
        // group's server id, not a row id.
        upsert(getWritableDatabase(), "app_group", values, group.getId());
        return group.getId();
    }

    public Group getGroup(int groupId) {
        try (Cursor c = getReadableDatabase().query("app_group", new String[]{"id", "title", "image_url", "user_count", "change_date",
                "confirmation_date", "chat_mode", "write_mode", "last_opened"}, "id = ?", args(groupId), null, null, null)) {
            if (!c.moveToFirst()) return null;
            // Constructor order: id, title, image url, user count, change date, confirmation date.
            Group group = new Group(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5));
            group.setChatMode(c.getInt(6));
            group.setWriteMode(c.getInt(7));
            group.setLastOpened(c.getInt(8));
            return group;
        }
    }

    public ArrayList<Integer> getGroupIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Ascending by id.
        try (Cursor c = getReadableDatabase().query("app_group", new String[]{"id"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        return ids;
    }

    /**
     * Removes the group with its members and feed items.
     */
    public void deleteGroup(int groupId) {
        SQLiteDatabase db = getWritableDatabase();
        // These three deletes do not share a transaction. deleteItems touches only server items,
        // so private entries are never removed here.
        db.delete("app_group", "id = ?", args(groupId));
        db.delete("membership", "group_id = ?", args(groupId));
        deleteItems(db, "group_id = ?", args(groupId));
    }

    /**
     * Deletes the stored groups that are not in the login's group memberships.
     */
    public void clearGroups(JSONArray groupMemberships) {
        try {
            // The keep set is built from all entries before anything is deleted, so a
            // JSONException on a malformed entry leaves every stored group in place.
            HashSet<Integer> keep = new HashSet<>();
            for (int i = 0; i < groupMemberships.length(); i++) {
                keep.add(groupMemberships.getJSONObject(i).getJSONObject("group").getInt("id"));
            }
            for (int groupId : getGroupIds()) {
                if (!keep.contains(groupId)) deleteGroup(groupId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openedGroup(int groupId) {
        ContentValues values = new ContentValues();
        // Unix seconds, like created_at. getChatGroupList counts the items created after this
        // value as new.
        values.put("last_opened", now());
        getWritableDatabase().update("app_group", values, "id = ?", args(groupId));
    }

    public long insertOrUpdateChat(Chat chat) {
        ContentValues values = new ContentValues();
        values.put("title", chat.getTitle());
        values.put("image_url", chat.getImageUrl());
        // upsert keeps last_opened when a known chat is updated.
        upsert(getWritableDatabase(), "chat", values, chat.getId());
        return chat.getId();
    }

    public Chat getChat(int chatId) {
        try (Cursor c = getReadableDatabase().query("chat", new String[]{"id", "title", "image_url"}, "id = ?", args(chatId), null, null, null)) {
            if (!c.moveToFirst()) return null;
            Chat chat = new Chat();
            chat.setId(c.getInt(0));
            chat.setTitle(c.getString(1));
            chat.setImageUrl(c.getString(2));
            return chat;
        }
    }

    public void deleteChat(int chatId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("chat", "id = ?", args(chatId));
        db.delete("membership", "chat_id = ?", args(chatId));
        // Removes the chat's server items with their attachments.
        deleteItems(db, "chat_id = ?", args(chatId));
    }

    /**
     * Deletes the stored chats that are not in the login's chat memberships.
     */
    public void clearChats(JSONArray chatMemberships) {
        try {
            // As in clearGroups, all ids are parsed before any deletion, so bad JSON deletes
            // nothing.
            HashSet<Integer> keep = new HashSet<>();
            for (int i = 0; i < chatMemberships.length(); i++) {
                keep.add(chatMemberships.getJSONObject(i).getJSONObject("chat").getInt("id"));
            }
            ArrayList<Integer> chatIds = new ArrayList<>();
            // The ids are collected and the cursor closed before deleteChat writes.
            try (Cursor c = getReadableDatabase().query("chat", new String[]{"id"}, null, null, null, null, null)) {
                while (c.moveToNext()) chatIds.add(c.getInt(0));
            }
            for (int chatId : chatIds) {
                if (!keep.contains(chatId)) deleteChat(chatId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openedChat(int chatId) {
        ContentValues values = new ContentValues();
        // Unix seconds, read back by the unread count of getChatGroupList.
        values.put("last_opened", now());
        getWritableDatabase().update("chat", values, "id = ?", args(chatId));
    }

    /**
     * Stores a group or chat membership (the other id is -1) and the member's name and picture.
     */
    public void insertOrUpdateMembership(Membership membership) {
        SQLiteDatabase db = getWritableDatabase();
        // The user row is written first, so joins from this membership find a name and picture.
        saveUser(db, membership.getUser());
        ContentValues values = new ContentValues();
        values.put("group_id", membership.getGroupId());
        values.put("chat_id", membership.getChatId());
        values.put("user_id", membership.getUser().getId());
        values.put("status", membership.getStatus());
        values.put("role", membership.getRole());
        // REPLACE on the key (group_id, chat_id, user_id) overwrites status and role when the same
        // membership arrives again.
        db.insertWithOnConflict("membership", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearMembersForGroupId(int groupId) {
        // Only the membership rows are removed; the users stay in app_user.
        getWritableDatabase().delete("membership", "group_id = ?", args(groupId));
    }

    public void insertOrUpdateUser(User user) {
        ContentValues values = new ContentValues();
        values.put("id", user.getId());
        values.put("nickname", user.getNickname());
        values.put("image_url", user.getImageUrl());
        values.put("change_date", user.getChangeDate());
        values.put("chats_fetched", user.getChatsFetchedTimestamp());
        values.put("recovery_email", user.getRecoveryEmailSet());
        values.put("recovery_phone", user.getRecoveryPhoneSet());
        // REPLACE rewrites the whole row, so the recovery flags and change date take the values
        // given here. saveUser, by contrast, keeps them.
        getWritableDatabase().insertWithOnConflict("app_user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Name, picture and fetch time of a member or author; the own recovery flags stay as they are.
     */
    private void saveUser(SQLiteDatabase db, User user) {
        ContentValues values = new ContentValues();
        values.put("nickname", user.getNickname());
        values.put("image_url", user.getImageUrl());
        values.put("chats_fetched", user.getChatsFetchedTimestamp());
        // change_date and the recovery columns are not in the values: an existing row keeps them,
        // and a new row gets their default 0.
        upsert(db, "app_user", values, user.getId());
    }

    public User getUser(int userId) {
        // Returns null for an unknown id.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + USER_COLUMNS + " FROM app_user u WHERE u.id = ?", args(userId))) {
            return c.moveToFirst() ? readUser(c) : null;
        }
    }

    /**
     * The chat's other member, or null when there is none (deleted account).
     */
    public User getMemberOfChat(int chatId) {
        // Only the own id is excluded, so with more than one other member the row returned is
        // whichever SQLite yields first.
        int me = ProfileManager.getInstance(mContext).getUserId();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + USER_COLUMNS + " FROM membership m JOIN app_user u ON u.id = m.user_id"
                + " WHERE m.chat_id = ? AND m.user_id != ?", args(chatId, me))) {
            return c.moveToFirst() ? readUser(c) : null;
        }
    }

    /**
     * Active members, managers first, then by name.
     */
    public ArrayList<User> getMembersOfGroup(int groupId) {
        ArrayList<User> members = new ArrayList<>();
        // "m.role = ?" is 1 for managers and 0 otherwise, so DESC lists managers first. NOCASE
        // sorts the names without regard to case.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + USER_COLUMNS + ", m.role FROM membership m JOIN app_user u ON u.id = m.user_id"
                + " WHERE m.group_id = ? AND m.status = ? ORDER BY m.role = ? DESC, u.nickname COLLATE NOCASE", args(groupId, STATUS_ACTIVE, ROLE_MANAGER))) {
            while (c.moveToNext()) {
                User user = readUser(c);
                // Index 7 is m.role, appended after the seven USER_COLUMNS.
                user.setManager(c.getInt(7) == ROLE_MANAGER);
                members.add(user);
            }
        }
        return members;
    }

    private static User readUser(Cursor c) {
        // Reads the columns by index, in the order of USER_COLUMNS.
        User user = new User();
        user.setId(c.getInt(0));
        user.setNickname(c.getString(1));
        user.setImageUrl(c.getString(2));
        user.setChangeDate(c.getInt(3));
        user.setChatsFetchedTimestamp(c.getInt(4));
        user.setRecoveryEmailSet(c.getInt(5));
        user.setRecoveryPhoneSet(c.getInt(6));
        return user;
    }

    public boolean userIsManagerInGroup(int userId, int groupId) {
        // count() turns the COUNT(*) into a number; any matching row means true.
        return count("SELECT COUNT(*) FROM membership WHERE user_id = ? AND group_id = ? AND role = ?", userId, groupId, ROLE_MANAGER) > 0;
    }

    /**
     * Chat memberships carry the role in the chat's group, so they count too.
     */
    public boolean userIsManagerInAnyGroup(int userId) {
        return count("SELECT COUNT(*) FROM membership WHERE user_id = ? AND role = ?", userId, ROLE_MANAGER) > 0;
    }

    /**
     * Groups (with the own membership status) and chats, each with its latest entry and the number
     * of others' entries since it was last opened; latest activity first.
     */
    public ArrayList<ChatGroupListItem> getChatGroupList() {
        // Two passes, groups first and then chats. Each row runs up to three more queries (status,
        // unread count, latest item).
        int me = ProfileManager.getInstance(mContext).getUserId();
        ArrayList<ChatGroupListItem> items = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        for (boolean isChat : new boolean[]{false, true}) {
            try (Cursor c = db.query(isChat ? "chat" : "app_group", new String[]{"id", "title", "image_url", "last_opened"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    ChatGroupListItem item = new ChatGroupListItem();
                    int id = c.getInt(0);
                    item.setId(id);
                    item.setTitle(c.getString(1));
                    item.setImageUrl(c.getString(2));
                    item.setChat(isChat);
                    // count() is used here to read the status value itself; without an own
                    // membership row it gives 0.
                    item.setStatus(isChat ? STATUS_ACTIVE : (int) count("SELECT status FROM membership WHERE group_id = ? AND user_id = ?", id, me));
                    String feed = isChat ? CHAT_FEED : GROUP_FEED;
                    // Counts items created after last_opened whose author is unknown or someone
                    // else. Example: last_opened 1000 and items at 900, 1100 (own) and 1200
                    // (other) give 1. A never-opened row has last_opened 0, so every other
                    // member's item counts.
                    item.setNotificationCount((int) count("SELECT COUNT(*) FROM feed_item WHERE " + feed
                            + " AND created_at > ? AND (user_id IS NULL OR user_id != ?)", id, c.getInt(3), me));
                    // The same feed filter as the list itself, so the preview never shows an item
                    // the feed would hide.
                    try (Cursor last = db.query("feed_item", new String[]{"text", "type", "created_at"}, feed, args(id), null, null, NEWEST_FIRST, "1")) {
                        if (last.moveToFirst()) {
                            String text = last.getString(0);
                            int type = last.getInt(1);
                            // For these types the item's own text is shown. Other types, and items
                            // with empty text, show the headline of their type.
                            boolean plain = type == FeedEntry.Type.SIMPLE || type == FeedEntry.Type.PHOTO || type == FeedEntry.Type.VIDEO || type == FeedEntry.Type.CLAIM;
                            item.setLastMessage(plain && text != null && text.length() > 0 ? text : FeedEntry.Type.getHeadline(type));
                            // created_at is in seconds, and Date expects milliseconds.
                            item.setLastMessageDate(new Date(last.getLong(2) * 1000));
                        }
                    }
                    items.add(item);
                }
            }
        }
        // Newest activity first. Rows without any item use 0 and sink to the end; the sort is
        // stable, so among those the groups stay ahead of the chats.
        Collections.sort(items, (a, b) -> {
            long timeA = a.getLastMessageDate() != null ? a.getLastMessageDate().getTime() : 0;
            long timeB = b.getLastMessageDate() != null ? b.getLastMessageDate().getTime() : 0;
            return Long.compare(timeB, timeA);
        });
        return items;
    }

    /*
        Feed items, answers and attachments
     */

    /**
     * Stores the items of a /feeditems reply (api.md FeedItem), each replacing its older copy; the
     * answers of a task replace the task's stored answers.
     */
    public void insertOrReplaceFeedItemsAndAttachments(JSONArray feedItems) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole batch. A JSONException is caught per item, so a malformed
        // item is skipped and the others are still committed.
        db.beginTransaction();
        try {
            for (int i = 0; i < feedItems.length(); i++) {
                try {
                    saveItem(db, feedItems.getJSONObject(i), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the stored answers of the task. The edit dialog passes -1; the answers then name
     * their task.
     */
    public void saveTaskAnswers(int taskId, JSONArray answers) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A JSONException lands in the catch without setTransactionSuccessful, so
            // endTransaction rolls back every delete and insert of this call.
            saveAnswers(db, taskId, answers);
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    private void saveAnswers(SQLiteDatabase db, int taskId, JSONArray answers) throws JSONException {
        // With -1, the task id comes from the first answer's "taskId". An empty list then returns
        // before anything is deleted.
        if (taskId < 0) {
            if (answers.length() == 0) return;
            taskId = answers.getJSONObject(0).getInt("taskId");
        }
        // All stored answers of the task go first, so answers missing from the new list disappear.
        deleteItems(db, "task_id = ?", args(taskId));
        for (int i = 0; i < answers.length(); i++) {
            // Each answer is stored through saveItem with task_id set, which keeps it out of the
            // group and chat feeds.
            saveItem(db, answers.getJSONObject(i), taskId);
        }
    }

    private void saveItem(SQLiteDatabase db, JSONObject item, Integer taskId) throws JSONException {
        int id = item.getInt("id");
        // Removes the older copy of this server item and its attachments, whatever feed or task it
        // belonged to.
        deleteItems(db, "id = ?", args(id));

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("is_private", 0);
        // An Integer, so that null (a plain feed item) is stored as SQL NULL, which the feed
        // filters test with IS NULL.
        values.put("task_id", taskId);
        values.put("type", item.getInt("type"));
        // isNull is checked first because getInt fails on JSON null. An item with neither id
        // matches no group or chat feed.
        values.put("group_id", item.isNull("groupId") ? null : item.getInt("groupId"));
        values.put("chat_id", item.isNull("chatId") ? null : item.getInt("chatId"));
        values.put("text", optString(item, "text"));
        values.put("link", optString(item, "link"));
        values.put("created_at", item.getInt("createdAt"));
        // A missing changedAt falls back to createdAt, so an unedited item has equal dates.
        values.put("changed_at", item.optInt("changedAt", item.getInt("createdAt")));
        if (!item.isNull("user")) {
            JSONObject jsonUser = item.getJSONObject("user");
            User user = new User();
            user.setId(jsonUser.getInt("id"));
            user.setNickname(optString(jsonUser, "nickname"));
            user.setImageUrl(optString(jsonUser, "image"));
            user.setChatsFetchedTimestamp(jsonUser.optInt("chatsFetchedTimestamp", 0));
            // Goes through saveUser, so an author's recovery flags and change date stay as they
            // are.
            saveUser(db, user);
            values.put("user_id", user.getId());
        }
        // Only after this insert are answers nested in the attachments saved, through saveAnswers
        // with this item's id.
        db.insert("feed_item", null, values);

        JSONArray attachments = item.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            // Removing "answers" before the attachment is stored avoids keeping the answers twice;
            // they become feed_item rows of their own. The call also changes the JSON object the
            // caller passed in.
            Object answers = attachment.remove("answers");
            if (answers instanceof JSONArray) {
                saveAnswers(db, id, (JSONArray) answers);
            }
            insertAttachment(db, id, false, attachment);
        }
    }

    private static void insertAttachment(SQLiteDatabase db, int itemId, boolean isPrivate, JSONObject attachment) {
        // Stores the whole object as text. getAttachments reads the rows back in rowid order,
        // which is the order of insertion.
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("is_private", isPrivate ? 1 : 0);
        values.put("kind", attachment.optString("kind"));
        values.put("data", attachment.toString());
        db.insert("attachment", null, values);
    }

    /**
     * Deletes server items (not private ones) matching where, with their attachments.
     */
    private static void deleteItems(SQLiteDatabase db, String where, String[] whereArgs) {
        // Attachments go first because their subquery reads feed_item; deleting the items first
        // would empty the subquery and leave the attachments behind. The where fragment must name
        // feed_item columns only, and its arguments are bound once for each statement.
        db.delete("attachment", "is_private = 0 AND item_id IN (SELECT id FROM feed_item WHERE is_private = 0 AND " + where + ")", whereArgs);
        db.delete("feed_item", "is_private = 0 AND " + where, whereArgs);
    }

    public void deleteAttachmentsById(int feedItemId) {
        // Leaves the item row and any private entry's attachments with the same id in place.
        getWritableDatabase().delete("attachment", "item_id = ? AND is_private = 0", args(feedItemId));
    }

    public void deleteFeedEntry(int id, boolean isPrivate) {
        SQLiteDatabase db = getWritableDatabase();
        // For a private entry, its files are removed first, while the attachment rows that name
        // them still exist, and then the rows.
        if (isPrivate) {
            deleteFiles(getAttachments(id, true));
            db.delete("attachment", "item_id = ? AND is_private = 1", args(id));
            db.delete("feed_item", "id = ? AND is_private = 1", args(id));
        } else {
            // For a server item, the answers whose task is this item go first, with their
            // attachments, and then the item itself.
            deleteItems(db, "task_id = ?", args(id));
            deleteItems(db, "id = ?", args(id));
        }
    }

    public void deleteTaskAnswer(int answerId) {
        // The task_id test limits the delete to answers, so a feed item with this id is left
        // alone.
        deleteItems(getWritableDatabase(), "id = ? AND task_id IS NOT NULL", args(answerId));
    }

    public ArrayList<FeedEntry> getGroupFeedEntries(int groupId) {
        return queryEntries(GROUP_FEED, args(groupId), NEWEST_FIRST, -1);
    }

    public ArrayList<FeedEntry> getGroupFeedEntriesByType(int[] types, int groupId, int limit) {
        // args flattens the int array. Example: group 7 and types {1, 2} give ["7", "1", "2"] for
        // "group_id = ? ... type IN (?, ?)".
        return queryEntries(GROUP_FEED + " AND type IN (" + placeholders(types.length) + ")", args(groupId, types), NEWEST_FIRST, limit);
    }

    /**
     * Oldest first: the chat list grows at the bottom.
     */
    public ArrayList<FeedEntry> getChatFeedEntries(int chatId) {
        return queryEntries(CHAT_FEED, args(chatId), "created_at, id", -1);
    }

    public ArrayList<FeedEntry> getPrivateFeedEntries() {
        // No arguments: the filter has no placeholders.
        return queryEntries("is_private = 1", null, NEWEST_FIRST, -1);
    }

    public ArrayList<FeedEntry> getPrivateFeedEntriesByType(int[] types, int limit) {
        // The type values are the only arguments, matching the placeholders one for one.
        return queryEntries("is_private = 1 AND type IN (" + placeholders(types.length) + ")", args(types), NEWEST_FIRST, limit);
    }

    public FeedEntry getFeedEntryById(int id, boolean isPrivate) {
        // The (id, is_private) key allows at most one row, so the list holds zero or one entry.
        ArrayList<FeedEntry> entries = queryEntries("id = ? AND is_private = ?", args(id, isPrivate ? 1 : 0), null, -1);
        return entries.isEmpty() ? null : entries.get(0);
    }

    public boolean taskIsAnswered(int taskId) {
        // True as soon as one stored answer of the task has the own user as author.
        return count("SELECT COUNT(*) FROM feed_item WHERE task_id = ? AND is_private = 0 AND user_id = ?",
                taskId, ProfileManager.getInstance(mContext).getUserId()) > 0;
    }

    public ArrayList<FeedEntry> getAnswersByTaskId(int taskId) {
        // Newest answer first.
        return queryEntries("task_id = ? AND is_private = 0", args(taskId), NEWEST_FIRST, -1);
    }

    public FeedEntry getTaskAnswerById(int answerId) {
        // The task_id test makes only answers match, never the task or any other item.
        ArrayList<FeedEntry> entries = queryEntries("id = ? AND is_private = 0 AND task_id IS NOT NULL", args(answerId), null, -1);
        return entries.isEmpty() ? null : entries.get(0);
    }

    public TaskEntry getTaskByAnswerId(int answerId) {
        // Null when no such server item exists. For a feed item that is not an answer, task_id is
        // NULL and stringForQuery also returns null.
        String taskId = stringForQuery("SELECT task_id FROM feed_item WHERE id = ? AND is_private = 0", String.valueOf(answerId));
        // The cast relies on readEntry having built a TaskEntry for the referenced item's type; if
        // no such item exists, getFeedEntryById gives null and so does this method.
        return taskId == null ? null : (TaskEntry) getFeedEntryById(Integer.parseInt(taskId), false);
    }

    /**
     * The options and the own vote of the survey item with this id.
     */
    public Survey getSurveyById(int surveyId) {
        Survey survey = new Survey(surveyId);
        ArrayList<Option> options = new ArrayList<>();
        // Only attachments of kind "survey" count. If there are several, their options add up and
        // votedByMe comes from the last one. Without any, an empty survey is returned.
        for (JSONObject attachment : getAttachments(surveyId, false)) {
            if (!attachment.optString("kind").equals("survey")) continue;
            survey.setVotedByMe(attachment.optBoolean("votedByMe"));
            JSONArray jsonOptions = attachment.optJSONArray("options");
            for (int i = 0; jsonOptions != null && i < jsonOptions.length(); i++) {
                JSONObject option = jsonOptions.optJSONObject(i);
                options.add(new Option(option.optInt("id"), option.optString("text"), option.optInt("voteCount")));
            }
        }
        survey.setOptions(options);
        return survey;
    }

    /**
     * Events of one group (-1: all) touching the time from..to (null: open), by start date, a
     * month header (type HEADER) before each new month.
     */
    public ArrayList<FeedEntry> getEvents(int groupId, Date from, Date to) {
        ArrayList<EventEntry> events = new ArrayList<>();
        // Type 4 rows that are server items and not answers; a group id of -1 or less drops the
        // group filter and binds no argument.
        String where = "type = 4 AND is_private = 0 AND task_id IS NULL" + (groupId > -1 ? " AND group_id = ?" : "");
        for (FeedEntry entry : queryEntries(where, groupId > -1 ? args(groupId) : null, null, -1)) {
            // The cast relies on readEntry building an EventEntry for every row of type 4.
            EventEntry event = (EventEntry) entry;
            // An event without an end date counts as ending at its start.
            Date end = event.getEventEndDate() != null ? event.getEventEndDate() : event.getEventStartDate();
            // Overlap with the bounds included: an event is kept when it ends no earlier than from
            // and starts no later than to. An event from 30 April to 2 May stays in a window that
            // opens on 1 May.
            if ((from == null || !end.before(from)) && (to == null || !event.getEventStartDate().after(to))) {
                events.add(event);
            }
        }
        Collections.sort(events, (a, b) -> a.getEventStartDate().compareTo(b.getEventStartDate()));

        ArrayList<FeedEntry> entries = new ArrayList<>();
        // Locale.GERMANY produces German month names, such as "März" followed by the year.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.GERMANY);
        String month = null;
        for (EventEntry event : events) {
            String eventMonth = monthFormat.format(event.getEventStartDate());
            // Events are sorted by start, so one header precedes each run of events in the same
            // month.
            if (!eventMonth.equals(month)) {
                month = eventMonth;
                entries.add(new HeaderEntry(mContext, month));
            }
            entries.add(event);
        }
        return entries;
    }

    public EventEntry getEventById(int id) {
        FeedEntry entry = getFeedEntryById(id, false);
        // Null both for an unknown id and for an item that is not an event.
        return entry instanceof EventEntry ? (EventEntry) entry : null;
    }

    /**
     * Events added since the events tab was last opened.
     */
    public int getUnreadEvents() {
        // Counts events from every group. The profile's time is compared with created_at, so it
        // must be given in Unix seconds.
        return (int) count("SELECT COUNT(*) FROM feed_item WHERE type = 4 AND is_private = 0 AND task_id IS NULL AND created_at > ?",
                ProfileManager.getInstance(mContext).getLastOpenedEventView());
    }

    private ArrayList<FeedEntry> queryEntries(String where, String[] whereArgs, String orderBy, int limit) {
        ArrayList<FeedEntry> entries = new ArrayList<>();
        // A limit of -1 means no LIMIT clause. readEntry runs further queries for each row
        // (attachments, user).
        try (Cursor c = getReadableDatabase().query("feed_item", ITEM_COLUMNS, where, whereArgs, null, null, orderBy, limit > -1 ? String.valueOf(limit) : null)) {
            while (c.moveToNext()) {
                entries.add(readEntry(c));
            }
        }
        return entries;
    }

    /**
     * Builds the entry class of the item's type. Tasks and surveys are dated by their end, events
     * by their start, as the sub-headline reads "bis zum" / "am" that date.
     */
    private FeedEntry readEntry(Cursor c) {
        int id = c.getInt(0);
        boolean isPrivate = c.getInt(1) == 1;
        int type = c.getInt(2);

        JSONObject image = null, video = null, document = null, bible = null, main = null;
        // Sorts the attachments into slots by kind; a later attachment of the same kind replaces
        // an earlier one, and any other kind, such as the task, survey or event details, becomes
        // main.
        for (JSONObject attachment : getAttachments(id, isPrivate)) {
            switch (attachment.optString("kind")) {
                case "image": image = attachment; break;
                case "video": video = attachment; break;
                case "document": document = attachment; break;
                case "bible": bible = attachment; break;
                default: main = attachment; break;
            }
        }

        // The default date is created_at, converted from seconds to milliseconds.
        Date date = new Date(c.getLong(7) * 1000);
        // Without an endDate, a task or survey keeps its creation date.
        if (main != null && (type == FeedEntry.Type.TASK || type == FeedEntry.Type.SURVEY) && !main.isNull("endDate")) {
            date = new Date(main.optLong("endDate") * 1000);
        } else if (main != null && type == FeedEntry.Type.EVENT) {
            date = new Date(main.optLong("startDate") * 1000);
        }

        FeedEntry base = new FeedEntry(mContext, id, c.getString(5), date, type, c.getInt(3));
        base.setIsPrivate(isPrivate);
        base.setLink(c.getString(6));
        base.setChangeDate(new Date(c.getLong(8) * 1000));
        // Private entries are the own ones: the author makes their menu show, the headline stays
        // the type's.
        User user = isPrivate ? getUser(ProfileManager.getInstance(mContext).getUserId()) : (c.isNull(9) ? null : getUser(c.getInt(9)));
        if (user != null) {
            base.setUser(user);
            // For a server item outside tasks, surveys and events, the author's nickname becomes
            // the headline.
            if (!isPrivate && type != FeedEntry.Type.TASK && type != FeedEntry.Type.SURVEY && type != FeedEntry.Type.EVENT) {
                base.setHeadline(user.getNickname());
            }
        }
        if (document != null) {
            Document doc = new Document();
            doc.setTitle(optString(document, "title"));
            doc.setLink(optString(document, "url"));
            base.setDocument(doc);
        }

        FeedEntry entry = base;
        switch (type) {
            case FeedEntry.Type.PHOTO:
            case FeedEntry.Type.VIDEO:
            case FeedEntry.Type.CLAIM:
                MediaFeedEntry media = new MediaFeedEntry(mContext, base);
                if (image != null) {
                    media.setImageUrl(optString(image, "url"));
                    media.setImageWidth(image.optInt("width"));
                    media.setImageHeight(image.optInt("height"));
                }
                if (video != null) media.setVideoUrl(optString(video, "url"));
                if (bible != null) {
                    String start = optString(bible, "verseStart");
                    // A missing verseEnd makes the entry a single verse.
                    String end = bible.isNull("verseEnd") ? start : optString(bible, "verseEnd");
                    media.setStartVerse(start);
                    media.setEndVerse(end);
                    media.setClaimText(optString(bible, "text"));
                    // A missing source is built from the verse uids; private entries store one
                    // already.
                    media.setClaimSource(bible.isNull("source") ? verseSource(start, end) : optString(bible, "source"));
                }
                entry = media;
                break;
            case FeedEntry.Type.TASK:
                TaskEntry task = new TaskEntry(mContext, base);
                // The same date as the entry's, which for a task is its end date when one is
                // stored.
                task.setTaskDate(date);
                entry = task;
                break;
            case FeedEntry.Type.SURVEY:
                SurveyEntry survey = new SurveyEntry(mContext, base);
                survey.setSurveyDate(date);
                entry = survey;
                break;
            case FeedEntry.Type.EVENT:
                EventEntry event = new EventEntry(mContext, base);
                if (main != null) {
                    event.setEventId(main.optInt("id"));
                    event.setTitle(optString(main, "title"));
                    event.setLocation(optString(main, "location"));
                    // For events, date was already set to startDate above.
                    event.setEventStartDate(date);
                    event.setEventEndDate(main.isNull("endDate") ? null : new Date(main.optLong("endDate") * 1000));
                    event.setNumberOfParticipants(main.optInt("numberOfParticipants"));
                    event.setMaxNumberOfParticipants(main.optInt("maxNumberOfParticipants"));
                    event.setResponsesDisabled(main.optBoolean("responsesDisabled"));
                    event.setCurrentUserStatus(main.optInt("currentUserStatus"));
                }
                entry = event;
                break;
            default:
                break;
        }
        entry.setHasHtmlBody(type == FeedEntry.Type.TASK || type == FeedEntry.Type.EVENT);
        // Derived from the row alone: a chat_id makes it a chat entry and a task_id a task answer.
        entry.setChatEntry(!c.isNull(4));
        entry.setTaskAnswer(!c.isNull(10));
        // again now that the change date is set: adds "(bearbeitet)" to edited entries
        entry.initHeadlineAndIcon();
        return entry;
    }

    private ArrayList<JSONObject> getAttachments(int itemId, boolean isPrivate) {
        ArrayList<JSONObject> attachments = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("attachment", new String[]{"data"}, "item_id = ? AND is_private = ?",
                args(itemId, isPrivate ? 1 : 0), null, null, "rowid")) {
            while (c.moveToNext()) {
                try {
                    attachments.add(new JSONObject(c.getString(0)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return attachments;
    }

    /**
     * "JHN 3,16", "JHN 3,16-18" or "JHN 3,16-4,2" from two verse uids (the book code is shown
     * as the book's name by the feed).
     */
    private static String verseSource(String verseStart, String verseEnd) {
        String[] start = verseStart.split("\\.");
        // The part after the last "_" of the book uid is the code. Example: "LUT_NT_JHN.3.16"
        // gives "JHN 3,16", and the chapter-only "LUT_NT_JHN.3" gives "JHN 3".
        String source = start[0].substring(start[0].lastIndexOf('_') + 1) + " " + start[1] + (start.length > 2 ? "," + start[2] : "");
        if (verseEnd != null && !verseEnd.equals(verseStart)) {
            String[] end = verseEnd.split("\\.");
            // Within the same chapter only the end verse is added: end "LUT_NT_JHN.3.18" gives
            // "JHN 3,16-18". Another chapter adds chapter and verse: "LUT_NT_JHN.4.2" gives "JHN
            // 3,16-4,2".
            source += "-" + (end[1].equals(start[1]) && end.length > 2 ? end[2] : end[1] + (end.length > 2 ? "," + end[2] : ""));
        }
        return source;
    }

    /*
        Private entries
     */

    public void savePrivateEntry(int type, String text, String link, Bitmap image, String verseStart, String verseEnd, Uri video, Document document) {
        // Creates a new entry: -1 means there is no old entry, so nothing is kept or deleted.
        savePrivateEntry(type, text, link, image, verseStart, verseEnd, video, document, -1, false, false);
    }

    /**
     * Saves a new private entry, or replaces entry oldEntryId. The image (JPEG), video and
     * document are copied into the app's private files; on an edit, media not replaced or deleted
     * and a document whose link is unchanged are kept.
     */
    public void savePrivateEntry(int type, String text, String link, Bitmap image, String verseStart, String verseEnd, Uri video, Document document, int oldEntryId, boolean deletedMedia, boolean deletedDocument) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<JSONObject> oldAttachments = new ArrayList<>();
        JSONObject oldImage = null, oldVideo = null, oldDocument = null;
        // Unix seconds, the unit of created_at and changed_at.
        int now = now();
        int createdAt = now;
        int id;
        if (oldEntryId > -1) {
            id = oldEntryId;
            oldAttachments = getAttachments(id, true);
            for (JSONObject attachment : oldAttachments) {
                switch (attachment.optString("kind")) {
                    case "image": oldImage = attachment; break;
                    case "video": oldVideo = attachment; break;
                    case "document": oldDocument = attachment; break;
                    default: break;
                }
            }
            // An edit keeps the original creation time, so the entry holds its place in the
            // newest-first list.
            String created = stringForQuery("SELECT created_at FROM feed_item WHERE id = ? AND is_private = 1", String.valueOf(id));
            if (created != null) createdAt = Integer.parseInt(created);
        } else {
            // count() returns the MAX + 1 value itself. Example: private ids 1, 2 and 5 give 6,
            // and no private entries give 1. Server ids are not considered, because the key
            // includes is_private.
            id = (int) count("SELECT IFNULL(MAX(id), 0) + 1 FROM feed_item WHERE is_private = 1");
        }

        ArrayList<JSONObject> attachments = new ArrayList<>();
        try {
            if (image != null) {
                // The file name comes from the current milliseconds; the image is written as JPEG
                // at quality 85.
                File file = newPrivateFile(System.currentTimeMillis() + ".jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    image.compress(Bitmap.CompressFormat.JPEG, 85, out);
                }
                attachments.add(new JSONObject().put("kind", "image").put("url", file.getAbsolutePath())
                        .put("width", image.getWidth()).put("height", image.getHeight()));
            } else if (oldImage != null && !deletedMedia) {
                attachments.add(oldImage);
            }
            if (video != null) {
                attachments.add(new JSONObject().put("kind", "video").put("url", copyToPrivateFile(video, System.currentTimeMillis() + ".mp4")));
            } else if (oldVideo != null && !deletedMedia) {
                attachments.add(oldVideo);
            }
            if (document != null && !deletedDocument) {
                // An unchanged link reuses the stored attachment, so the file is not copied again.
                if (oldDocument != null && document.getLink().equals(optString(oldDocument, "url"))) {
                    attachments.add(oldDocument);
                } else {
                    // The slash is replaced so that a title cannot name a subdirectory.
                    String name = System.currentTimeMillis() + "_" + document.getTitle().replace('/', '_');
                    attachments.add(new JSONObject().put("kind", "document").put("title", document.getTitle())
                            .put("url", copyToPrivateFile(Uri.parse(document.getLink()), name)));
                }
            }
            if (verseStart != null) {
                // The verse text and the source are stored with the entry, so readEntry needs no
                // bible lookup later. A null verseEnd removes the key, since org.json put with
                // null removes it, and readEntry then treats the entry as the single verse
                // verseStart.
                attachments.add(new JSONObject().put("kind", "bible").put("verseStart", verseStart).put("verseEnd", verseEnd)
                        .put("text", getUnformattedTextByVerses(verseStart, verseEnd)).put("source", verseSource(verseStart, verseEnd)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // Returns before the database is touched, so the stored entry, if any, is left as it
            // was.
            return;
        }

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("is_private", 1);
        values.put("type", type);
        values.put("text", text);
        values.put("link", link);
        values.put("created_at", createdAt);
        values.put("changed_at", now);
        db.beginTransaction();
        try {
            // The old private attachments are dropped and the row is replaced on the (id,
            // is_private) key, all in one transaction.
            db.delete("attachment", "item_id = ? AND is_private = 1", args(id));
            db.insertWithOnConflict("feed_item", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            for (JSONObject attachment : attachments) {
                insertAttachment(db, id, true, attachment);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Kept old attachments are the very objects taken from oldAttachments, so removeAll drops
        // them and leaves only the replaced or removed ones.
        oldAttachments.removeAll(attachments);
        // Their files are deleted only after the commit. If the transaction throws, this is never
        // reached.
        deleteFiles(oldAttachments);
    }

    private File newPrivateFile(String name) {
        File dir = new File(mContext.getFilesDir(), PRIVATE_FILES);
        // Called on every use; when the directory already exists, mkdirs does nothing.
        dir.mkdirs();
        return new File(dir, name);
    }

    private String copyToPrivateFile(Uri uri, String name) throws IOException {
        File file = newPrivateFile(name);
        try (InputStream in = mContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream can return null, and that case is turned into an IOException, which
            // savePrivateEntry catches before touching the database.
            if (in == null) throw new IOException("cannot read " + uri);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        // Returns the absolute path, which deleteFiles recognises by its leading "/".
        return file.getAbsolutePath();
    }

    private static void deleteFiles(ArrayList<JSONObject> attachments) {
        for (JSONObject attachment : attachments) {
            String url = optString(attachment, "url");
            // Only absolute paths, the copies made for private entries, are deleted; other urls
            // are skipped, and a failed delete is ignored.
            if (url != null && url.startsWith("/")) new File(url).delete();
        }
    }

    /*
        Logout
     */

    public void clearGroupFeedItemsAndAttachments() {
        SQLiteDatabase db = getWritableDatabase();
        // Private entries and their attachments stay.
        db.delete("attachment", "is_private = 0", null);
        db.delete("feed_item", "is_private = 0", null);
    }

    /**
     * Everything but the bible and the server's feed items: groups, chats, members, users and the
     * private entries with their files.
     */
    public void clearAdditionalData() {
        SQLiteDatabase db = getWritableDatabase();
        // All of the own user's rows go too, including the recovery flags.
        for (String table : new String[]{"app_group", "chat", "membership", "app_user"}) {
            db.delete(table, null, null);
        }
        db.delete("attachment", "is_private = 1", null);
        db.delete("feed_item", "is_private = 1", null);
        File[] files = new File(mContext.getFilesDir(), PRIVATE_FILES).listFiles();
        // listFiles gives null when the directory does not exist, and the loop then does nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /*
        Helpers
     */

    private static int now() {
        // Unix seconds as an int, the unit that every date column of these tables holds.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Updates the row with this id, or inserts it when there is none, so columns not in values
     * (last_opened, recovery flags) keep their stored value.
     */
    private static void upsert(SQLiteDatabase db, String table, ContentValues values, int id) {
        // Example: group 3 stored with last_opened 500 gets its new title and keeps 500. For an
        // unknown id 9 the update changes 0 rows, so a row is inserted with id 9 and last_opened
        // at its default 0. The id is added to the caller's values.
        if (db.update(table, values, "id = ?", args(id)) == 0) {
            values.put("id", id);
            db.insert(table, null, values);
        }
    }

    /**
     * The first column of the first row as a number; 0 without rows.
     */
    private long count(String sql, Object... values) {
        // Reused for any query whose first column is an integer, such as a status or MAX + 1. A
        // non-numeric value throws NumberFormatException.
        String result = stringForQuery(sql, args(values));
        return result != null ? Long.parseLong(result) : 0;
    }

    private String stringForQuery(String sql, String... values) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, values)) {
            // Null both for no rows and for SQL NULL; numbers come back as their text.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        }
    }

    /**
     * Every argument is bound as text. Columns declared INTEGER apply their affinity in
     * comparisons, so "7" still matches 7. An int array is flattened in place, and a null value
     * becomes the text "null".
     */
    private static String[] args(Object... values) {
        ArrayList<String> args = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof int[]) {
                for (int v : (int[]) value) args.add(String.valueOf(v));
            } else {
                args.add(String.valueOf(value));
            }
        }
        return args.toArray(new String[0]);
    }

    /**
     * Example: 3 gives "?, ?, ?", and 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i > 0 ? ", ?" : "?");
        }
        return builder.toString();
    }

    /**
     * The value, or null when the key is missing or JSON null.
     */
    private static String optString(JSONObject object, String key) {
        // Plain optString would give "" for a missing key; returning null lets callers store SQL
        // NULL and test for it.
        return object.isNull(key) ? null : object.optString(key);
    }
}
