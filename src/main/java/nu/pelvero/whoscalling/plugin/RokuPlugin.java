/*
 * Shows a configured message line for each call on every host configured as host.1, host.2 and so
 * on, then clears it after a set time. Each host gets two TCP connections, each polled for input
 * every 200 ms by its own timer: port 4444 takes display commands and port 5555 takes power-state
 * queries. A call-history timer sends GetPowerState on each query socket and can repeat the newest
 * call. Each reply raises a per-host alive count, and an alive-check timer reconnects any host
 * whose count stayed zero. The volatile busy flag, shared by these timer threads and by
 * handleCall, keeps one message on screen at a time.
 */
package nu.pelvero.whoscalling.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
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

/**
 * Registered as the rokuReporter component and exported as a Spring managed resource; its
 * configuration is injected by setConfig from the rokuProperties resource.
 */
@ManagedResource
@Component("rokuReporter")
public class RokuPlugin extends AbstractPlugin {

  /**
   * Prefix of the numbered host keys. The scan in initialize stops at the first missing number, so
   * host.1 and host.3 without host.2 give one unit.
   */
  public static final String CONFIG_HOST = "host.";
  public static final String CONFIG_ENCODING = "encoding";
  public static final String CONFIG_DISPLAY_DURATION = "messageDisplayTimeInSeconds";
  public static final String CONFIG_REPEAT_DURATION = "repeatDisplayTimeInSeconds";
  public static final String CONFIG_REPEAT_CYCLE = "repeatCycleTimeInSeconds";
  public static final String CONFIG_REPEAT_LAST = "repeatLastCall";
  public static final String CONFIG_MESSAGE_LINE = "messageLine";
  public static final String CONFIG_DEVICE_ON_EQU_CLEAR_LOG = "deviceOnEquClearLog";
  public static final String DEFAULT_ENCODING = "UTF-8";
  public static final int DEFAULT_DISPLAY_DURATION = 12;
  public static final int DEFAULT_REPEAT_CYCLE = 15;
  public static final int DEFAULT_REPEAT_DURATION = 4;
  public static final boolean DEFAULT_REPEAT_LAST = false;
  public static final boolean DEFAULT_DEVICE_ON_EQU_CLEAR_LOG = false;
  private static String blockedCallerDisplayString;

  /**
   * Read and written from the caller of handleCall and from the clear-screen, call-history and
   * alive-check timer threads. It is true while a message is on screen or a reconnect runs.
   */
  private volatile boolean busy;
  /**
   * Number of configured hosts; initData sizes every per-unit array to it, indexed 0 to unitCtr-1.
   * It stays 0 when the plugin is disabled, so shutdown's loop then does nothing.
   */
  private int unitCtr;
  private String[] host;
  /**
   * Per-unit count of GetPowerState replies since the last alive check; CheckAliveTask resets it
   * to 0 and reconnects a unit that is still at 0.
   */
  private int[] alive;
  private PrintWriter[] output4;
  private BufferedReader[] input4;
  private PrintWriter[] output5;
  private BufferedReader[] input5;
  private Socket[] sock4;
  private Socket[] sock5;
  private Timer[] jobTimerRr4;
  private Timer[] jobTimerRr5;
  private RokuReadTask4[] rrTask4;
  private RokuReadTask5[] rrTask5;
  private Timer jobTimerCh;
  private Timer jobTimerCs;
  private Timer jobTimerCa;
  private ClearScreenTask csTask;
  private CallHistoryTask chTask;

