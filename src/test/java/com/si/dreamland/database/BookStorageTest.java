/*
 * Feeds JSON book content through BookContentLoader.parseBook into a DatabaseManager on the
 * Robolectric application. It reads the data back through the page, topic, element, book and stat
 * services. setUp installs a new manager in AppSettings and a new book before each test; the
 * loader and the services reach the database through AppSettings, so they share it. content wraps
 * one page built from PAGE, whose elements slot holds ELEMENTS or nothing, and turns every single
 * quote into a double quote. Each service is opened before use and closed afterwards.
 */
package com.si.dreamland.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.Stat;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementExpression;
import com.si.dreamland.dataobjects.pageelements.PageElementGrammar;
import com.si.dreamland.dataobjects.pageelements.PageElementInformatics;
import com.si.dreamland.dataobjects.pageelements.PageElementInsertWord;
import com.si.dreamland.dataobjects.pageelements.PageElementMatchPair;
import com.si.dreamland.dataobjects.pageelements.PageElementMath;
import com.si.dreamland.dataobjects.pageelements.PageElementMathSequence;
import com.si.dreamland.dataobjects.pageelements.PageElementReading;
import com.si.dreamland.dataobjects.pageelements.PageElementSentence;
import com.si.dreamland.dataobjects.pageelements.PageElementTestsSequence;
import com.si.dreamland.dataobjects.pageelements.PageElementVideoQuest;
import com.si.dreamland.network.BookContentLoader;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * The SQLite store as the sync and the scanner use it: books, parsed contents and stats.
 */
@RunWith(RobolectricTestRunner.class)
public class BookStorageTest {

    /**
     * The one %s sits inside the elements array. String.format fills it with ELEMENTS, or with an
     * empty string for a page that has no elements.
     */
    private static final String PAGE = "{'page_number':6,'page_code':'99031600200010006','video':'https://youtu.be/pagevid',"
            + "'audio_start':'000010','audio_end':'000012500','elements':[%s]}";
    /**
     * Thirteen elements, ids 1 to 13 in order, each with a different type_id. Type 21 ("Hidden")
     * is parsed but not given back, so twelve come back, matching the classes array position by
     * position.
     */
    private static final String ELEMENTS =
            "{'id':1,'type_id':1,'name':'cat','desc':'cat=kot=[kaet]','YouTube':'https://www.youtube.com/watch?v=catvid'},"
            + "{'id':2,'type_id':3,'name':'Mail','inform_name':'Plan','inform_url':'A plan','inform_fileId':7},"
            + "{'id':3,'type_id':5,'name':'Read','timer_type':1,'timer_1star':40,'timer_2star':60,'timer_3star':80},"
            + "{'id':4,'type_id':6,'name':'2+2','layout_type':2,'results':[{'number':'1','correct':1,'test_text':'4'}]},"
            + "{'id':5,'type_id':8,'name':'Sentence','sentence':[{'word':'I'},{'word':'go'}]},"
            + "{'id':6,'type_id':9,'name':'Insert','text':'I () home','words':['go','went']},"
            + "{'id':7,'type_id':10,'name':'True','expr':[{'text':'2+2=4','is_correct':true}]},"
            + "{'id':8,'type_id':13,'name':'Pictures','mode':1,'items':[{'word':'cat','img':'http://img/cat.png'}]},"
            + "{'id':9,'type_id':17,'name':'Grammar','gramm':[{'class_name':'A'},{'class_name':'B'},{'class_name':'C'},{'class_name':'D'}]},"
            + "{'id':10,'type_id':20,'name':'Tests','tests':[{'position':1,'question':'Q?','answers':[]}]},"
            + "{'id':11,'type_id':21,'name':'Hidden'},"
            + "{'id':12,'type_id':24,'name':'Input','tests':[{'position':0,'ask_after':2,'sub_tests':[{'order':1,'question':'5+5?','answer':'10'}]}]},"
            + "{'id':13,'type_id':25,'name':'Quest','YouTube':'https://youtu.be/quest','hints':[{'from':1000,'to':3000,'word':'cat'}]}";

    /**
     * Replaced in setUp for each test. The loader writes language, app type and stats count into
     * it, and the book test saves and updates it.
     */
    private BookDescription mBook;

    @Before
    public void setUp() {
        // Installed in AppSettings because the loader and every service below reach the database
        // only through it.
        AppSettings.setDatabaseManager(new DatabaseManager(RuntimeEnvironment.getApplication()));
        mBook = new BookDescription("990316002", "Demo", "bookvid", 1);
    }

