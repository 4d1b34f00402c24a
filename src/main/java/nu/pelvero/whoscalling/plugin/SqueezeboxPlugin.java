/*
 * Shows incoming calls on every player attached to a media server, using the server's line-based
 * command interface over one TCP socket. initialize opens the socket and starts a repeating timer
 * task. handleCall and that task both go through displayCall, which asks for the player count and,
 * for each player, its id, power state, brightness and display lines, then sends a display
 * command. Every exchange goes through the synchronized sendAndReceive: one command line out, one
 * reply line in. The volatile busy flag is set while a call is being shown, and the timer task
 * skips its work while it is set; otherwise the task clears the shared call history once a player
 * is on and can replay a stored call.
 */
package nu.pelvero.whoscalling.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component("squeezeboxReporter")
public class SqueezeboxPlugin extends AbstractPlugin {

    /**
     * Keys into the injected configuration. The server address, the port and both message lines
     * are read without a default here.
     */
    public static final String CONFIG_SLIMSERVER_IP           = "slimserver";
    public static final String CONFIG_SLIMSERVER_PORT         = "cliPort";
    public static final String CONFIG_ENCODING                = "encoding";
    public static final String CONFIG_DISPLAY_DURATION        = "messageDisplayTimeInSeconds";
    public static final String CONFIG_REPEAT_DURATION         = "repeatDisplayTimeInSeconds";
    public static final String CONFIG_REPEAT_CYCLE            = "repeatCycleTimeInSeconds";
    public static final String CONFIG_REPEAT_LAST             = "repeatLastCall";
    public static final String CONFIG_DEVICE_ON_EQU_CLEAR_LOG = "deviceOnEquClearLog";
    public static final String CONFIG_MESSAGE_LINE_1          = "messageLine1";
    public static final String CONFIG_MESSAGE_LINE_2          = "messageLine2";

    /**
     * Durations are in seconds.
     */
    public static final String DEFAULT_ENCODING           = "UTF-8";
    public static final int    DEFAULT_DISPLAY_DURATION   = 12;
    public static final int    DEFAULT_REPEAT_CYCLE       = 15;
    public static final int    DEFAULT_REPEAT_DURATION    = 4;
    public static final boolean  DEFAULT_REPEAT_LAST            = false;
    public static final boolean  DEFAULT_DEVICE_ON_EQU_CLEAR_LOG = true;

    @PostConstruct
    public void initialize() {
        if (isEnabled()) 
        {
            // Open socket connection
            try
            {
                // If connecting or opening the streams fails, the IOException skips the rest.
                // output stays null, so sendAndReceive returns null for every command,
                // getNumberOfDevices reports 0 players, and no timer is scheduled.
                sock = new Socket();
                InetAddress inetAddr = InetAddress.getByName(config.getString(CONFIG_SLIMSERVER_IP)); 
                int cliPort = config.getInt(CONFIG_SLIMSERVER_PORT);
                SocketAddress sockAddr = new InetSocketAddress(inetAddr, cliPort);
                sock.connect(sockAddr, 3000);   // Timeout is 3 seconds

                output = new OutputStreamWriter(sock.getOutputStream());
                input = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                
                // Sync timer to the start of a minute
                long delay = Calendar.getInstance().get(Calendar.SECOND); 
                // This gives the seconds left in the minute plus one, modulo 60, and the first run
                // waits one second more. At second 20 the value is 41, so the task first runs 42 s
                // later, at second 2 of the next minute. At second 0 the value is 1, so the first
                // run comes after 2 s.
                delay = (60 - delay +1) % 60;
                
                jtTask = new CallHistoryTask();
                jobTimer = new Timer();
                // Timer.schedule with a period is fixed-delay. The default cycle of 15 gives a gap
                // of 15000 ms between runs.
                jobTimer.schedule(jtTask, 
                        (delay+1)*1000, 
                        config.getInt(CONFIG_REPEAT_CYCLE, DEFAULT_REPEAT_CYCLE)*1000 );
            } catch (IOException e)
            {
                logger.error("IOException trying to communicate with slimserver", e);
            }
        }
    }

