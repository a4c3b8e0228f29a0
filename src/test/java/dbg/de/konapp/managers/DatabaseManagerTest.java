/*
 * Exercises the DatabaseManager on a Robolectric application context in three scenarios: importing
 * the Bible and its lexicon, storing group feed items parsed from server-style JSON, and saving a
 * private entry with an image. Each test first writes through the manager, or triggers its import,
 * and then checks what its query methods return, so inserts must come before the reads that depend
 * on them. A recursive helper parses each chapter's XML and follows its lemma and loc attributes
 * back into the database. User id and chosen bible are set on ProfileManager before the queries
 * that follow them.
 */
package dbg.de.konapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;


import dbg.de.konapp.models.BibleBookEntry;
import dbg.de.konapp.models.BibleLexiconEntry;
import dbg.de.konapp.models.ChatGroupListItem;
import dbg.de.konapp.models.EventEntry;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.Group;
import dbg.de.konapp.models.HeaderEntry;
import dbg.de.konapp.models.MediaFeedEntry;
import dbg.de.konapp.models.Membership;
import dbg.de.konapp.models.SearchResultEntry;
import dbg.de.konapp.models.Survey;
import dbg.de.konapp.models.SurveyEntry;
import dbg.de.konapp.models.TaskEntry;
import dbg.de.konapp.models.User;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both fields are built anew for each test method, since JUnit creates a fresh test object per
     * test.
     */
    private final DatabaseManager db = DatabaseManager.getInstance(context);

    @Test
    public void updateBibleImportsBooksChaptersSearchAndLexicon() throws Exception {
        // A one-element array lets the lambda set a flag, because captured locals must be
        // effectively final; asserting right after updateBible shows the listener ran before the
        // call returned.
        final boolean[] updated = {false};
        db.setOnBibleUpdatedListener(() -> updated[0] = true);
        db.updateBible();
        assertTrue(updated[0]);

        // The arguments are testament first, then bible code; books are checked by position, so
        // the query's ordering is part of what is tested.
        List<FeedEntry> books = db.getBibleBooksFeedEntriesByTestamentAndBook("NT", "LUT");
        assertEquals("Markus", books.get(0).getHeadline());
        BibleBookEntry john = (BibleBookEntry) books.get(1);
        assertEquals("Johannes", john.getHeadline());
        // Index 1 is the second chapter entry, labelled "3", which matches the chapter list below
        // that has no chapter 2.
        assertEquals("3", john.getVerses().get(1).getLabel());
        assertEquals("LUT_NT_JHN.3", john.getVerses().get(1).getChapterUid());
        assertEquals("[LUT_NT_JHN.1, LUT_NT_JHN.3]", db.getChapterUidsByBookUid("LUT_NT_JHN").toString());
        assertEquals("Johannes", db.getBibleBookNameByChapterUid("LUT_NT_JHN.3"));

        // references as typed into the search
        assertEquals("LUT_AT_GEN", db.getBibleBookUidByNameAndBible("1 Mose", "LUT"));
        // A bare number with no book name resolves to no book uid, so null comes back.
        assertNull(db.getBibleBookUidByNameAndBible("1", "LUT"));
        assertTrue(db.isExistingVerse("LUT_NT_JHN.3.16"));
        assertFalse(db.isExistingChapter("LUT_NT_JHN.2"));

        // Exactly one verse matches in BB, and it is identified by its verse uid.
        ArrayList<FeedEntry> hits = db.getBibleSearchResultsByBookAndSearchTerm("BB", "WIESE", 1001);
        assertEquals(1, hits.size());
        assertEquals("BB_AT_PSA.23.2", ((SearchResultEntry) hits.get(0)).getVerseUid());
        // With a null end verse only the start verse's text is returned; with a range, the verses'
        // texts come back as one string, as the expected text for verses 2 and 3 shows.
        assertEquals("Gott ist mein Hirte. Ich habe alles, was ich brauche.", db.getUnformattedTextByVerses("BB_AT_PSA.23.1", null));
        assertEquals("Von Anfang an war es bei Gott. Alles ist durch dieses Wort entstanden; nichts, was geworden ist, ist ohne es geworden.",
                db.getUnformattedTextByVerses("LUT_NT_JHN.1.2", "LUT_NT_JHN.1.3"));

        // An empty filter returns the whole lexicon grouped under letter headers, so element 0 is
        // a header and element 1 the first real entry.
        List<FeedEntry> lexicon = db.getLexiconEntries("");
        assertEquals(FeedEntry.Type.BIBLE_LEXICON_HEADER, lexicon.get(0).getType());
        assertEquals("G", ((HeaderEntry) lexicon.get(0)).getHeaderTitle());
        assertEquals("Geist Gottes", lexicon.get(1).getHeadline());
        assertEquals(4, db.getLexiconEntries("gottes").size());
        // The stored XML keeps a literal backslash followed by n and spaces, not a real line
        // break.
        assertTrue(db.getSmallLexiconEntryByLinkName("Hirte").getXmlData().startsWith("<para style=\"p\">\\n     "));

        // every chapter parses as the verse dialog reads it, and its words and references lead
        // to lexicon entries and chapters that exist
        for (String bible : new String[]{"LUT", "BB"}) {
            // The profile's bible is switched to match the bible whose books are walked.
            ProfileManager.getInstance(context).setBibleBook(bible);
            for (String testament : new String[]{"AT", "NT"}) {
                for (FeedEntry book : db.getBibleBooksFeedEntriesByTestamentAndBook(testament, bible)) {
                    String chapterUid = ((BibleBookEntry) book).getVerses().get(0).getChapterUid();
                    // The book uid is the part of a chapter uid before the first dot, e.g.
                    // "LUT_NT_JHN.3" gives "LUT_NT_JHN".
                    for (String uid : db.getChapterUidsByBookUid(chapterUid.split("\\.")[0])) {
                        // The verses of one chapter are joined into a single string and checked as
                        // one XML fragment.
                        assertChapterLinksResolve(String.join("", db.getBibleXmlVersesByChapterUid(uid)));
                    }
                }
            }
        }
    }

    /**
     * Fails the test unless every top-level element has a style attribute and text occurs only
     * inside elements. Each lemma must name an existing lexicon entry, whose own XML is then
     * checked the same way, and each loc must map to an existing chapter.
     */
    private void assertChapterLinksResolve(String xml) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        // Counts open elements; zero means the parser is between top-level paragraphs.
        int depth = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                assertTrue(xml, depth > 0 || parser.getAttributeValue(null, "style") != null);
                String lemma = parser.getAttributeValue(null, "lemma");
                if (lemma != null) {
                    BibleLexiconEntry entry = db.getLexiconEntryByLinkName(lemma);
                    assertNotNull(lemma, entry);
                    assertChapterLinksResolve(entry.getXmlData());
                }
                String loc = parser.getAttributeValue(null, "loc");
                // A loc holds a verse code, so it is turned into a chapter uid before the
                // existence check.
                if (loc != null) assertTrue(loc, db.isExistingChapter(db.getChapterUidByVerseCode(loc)));
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                // Any text event outside an element fails, with the whole fragment in the message.
                assertTrue("text between paragraphs: " + xml, depth > 0);
            }
        }
    }

    @Test
    public void feedItemsFromServerJsonBecomeEntriesAndUnreadCounts() throws Exception {
        // User id 1 matches the member added below and the author of item 20, so item 20 is the
        // user's own entry.
        ProfileManager.getInstance(context).setUserId(1);
        Group group = new Group(10, "Konfis", null, 3, 0, 0);
        db.insertOrUpdateGroup(group);
        User me = new User();
        me.setId(1);
        me.setNickname("Anna");
        Membership membership = new Membership();
        membership.setGroupId(10);
        membership.setUser(me);
        membership.setStatus(1);
        membership.setRole(0);
        db.insertOrUpdateMembership(membership);

        // The JSON uses single quotes, which org.json's parser accepts.
        String manager = "{'id':2,'nickname':'Pfarrerin','image':null,'chatsFetchedTimestamp':0}";
        String anna = "{'id':1,'nickname':'Anna','image':null}";
        // Six items with types 1, 2, 7, 3, 5 and 4, created 100 apart from 1000 to 1600.
        db.insertOrReplaceFeedItemsAndAttachments(new JSONArray("["
                + item(20, 1, 1000, anna, "{'id':201,'kind':'document','title':'Plan.pdf','url':'http://h/files/1/Plan.pdf'}")
                + "," + item(21, 2, 1100, manager, "{'id':211,'kind':'image','url':'http://h/files/2/a.png','width':640,'height':480}")
                + "," + item(22, 7, 1200, manager, "{'id':221,'kind':'bible','verseStart':'LUT_NT_JHN.3.16','text':'Denn so sehr','source':'JHN 3,16'}")
                + "," + item(23, 3, 1300, manager, "{'id':231,'kind':'task','endDate':5000,'answers':["
                    + "{'id':24,'taskId':23,'type':1,'groupId':10,'chatId':null,'text':'Meine Antwort','link':null,'createdAt':1400,'changedAt':1400,'user':" + anna + ",'attachments':[]}]}")
                + "," + item(25, 5, 1500, manager, "{'id':251,'kind':'survey','endDate':6000,'votedByMe':false,'options':[{'id':252,'text':'Ja','voteCount':2},{'id':253,'text':'Nein','voteCount':1}]}")
                + "," + item(26, 4, 1600, manager, "{'id':261,'kind':'event','title':'Freizeit','startDate':7000,'endDate':null,'location':null,"
                    + "'maxNumberOfParticipants':0,'responsesDisabled':false,'numberOfParticipants':4,'currentUserStatus':1}")
                + "]"));

        // newest first, one class per type; events and answers stay out of the group feed
        ArrayList<FeedEntry> feed = db.getGroupFeedEntries(10);
        // Five of the six items show: the type 4 event is left out, and answer 24 arrives only
        // inside the task's attachment. Newest first gives survey 1500, task 1300, bible 1200,
        // image 1100, document 1000.
        assertEquals(5, feed.size());
        assertTrue(feed.get(0) instanceof SurveyEntry);
        assertTrue(feed.get(1) instanceof TaskEntry);
        MediaFeedEntry bible = (MediaFeedEntry) feed.get(2);
        assertEquals("LUT_NT_JHN.3.16", bible.getEndVerse());
        assertEquals("JHN 3,16", bible.getClaimSource());
        assertEquals("Pfarrerin", bible.getHeadline());
        assertEquals(640, ((MediaFeedEntry) feed.get(3)).getImageWidth());
        assertEquals("Plan.pdf", feed.get(4).getDocument().getTitle());
        // A plain document item maps to the base FeedEntry class rather than a subclass.
        assertEquals(FeedEntry.class, feed.get(4).getClass());
        // Types 2 and 7 select the image and the bible item, so two entries.
        assertEquals(2, db.getGroupFeedEntriesByType(new int[]{2, 7}, 10, -1).size());

        assertTrue(db.taskIsAnswered(23));
        assertTrue(db.getAnswersByTaskId(23).get(0).isTaskAnswer());
        assertEquals(23, db.getTaskByAnswerId(24).getId());
        Survey survey = db.getSurveyById(25);
        // The sum adds the option counts: 2 + 1 = 3.
        assertEquals(3, survey.getVotesSum());
        EventEntry event = db.getEventById(26);
        assertEquals(261, event.getEventId());
        // The element at index 1 of the event list is the type 4 item.
        assertEquals(4, db.getEvents(10, null, null).get(1).getType());

        // others' entries since the group was last opened; the own one does not count
        ChatGroupListItem item = db.getChatGroupList().get(0);
        // The count of 4 is read before the group has been opened; the last message shows a survey
        // label, not the item's text.
        assertEquals(4, item.getNotificationCount());
        assertEquals("Umfrage", item.getLastMessage());
        // Opening the group resets its unread count, so the next read gives 0.
        db.openedGroup(10);
        assertEquals(0, db.getChatGroupList().get(0).getNotificationCount());

        // Deleting the group also removes its feed items and the task's answers.
        db.deleteGroup(10);
        assertTrue(db.getGroupFeedEntries(10).isEmpty());
        assertTrue(db.getAnswersByTaskId(23).isEmpty());
    }

    @Test
    public void privateEntryKeepsItsImageAsAppPrivateFileUntilDeleted() {
        // The Bible is imported first because the entry's claim text is read from the verse range.
        db.updateBible();
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        db.savePrivateEntry(7, "Notiz", null, image, "LUT_NT_JHN.1.2", "LUT_NT_JHN.1.3", null, null);

        MediaFeedEntry entry = (MediaFeedEntry) db.getPrivateFeedEntries().get(0);
        File file = new File(entry.getImageUrl());
        assertTrue(file.exists());
        // The image is written as a file under the app's files directory, and the entry stores
        // that path as its image URL.
        assertTrue(file.getAbsolutePath().startsWith(context.getFilesDir().getAbsolutePath()));
        assertEquals(40, entry.getImageWidth());
        // The source is built from book code, chapter and verse span: JHN 1,2-3.
        assertEquals("JHN 1,2-3", entry.getClaimSource());
        assertTrue(entry.getClaimText().startsWith("Von Anfang an war es bei Gott."));

        // an edit without new media keeps the file; removing the media deletes it
        db.savePrivateEntry(2, "Notiz neu", null, null, null, null, null, null, entry.getId(), false, false);
        assertEquals(file.getAbsolutePath(), db.getFeedEntryById(entry.getId(), true).getImageUrl());
        // With the first flag true the media is removed and its file deleted from disk.
        db.savePrivateEntry(1, "Notiz neu", null, null, null, null, null, null, entry.getId(), true, false);
        assertFalse(file.exists());
        db.deleteFeedEntry(entry.getId(), true);
        assertTrue(db.getPrivateFeedEntries().isEmpty());
    }

    /**
     * Builds one feed item as JSON for group 10 with text "Eintrag <id>", changedAt equal to
     * createdAt and a single attachment.
     */
    private static String item(int id, int type, int createdAt, String user, String attachment) {
        return "{'id':" + id + ",'type':" + type + ",'groupId':10,'chatId':null,'text':'Eintrag " + id + "','link':null,"
                + "'createdAt':" + createdAt + ",'changedAt':" + createdAt + ",'user':" + user + ",'attachments':[" + attachment + "]}";
    }
}
