package nu.pelvero.whoscalling.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import nu.pelvero.whoscalling.Wiring;
import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LookupTest {

    /** The web directories' pages, by a number in the address; other numbers get an empty page. */
    private final Map<String, String> pages = new HashMap<String, String>();
    /**
     * The request targets of well-formed requests, in arrival order. The list is copy-on-write
     * because the serving thread adds to it while the test reads it.
     */
    private final List<String> asked = new CopyOnWriteArrayList<String>();
    private ServerSocket proxy;

    @Before
    public void startProxy() throws IOException {
        // Port 0 takes a free port, and the serving loop ends when stopProxy closes the listener.
        proxy = Wiring.listener(0);
        Wiring.serve(proxy, new Wiring.Connection() {
            public void answer(Socket socket) throws IOException {
                answerAsAWebServer(socket);
            }
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
    }

    /** Answers as a real server does: 400 unless the request line is method, target and HTTP/1.0 or 1.1. */
    private void answerAsAWebServer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        // A limit of -1 keeps trailing empty parts, so a doubled or trailing space changes the
        // part count and yields 400.
        String[] request = in.readLine().split(" ", -1);
        // Reads and drops the headers up to the blank line. A request body is never read.
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }
        int status = 400;
        String page = "<html></html>";
        // Through a proxy the target is the absolute URL, so page keys can match on host and path.
        if (request.length == 3 && request[2].matches("HTTP/1\\.[01]")) {
            asked.add(request[1]);
            // Every key contained in the target replaces the page. If several match, the last in
            // the HashMap's iteration order wins.
            for (Map.Entry<String, String> entry : pages.entrySet()) {
                if (request[1].contains(entry.getKey())) {
                    page = entry.getValue();
                }
            }
            // A page of "down" stands for an unreachable directory and gets 503. Any other page,
            // including the empty default, gets 200.
            status = page.equals("down") ? 503 : 200;
        }
        byte[] body = page.getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        // Content-Length counts UTF-8 bytes rather than characters, so names with non-ASCII
        // letters arrive whole.
        out.write(("HTTP/1.1 " + status + " Status\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        socket.close();
    }

    @After
    public void stopProxy() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.close();
    }

    /**
     * Builds a call with only a number and returns the name the plugin set. It returns null when
     * the plugin found nothing.
     */
    private static String lookup(String plugin, String number) throws PluginException {
        return ((Plugin) Wiring.bean(plugin)).handleCall(new Call(number, null, new Date())).getCallerName();
    }

    @Test
    public void fileLookupNamesAListedNumber() throws Exception {
        assertEquals("Anna Andersson", lookup("fileLookup", "0812345678"));
        assertNull(lookup("fileLookup", "0812345670"));
    }

    @Test
    public void eachWebDirectoryFindsTheName() throws Exception {
        // Two name links give "Anna Andersson/Bo Berg": the titles are joined with "/" and the
        // double space collapses to one.
        pages.put("hitta.se/0811000001", "<a class=\"name\" href=\"/a\" title=\"Anna  Andersson\">A</a>"
                + "<a class=\"name\" href=\"/b\" title=\"Bo Berg\">B</a>");
        pages.put("eniro.se/resultat/0811000002", "<span class=\"given-name\">Carl</span>"
                + " <span class=\"family-name\">Cederlund</span>");
        // The duplicate company is dropped, the rest are joined with " | ", and &amp; becomes &.
        pages.put("hitta:0811000003", "<a class=\"fn org\" href=\"/d\">Dala &amp; Co</a>"
                + "<a class=\"fn org\" href=\"/d\">Dala &amp; Co</a><a class=\"fn org\" href=\"/e\">Ek AB</a>");
        // The "1." rank prefix is stripped and the double space collapses.
        pages.put("White&Who=0811000004", "<li><a href=\"/f\">1.Fia  Fors</a></li>");
        assertEquals("Anna Andersson/Bo Berg", lookup("hittaSeLookup", "0811000001"));
        assertEquals("Carl Cederlund", lookup("eniroPersonLookup", "0811000002"));
        assertEquals("Dala & Co | Ek AB", lookup("eniroCompaniesLookup", "0811000003"));
        assertEquals("Fia Fors", lookup("mobilHittaSeLookup", "0811000004"));
        // The page is UTF-8, as its Content-Type says, so accented letters must decode correctly.
        pages.put("White&Who=0811000012", "<li><a href=\"/g\">1.G\u00f6ran \u00c5berg</a></li>");
        assertEquals("G\u00f6ran \u00c5berg", lookup("mobilHittaSeLookup", "0811000012"));

        // main prints the lookup's result to the captured console.
        MobilHittaSeLookup.main(new String[] {"0811000004"});
        assertTrue(Wiring.console().contains("Src number: 0811000004, Caller name: Fia Fors,"));
    }

    @Test
    public void switchboardLogicZeroesTheLastDigitsUnlessThePrefixIsSkipped() throws Exception {
        pages.put("hitta.se/0811000900/", "<a class=\"name\" href=\"/s\" title=\"Switchboard AB\">S</a>");
        // The name comes from the page at 0811000900, and 0811000990 was asked on the way. So the
        // trailing digits of 0811000999 are zeroed step by step, and the result is marked "
        // (switchboard)".
        assertEquals("Switchboard AB (switchboard)", lookup("hittaSeLookup", "0811000999"));
        assertTrue(asked.toString().contains("hitta.se/0811000990/"));

        pages.put("hitta.se/0711000900/", "<a class=\"name\" href=\"/s\" title=\"Switchboard AB\">S</a>");
        // For this 07 number no zeroed address is asked and nothing is found.
        assertNull(lookup("hittaSeLookup", "0711000999"));
        assertFalse(asked.toString().contains("hitta.se/0711000990/"));
    }

    @Test
    public void anUnreachableDirectoryLeavesTheCallToTheNextLookup() throws Exception {
        // The directory answers 503 for this number, yet the chain still ends with the area code's
        // name.
        pages.put("0811000005", "down");
        PluginChain chain = Wiring.bean("lookupPluginChain");
        Call call = chain.incomingCallEvent(new Call("0811000005", null, new Date()));
        assertEquals("Stockholm", call.getCallerName());
        assertTrue(asked.toString().contains("hitta.se/0811000005/"));
    }

    @Test
    public void areaCodeLookupTakesTheLongestPrefixWithItsTexts() throws Exception {
        // 0047 has its own text. 0033 falls back to the general abroad text. 112 matches no prefix
        // and gives null.
        assertEquals("Call from Norway (international)", lookup("areaCodeLookup", "004712345"));
        assertEquals("Call from abroad (international)", lookup("areaCodeLookup", "003312345"));
        assertEquals("Stockholm", lookup("areaCodeLookup", "0811000006"));
        assertNull(lookup("areaCodeLookup", "112"));

        // Loading the context first puts the console capture in place before main prints.
        Wiring.context();
        AreaCodeLookup.main(new String[] {"004512345"});
        assertTrue(Wiring.console().contains("Src number: 004512345, Caller name: Call from Denmark (international),"));
    }

    @Test
    public void externalProgramLookupNamesTheCallerByTheCommandsOutput() throws Exception {
        ExternalProgramLookup lookup = Wiring.bean("externalProgramLookup");
        // %NUMBER% is replaced by the called number, and the command's output becomes the name.
        // The bean is shared, so finally restores an empty command list.
        lookup.setExecuteCommands(Arrays.asList("echo Caller %NUMBER%"));
        try {
            assertEquals("Caller 0811000007", lookup("externalProgramLookup", "0811000007"));
        } finally {
            lookup.setExecuteCommands(new ArrayList<String>());
        }

        String configFile = ExternalProgramLookup.configFile;
        // configFile is static, so it is swapped only around main and then put back.
        ExternalProgramLookup.configFile = "echo-lookup.xml";
        try {
            ExternalProgramLookup.main(new String[] {"0811000008"});
        } finally {
            ExternalProgramLookup.configFile = configFile;
        }
        assertTrue(Wiring.console().contains("Src number: 0811000008, Caller name: 0811000008 Unknown caller,"));
    }

    @Test
    public void telemarketingNumbersAreFetchedAndMarked() throws Exception {
        HttpServer api = Wiring.httpServer(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The second number contains spaces, yet it is marked too, so listed numbers are
                // compared without their spaces.
                byte[] body = "0811000009\n08 110 000 10\n".getBytes();
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.getResponseHeaders().set("Content-Encoding", "identity");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        Configuration settings = Wiring.settings();
        // These settings are shared with other tests, so finally switches telemarketing off again
        // and clears the display text.
        settings.setProperty("displayTelemarketingCompanyAs", "Telemarketer");
        settings.setProperty("telemarketing.enabled", true);
        settings.setProperty("telemarketing.api-url", "http://127.0.0.1:" + api.getAddress().getPort() + "/api/");
        final TelemarketingLookup lookup = Wiring.bean("telemarketingLookup");
        // initialize fetches the list in the background, so the test polls until a listed number
        // comes back marked.
        lookup.initialize();
        try {
            Wiring.await("the list", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return lookup.handleCall(new Call("0811000009", null, new Date())).getTelemarketing();
                }
            });
            Call call = lookup.handleCall(new Call("0811000010", "Acme", new Date()));
            // A known name keeps its text, and the display text is appended after a space.
            assertEquals("Acme Telemarketer", call.getCallerName());
            assertTrue(call.getTelemarketing());
            assertFalse(lookup.handleCall(new Call("0811000011", null, new Date())).getTelemarketing());
        } finally {
            lookup.shutdown();
            settings.setProperty("telemarketing.enabled", false);
            settings.clearProperty("displayTelemarketingCompanyAs");
            api.stop(0);
        }
    }
}
