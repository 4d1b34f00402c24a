/*
 * Keeps the desktop system-tray icon in step with the shared short call history. handleCall adds
 * each call to the history, then shows a balloon whose caption is the new caller and whose body
 * lists the whole history, refreshes the tooltip with the same list, and switches to the phone_yes
 * image on the first entry. clearLog is static and is also called from SqueezeboxPlugin's timer
 * task; it appends a cleared marker, exports the history, empties it and restores the phone_no
 * image. The formatter, messages, icon and images are static fields set by initialize, so all
 * instances and the static helpers share them.
 */
package nu.pelvero.whoscalling.plugin;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component("trayIconReporter")
public class TrayIconPlugin extends AbstractPlugin {
    
    public static final String CONFIG_DATE_FORMAT   = "dateFormat";
    public static final String CONFIG_WELCOME_MSG   = "welcomeMsg";
    public static final String CONFIG_CLEARED_MSG   = "clearedMsg";
    
    /**
     * Set from getBlockedCallerString during initialize, and appended after ", " for blocked
     * calls.
     */
    private static String blockedCallerDisplayString;
    
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DEFAULT_WELCOME_MSG = "WhosCalling";
    private static final String DEFAULT_CLEARED_MSG = "[cleared]";
    private static final String PLUGIN_NAME         = "TrayIconPlugin";
    
    private static SimpleDateFormat dateTimeFormatter;
    private static String welcomeMsg;
    private static String clearedMsg;
    protected static TrayIcon trayIcon;
    private static Image phoneYes;
    private static Image phoneNo;
    protected ActionListener trayIconActionListener;
    

    @PostConstruct
    public void initialize() throws PluginException {
        if (isEnabled()) {
            blockedCallerDisplayString = getBlockedCallerString();
    
            welcomeMsg = config.getString(CONFIG_WELCOME_MSG, DEFAULT_WELCOME_MSG);
            clearedMsg = config.getString(CONFIG_CLEARED_MSG, DEFAULT_CLEARED_MSG);
            // A missing key passes null, which setDateFormat replaces with the default pattern.
            setDateFormat(config.getString(CONFIG_DATE_FORMAT));
            
            initTrayIcon();
        }
    }

