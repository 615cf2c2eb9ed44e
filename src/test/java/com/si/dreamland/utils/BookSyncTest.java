/*
 * Runs full book syncs through BooksManager against a local book server and checks what lands in
 * the database: the books, each one's last-update date, its pages and elements, and ads. setUp
 * reports Wi-Fi to SINetworkReachability, sets the server URL, enables each app type but ALL and
 * installs a fresh DatabaseManager. Each test calls sync(), which starts one sync and blocks until
 * a listener callback arrives. Tests that rewrite served files get their own server on a temporary
 * copy via serveCopy; stopServers stops those. Helpers read back stored books and pages and the
 * served JSON for comparison.
 */
package com.si.dreamland.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quarevel.bookshelf.Host;
import com.si.dreamland.database.AdsService;
import com.si.dreamland.database.BooksService;
import com.si.dreamland.database.DatabaseManager;
import com.si.dreamland.database.PageElementsService;
import com.si.dreamland.database.PagesService;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.utils.SINetworkReachability;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bookserver.BookServer;

/**
 * The book sync through BooksManager against the server stand-in: list, last update with ads, contents.
 */
@RunWith(RobolectricTestRunner.class)
public class BookSyncTest {

    /**
     * The book the tests single out: stored with book id 1 after the first sync, and the one whose
     * date and content are changed.
     */
    private static final String DEMO = "990316002";
    /**
     * Looked up with getPageByQR; its stored elements are counted before and after a sync.
     */
    private static final String PAGE_CODE = "99031600200010006";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Application mApp;

    /** What one sync reported. */
    private static class Sync implements BooksManager.BooksManagerListener {
        /**
         * Either callback counts it down, and a count of one means await returns after the first
         * callback only.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays null unless onBooksListDownloaded runs; the tests expect FALSE for broken or
         * unreachable lists.
         */
        Boolean listDownloaded;
        Boolean updated;
        /**
         * Serials whose content download started, filled by the content callback in sync().
         */
        final List<String> contentStarts = new ArrayList<>();

        @Override
        public void onBooksListDownloaded(boolean success) {
            listDownloaded = success;
            done.countDown();
        }

        @Override
        public void onBooksUpdated(boolean success) {
            updated = success;
            done.countDown();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class; tests that change served data start their own with
        // serveCopy.
        Host.startServer();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        SINetworkReachability.setContext(mApp);
        Host.connectWifi(mApp);
        // serveCopy and the tests with their own server replace this with the same host and their
        // own port.
        AppSettings.setServerUrl("http://api-host.example/api/v1/");
        // Cleared and refilled so every test has the same supported types: each AppType except
        // ALL.
        AppSettings.getSupportedAppTypes().clear();
        for (Constants.AppType type : Constants.AppType.values()) {
            if (type != Constants.AppType.ALL) {
                AppSettings.addSupportedAppType(type);
            }
        }
        // A new DatabaseManager per test, built on this test's Application.
        AppSettings.setDatabaseManager(new DatabaseManager(mApp));
    }

    private Sync sync() throws Exception {
        final Sync sync = new Sync();
        // Only calls with finished false are recorded, as content starts.
        BooksManager.getInstance().initAndDownloadBooksList(mApp, sync, true, null,
                (book, finished) -> {
                    if (!finished) {
                        sync.contentStarts.add(book.getSerial());
                    }
                });
        // Fails the test if no callback arrives within 60 seconds.
        assertTrue("sync timed out", sync.done.await(60, TimeUnit.SECONDS));
        return sync;
    }

    private List<BookDescription> storedBooks() {
        BooksService books = AppSettings.getDatabaseManager().getBooksService();
        // The database services are opened before a read and closed in finally.
        books.open();
        try {
            return books.getAllBooks();
        } finally {
            books.close();
        }
    }

    private BookDescription storedBook(String serial) {
        for (BookDescription book : storedBooks()) {
            if (book.getSerial().equals(serial)) {
                return book;
            }
        }
        // Null when no stored book has the serial; the removal test expects that.
        return null;
    }

    private static List<PageElementBase> storedPage(String code) throws Exception {
        DatabaseManager db = AppSettings.getDatabaseManager();
        PagesService pages = db.getPagesService();
        pages.open();
        // The pages service is closed before the elements service opens; with no page for the code
        // the method returns null rather than an empty list.
        TopicPage page = pages.getPageByQR(code);
        pages.close();
        if (page == null) {
            return null;
        }
        PageElementsService elements = db.getPageElementsService();
        elements.open();
        try {
            // Elements are keyed by the found page's number, topic number and book id.
            return elements.getElementsByPageAndTopic(page.getPageNumber(), page.getTopicNumber(), page.getBookId());
        } finally {
            elements.close();
        }
    }

