package nu.pelvero.whoscalling.plugin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Plugin for notifying YAC- or Fucus-based media players
 * about incoming calls.
 */
@ManagedResource
@Component("yacReporter")
public class YACSender extends AbstractPlugin implements Runnable{

    public static final int DEFAULT_YAC_LISTEN_PORT = 10629;
    public static final String CONFIG_RETRY_TIME = "retryTime";
    public static final String CONFIG_CLIENTS = "clients";


    private List<String> yacListeners = new ArrayList<String>();
    private ConcurrentSkipListSet<String> staleClients = new ConcurrentSkipListSet<String>();
    private Thread retryThread;
    private static final String PLUGIN_NAME = "YACSender";

    /**
     * Initialize the plugin
     */
    @PostConstruct
    public void initialize() {
        if(isEnabled()) {
            logger.info("Will retry stale clients every " + getRetryTime()/1000 + " seconds");
            String[] clients = config.getStringArray(CONFIG_CLIENTS);
            yacListeners.addAll(Arrays.asList(clients));
            staleClients.addAll(yacListeners);
            for(String client : clients) {
                logger.info("Adding yac client: " + client);
            }
            retryThread = new Thread(this);
            retryThread.start();
        }
    }

    private int getRetryTime() {
        return config.getInt(CONFIG_RETRY_TIME) * 1000;
    }

    /**
     * Send a notification to all clients
     *
     * @param call
     * @return
     */
    @Override
    public synchronized Call handleCall(Call call) {
        for(String addr : yacListeners) {
            if(!staleClients.contains(addr)) {
                try {
                    String caller = getCallerName(call);
                    String number = getCallerNumber(call);
                    if(call.isMultiLine()) {
                        number = new StringBuilder(number).append(" (Line ").append(call.getLine()).append(")").toString();
                    }
                    printToSocket(addr, "@CALL" + caller + "~" + number, getRetryTime());
                } catch(IOException ioe) {
                    staleClients.add(addr);
                    System.err.println("Lost connection to YAC listener " + addr + " at port " + DEFAULT_YAC_LISTEN_PORT + ", will try again in " + getRetryTime()/1000 + " seconds");
                }
            }
        }
        return call;
    }

    /**
     * Returns the plugin name
     *
     * @return The plugin name
     */
    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    /**
     * Notifies connected YAC clients that we're about to shut down
     */
    @Override
    public void shutdown() {
        if (retryThread != null) {
            retryThread.interrupt();
        }
        System.err.println("Notifying YAC clients about server shutdown");
        for(String addr : yacListeners) {
            if(!staleClients.contains(addr)) {
                try {
                    printToSocket(addr, CONNECTION_SHUTDOWN_MESSAGE, 3000);
                } catch(IOException ioe) {
                    // Do nothing
                }
            }
        }
    }

    @Override
    public void run() {
        while(true) {
            pingStaleClients();
            try {
                Thread.sleep(getRetryTime());
            } catch (InterruptedException e) {
                // Interrupted by shutdown
                return;
            }
        }
    }

    /**
     * Print a string to a socket
     *
     * @param addr Specifies the host to print to
     * @param message The message string
     * @param timeout The connection timeout
     * @throws IOException
     */
    private void printToSocket(String addr, String message, int timeout)  throws IOException{
        logger.debug("Sending string \"" + message + "\" to IP " + addr + ":" + DEFAULT_YAC_LISTEN_PORT);
        Socket sock = new Socket();
        try {
            SocketAddress sockAddr = new InetSocketAddress(addr, DEFAULT_YAC_LISTEN_PORT);
            sock.connect(sockAddr, timeout);
            OutputStream os = sock.getOutputStream();

            // YAC messages are null terminated
            message += '\u0000';

            os.write(message.getBytes(Charset.forName("ISO-8859-1")));
            os.flush();
        } finally {
            sock.close();
        }
    }

    /**
     * Retry stale clients
     */
    private void pingStaleClients() {
        Iterator<String> iter = staleClients.iterator();
        while(iter.hasNext()) {
            String addr = iter.next();
            try {
                printToSocket(addr, CONNECTION_GREETING_MESSAGE, getRetryTime());
                logger.debug("Got connection to YAC client @ " + addr);
                staleClients.remove(addr);
            } catch(IOException ste) {
                logger.debug("Still no connection to YACListener @ " + addr);
            }
        }
    }

    /**
     * Set the configuration object
     *
     * @param c Configuration object
     */
    @Resource(name="yacProperties")
    public void setConfig(Configuration c) {
        this.config = c;
    }




    private Logger logger = LoggerFactory.getLogger(getClass());
}