    public static String clearLog() {
        String errorMsg = null;
        // On an empty history nothing happens and null is returned.
        if (ShortCallHistory.getSize() != 0) {
            // The marker is a Call built from clearedMsg, an empty string and the current time.
            ShortCallHistory.add(new Call(clearedMsg,"",getCurrentTime()));
            // The tooltip is refreshed before clearing, so it keeps listing the cleared calls and
            // the marker until the next update.
            setTrayIconToolTip();
            // The export runs while the history still holds the marker. Its returned string is
            // passed back for callers to log as an error.
            errorMsg = NexaHomePlugin.exportCallHistory();
            ShortCallHistory.clear();
            if (trayIcon != null) {
                trayIcon.setImage(phoneNo);
            }
        }
        return errorMsg;
    }
    
    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }
    
    @Override
    public void shutdown() {
        // The shutdown balloon still lists the current history under CONNECTION_SHUTDOWN_MESSAGE.
        setTrayIconMessage(CONNECTION_SHUTDOWN_MESSAGE);
        setTrayIconToolTip();
    }
    
    public void setDateFormat(String dateFormat) {
        try {
            // An invalid pattern throws IllegalArgumentException and a null pattern throws
            // NullPointerException; both fall back to the default pattern.
            dateTimeFormatter = new SimpleDateFormat(dateFormat);
        } catch (IllegalArgumentException e) {
            //Default date format if config is incorrect
            dateTimeFormatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
            logger.warn("Incorrect date format, using default (see http://java.sun.com/j2se/1.5.0/docs/api/java/text/SimpleDateFormat.html#SimpleDateFormat(java.lang.String) for details)");
        } catch (NullPointerException e) {
            dateTimeFormatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
            logger.info("Trying to set empty date format, using default");
        }
    }

    @Override
    public Call handleCall(Call call) throws PluginException {
        // The call is stored even without a tray icon, so clearLog and the timer task still see
        // it.
        ShortCallHistory.add(call);
        
        if (trayIcon != null) {
            String number = call.getSrcNumber();
            String name = call.getCallerName();
            boolean blocked = call.getBlocked();
            
            StringBuffer buf = new StringBuffer();
            
            // The caption is built from the name and the number. Name "Anna" with number "0701"
            // gives "Anna, 0701"; a number alone gives "0701". A blocked call adds ", " and the
            // blocked string.
            if (name != null && name.length() != 0) {
                buf.append(name);
            }
    
            if (number != null && number.length() != 0) {
                if (buf.length() != 0) {
                    buf.append(", ");
                }
                buf.append(number);
            }
    
            if (blocked) {
                buf.append(", ");
                buf.append(blockedCallerDisplayString);
            }
            
            setTrayIconMessage(buf.toString());            
            setTrayIconToolTip();
            
            // A size of 1 means this is the first call since the last clear, so the image is
            // switched only then.
            if (ShortCallHistory.getSize() == 1) {
                trayIcon.setImage(phoneYes);
            }
        }
        
        return call;
    }
    
    @Resource(name="trayIconProperties")
    public void setConfig(Configuration c) {
        config = c;
    }

    private void initTrayIcon() {
        // Without tray support, trayIcon stays null and every display method does nothing.
        if (SystemTray.isSupported()) {
            final SystemTray tray = SystemTray.getSystemTray();
            phoneYes = Toolkit.getDefaultToolkit().getImage(
                this.getClass().getClassLoader().getResource("images/phone_yes.png"));
            phoneNo = Toolkit.getDefaultToolkit().getImage(
                this.getClass().getClassLoader().getResource("images/phone_no.png"));
    
            trayIconActionListener = new ActionListener() {
                public void actionPerformed(final ActionEvent evt) {
                    Object source = evt.getSource();
                    if (source instanceof MenuItem) {
                        MenuItem menuItem = (MenuItem) source;
                        // The listener picks its action by menu label, so these strings must match
                        // the items created below.
                        if (menuItem.getLabel().equals("Clear")) {
                            String errorMsg = clearLog();
                            if (errorMsg != null) {
                                logger.error(errorMsg);
                            }
                        } else if (menuItem.getLabel().equals("Exit")) {
                            System.exit(0);
                        }
                    } else if (source instanceof TrayIcon) {
                    }
                }
            };
    
            final PopupMenu popup = new PopupMenu();
            MenuItem clearItem = new MenuItem("Clear");
            clearItem.addActionListener(trayIconActionListener);
            popup.add(clearItem);
            popup.addSeparator();
            MenuItem exitItem = new MenuItem("Exit");
            exitItem.addActionListener(trayIconActionListener);
            popup.add(exitItem);
    
            // The icon starts with the phone_no image and the welcome message as its tooltip.
            trayIcon = new TrayIcon(phoneNo, welcomeMsg, popup);
            trayIcon.addActionListener(trayIconActionListener);
            trayIcon.setImageAutoSize(true);
    
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                logger.warn("Error adding tray icon", e);
            }
        }
    }

    /**
     * Builds one line per call: the formatted time, " - ", then name and number joined by ", ",
     * plus the blocked string when the call is blocked. The last newline is dropped, and an empty
     * history shows welcomeMsg instead.
     */
    private static void setTrayIconToolTip() {
        if (trayIcon != null) {
            StringBuffer buf = new StringBuffer();
            Iterator<Call> iter = ShortCallHistory.getIterator();
            while (iter.hasNext()) {
                Call call = iter.next();
                String timestamp = getTimestamp(call.getCallDate());
                String number = call.getSrcNumber();
                String name = call.getCallerName();
                boolean blocked = call.getBlocked();
                
                buf.append(timestamp + " - ");
                boolean addDelimiter = false;                
                if (name != null && name.length() != 0) {
                    buf.append(name);
                    addDelimiter = true;
                }
                if (number != null && number.length() != 0) {
                    if (addDelimiter) {
                        buf.append(", ");
                    }
                    buf.append(number);
                }
                if (blocked) {
                    buf.append(", ");
                    buf.append(blockedCallerDisplayString);
                }
                buf.append('\n');
            }
            if (buf.length() == 0) {
                buf.append(welcomeMsg);
            } else {
                buf.setLength(buf.length()-1);
            }
            trayIcon.setToolTip(buf.toString());
        }
    }

    /**
     * Uses the same line format as the tooltip, but as the balloon body under the given caption.
     * An empty history gives an empty body.
     */
    public void setTrayIconMessage(String caption) {
        if (trayIcon != null) {
            StringBuffer buf = new StringBuffer();
            Iterator<Call> iter = ShortCallHistory.getIterator();
            while (iter.hasNext()) {
                Call call = iter.next();
                String timestamp = getTimestamp(call.getCallDate());
                String number = call.getSrcNumber();
                String name = call.getCallerName();
                boolean blocked = call.getBlocked();
                
                buf.append(timestamp + " - ");
                boolean addDelimiter = false;                
                if (name != null && name.length() != 0) {
                    buf.append(name);
                    addDelimiter = true;
                }
                if (number != null && number.length() != 0) {
                    if (addDelimiter) {
                        buf.append(", ");
                    }
                    buf.append(number);
                }
                if (blocked) {
                    buf.append(", ");
                    buf.append(blockedCallerDisplayString);
                }
                buf.append("\n");
            }

            trayIcon.displayMessage(caption, buf.length() == 0 ? "" : buf.substring(0,buf.length()-1), TrayIcon.MessageType.INFO);
        }
    }

    private static synchronized String getTimestamp(Date date) {
        // SimpleDateFormat is not thread-safe, and this shared static instance is used from the
        // tray, timer and plugin threads, one at a time.
        return dateTimeFormatter.format(date);
    }
    
    /**
     * Supplies the timestamp for the cleared marker.
     */
    private static Date getCurrentTime() {
        return Calendar.getInstance().getTime();
    }
    private Logger logger = LoggerFactory.getLogger(this.getClass());
}