    @Override
    public void shutdown() {
        // jobTimer is still null when the plugin is disabled or the connection failed.
        if (jobTimer != null)
        {
            jobTimer.cancel();
        }
        try
        {
            sock.close();
        } catch (IOException e)
        {
            logger.error("Error trying to close Squeezebox socket",e);
        }
    }
    
    @Override
    public String getPluginName() {
        return "SqueezeboxPlugin";
    }

    /**
     * Displays the call on each device connected to the SlimServer cli.
     */
    @Override
    public Call handleCall(Call call) throws PluginException {

        // The duration, 12 seconds by default, is sent as the last field of the display command.
        return displayCall(call, config.getInt(CONFIG_DISPLAY_DURATION, DEFAULT_DISPLAY_DURATION));
    }
    
    private Call displayCall(Call call, int duration)
    {

        try
        {
            // busy is read by the timer thread.
            busy = true;
            // With zero players, or no connection, the loop does nothing and the call is returned
            // untouched.
            int nPlayers = getNumberOfDevices();
            for (int i=0;i<nPlayers;i++)
            {
                String playerId = getPlayerId(i);
                setCorrectBrightness(playerId);
                String line1, line2;
                // A non-numeric reply throws NumberFormatException, which ends the loop for all
                // remaining players and is logged below.
                if (1 == getNumberOfLinesOnDisplay(playerId))
                {
                    // Single-line display: both messages on the second line
                    line1 = " ";
                    // line1 is a single space, which encodes to %20, so the command still carries
                    // two non-empty text fields.
                    line2 = fillPlaceholders(
                            config.getString(CONFIG_MESSAGE_LINE_1)+", "+
                            config.getString(CONFIG_MESSAGE_LINE_2),
                            call);
                } else
                {
                    line1 = fillPlaceholders(config.getString(CONFIG_MESSAGE_LINE_1), call);
                    line2 = fillPlaceholders(config.getString(CONFIG_MESSAGE_LINE_2), call);
                }
                // Slimserver expects spaces encoded as %20
                line1 = URLEncoder.encode(line1,config.getString(CONFIG_ENCODING, DEFAULT_ENCODING))
                        .replace("+", "%20");
                line2 = URLEncoder.encode(line2,config.getString(CONFIG_ENCODING, DEFAULT_ENCODING))
                        .replace("+", "%20");
                // After encoding, each line has no spaces, so the command splits cleanly into id,
                // display, line1, line2 and seconds. For example, "Anna, 0701" is sent as
                // Anna%2C%200701.
                display(playerId,line1,line2,duration);
            }
        } catch (IOException e)
        {
            logger.error("IOException trying to communicate with slimserver", e);
        } catch (NumberFormatException e)
        {
            logger.error("Unexpected answer from slimserver", e);
        } finally {
            // busy is cleared even after an error, so the timer task resumes its work.
            busy = false;
        }    
        return call;
    }
    
    private int getNumberOfDevices()
    {
        String n = sendAndReceive("player count ?");
        // A null or empty reply counts as zero players. A non-numeric reply throws
        // NumberFormatException to the caller.
        if (n == null || n.length() == 0)
        {
            logger.error("no answer from slimserver");
            return 0;
        }
        return Integer.parseInt(n);
    }
    
    private String getPlayerId(int order)
    {
        // order is a zero-based index below the player count.
        return sendAndReceive("player id "+order+" ?");
    }
    
    private String getPowerState(String id)
    {
        return sendAndReceive(id + " power ?");
    }
    
    private void setCorrectBrightness(String id)
    {
        String prefName = "powerOnBrightness";
        // "0" selects the power-off preference. Any other reply, including null, uses the power-on
        // preference.
        if ("0".equals(getPowerState(id)))
        {
            prefName = "powerOffBrightness";
        }
        String brightness = sendAndReceive(id + " playerpref "+prefName+" ?");
        // A stored brightness of 0 for the current power state is raised to 4 before the message
        // is shown.
        if ("0".equals(brightness)) {
            sendAndReceive(id + " playerpref "+prefName+" 4");
        }
    }

