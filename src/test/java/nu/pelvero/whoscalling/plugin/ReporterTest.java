/*
 * Tests the reporting plugins and call stores, taken as beans from Wiring and configured through
 * its shared settings. The XML store, HTML history, tray icon, database persistence and external
 * program sender are each fed calls and checked through the files, history, tooltip or rows they
 * produce. File names carry System.nanoTime so runs do not reuse old output, and tests that change
 * settings or static fields put them back in finally blocks.
 */
package nu.pelvero.whoscalling.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.pelvero.whoscalling.Wiring;
import nu.pelvero.whoscalling.dao.DerbyDao;
import nu.pelvero.whoscalling.dao.JdbcDao;
import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class ReporterTest {

    /**
     * A regex for a "dddd-dd-dd dd:dd:dd" time stamp at the start of each history line.
     */
    private static final String STAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
    /**
     * One Configuration shared with the beans, so values set here change what later initialize
     * calls read.
     */
    private final Configuration settings = Wiring.settings();

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so n matches always give n+1 pieces;
        // "a<R>b<R>" splits into "a", "b", "" and counts 2. The part is used as a regex.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void xmlStoreKeepsTheLastCallsAndReadsItsFileBack() throws Exception {
        String file = "calls-" + System.nanoTime() + ".xml";
        settings.setProperty("xml.fileName", file);
        settings.setProperty("xml.numCallsToStore", 3);
        XMLStore store = Wiring.bean("xmlReporter");
        try {
            store.initialize();
            // Four calls with a limit of three: the oldest, 0811000041, is expected to drop out.
            for (int i = 1; i <= 4; i++) {
                store.handleCall(new Call("081100004" + i, "Caller " + i, new Date()));
            }
            String xml = Wiring.read(file);
            assertEquals(3, count(xml, "<ReceivedCall>"));
            assertFalse(xml.contains("0811000041"));
            assertTrue(xml.contains("<CallingNumber>0811000042</CallingNumber>"));

            // Initializing again must read the file back, so calls 43 and 44 stay next to the new
            // 45, in order. A null caller name is written as an empty element.
            store.initialize();
            store.handleCall(new Call("0811000045", null, new Date()));
            xml = Wiring.read(file);
            assertEquals(3, count(xml, "<ReceivedCall>"));
            assertTrue(xml.matches("(?s).*0811000043.*0811000044.*0811000045.*"));
            assertTrue(xml.contains("<CallerName />"));

            store.handleCall(new Call("0811000046", "\u00c5sa \u00d6berg", new Date()));
            // Read as ISO-8859-1 to check that the non-ASCII letters are written in that encoding.
            assertTrue(new String(Files.readAllBytes(Paths.get(file)), "ISO-8859-1")
                    .contains("<CallerName>\u00c5sa \u00d6berg</CallerName>"));
            // Truncated XML: initialize is expected to start over, leaving only the next call.
            Files.write(Paths.get(file), "<WhosCalling>".getBytes());
            store.initialize();
            store.handleCall(new Call("0811000047", null, new Date()));
            assertEquals(1, count(Wiring.read(file), "<ReceivedCall>"));
        } finally {
            // Restores the defaults and reinitializes so later tests see the usual file.
            settings.setProperty("xml.fileName", "whoscalling-calls.xml");
            settings.setProperty("xml.numCallsToStore", 10);
            store.initialize();
        }
    }

    @Test
    public void nexaHomeWritesTheHistoryAsHtml() throws Exception {
        String file = "history-" + System.nanoTime() + ".html";
        settings.setProperty("nexaHome.fileName", file);
        NexaHomePlugin nexaHome = Wiring.bean("nexaHomeReporter");
        nexaHome.initialize();
        // Right after initialize, the file holds one stamped line, separated by non-breaking
        // spaces and ending in CRLF.
        assertTrue(Wiring.read(file).matches(STAMP + "&nbsp;&nbsp;-&nbsp;&nbsp;WhosCalling<br>\r\n"));

        // The history is static and outlives tests, so it is emptied first.
        ShortCallHistory.clear();
        Date date = new Date();
        Call blocked = new Call(null, null, date);
        blocked.setBlocked(true);
        nexaHome.handleCall(new Call("0811000050", null, date));
        nexaHome.handleCall(new Call("0811000051", "Ann & Bo", date));
        nexaHome.handleCall(blocked);
        nexaHome.handleCall(new Call("0811000050", null, date));
        // The repeated 0811000050 neither adds a fourth entry nor moves up, and the HTML lists the
        // newest first, escapes the ampersand and shows the blocked call without a number.
        assertEquals(3, ShortCallHistory.getSize());
        String sep = "&nbsp;&nbsp;-&nbsp;&nbsp;";
        assertTrue(Wiring.read(file).matches(STAMP + sep + ", \\(blocked number\\)<br>\r\n"
                + STAMP + sep + "Ann &amp; Bo, 0811000051<br>\r\n"
                + STAMP + sep + "0811000050<br>\r\n"));
    }

    @Test
    public void trayIconListsTheCallsAndClearEmptiesTheHistory() throws Exception {
        String file = "tray-" + System.nanoTime() + ".html";
        settings.setProperty("nexaHome.fileName", file);
        settings.setProperty("trayIcon.enabled", true);
        TrayIconPlugin tray = Wiring.bean("trayIconReporter");
        try {
            ((NexaHomePlugin) Wiring.bean("nexaHomeReporter")).initialize();
            tray.initialize();
            // Fails here when the desktop offers no system tray.
            assertNotNull("no system tray on this desktop", TrayIconPlugin.trayIcon);
            ShortCallHistory.clear();
            tray.handleCall(new Call("0811000060", "Anna", new Date()));
            tray.handleCall(new Call("0811000061", null, new Date()));
            assertTrue(TrayIconPlugin.trayIcon.getToolTip().matches(
                    STAMP + " - 0811000061\n" + STAMP + " - Anna, 0811000060"));

            // The first popup item is taken to be the clear command, and its event goes straight
            // to the listener.
            MenuItem clear = TrayIconPlugin.trayIcon.getPopupMenu().getItem(0);
            tray.trayIconActionListener.actionPerformed(
                    new ActionEvent(clear, ActionEvent.ACTION_PERFORMED, clear.getLabel()));
            assertEquals(0, ShortCallHistory.getSize());
            String html = Wiring.read(file);
            // The history is emptied, but the file keeps the earlier lines after a "[cleared]"
            // marker.
            assertTrue(html, html.matches("(?s).*\\[cleared\\]<br>.*0811000061<br>.*Anna, 0811000060<br>\r\n"));
        } finally {
            settings.setProperty("trayIcon.enabled", false);
        }
    }

    @Test
    public void persistToDbStoresEachCallInDerby() throws Exception {
        // A number unique to this run, so the first row can be matched to this call; getCalls() is
        // expected to return the newest call first.
        String number = "08" + System.nanoTime() % 100000000;
        ((PersistToDb) Wiring.bean("persistToDb")).handleCall(new Call(number, "Derby Caller", new Date()));
        JdbcDao dao = Wiring.bean("derbyDao");
        List<Call> calls = dao.getCalls();
        assertEquals(number, calls.get(0).getSrcNumber());
        assertEquals("Derby Caller", calls.get(0).getCallerName());
        List<Call> some = dao.getCalls(3);
        assertFalse(some.isEmpty());
        // getCalls(3) returns at most three calls, all of them also found in the full list.
        assertTrue(some.size() <= 3 && calls.containsAll(some));
    }

    @Test
    public void derbyDaoCreatesTheTableWhenItIsMissing() throws Exception {
        // A new in-memory Derby database, so the table does not exist yet.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:derby:memory:fresh;create=true");
        DerbyDao dao = new DerbyDao();
        dao.setDatasource(dataSource);
        dao.setTableName("received_call");
        dao.initDatabase();
        assertTrue(dao.getCalls().isEmpty());
        dao.storeCall(new Call("0811000070", null, new Date()));
        // A second initDatabase must keep the existing row instead of recreating the table.
        dao.initDatabase();
        assertEquals(1, dao.getCalls().size());

        long now = System.currentTimeMillis();
        // Dates one and two seconds ahead make these the newest rows; getCalls(2) is expected to
        // put the latest first.
        dao.storeCall(new Call("0811000071", null, new Date(now + 1000)));
        dao.storeCall(new Call("0811000072", null, new Date(now + 2000)));
        List<Call> latest = dao.getCalls(2);
        assertEquals(2, latest.size());
        assertEquals("0811000072", latest.get(0).getSrcNumber());
        assertEquals("0811000071", latest.get(1).getSrcNumber());
    }

    @Test
    public void persistToDbStoresEachCallInMysql() throws Exception {
        PersistToDb persist = Wiring.bean("persistToDb");
        JdbcDao mysql = Wiring.bean("mysqlCallDao");
        String number = "08" + System.nanoTime() % 100000000;
        persist.setCallDao(mysql);
        try {
            persist.initialize();
            persist.handleCall(new Call(number, "MySQL Caller", new Date()));
        } finally {
            // Puts the Derby store back so other tests keep writing to it.
            persist.setCallDao((JdbcDao) Wiring.bean("derbyDao"));
        }
        assertEquals(number, mysql.getCalls(1).get(0).getSrcNumber());
        assertEquals("MySQL Caller", mysql.getCalls().get(0).getCallerName());
    }

    @Test
    public void externalProgramSenderRunsItsCommandsWithItsOwnUnknownStrings() throws Exception {
        ExternalProgramSender sender = Wiring.bean("externalProgramSender");
        sender.handleCall(new Call("0811000080", "Anna", new Date()));
        // With no number or name, the sender is expected to fill in its own placeholder strings,
        // as seen in the expected file names.
        sender.handleCall(new Call(null, null, new Date()));
        ExternalProgramSender.main(new String[] {"0811000081"});
        for (final String name : new String[] {"called-0811000080-Anna", "called-nowhere-nobody",
                "called-0811000081-nobody"}) {
            // Waits through Wiring.await until each expected file can be deleted, which also
            // removes it.
            Wiring.await(name, new Callable<Boolean>() {
                public Boolean call() {
                    return new File(name).delete();
                }
            });
        }

        Logger log = Logger.getLogger("nu.pelvero.whoscalling.plugin.ExternalProgramSender.class");
        log.setLevel(Level.FINEST);
        String configFile = ExternalProgramSender.configFile;
        // A new sender reads the static config file name, so it is swapped for this test and
        // restored in finally.
        ExternalProgramSender.configFile = "chatty-sender.xml";
        try {
            final ExternalProgramSender chatty = new ExternalProgramSender();
            Thread run = new Thread() {
                public void run() {
                    chatty.handleCall(new Call("0811000082", null, new Date()));
                }
            };
            // A daemon thread cannot keep the JVM alive if the sender hangs; after waiting 15 s,
            // the test fails if the thread is still running.
            run.setDaemon(true);
            run.start();
            run.join(15000);
            assertFalse("the sender still waits for a program that writes much", run.isAlive());
        } finally {
            ExternalProgramSender.configFile = configFile;
            log.setLevel(null);
        }
    }
}
