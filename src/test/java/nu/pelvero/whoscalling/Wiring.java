package nu.pelvero.whoscalling;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The program as WhosCallingApp wires it, loaded once for all tests, with what it prints
 * to the console kept.
 */
public class Wiring {

    /**
     * One context shared by every test class in the JVM. A bean or setting that a test changes
     * stays changed unless the test undoes it.
     */
    private static ClassPathXmlApplicationContext context;
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    public static synchronized ClassPathXmlApplicationContext context() {
        if (context == null) {
            final PrintStream out = System.out;
            // System.out is teed before the context is built, so output printed during startup is
            // kept as well as shown. Autoflush is on, so each println reaches the tee at once.
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    out.write(b);
                    // Plugins print from their own threads. console() reads under the same lock,
                    // so it never sees a half-written buffer.
                    synchronized (console) {
                        console.write(b);
                    }
                }
            }, true));
            context = new ClassPathXmlApplicationContext(new String[] {
                    "whoscalling-config-2.xml", "lookup-plugin-config.xml", "report-plugin-config-2.xml"});
        }
        return context;
    }

    @SuppressWarnings("unchecked")
    public static <T> T bean(String name) {
        return (T) context().getBean(name);
    }

    /** The shared settings; the plugins' sections are views of it. */
    public static Configuration settings() {
        return bean("applicationConfig");
    }

    public static String console() {
        synchronized (console) {
            return console.toString();
        }
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 15 s and polls every 50 ms. A condition that is already true returns
        // without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    public static Callable<Boolean> contains(final List<String> messages, final String message) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return messages.contains(message);
            }
        };
    }

    public static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
    }

    public static void awaitConsole(final String text) throws Exception {
        await(text, new Callable<Boolean>() {
            public Boolean call() {
                return console().contains(text);
            }
        });
    }

    /** An HTTP stand-in on 127.0.0.1 at a free port. */
    public static HttpServer httpServer(HttpHandler handler) throws IOException {
        // Port 0 lets the OS pick a free port; read it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** A stand-in's listener on 127.0.0.1; port 0 takes a free one. */
    public static ServerSocket listener(int port) throws IOException {
        return new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    /** What a stand-in does with each connection to it. */
    public interface Connection {
        void answer(Socket socket) throws IOException;
    }

    /** Answers the connections to a stand-in one at a time, in the background, until it closes. */
    public static void serve(final ServerSocket listener, final Connection connection) {
        Thread t = new Thread() {
            public void run() {
                try {
                    // Ends only when accept or answer throws, usually because the listener was
                    // closed. Any error is swallowed.
                    while (true) {
                        connection.answer(listener.accept());
                    }
                } catch (Exception closed) {
                }
            }
        };
        // Daemon, so a listener left open does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** A stand-in that keeps what each connection to it sends, in ISO-8859-1, until it closes. */
    public static List<String> messages(ServerSocket listener) {
        // Written by the serving thread and read by the test thread.
        final List<String> messages = new CopyOnWriteArrayList<String>();
        serve(listener, new Connection() {
            public void answer(Socket s) throws IOException {
                // The message is recorded only once the sender closes its side. A connection that
                // sends nothing throws from next(), which ends the loop in serve.
                messages.add(new Scanner(s.getInputStream(), "ISO-8859-1").useDelimiter("\\A").next());
                s.close();
            }
        });
        return messages;
    }

    /** A call listener that keeps the calls it is told of. */
    public static class Recorder implements CallListener {
        public final List<Call> calls = new CopyOnWriteArrayList<Call>();

        public void incomingCallNotification(Call call) {
            calls.add(call);
        }

        public void shutdown() {
        }
    }
}