    private static JSONArray serverBooks(File data) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(data, "books.json").toPath()), StandardCharsets.UTF_8));
    }

    private static String serverDate(File data, String serial) throws Exception {
        JSONArray books = serverBooks(data);
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (book.getString("serial").equals(serial)) {
                // A date in the list wins; a book listed without one is dated by the update field
                // of its content/<serial>.json.
                return book.has("update") ? book.getString("update")
                        : new JSONObject(new String(Files.readAllBytes(new File(data, "content/" + serial + ".json").toPath()),
                        StandardCharsets.UTF_8)).getString("update");
            }
        }
        // Null when the serial is not listed.
        return null;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A server of its own, on data that the test may change, at the app's host. */
    private File serveCopy() throws Exception {
        // Copies books.json and every content file into a temporary folder, so a test can rewrite
        // them without touching Host.DATA.
        File data = mTemp.newFolder("data");
        new File(data, "content").mkdirs();
        for (File file : new File(Host.DATA, "content").listFiles()) {
            Files.copy(file.toPath(), new File(data, "content/" + file.getName()).toPath());
        }
        Files.copy(new File(Host.DATA, "books.json").toPath(), new File(data, "books.json").toPath());
        // Port 0 lets the server pick a free port, read back with getPort for the URL.
        BookServer server = BookServer.start(data, mTemp.newFolder("out"), 0);
        AppSettings.setServerUrl("http://api-host.example:" + server.getPort() + "/api/v1/");
        // Kept so stopServers stops it after the test.
        mServers.add(server);
        return data;
    }

    private final List<BookServer> mServers = new ArrayList<>();

    @org.junit.After
    public void stopServers() {
        for (BookServer server : mServers) {
            server.stop();
        }
    }

    @Test
    public void syncFillsTheTablesFromTheServerAndAnUnchangedOneLoadsNothingAgain() throws Exception {
        Sync first = sync();
        // The first sync on an empty database must update and start one content download per
        // listed book.
        assertEquals(Boolean.TRUE, first.updated);
        JSONArray server = serverBooks(Host.DATA);
        assertEquals(server.length(), storedBooks().size());
        assertEquals(server.length(), first.contentStarts.size());
        for (int i = 0; i < server.length(); i++) {
            JSONObject entry = server.getJSONObject(i);
            BookDescription book = storedBook(entry.getString("serial"));
            assertEquals(entry.getString("title"), book.getName());
            assertEquals(entry.getInt("app_type"), book.getBookAppType());
            // The stored date equals the listed date, or the content file's when the list has
            // none.
            assertEquals(Constants.SERVER_DATE_TIME.parse(serverDate(Host.DATA, book.getSerial())), book.getLastUpdate());
            assertEquals("en", book.getLanguage());
        }
        assertEquals(1, storedBook(DEMO).getBookId());
        List<PageElementBase> elements = storedPage(PAGE_CODE);
        assertTrue(elements.size() > 0);
        assertTrue(Constants.PageElementType.isDictionary(elements.get(0).getTypeId()));

        // the book listed without a date asked for its last update, with its ad
        AdsService ads = AppSettings.getDatabaseManager().getAdsService();
        ads.open();
        assertEquals(1, ads.getActiveAdsByDate().size());
        ads.close();

        // Against unchanged data a second sync still reports updated but starts no content
        // download.
        Sync second = sync();
        assertEquals(Boolean.TRUE, second.updated);
        assertEquals(new ArrayList<String>(), second.contentStarts);
        // The manager's supported list holds every served book.
        assertEquals(server.length(), BooksManager.getInstance().getSupportedBooks().size());
    }

    @Test
    public void theListRemovesAddsAndUpdatesBooks() throws Exception {
        File data = serveCopy();
        sync();
        // A page code from the book about to be dropped, to check that its pages go too.
        String droppedPage = new JSONObject(new String(Files.readAllBytes(new File(data, "content/9920240052.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("topics").getJSONObject(0).getJSONArray("pages").getJSONObject(0)
                .getString("page_code");
        assertNotNull(storedPage(droppedPage));
        JSONArray books = serverBooks(data);
        JSONArray changed = new JSONArray();
        String dropped = null;
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            // Left out of the new list, which must remove the book and its pages.
            if (book.getString("serial").equals("9920240052")) {
                dropped = book.getString("serial");
                continue;
            }
            if (book.getString("serial").equals(DEMO)) {
                // A later date makes the sync download DEMO's content again.
                book.put("update", "2030-01-01 00:00:00");
            }
            changed.put(book);
        }
        // A new book with its own content file: one topic, one page, one element.
        changed.put(new JSONObject().put("id", 77).put("title", "New book").put("serial", "990316077")
                .put("video_parents", "https://www.youtube.com/watch?v=newbook").put("app_type", 4)
                .put("update", "2021-05-05 05:05:05"));
        write(new File(data, "content/990316077.json"),
                "{\"lang\":\"en\",\"stats_entries\":0,\"topics\":[{\"topic_num\":1,\"topic_name\":\"New\",\"pages\":["
                + "{\"page_number\":1,\"page_code\":\"99031607700010001\",\"elements\":[{\"id\":1,\"type_id\":1,\"name\":\"sun\"}]}]}]}");
        // Written after the new content file exists, so the next sync finds both.
        write(new File(data, "books.json"), changed.toString());

        Sync second = sync();
        assertEquals(Boolean.TRUE, second.updated);
        assertNull(storedBook(dropped));
        assertNull(storedPage(droppedPage));
        assertEquals("New book", storedBook("990316077").getName());
        assertEquals(1, storedPage("99031607700010001").size());
        assertEquals(Constants.SERVER_DATE_TIME.parse("2030-01-01 00:00:00"), storedBook(DEMO).getLastUpdate());
        // Two content downloads, DEMO and the new book; the unchanged books start none.
        assertEquals(2, second.contentStarts.size());
        assertTrue(second.contentStarts.contains(DEMO));
    }

    @Test
    public void brokenListsAndContentsLeaveTheTablesAsTheyWere() throws Exception {
        File data = serveCopy();
        sync();
        int books = storedBooks().size();
        int elements = storedPage(PAGE_CODE).size();
        String good = new String(Files.readAllBytes(new File(data, "books.json").toPath()), StandardCharsets.UTF_8);
        String date = serverDate(data, DEMO);

        // Three broken lists: empty, an entry without a serial, and text that is not JSON; each
        // must report the list as not downloaded and leave stored books and the manager's list
        // unchanged.
        for (String list : new String[]{"[]", "[{\"id\":1,\"title\":\"no serial\"}]", "not json"}) {
            write(new File(data, "books.json"), list);
            Sync sync = sync();
            assertEquals(list, Boolean.FALSE, sync.listDownloaded);
            assertEquals(list, books, storedBooks().size());
            assertEquals(books, BooksManager.getInstance().getSupportedBooks().size());
        }

        // a newer date with a broken content: the old content stays
        write(new File(data, "books.json"), good.replace(date, "2030-01-01 00:00:00"));
        File content = new File(data, "content/" + DEMO + ".json");
        // Rewrites the first audio_start so that importing the content fails, as the asserts below
        // require.
        write(content, new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"audio_start\"\\s*:\\s*\"\\d+\"", "\"audio_start\": \"12\""));
        Sync sync = sync();
        // The sync as a whole still reports updated, with DEMO first in getUpdateFailedBooks.
        assertEquals(Boolean.TRUE, sync.updated);
        assertEquals(DEMO, BooksManager.getInstance().getUpdateFailedBooks().get(0).getSerial());
        assertEquals(elements, storedPage(PAGE_CODE).size());
        // Date, language and app type stay those stored by the earlier sync.
        assertEquals(Constants.SERVER_DATE_TIME.parse(date), storedBook(DEMO).getLastUpdate());
        assertEquals("en", storedBook(DEMO).getLanguage());
        assertEquals(4, storedBook(DEMO).getBookAppType());

        // a content without topics (the server sends them as null)
        JSONObject noTopics = new JSONObject(new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8));
        noTopics.remove("topics");
        write(content, noTopics.toString());
        sync = sync();
        assertEquals(Boolean.TRUE, sync.updated);
        assertEquals(DEMO, BooksManager.getInstance().getUpdateFailedBooks().get(0).getSerial());
        assertEquals(elements, storedPage(PAGE_CODE).size());

        // an empty content, or one that is no object, from a server that lists this book alone
        JSONArray demo = new JSONArray().put(serverBooks(data).getJSONObject(0));
        for (String body : new String[]{"", "[]"}) {
            // A loopback server on a free port: paths ending in /content get the body, every other
            // path under /api/v1/ gets the one-book list.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/v1/", exchange -> {
                byte[] bytes = (exchange.getRequestURI().getPath().endsWith("/content") ? body : demo.toString())
                        .getBytes(StandardCharsets.UTF_8);
                // With HttpServer a length of -1 sends no body, used for the empty case, since 0
                // would mean a chunked response.
                exchange.sendResponseHeaders(200, bytes.length > 0 ? bytes.length : -1);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            // Same host name as the other servers, with this server's port.
            AppSettings.setServerUrl("http://api-host.example:" + server.getAddress().getPort() + "/api/v1/");
            sync = sync();
            // Stopped before the asserts, so a failing assert does not leave it running.
            server.stop(0);
            assertEquals(body, Boolean.TRUE, sync.updated);
            assertEquals(body, DEMO, BooksManager.getInstance().getUpdateFailedBooks().get(0).getSerial());
            assertEquals(body, elements, storedPage(PAGE_CODE).size());
        }
    }

    @Test
    public void anUnreachableServerLeavesTheStoredBooksInUse() throws Exception {
        sync();
        int books = storedBooks().size();
        // Started only to get a free port and then stopped, so the URL points at a port nothing
        // listens on.
        BookServer server = BookServer.start(Host.DATA, mTemp.newFolder("out"), 0);
        AppSettings.setServerUrl("http://api-host.example:" + server.getPort() + "/api/v1/");
        server.stop();

        Sync sync = sync();
        // The list download fails, yet the manager keeps the books and pages from the first sync.
        assertEquals(Boolean.FALSE, sync.listDownloaded);
        assertEquals(books, BooksManager.getInstance().getSupportedBooks().size());
        assertFalse(BooksManager.getInstance().getSupportedBooks().isEmpty());
        assertNotNull(storedPage(PAGE_CODE));
    }
}