  @PostConstruct
  public void initialize() {
    if (isEnabled()) {
      blockedCallerDisplayString = getBlockedCallerString();
      if (blockedCallerDisplayString == null) {
        blockedCallerDisplayString = "BLOCKED";
      }

      int ctr;
      // Counts consecutive keys from host.1 upward; with host.1 and host.2 set and host.3 absent,
      // ctr ends at 2.
      for (ctr = 0; config.getString(CONFIG_HOST + (ctr + 1), null) != null; ctr++) {
      }
      initData(ctr);
      for (int unit = 0; unit < unitCtr; unit++) {
        host[unit] = config.getString(CONFIG_HOST + (unit + 1));
      }
      // A host whose first connection fails only logs an error and keeps null writers, so displays
      // skip it until the alive check reconnects it.
      for (int unit = 0; unit < unitCtr; unit++) {
        connect(unit);
      }

      long delay = Calendar.getInstance().get(Calendar.SECOND);
      // Seconds to the next minute boundary. At second 20 this gives (60-20+1)%60 = 41, and the
      // extra second below makes 42 s, so the first run lands near second 2 of the next minute; at
      // second 0 it gives 1, so 2 s.
      delay = (60 - delay + 1) % 60;

      // Task for handling call history, runs on schedule
      int repeatCycleSec = config.getInt(CONFIG_REPEAT_CYCLE, DEFAULT_REPEAT_CYCLE);
      chTask = new CallHistoryTask();
      jobTimerCh = new Timer();
      // Repeats every repeatCycleTimeInSeconds, 15 s by default, each run probing power state and
      // possibly repeating the last call.
      jobTimerCh.schedule(chTask, (delay + 1) * 1000, repeatCycleSec * 1000);

      // Task for checking connectivity, runs every minute (every two minutes if the
      // repeat cycle is a minute or longer)
      // If input is received on port 5555 flag is raised
      // This is checked in the connectivity check task
      // If the flag is missing we reconnect again
      int checkAliveSec = 60;
      // With the default 15 s cycle the check stays at 60 s, four probes per check; a 60 s cycle
      // doubles it to 120 s, leaving two probes per check.
      if (checkAliveSec <= repeatCycleSec) {
        checkAliveSec *= 2;
      }
      TimerTask caTask = new CheckAliveTask();
      jobTimerCa = new Timer();
      jobTimerCa.schedule(caTask, checkAliveSec * 1000, checkAliveSec * 1000);
    }
  }

  @Override
  public Call handleCall(Call call) throws PluginException {
    // Shows the call for messageDisplayTimeInSeconds, 12 s by default, logs the line and returns
    // the call unchanged. It may block while an earlier message is still on screen.
    return displayCall(call, config.getInt(CONFIG_DISPLAY_DURATION, DEFAULT_DISPLAY_DURATION), true);
  }

  @Override
  public void shutdown() {
    // The call-history and alive-check timers stop with the sockets and reader timers; a clear-screen
    // timer still due runs once and ends.
    if (jobTimerCh != null) {
      jobTimerCh.cancel();
    }
    if (jobTimerCa != null) {
      jobTimerCa.cancel();
    }
    for (int unit = 0; unit < unitCtr; unit++) {
      disconnect(unit);
    }
  }

  @Override
  public String getPluginName() {
    return "RokuPlugin";
  }

  @Resource(name = "rokuProperties")
  public void setConfig(Configuration c) {
    config = c;
  }

