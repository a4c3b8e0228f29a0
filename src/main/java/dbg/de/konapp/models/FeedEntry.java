/*
 * Models one row of a feed list and serves as the base for the typed entries in this package: an
 * int code from the nested Type class picks the kind, and Type, getDefaultIcon and
 * initHeadlineAndIcon turn that code into a default German headline, a sub headline built from a
 * prefix and the formatted date, and a drawable. The constructors that take an id and date call
 * initHeadlineAndIcon at their end, so type and date must be set before it runs. Anything set
 * afterwards, such as the change date or user, only affects later calls. Subclasses set their own
 * type after the base constructor has set SIMPLE.
 */
package dbg.de.konapp.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import dbg.de.konapp.R;

import java.util.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedEntry {

    /**
     * Resolves the drawables in getDefaultIcon and the time suffix string resource in
     * initHeadlineAndIcon; it is not part of equals or hashCode.
     */
    private Context context;

    private Drawable icon;
    private String headline;
    private String subHeadline;
    private String body;
    private String link;
    private Document document;
    private Date date;
    private Date changeDate;
    private int type;
    private boolean isPrivate = false;
    private String headerTitle;
    private User user;
    private Boolean isTaskAnswer;
    private int groupId;
    /**
     * Stays -1 until setId is called, so entries built without an id all share this value in
     * equals.
     */
    private int id = -1;
    private boolean isChatEntry = false;
    /**
     * Set only through the two-argument setBody or setHasHtmlBody, and left out of equals and
     * hashCode.
     */
    private boolean hasHtmlBody;

    /**
     * The German locale spells the month out and the hour is unpadded; each instance owns its own
     * formatter.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy, H:mm", Locale.GERMANY);

    /**
     * Starts every entry as SIMPLE with isTaskAnswer false; subclasses and the other constructors
     * overwrite the type afterwards.
     */
    public FeedEntry(Context context) {

        this.context = context;
        isTaskAnswer = false;
        setType(Type.SIMPLE);
    }

    /**
     * Assigns headline and sub headline directly, so unlike setSubHeadline the sub headline is not
     * trimmed and null is accepted; no icon is set here.
     */
    public FeedEntry(Context context, String headline, String subHeadline, String body, int type) {

        this(context);
        this.headline = headline;
        this.subHeadline = subHeadline;
        this.body = body;
        this.type = type;
    }

    public FeedEntry(Context context, String headline, String subHeadline, String body, int type, String link) {

        this(context, headline, subHeadline, body, type);
        this.link = link;
    }

    /**
     * setType must come before initHeadlineAndIcon because headline, prefix and icon all depend on
     * it, and the date must be non-null because it is formatted there.
     */
    public FeedEntry(Context context, int id, String body, Date date, int type) {

        this(context);

        setId(id);
        setBody(body);
        setDate(date);
        setType(type);
        initHeadlineAndIcon();
    }

    /**
     * Same as the constructor above plus the group id, which is stored before initHeadlineAndIcon
     * even though that method does not read it.
     */
    public FeedEntry(Context context, int id, String body, Date date, int type, int groupId) {

        this(context);

        setId(id);
        setBody(body);
        setDate(date);
        setType(type);
        setGroupId(groupId);
        initHeadlineAndIcon();
    }

    /**
     * Copies another entry as the given type, the way MediaFeedEntry copies one: the user and
     * headline only when the source has a user. Used by TaskEntry, SurveyEntry and EventEntry.
     */
    protected FeedEntry(Context context, FeedEntry entry, int type) {

        // Delegating here runs initHeadlineAndIcon with the new type while change date and user
        // are still unset, so no edited suffix is added now and the headline starts as the type
        // default.
        this(context, entry.getId(), entry.getBody(), entry.getDate(), type, entry.getGroupId());
        setChangeDate(entry.getChangeDate());
        setIsPrivate(entry.isPrivate());
        setLink(entry.getLink());
        setDocument(entry.getDocument());

        // Without a source user the type default headline from initHeadlineAndIcon is kept instead
        // of the source's headline.
        if (entry.getUser() != null) {
            setUser(entry.getUser());
            setHeadline(entry.getHeadline());
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a base FeedEntry or an
        // entry of another subclass, even with identical base fields.
        if (o == null || getClass() != o.getClass()) return false;
        FeedEntry entry = (FeedEntry) o;
        // Only fields declared here are compared; context, hasHtmlBody and dateFormat are left
        // out, and fields added by subclasses are not checked.
        return type == entry.type &&
                isPrivate == entry.isPrivate &&
                groupId == entry.groupId &&
                id == entry.id &&
                isChatEntry == entry.isChatEntry &&
                Objects.equals(headline, entry.headline) &&
                Objects.equals(subHeadline, entry.subHeadline) &&
                Objects.equals(body, entry.body) &&
                Objects.equals(link, entry.link) &&
                Objects.equals(document, entry.document) &&
                Objects.equals(date, entry.date) &&
                Objects.equals(changeDate, entry.changeDate) &&
                Objects.equals(icon, entry.icon) &&
                Objects.equals(headerTitle, entry.headerTitle) &&
                Objects.equals(user, entry.user) &&
                Objects.equals(isTaskAnswer, entry.isTaskAnswer);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal entries get equal hashes.
        return Objects.hash(headline, subHeadline, body, link, document, date, changeDate, type, isPrivate, icon, headerTitle, user, isTaskAnswer, groupId, id, isChatEntry);
    }

    public Context getContext() {
        return context;
    }

    public String getHeadline() {
        return headline;
    }

    /**
     * Works only when the runtime class matches the type: an entry typed SURVEY or TASK that is
     * not a SurveyEntry or TaskEntry throws ClassCastException. Every other type returns null.
     */
    public Date getSecondaryDate() {
        if (getType() == Type.SURVEY)
            return ((SurveyEntry) this).getSurveyDate();
        else if (getType() == Type.TASK)
            return ((TaskEntry) this).getTaskDate();
        else
            return null;
    }

    public void initHeadlineAndIcon() {

        // An entry with a user keeps whatever headline is already set; others get the type's
        // German default, e.g. TASK gives "Aufgabe".
        if (getUser() == null)
            setHeadline(Type.getHeadline(getType()));

        // Joins prefix and formatted date with a space and appends the time suffix resource, so a
        // TASK yields "bis zum " followed by the date and suffix. For CLAIM the prefix is empty,
        // leaving a leading space that setSubHeadline trims away.
        setSubHeadline(String.format("%s %s" + getContext().getString(R.string.suffix_time),
                Type.getSubHeadlineStart(getType()),
                dateFormat.format(getDate())));

        setIcon(getDefaultIcon());

        // add "bearbeitet" to the sub headline if entry was edited
        if (getChangeDate() != null && (getType() == Type.SIMPLE || getType() == Type.PHOTO ||
                getType() == Type.VIDEO || getType() == Type.CLAIM) && getDate().before(getChangeDate())) {
            setSubHeadline(getSubHeadline() + " (bearbeitet)");
        }
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getSubHeadline() {
        return subHeadline;
    }

    public void setSubHeadline(String subHeadline) {
        // Trimming removes the leading space left by an empty prefix; a null argument throws
        // NullPointerException.
        this.subHeadline = subHeadline.trim();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Keeps body and HTML flag in step; the one-argument setBody leaves the flag as it was.
     */
    public void setBody(String body, boolean hasHtml) {
        this.body = body;
        setHasHtmlBody(hasHtml);
    }

    public boolean hasHtmlBody() {
        return hasHtmlBody;
    }

    public void setHasHtmlBody(boolean hasHtmlBody) {
        this.hasHtmlBody = hasHtmlBody;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * Protected so subclasses can override it; PHOTO, VIDEO, TASK, EVENT, SURVEY and CLAIM each
     * map to their own icon, and every other type, the Bible types included, falls back to the
     * edit icon.
     */
    protected Drawable getDefaultIcon() {

        switch (getType()) {
            case Type.PHOTO:
                return context.getDrawable(R.drawable.ic_image_24dp);
            case Type.VIDEO:
                return context.getDrawable(R.drawable.ic_video_24dp);
            case Type.TASK:
                return context.getDrawable(R.drawable.ic_check_24dp);
            case Type.EVENT:
                return context.getDrawable(R.drawable.ic_calendar_24dp);
            case Type.SURVEY:
                return context.getDrawable(R.drawable.ic_bar_chart_24dp);
            case Type.CLAIM:
                return context.getDrawable(R.drawable.ic_book_24dp);
            case Type.SIMPLE:
            default:
                return context.getDrawable(R.drawable.ic_edit_24dp);
        }
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Boxed, so it holds null only if setTaskAnswer is given null; the constructor starts it at
     * false.
     */
    public Boolean isTaskAnswer() {
        return isTaskAnswer;
    }

    public void setTaskAnswer(Boolean taskAnswer) {
        isTaskAnswer = taskAnswer;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public boolean isChatEntry() {
        return isChatEntry;
    }

    public void setChatEntry(boolean chatEntry) {
        isChatEntry = chatEntry;
    }

    /**
     * Returns null here; MediaFeedEntry overrides it with its stored URL.
     */
    public String getImageUrl() {
        return null;
    }

    /**
     * Kind codes stored in the type field, running consecutively from 0 to 23; only PHOTO, TASK,
     * EVENT, SURVEY, VIDEO and CLAIM get their own headline and prefix, and every other code falls
     * back to the defaults.
     */
    public static class Type {
        public static final int START = 0;
        public static final int SIMPLE = 1;
        public static final int PHOTO = 2;
        public static final int TASK = 3;
        public static final int EVENT = 4;
        public static final int SURVEY = 5;
        public static final int VIDEO = 6;
        public static final int CLAIM = 7;
        public static final int LEARNING_CONTENT = 8;
        public static final int LINK = 9;
        public static final int DOCUMENT = 10;
        public static final int HEADER = 11;
        public static final int LEARNING_CONTENT_START = 12;
        public static final int FILTER = 13;
        public static final int BIBLE_START = 14;
        public static final int BIBLE_BOOK = 15;
        public static final int BIBLE_LEXICON_START = 16;
        public static final int BIBLE_LEXICON_HEADER = 17;
        public static final int BIBLE_LEXICON_ENTRY = 18;
        public static final int BIBLE_REFERENCE_START = 19;
        public static final int BIBLE_BOOKMARK = 20;
        public static final int BIBLE_SEARCH_START = 21;
        public static final int BIBLE_SEARCH_ENTRY = 22;
        public static final int SETTINGS = 23;

        /**
         * Returns a German singular label; any code not listed, SIMPLE included, yields "Eintrag".
         */
        public static String getHeadline(int type) {
            if (type == TASK) {
                return "Aufgabe";
            } else if (type == EVENT) {
                return "Termin";
            } else if (type == PHOTO) {
                return "Foto";
            } else if (type == VIDEO) {
                return "Video";
            } else if (type == SURVEY) {
                return "Umfrage";
            } else if (type == CLAIM) {
                return "Bibeltext";
            } else {
                return "Eintrag";
            }
        }

        /**
         * Word placed before the date: "bis zum" for TASK and SURVEY, "am" for EVENT, empty for
         * CLAIM, and "vom" for all others.
         */
        public static String getSubHeadlineStart(int type) {

            if (type == TASK) {
                return "bis zum";
            } else if (type == EVENT) {
                return "am";
            } else if (type == PHOTO) {
                return "vom";
            } else if (type == VIDEO) {
                return "vom";
            } else if (type == SURVEY) {
                return "bis zum";
            } else if (type == CLAIM) {
                return "";
            } else {
                return "vom";
            }
        }
    }
}
