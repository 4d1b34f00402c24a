package nu.pelvero.whoscalling.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import nu.pelvero.whoscalling.Wiring;
import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class NetworkReporterTest {

    /**
     * This is the single Configuration every test and plugin shares, so a test must restore what
     * it changes.
     */
    private final Configuration settings = Wiring.settings();
    private final List<String> enabled = new ArrayList<String>();
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final Call call = new Call("0812345678", "Anna Andersson", new Date());

    private void enable(String section) {
        // Recording the section lets disable switch it back off even if the test fails.
        settings.setProperty(section + ".enabled", true);
        enabled.add(section);
    }

    @After
    public void disable() {
        for (String section : enabled) {
            settings.setProperty(section + ".enabled", false);
        }
    }

    /** An HTTP device stand-in that keeps each request's address and Authorization header. */
    private HttpServer httpDevice() throws IOException {
        return Wiring.httpServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Stores the URI and the Authorization header. The header appears as "null" when
                // absent.
                received.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
    }

    /** Waits for the timer threads that are not in the snapshot to end. */
    private static void awaitTimersEnded(Set<Thread> before) throws InterruptedException {
        // Any thread missing from the snapshot and named like a java.util.Timer's default thread
        // name belongs to this test. Each one gets up to 5 s to end.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                t.join(5000);
                assertFalse(t.getName() + " still runs", t.isAlive());
            }
        }
    }

    /** A line-based device stand-in: keeps each line, as port:line, and answers it. */
    private void serveLines(final ServerSocket listener, final List<String> answers) {
        Wiring.serve(listener, new Wiring.Connection() {
            public void answer(final Socket s) {
                // Each connection gets its own thread, since serve answers one at a time and a
                // plugin may hold several connections open.
                new Thread() {
                    public void run() {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                            for (String line; (line = in.readLine()) != null;) {
                                received.add(listener.getLocalPort() + ":" + line);
                                String answer = line;
                                for (String a : answers) {
                                    // A query ending in "?" is answered by the last answer that
                                    // starts with the query without its "?". For example, "player
                                    // count ?" gets "player count 1". Any other line is echoed
                                    // back.
                                    if (line.endsWith("?") && a.startsWith(line.substring(0, line.length() - 1))) {
                                        answer = a;
                                    }
                                }
                                out.println(answer);
                            }
                        } catch (IOException closed) {
                        }
                    }
                }.start();
            }
        });
    }

    @Test
    public void socketSenderSendsTheMessage() throws Exception {
        ServerSocket device = Wiring.listener(0);
        List<String> messages = Wiring.messages(device);
        settings.setProperty("socket.dstHost", "127.0.0.1");
        // The expected message is name, comma, number and a trailing space, sent as one
        // connection's bytes.
        settings.setProperty("socket.dstPort", device.getLocalPort());
        ((Plugin) Wiring.bean("socketReporter")).handleCall(call);
        Wiring.await("the message", Wiring.contains(messages, "Anna Andersson, 0812345678 "));
        device.close();
    }

    @Test
    public void yacSenderRetriesGreetsNotifiesAndSaysGoodbye() throws Exception {
        settings.setProperty("yac.clients", "127.0.0.1");
        settings.setProperty("yac.retryTime", 1);
        enable("yac");
        YACSender yac = Wiring.bean("yacReporter");
        yac.initialize();
        // No client listens yet, so the first connection attempt fails. The greeting then proves
        // that the sender retries after the 1 retry time.
        Thread.sleep(1500);
        ServerSocket client = Wiring.listener(YACSender.DEFAULT_YAC_LISTEN_PORT);
        List<String> messages = Wiring.messages(client);
        try {
            Wiring.await("the greeting", new Callable<Boolean>() {
                public Boolean call() {
                    return !messages.isEmpty();
                }
            });
            Call multiLine = new Call("0812345678", null, new Date(), 2);
            yac.handleCall(multiLine);
            yac.shutdown();
            // Gives the goodbye connection time to arrive before the listener closes.
            Thread.sleep(500);
        } finally {
            client.close();
        }
        // Each message is one connection, so the order is greeting, call, then goodbye.
        received.addAll(messages);
        assertEquals("You are now connected to the callerid server and will receive callerid notifications\0",
                received.get(0));
        assertEquals("@CALLUnknown caller~0812345678 (Line 2)\0", received.get(1));
        assertEquals("The callerid server is shutting down, you will not receive any further call notifications\0",
                received.get(2));
    }

    @Test
    public void growlPluginRegistersAndNotifies() throws Exception {
        final ServerSocket growl = Wiring.listener(0);
        Wiring.serve(growl, new Wiring.Connection() {
            public void answer(Socket s) throws IOException {
                // A 300 ms read timeout after some bytes have arrived marks the end of the
                // request, because the client keeps the socket open while it waits for the reply.
                s.setSoTimeout(300);
                InputStream in = s.getInputStream();
                StringBuilder request = new StringBuilder();
                while (true) {
                    try {
                        for (int b; (b = in.read()) != -1;) {
                            request.append((char) b);
                        }
                    } catch (SocketTimeoutException pause) {
                        if (request.length() > 0) {
                            break;
                        }
                    }
                }
                String text = request.toString();
                // The second word of the first line is the message type, REGISTER or NOTIFY.
                String action = text.split(" ")[1];
                int at = text.indexOf("Notification-Text: ");
                // 19 is the length of "Notification-Text: ", so the value is cut from there up to
                // its CRLF.
                received.add(action + (at < 0 ? "" : " " + text.substring(at + 19, text.indexOf("\r\n", at))));
                OutputStream out = s.getOutputStream();
                // Replies OK, naming the same action, so the plugin sees each request accepted.
                out.write(("GNTP/1.0 -OK NONE\r\nResponse-Action: " + action + "\r\n\r\n").getBytes());
                out.flush();
                s.close();
            }
        });
        settings.setProperty("growl.clients", "127.0.0.1");
        settings.setProperty("growl.port", growl.getLocalPort());
        enable("growl");
        GrowlPlugin plugin = Wiring.bean("growlReporter");
        try {
            plugin.initialize();
            Wiring.await("the greeting", Wiring.contains(received,
                    "NOTIFY You are now connected to the callerid server and will receive callerid notifications"));
            plugin.handleCall(call);
            Wiring.await("the call", Wiring.contains(received, "NOTIFY Anna Andersson, 0812345678 "));
            plugin.shutdown();
            Wiring.await("the goodbye", Wiring.contains(received,
                    "NOTIFY The callerid server is shutting down, you will not receive any further call notifications"));
        } finally {
            growl.close();
        }
        // Registration must come before any notification.
        assertEquals("REGISTER", received.get(0));
    }

    @Test
    public void xbmcNotifierSendsTheNotification() throws Exception {
        HttpServer xbmc = httpDevice();
        settings.setProperty("xbmc.ip", "127.0.0.1");
        settings.setProperty("xbmc.port", "" + xbmc.getAddress().getPort());
        ((Plugin) Wiring.bean("xbmcReporter")).handleCall(call);
        xbmc.stop(0);
        // The text is form-encoded ("%2C" for the comma, "+" for spaces), and no Authorization
        // header is sent.
        assertEquals("/xbmcCmds/xbmcHttp?command=ExecBuiltIn(Notification(WhosCalling%2C+Anna+Andersson%2C+0812345678+,"
                + "%2020000)) null", received.get(0));
    }

    @Test
    public void dreamBoxGetsTheMessageOnEitherEnigmaWithAuthentication() throws Exception {
        HttpServer dreambox = httpDevice();
        settings.setProperty("dreambox.ip", "127.0.0.1");
        settings.setProperty("dreambox.port", "" + dreambox.getAddress().getPort());
        Plugin plugin = Wiring.bean("dreamBoxReporter");
        try {
            plugin.handleCall(call);
            // The default enigma version 2 used /web/message. Version 1 with a user and password
            // switches to /cgi-bin/xmessage and adds a Basic Authorization header. finally
            // restores version 2 and empty credentials.
            settings.setProperty("dreambox.enigma-version", 1);
            settings.setProperty("dreambox.user", "root");
            settings.setProperty("dreambox.password", "dreambox");
            plugin.handleCall(call);
        } finally {
            settings.setProperty("dreambox.enigma-version", 2);
            settings.setProperty("dreambox.user", "");
            settings.setProperty("dreambox.password", "");
            dreambox.stop(0);
        }
        assertEquals("/web/message?text=Anna+Andersson%2C+0812345678+&type=1&timeout=10 null", received.get(0));
        assertEquals("/cgi-bin/xmessage?timeout=10&caption=WhosCalling&body=Anna+Andersson%2C+0812345678+"
                + " Basic cm9vdDpkcmVhbWJveA==", received.get(1));
    }

    @Test
    public void mythOsdSendsTheNotifyXmlToTheConfiguredAddress() throws Exception {
        // Bound to loopback on a free port. The 5 s timeout makes receive fail instead of hanging
        // when nothing is sent.
        DatagramSocket myth = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        myth.setSoTimeout(5000);
        settings.setProperty("mythtv.address", "127.0.0.1");
        settings.setProperty("mythtv.udpPort", myth.getLocalPort());
        try {
            ((Plugin) Wiring.bean("mythOsdReporter")).handleCall(call);
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            myth.receive(packet);
            String xml = new String(packet.getData(), 0, packet.getLength());
            assertTrue(xml, xml.startsWith("<mythnotify version=\"1\">"));
            assertTrue(xml, xml.contains("<value>Anna Andersson</value>"));
            assertTrue(xml, xml.contains("<value>0812345678 </value>"));
        } finally {
            // Puts the address back to the broadcast address for later users of the shared
            // settings.
            settings.setProperty("mythtv.address", "255.255.255.255");
            myth.close();
        }
    }

    @Test
    public void squeezeboxShowsTheCallOnEveryPlayerAndItsTimerClearsTheLog() throws Exception {
        ServerSocket server = Wiring.listener(0);
        List<String> answers = new CopyOnWriteArrayList<String>();
        // Answers for one player, aa, that is powered on, has brightness 0 and shows 2 lines per
        // screen.
        answers.add("player count 1");
        answers.add("player id 0 aa");
        answers.add("aa power 1");
        answers.add("aa playerpref powerOnBrightness 0");
        answers.add("aa linesperscreen 2");
        serveLines(server, answers);
        int port = server.getLocalPort();
        // Nothing listens on the closed listener's port, so the first initialize and call must
        // cope with a refused connection without throwing.
        ServerSocket closed = Wiring.listener(0);
        closed.close();
        settings.setProperty("squeezebox.slimserver", "127.0.0.1");
        settings.setProperty("squeezebox.cliPort", closed.getLocalPort());
        enable("squeezebox");
        SqueezeboxPlugin squeezebox = Wiring.bean("squeezeboxReporter");
        squeezebox.initialize();
        squeezebox.handleCall(call);

        settings.setProperty("squeezebox.cliPort", port);
        // The snapshot is taken before the second initialize, so only the timers it starts are
        // awaited at the end.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        squeezebox.initialize();
        try {
            squeezebox.handleCall(call);
            // Switching to one line per screen makes the next call use the single-line display
            // format.
            answers.set(4, "aa linesperscreen 1");
            squeezebox.handleCall(call);
            // The brightness of 0 is raised to 4 to show the call.
            assertTrue(received.contains(port + ":aa playerpref powerOnBrightness 4"));
            assertTrue(received.contains(port + ":aa display Anna%20Andersson 0812345678%20 12"));
            assertTrue(received.contains(port + ":aa display %20 Anna%20Andersson%2C%200812345678%20 12"));

            // The history task empties ShortCallHistory.
            ShortCallHistory.add(call);
            squeezebox.new CallHistoryTask().run();
            assertEquals(0, ShortCallHistory.getSize());
        } finally {
            squeezebox.shutdown();
            server.close();
        }
        awaitTimersEnded(before);
    }

    @Test
    public void rokuShowsTheCallOnEachSoundBridgeAndItsMainChecksOne() throws Exception {
        // Fixed ports 4444 and 5555 are where the plugin and its main connect.
        ServerSocket main = Wiring.listener(4444);
        ServerSocket query = Wiring.listener(5555);
        serveLines(main, new ArrayList<String>());
        serveLines(query, new ArrayList<String>());
        settings.setProperty("roku.host.1", "127.0.0.1");
        // A 1 s display time makes the clear and quit follow soon.
        settings.setProperty("roku.messageDisplayTimeInSeconds", 1);
        settings.setProperty("roku.encoding", "ISO-8859-1");
        enable("roku");
        RokuPlugin roku = Wiring.bean("rokuReporter");
        try {
            Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            roku.initialize();
            roku.handleCall(new Call("0812345678", "\u00c5sa \u00d6berg", new Date()));
            Wiring.await("the clear", Wiring.contains(received, "4444:quit"));
            // The exact command order: set up the sketch, show the text, then clear and quit after
            // the display time.
            assertEquals("[4444:sketch, 4444:font 12, 4444:clear, 4444:text c c \"\u00c5sa \u00d6berg, 0812345678 \", "
                    + "4444:clear, 4444:quit]", received.toString());
            roku.shutdown();
            awaitTimersEnded(before);

            received.clear();
            // main runs on a daemon thread so that, if it does not return, it cannot keep the JVM
            // alive. The test waits for its power query instead.
            Thread check = new Thread() {
                public void run() {
                    RokuPlugin.main(new String[] {"127.0.0.1"});
                }
            };
            check.setDaemon(true);
            check.start();
            Wiring.await("the power query", Wiring.contains(received, "5555:GetPowerState"));
            // The check first sends attract, then a greeting sketch, then quits the sketch.
            assertEquals("4444:attract", received.get(0));
            assertTrue(received.get(1).startsWith("4444:sketch -c text c c \"Hello "));
            assertTrue(received.contains("4444:sketch -c quit"));
        } finally {
            // The encoding is cleared from the shared settings, and both fixed ports are freed for
            // later tests.
            settings.clearProperty("roku.encoding");
            main.close();
            query.close();
        }
    }
}