  private void connect(int unit) {
    try {
      // An unknown host raises UnknownHostException, an IOException, which the handler below logs.
      InetAddress inetAddr = InetAddress.getByName(host[unit]);
      SocketAddress sockAddr4;
      SocketAddress sockAddr5;

      // Setup main socket (port 4444)
      sock4[unit] = new Socket();
      sockAddr4 = new InetSocketAddress(inetAddr, 4444);
      sock4[unit].connect(sockAddr4, 3000); // 3 seconds time out
      // The configured encoding applies only to the port 4444 streams; the port 5555 streams below
      // use the platform default charset.
      String encoding = config.getString(CONFIG_ENCODING, DEFAULT_ENCODING);
      // Autoflush makes each println reach the socket at once, so commands are not held in a
      // buffer.
      output4[unit] = new PrintWriter(new OutputStreamWriter(sock4[unit].getOutputStream(), encoding), true);
      input4[unit] = new BufferedReader(new InputStreamReader(sock4[unit].getInputStream(), encoding));
      // In-band reader task
      rrTask4[unit] = new RokuReadTask4(unit);
      jobTimerRr4[unit] = new Timer();
      // First poll after 200 ms, then every 200 ms on this unit's own timer thread.
      jobTimerRr4[unit].schedule(rrTask4[unit], 200, 200);
      sleep(1000);

      // Setup socket for queries (port 5555)
      sock5[unit] = new Socket();
      sockAddr5 = new InetSocketAddress(inetAddr, 5555);
      sock5[unit].connect(sockAddr5, 3000); // 3 seconds time out
      output5[unit] = new PrintWriter(sock5[unit].getOutputStream(), true);
      input5[unit] = new BufferedReader(new InputStreamReader(sock5[unit].getInputStream()));
      // In-band reader tasks
      rrTask5[unit] = new RokuReadTask5(unit);
      jobTimerRr5[unit] = new Timer();
      jobTimerRr5[unit].schedule(rrTask5[unit], 200, 200);
      sleep(200);
    } catch (SocketException se) {
      logger.error("SocketException trying to communicate with SoundBride (" + host[unit] + "): "
          + se.getMessage());
    } catch (IOException ioe) {
      logger.error("IOException trying to communicate with SoundBride (" + host[unit] + "): "
          + ioe.getMessage());
    }
  }

  private void disconnect(int unit) {
    try {
      // Each port has its own try, so a failure closing 4444 still lets 5555 close. The reader
      // timer is cancelled before its socket closes.
      if (sock4[unit] != null) {
        if (jobTimerRr4[unit] != null) {
          jobTimerRr4[unit].cancel();
        }
        sock4[unit].close();
      }
    } catch (IOException e) {
      logger.error("Error trying to close SoundBride socket (" + host[unit] + ":4444) "
          + e.getMessage());
    }
    try {
      if (sock5[unit] != null) {
        if (jobTimerRr5[unit] != null) {
          jobTimerRr5[unit].cancel();
        }
        sock5[unit].close();
      }
    } catch (IOException e) {
      logger.error("Error trying to close SoundBride socket (" + host[unit] + ":5555) "
          + e.getMessage());
    }
  }

  /**
   * The busy flag serializes screen use: a new message waits until ClearScreenTask resets it. One
   * caller at a time checks and sets it.
   */
  private synchronized Call displayCall(Call call, int duration, boolean logInfo) {
    // Polls in 200 ms steps until ClearScreenTask releases the screen.
    while (busy) {
      sleep(200);
    }
    busy = true;
    String line = fillPlaceholders(config.getString(CONFIG_MESSAGE_LINE), call);
    if (logInfo) {
      logger.info(line);
    }
    // Units with a null writer, such as one whose first connect failed, are skipped; the rest get
    // sketch, font 12, clear and a centred text line.
    for (int unit = 0; unit < unitCtr; unit++) {
      if (output4[unit] != null) {
        output4[unit].println("sketch");
        output4[unit].println("font 12");
        output4[unit].println("clear");
        output4[unit].println("text c c \"" + line + "\"");
      }
    }

    // Task for clearing the screen again
    csTask = new ClearScreenTask();
    jobTimerCs = new Timer();
    jobTimerCs.schedule(csTask, duration * 1000);
    return call;
  }

  /**
   * Sets up the arrays for handling connectivity
   * 
   * @param unitCtr Number of devices to be connected to
   */
  private void initData(int unitCtr) {
    this.unitCtr = unitCtr;
    host = new String[unitCtr];
    // New int arrays hold 0, so every unit starts unconfirmed and must answer a probe before the
    // first alive check.
    alive = new int[unitCtr];
    output4 = new PrintWriter[unitCtr];
    input4 = new BufferedReader[unitCtr];
    output5 = new PrintWriter[unitCtr];
    input5 = new BufferedReader[unitCtr];
    sock4 = new Socket[unitCtr];
    sock5 = new Socket[unitCtr];
    jobTimerRr4 = new Timer[unitCtr];
    jobTimerRr5 = new Timer[unitCtr];
    rrTask4 = new RokuReadTask4[unitCtr];
    rrTask5 = new RokuReadTask5[unitCtr];
  }