    private static String content(String status, String page) {
        // status is spliced in unquoted, so it stays a JSON number. Every single quote becomes a
        // double quote, so no text in PAGE or ELEMENTS may contain an apostrophe.
        return ("{'status':" + status + ",'update':'2020-01-02 03:04:05','lang':'en','app_type':4,'stats_entries':10,"
                + "'topics':[{'topic_num':1,'topic_name':'Animals','audio_url':'https://soundcloud.com/u/t','pages':[" + page + "]}]}")
                .replace('\'', '"');
    }

    private boolean parse(String json) {
        // A new loader on mBook for each call; the text is parsed as UTF-8 bytes, and parseBook's
        // boolean is returned unchanged.
        BookContentLoader loader = new BookContentLoader(mBook, RuntimeEnvironment.getApplication(), false);
        return loader.parseBook(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    private List<PageElementBase> storedElements() throws Exception {
        // Page 6 of topic 1 of mBook. The service is closed in finally, even when the query
        // throws.
        PageElementsService elements = AppSettings.getDatabaseManager().getPageElementsService();
        elements.open();
        try {
            return elements.getElementsByPageAndTopic(6, 1, mBook.getBookId());
        } finally {
            elements.close();
        }
    }

    @Test
    public void contentIsStoredAndReadBackAsTheElementClassOfEachType() throws Exception {
        BookContentLoader loader = new BookContentLoader(mBook, RuntimeEnvironment.getApplication(), false);
        String json = content("200", String.format(PAGE, ELEMENTS));
        assertTrue(loader.parseBook(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
        // The update field is expected as the same date SERVER_DATE_TIME parses from that text,
        // and the book-level fields are copied onto mBook.
        assertEquals(Constants.SERVER_DATE_TIME.parse("2020-01-02 03:04:05"), loader.getLastUpdate());
        assertEquals("en", mBook.getLanguage());
        assertEquals(4, mBook.getBookAppType());
        assertEquals(10, mBook.getStatsEntries());

        DatabaseManager db = AppSettings.getDatabaseManager();
        PagesService pages = db.getPagesService();
        pages.open();
        TopicPage page = pages.getPageByQR("99031600200010006");
        pages.close();
        assertEquals(6, page.getPageNumber());
        assertEquals("pagevid", page.getVideoUrl());
        assertEquals(10000, page.getAudioStart());
        assertEquals(12500, page.getAudioStop());
        TopicsService topics = db.getTopicsService();
        topics.open();
        // The topic is looked up by number 1 and book 1, the last argument given to mBook's
        // constructor.
        assertEquals("Animals", topics.getTopicByNumberAndBook(1, 1).getTopicName());
        topics.close();

        List<PageElementBase> elements = storedElements();
        Class<?>[] classes = {PageElementBase.class, PageElementInformatics.class, PageElementReading.class,
                PageElementMath.class, PageElementSentence.class, PageElementInsertWord.class,
                PageElementExpression.class, PageElementMatchPair.class, PageElementGrammar.class,
                PageElementMathSequence.class, PageElementTestsSequence.class, PageElementVideoQuest.class};
        assertEquals(classes.length, elements.size()); // type 21 is not given back
        for (int i = 0; i < classes.length; i++) {
            assertEquals(classes[i], elements.get(i).getClass());
            // Each element is checked to be non-empty, and its toString is the failure message, so
            // a bad row shows its content.
            assertFalse(elements.get(i).toString(), elements.get(i).isEmpty());
        }
        // The desc text is kept as it is. The video id comes out of each URL form: the watch URL's
        // v parameter gives "catvid", and the short youtu.be form gives "quest" for the last
        // element.
        assertEquals("cat=kot=[kaet]", elements.get(0).getWords());
        assertEquals("catvid", elements.get(0).getVideoUrl());
        assertEquals(7, ((PageElementInformatics) elements.get(1)).getInformationFileId());
        assertEquals(PageElementReading.TestType.TEST_WORDS_COUNT, ((PageElementReading) elements.get(2)).getTestType());
        // Index 1 gives 60, which is timer_2star of the 40/60/80 thresholds given.
        assertEquals(60, ((PageElementReading) elements.get(2)).getWordThreshold(1));
        assertEquals(PageElementMath.LayoutType.GRID, ((PageElementMath) elements.get(3)).getLayoutType());
        assertEquals("go", ((PageElementSentence) elements.get(4)).getSentence()[1]);
        assertEquals("Pictures", elements.get(7).getName());
        assertEquals("quest", elements.get(11).getVideoUrl());
    }

    @Test
    public void aFailedContentParseLeavesTheBooksOldRows() throws Exception {
        // The first parse stores twelve elements, which the two failed parses must leave
        // untouched.
        assertTrue(parse(content("200", String.format(PAGE, ELEMENTS))));

        // a page position must have at least six digits: the whole book is rolled back
        assertFalse(parse(content("200", String.format(PAGE, "").replace("000010", "12"))));
        // Still twelve, so none of the bad parse's writes stayed.
        assertEquals(12, storedElements().size());

        // a status other than 200 fails before the topics are touched
        assertFalse(parse(content("500", String.format(PAGE, ""))));
        assertEquals(12, storedElements().size());

        // a good content replaces the old one
        assertTrue(parse(content("200", String.format(PAGE, ""))));
        // The page now has no elements, so the old twelve were removed, not merged.
        assertEquals(0, storedElements().size());
    }

    @Test
    public void booksAreStoredUpdatedAndRemovedWithTheirContent() throws Exception {
        // Content is parsed first, so removeBookContent later has rows to delete.
        assertTrue(parse(content("200", String.format(PAGE, ELEMENTS))));
        BooksService books = AppSettings.getDatabaseManager().getBooksService();
        books.open();
        mBook.setLastUpdate(new Date(0));
        mBook.setUpdatedOnServer(Constants.SERVER_DATE_TIME.parse("2020-01-02 03:04:05"));
        // saveBook must return a positive row id. A second book is also stored, so one remains
        // after the first is removed.
        assertTrue(books.saveBook(mBook) > 0);
        books.saveBook(new BookDescription("9920240052", "Other", "othervid", 2));

        BookDescription stored = books.getBookByQR("990316002");
        assertEquals(mBook, stored);
        assertEquals("en", stored.getLanguage());
        // Server update time must survive the round trip along with the language.
        assertEquals(mBook.getUpdatedOnServer(), stored.getUpdatedOnServer());

        mBook.setName("Demo 2");
        mBook.setLastUpdate(mBook.getUpdatedOnServer());
        books.updateBook(mBook);
        assertEquals("Demo 2", books.getBookByQR("990316002").getName());
        // The new last update, set to the server time, must be what is read back.
        assertEquals(mBook.getUpdatedOnServer(), books.getBookByQR("990316002").getLastUpdate());

        // removeBook drops the book's row, and removeBookContent drops its parsed content, so the
        // element query afterwards finds nothing.
        books.removeBook(mBook);
        AppSettings.getDatabaseManager().removeBookContent(mBook);
        assertNull(books.getBookByQR("990316002"));
        assertEquals(1, books.getAllBooks().size());
        books.close();
        assertEquals(0, storedElements().size());
    }

    @Test
    public void statsAreFoundPerExerciseAndDeleted() {
        PageElementBase element = new PageElementBase(4, "2+2", null);
        element.setBookId(1);
        element.setTopicNumber(1);
        element.setPageNumber(6);
        StatService stats = AppSettings.getDatabaseManager().getStatService();
        stats.open();
        for (int inside = 0; inside < 2; inside++) {
            // Two records for the same element: inside ids 0 and 1, whose results are also 0 and
            // 1.
            Stat stat = new Stat(new Date(1000), inside, element);
            stat.setInsidePageElementId(inside);
            stat.setPageQr("99031600200010006");
            assertTrue(stats.createStatRecord(stat) > 0);
        }

        // The key has a different date and result 0, yet it finds the record with result 1, so the
        // lookup matches on element and inside id, not on date or result.
        Stat key = new Stat(new Date(), 0, element);
        key.setInsidePageElementId(1);
        List<Stat> found = stats.findStatRecords(key);
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).getResult());
        assertEquals("99031600200010006", found.get(0).getPageQr());
        assertEquals(new Date(1000), found.get(0).getDate());
        assertEquals(2, stats.getAllStatsForBook(1).size());

        // Deleting by local id removes only that record; the other still comes back with its date.
        stats.deleteStat(found.get(0).getLocalDbId());
        assertEquals(0, stats.findStatRecords(key).size());
        assertEquals(1, stats.getAllStatsForBook(1).size());
        assertNotNull(stats.getAllStatsForBook(1).get(0).getDate());
        stats.close();
    }
}