    private int getNumberOfLinesOnDisplay(String id)
    {
        String n = sendAndReceive(id+" linesperscreen ?");
        // A null reply also ends in NumberFormatException, since parseInt rejects null.
        return Integer.parseInt(n);
    }
    
    private void display(String id, String line1, String line2, int time)
    {
        // The reply to the display command is read and discarded.
        sendAndReceive(id + " display " + line1 + " " + line2 + " " + time);
    }
    
    /**
     * Sends one command line and returns the single reply line, or null with no connection, on end
     * of stream or IOException. For a query ending in "?" the echoed command is stripped:
     * "player id 0 ?" answered with "player id 0 abc" returns "abc". Calls and the timer task take
     * turns, so each reply reaches the thread that sent its command.
     */
    private synchronized String sendAndReceive(String cmd)
    {
        logger.debug("sendAndReceive: '"+cmd+"'");
        String answer = null;
        if (output == null)
        {
            return null;
        }
        try
        {
            // The newline ends the command, and the flush sends it at once, because readLine below
            // blocks until the server replies.
            output.write( cmd + "\n" );
            output.flush();
            answer = input.readLine();
            // Cut command from answer (ex:'player id 0 ?')
            // Also cut questionmark
            if (answer != null && cmd.endsWith("?"))
            {
                cmd = cmd.substring(0, cmd.length()-1);
                if (answer.startsWith(cmd))
                {
                    answer = answer.substring(cmd.length(), answer.length());
                }
            }
        } catch (IOException e)
        {
            logger.error("IOException trying to communicate with slimserver", e);
        }
        logger.debug("sendAndReceive answer: '"+answer+"'");
        return answer;
    }
    
    /**
     * The configuration bean is chosen by this resource name.
     */
    @Resource(name="squeezeboxProperties")
    public void setConfig(Configuration c) {
        config = c;
    }
    
    /// Inner class
    class CallHistoryTask extends TimerTask {
        public void run()
        {
            try {

                // Skipped while a call is being displayed, and when the history is empty.
                if (!busy && ShortCallHistory.getSize() != 0)
                {
                    int nPlayers = getNumberOfDevices();
                    for (int i=0;i<nPlayers;i++)
                    {
                        String playerId = getPlayerId(i);
                        if ("1".equals(getPowerState(playerId)))
                        {
                            if (config.getBoolean(CONFIG_DEVICE_ON_EQU_CLEAR_LOG, DEFAULT_DEVICE_ON_EQU_CLEAR_LOG))
                            {
                                String errorMsg = TrayIconPlugin.clearLog();
                                if (errorMsg != null)
                                {
                                    logger.error(errorMsg);
                                }
                            }
                            // Only the first powered-on player matters, so the search stops there.
                            break;
                        }
                    }
                }
                // The setting is read on every run.
                boolean repeatLast = config.getBoolean(CONFIG_REPEAT_LAST, DEFAULT_REPEAT_LAST);
                // The size is read again here, after any clearing above.
                if (repeatLast && !busy && ShortCallHistory.getSize() != 0) {
                    Iterator<Call> iter = ShortCallHistory.getIterator();
                    // The repeat is shown for the shorter repeat duration, 4 seconds by default.
                    displayCall(iter.next(), config.getInt(CONFIG_REPEAT_DURATION, DEFAULT_REPEAT_DURATION));
                }
            } catch (Throwable t) {
                // Everything is caught because an uncaught exception ends the Timer thread, and no
                // later runs would happen.
                logger.error("Internal error", t);
            }
        }
    }

    
    // Instance variables
    private OutputStreamWriter output = null;
    private BufferedReader input = null;
    private Socket sock = null;
    private Timer jobTimer;
    private CallHistoryTask jtTask;
    /**
     * Written by the thread handling calls and read by the timer thread.
     */
    private volatile boolean busy;
    private Logger logger = LoggerFactory.getLogger(getClass());
}
