/*
 * Checks the whole program end to end. The first test starts the app as its own JVM, with a
 * settings file in a fresh directory and a raw socket on 10629 as the notification client, then
 * reads its log. The other tests share the one Spring context that Wiring loads and the console
 * text it captures. Because that context and console are shared by every test, checks use contains
 * or index searches rather than exact output.
 */
package nu.pelvero.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import nu.pelvero.whoscalling.Wiring.Recorder;
import nu.pelvero.whoscalling.adapter.CallGenerator;
import nu.pelvero.whoscalling.adapter.ConnectionException;
import nu.pelvero.whoscalling.adapter.WebServer;
import nu.pelvero.whoscalling.model.Call;
import nu.pelvero.whoscalling.plugin.ConsoleNotifier;

import org.junit.Test;

public class WhosCallingTest {

    /**
     * Returns the status code and the whole body joined by a space, as in "200 OK". Error statuses
     * are read from the error stream because getInputStream throws for them. The "\\A" delimiter
     * makes Scanner return the stream as one token, so the body must not be empty.
     */
    private static String get(int port, String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        InputStream in = conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream();
        return conn.getResponseCode() + " " + new Scanner(in).useDelimiter("\\A").next();
    }

    @Test
    public void programStartsPassesCallsAndShutsDownItsPluginsOnExit() throws Exception {
        // The nanoTime suffix gives each run its own directory, so an earlier run's settings file
        // or log is never read.
        File dir = new File("app-" + System.nanoTime());
        dir.mkdirs();
        // Binding port 0 and closing it yields a port that is free at that moment, which the app's
        // web server then takes.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Properties settings = new Properties();
        // Starts from the packaged settings and overrides only the web server port and the yac
        // section.
        settings.load(getClass().getClassLoader().getResourceAsStream("whoscalling.properties"));
        settings.setProperty("webServer.port", "" + port);
        settings.setProperty("yac.enabled", "true");
        settings.setProperty("yac.clients", "127.0.0.1");
        settings.setProperty("yac.retryTime", "1");
        settings.store(new FileOutputStream(new File(dir, "whoscalling.properties")), null);

        // The listener must exist before the app starts, because the app connects to it on
        // startup. Each connection the app opens becomes one entry in messages.
        ServerSocket yac = new ServerSocket(10629);
        List<String> messages = Wiring.messages(yac);
        // The settings directory comes first on the classpath so the written file is found before
        // the packaged one. Errors are merged into app.log, which the test polls.
        Process app = new ProcessBuilder("java", "-cp",
                dir.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
                WhosCallingApp.class.getName()).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "app.log")).start();
        final File log = new File(dir, "app.log");
        try {
            // The log line is the only sign the separate process gives that its web server is up.
            Wiring.await("the web server", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Wiring.read(log.getPath()).contains("Web server started");
                }
            });
            Wiring.await("greeting", Wiring.contains(messages,
                    "You are now connected to the callerid server and will receive callerid notifications\0"));
            // The same number is passed as phone and cid. The phone must be a listed line, since
            // an unlisted one gets 403 in the next test.
            assertEquals("200 OK", get(port, "/whoscalling?phone=0812345678&cid=0812345678"));
            Wiring.await("call", Wiring.contains(messages, "@CALLAnna Andersson~0812345678\0"));
        } finally {
            // destroy ends the process and waitFor blocks until it has exited, so the goodbye
            // message and log checks below see its shutdown. The finally block also frees port
            // 10629 for other tests.
            app.destroy();
            app.waitFor();
            yac.close();
        }
        assertTrue(messages.contains(
                "The callerid server is shutting down, you will not receive any further call notifications\0"));
        String output = Wiring.read(log.getPath());
        assertTrue(output, output.contains("The phone is ringing: Anna Andersson is calling from 0812345678"));
        assertTrue(output, output.contains("Shutting down..."));
        // An uncaught exception on any thread of the app would print this phrase into the merged
        // log.
        assertFalse(output, output.contains("Exception in thread"));
    }

    @Test
    public void webServerPassesOnCallsToItsListedLinesOnly() throws Exception {
        // The shared context's web server is already listening on the configured port.
        WebServer webServer = Wiring.bean("webServer");
        int port = Wiring.settings().getInt("webServer.port");
        Recorder recorder = new Recorder();
        // The recorder is removed in finally so later tests sharing this web server do not feed
        // it.
        webServer.addCallListener(recorder);
        try {
            assertEquals("403 ERROR", get(port, "/whoscalling?phone=0999&cid=0811112222"));
            assertEquals("403 ERROR", get(port, "/whoscalling"));
            assertEquals("200 OK", get(port, "/whoscalling?phone=0313456789&cid=0811112222"));
            // The call reaches listeners asynchronously, after the 200 response, so the test polls
            // for it.
            Wiring.await("the call", new Callable<Boolean>() {
                public Boolean call() {
                    return !recorder.calls.isEmpty();
                }
            });
        } finally {
            webServer.removeCallListener(recorder);
        }
        // Only one call arrived, so neither 403 request reached the listeners.
        assertEquals(1, recorder.calls.size());
        assertEquals("0811112222", recorder.calls.get(0).getSrcNumber());
        assertTrue(Wiring.console().contains("The phone is ringing: Stockholm is calling from 0811112222"));

        // Binding a second server to a port the first still holds must fail in connect with
        // ConnectionException.
        WebServer second = new WebServer();
        second.setPort(port);
        try {
            second.connect();
            fail("a second web server on a port in use");
        } catch (ConnectionException portInUse) {
        }
    }

    @Test
    public void callGeneratorMakesOneCallAFrequencyInASinglePass() throws Exception {
        // Two numbers, one pass and a frequency of 1 should give one call per period and then
        // stop.
        CallGenerator generator = Wiring.bean("callGenerator");
        generator.setPhonenumbers(Arrays.asList("0811110001", "0811110002"));
        generator.setSinglePass(true);
        generator.setFrequency(1);
        long start = System.currentTimeMillis();
        generator.connect();
        Wiring.awaitConsole("The phone is ringing: Stockholm is calling from 0811110001");
        // The first call comes only after at least one full period of 1000 ms.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        // Waits long enough that a further call would have been printed.
        Thread.sleep(1500);
        String console = Wiring.console();
        int second = console.indexOf("Stockholm is calling from 0811110001");
        // The second number may appear only before that first call, or not at all, since indexOf
        // gives -1 when it is absent.
        assertTrue(console.indexOf("Stockholm is calling from 0811110002") < second);
        // The last mention of any 08111100 number is the first mention of 0811110001. So nothing
        // was printed after it: neither the second number nor a repeat.
        assertEquals(second, console.lastIndexOf("Stockholm is calling from 08111100"));
    }

    @Test
    public void jmxCreatesCallsOnTheDeviceAndRunsOnePlugin() throws Exception {
        // Loading the context first makes sure its beans are registered with the platform MBean
        // server before the query.
        Wiring.context();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The pattern matches the name key in any domain, and next() requires at least one match.
        ObjectName device = server.queryNames(new ObjectName("*:name=webServer,*"), null).iterator().next();
        server.invoke(device, "createCall", new Object[] {"004512345"}, new String[] {"java.lang.String"});
        assertTrue(Wiring.console().contains("Call from Denmark (international) is calling from 004512345"));

        ObjectName fileLookup = server.queryNames(new ObjectName("*:name=fileLookup,*"), null).iterator().next();
        // The two-string handleCall signature must be given exactly for the invoke to resolve. A
        // null second argument still yields the listed name.
        assertEquals("Anna Andersson", server.invoke(fileLookup, "handleCall", new Object[] {"0812345678", null},
                new String[] {"java.lang.String", "java.lang.String"}));
    }

    @Test
    public void consoleShowsTheLineAndTheUnknownStrings() throws Exception {
        ConsoleNotifier console = Wiring.bean("consoleReporter");
        console.handleCall(new Call("0811113333", "Carl", new Date(), 2));
        console.handleCall(new Call(null, null, new Date()));
        assertTrue(Wiring.console().contains("The phone is ringing: Carl is calling from 0811113333 on line 2"));
        assertTrue(Wiring.console().contains("The phone is ringing: Unknown caller is calling from Unknown number"));
    }
}