  /**
   * An interrupt is printed and swallowed, so the caller carries on after a shortened wait.
   */
  private void sleep(long millis) {
    try {
      Thread.yield();
      Thread.sleep(millis);
      Thread.yield();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  class CheckAliveTask extends TimerTask {
    public void run() {
      // Nothing is checked while a message is shown; the alive counts are then kept for the next
      // run.
      if (!busy) {
        for (int unit = 0; unit < unitCtr; unit++) {
          if (alive[unit] == 0) {
            // Sb deemed dead, reconnect
            busy = true;
            logger.info(host[unit] + " Reconnecting...");
            disconnect(unit);
            connect(unit);
          } else {
            // This unit answered since the last check, so its count is reset and it must answer
            // again before the next one.
            alive[unit] = 0;
          }
        }
        // Releases the screen after any reconnect in this run.
        if (busy) {
          busy = false;
        }
      }
    }
  }

  class ClearScreenTask extends TimerTask {
    public void run() {
      try {
        for (int unit = 0; unit < unitCtr; unit++) {
          if (output4[unit] != null) {
            output4[unit].println("clear");
            output4[unit].println("quit");
          }
        }
        // The task ends by cancelling its timer; each display creates a new task and timer.
        jobTimerCs.cancel();
      } finally {
        // Runs even if writing throws, so a display waiting on busy always proceeds.
        busy = false;
      }
    }
  }

  class CallHistoryTask extends TimerTask {
    public void run() {
      try {
        // Probes are skipped while a message is shown, so those cycles add nothing to the alive
        // counts.
        if (!busy) {
          // Send command for checking connectivity
          for (int unit = 0; unit < unitCtr; unit++) {
            if (output5[unit] != null) {
              output5[unit].println("GetPowerState");
            }
          }
        }

        boolean repeatLast = config.getBoolean(CONFIG_REPEAT_LAST, DEFAULT_REPEAT_LAST);
        // ShortCallHistory.add inserts at index 0, so iter.next() is the newest call. It is shown
        // for repeatDisplayTimeInSeconds, 4 s by default, without logging.
        if (!busy && repeatLast && ShortCallHistory.getSize() != 0) {
          Iterator<Call> iter = ShortCallHistory.getIterator();
          displayCall(iter.next(), config.getInt(CONFIG_REPEAT_DURATION, DEFAULT_REPEAT_DURATION),
              false);
        }
      } catch (Throwable t) {
        logger.error("Internal error", t);
      }
    }
  }

  /**
   * Task for inband reading on the Port 4444 socket
   */
  class RokuReadTask4 extends TimerTask {
    private int unit;

    public RokuReadTask4(int unit) {
      this.unit = unit;
    }

    public void run() {
      if (input4[unit] != null) {
        try {
          String line;
          // Reads only while the reader reports input ready, so an idle socket returns at once
          // instead of blocking the timer thread.
          while (input4[unit].ready() && (line = input4[unit].readLine()) != null) {
            // Empty lines and lines starting with any of the three listed prefixes are not logged.
            if (line != null && line.length() != 0 && !line.startsWith("sketch")
                && !line.startsWith("Type") && !line.startsWith("SoundBridge")) {
              logger.info(host[unit] + ":4444 " + line);
            }
          }
        } catch (SocketException se) {
          logger.error("SocketException trying to communicate with SoundBride (" + host[unit]
              + "): " + se.getMessage());
        } catch (IOException se) {
          logger.error("IOException trying to communicate with SoundBride (" + host[unit] + "): "
              + se.getMessage());
        } catch (Throwable t) {
          logger.error("Internal error (" + host[unit] + ":4444) ", t);
        }
        this.cancel();
      }
    }
  }

  /**
   * Task for inband reading on the Port 5555 socket
   */
  class RokuReadTask5 extends TimerTask {
    private int unit;

    public RokuReadTask5(int unit) {
      this.unit = unit;
    }

    public void run() {
      if (input5[unit] != null) {
        try {
          String line;
          while (input5[unit].ready() && (line = input5[unit].readLine()) != null) {
            if (line != null && line.length() != 0) {
              // Each power-state reply counts as a sign of life for CheckAliveTask.
              if (line.startsWith("GetPowerState:")) {
                alive[unit]++;
                if (line.endsWith(" on")) {
                  // When deviceOnEquClearLog is true, a reply ending in " on" clears the tray log;
                  // a non-null return from clearLog is an error text and is logged.
                  if (config.getBoolean(CONFIG_DEVICE_ON_EQU_CLEAR_LOG, DEFAULT_DEVICE_ON_EQU_CLEAR_LOG)) {
                    String errorMsg = TrayIconPlugin.clearLog();
                    if (errorMsg != null) {
                      logger.error(errorMsg);
                    }
                  }
                }
              } else {
                // Any other non-empty reply is logged with its host and port.
                logger.info(host[unit] + ":5555 " + line);
              }
            }
          }
        } catch (Throwable t) {
          logger.error("Internal error (" + host[unit] + ":5555) ", t);
        }
      }
    }
  }

  /**
   * Used for testing only
   */
  protected void test(String[] argv) {
    // Works on unit 0 with the host from argv[0], using the platform default charset on both
    // sockets, and starts the readers only after both sockets are open.
    try {
      initData(1);

      host[0] = argv[0];
      InetAddress inetAddr = InetAddress.getByName(host[0]);
      SocketAddress sockAddr4;
      SocketAddress sockAddr5;

      // Setup main socket
      sock4[0] = new Socket();
      sockAddr4 = new InetSocketAddress(inetAddr, 4444);
      sock4[0].connect(sockAddr4, 3000); // 3 seconds time out
      output4[0] = new PrintWriter(sock4[0].getOutputStream(), true);
      input4[0] = new BufferedReader(new InputStreamReader(sock4[0].getInputStream()));
      sleep(1000);

      // Setup socket for query
      sock5[0] = new Socket();
      sockAddr5 = new InetSocketAddress(inetAddr, 5555);
      sock5[0].connect(sockAddr5, 3000); // 3 seconds time out
      output5[0] = new PrintWriter(sock5[0].getOutputStream(), true);
      input5[0] = new BufferedReader(new InputStreamReader(sock5[0].getInputStream()));
      sleep(1000);

      // In-band reader tasks
      rrTask4[0] = new RokuReadTask4(0);
      jobTimerRr4[0] = new Timer();
      jobTimerRr4[0].schedule(rrTask4[0], 200, 200);
      rrTask5[0] = new RokuReadTask5(0);
      jobTimerRr5[0] = new Timer();
      jobTimerRr5[0].schedule(rrTask5[0], 200, 200);
      sleep(1000);

      // Shows a message for nine seconds, clears the screen, then sends one power query and waits
      // 30 s for replies before closing.
      output4[0].println("attract");
      String txt = "\"Hello \u00c3\u00a5\u00c3\u00a4\u00c3\u00b6 \u00c3\u2026\u00c3\u201e\u00c3\u2013 0123456789 .+!? ;-) \"";
      output4[0].println("sketch -c text c c " + txt);
      sleep(9000);
      output4[0].println("sketch -c clear");
      output4[0].println("sketch -c quit");
      sleep(3000);

      output5[0].println("GetPowerState");
      sleep(30000);

      jobTimerRr4[0].cancel();
      jobTimerRr5[0].cancel();
      sock4[0].close();
      sock5[0].close();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  public static void main(String[] argv) {
    // Built directly, so setConfig and initialize are not called.
    RokuPlugin rp = new RokuPlugin();
    rp.test(argv);
  }

  private Logger logger = LoggerFactory.getLogger(getClass());

}
