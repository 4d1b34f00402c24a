package nu.pelvero.whoscalling.plugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Plugin that writes the short call history to an HTML file for the <code>NexaHome</code> application.
 *
 */
@ManagedResource
@Component("nexaHomeReporter")
public class NexaHomePlugin extends AbstractPlugin {
    
    public static final String CONFIG_FILENAME = "fileName";
    public static final String CONFIG_DATE_FORMAT = "dateFormat";
    public static final String CONFIG_ENCODING = "encoding";
    public static final String CONFIG_WELCOME_MSG = "welcomeMsg";
    
    /**
     * <code>String</code> used to indicate a blocked caller to the user
     */
    private static String blockedCallerDisplayString;
    
    /**
     * <code>SimpleDateFormat</code> used to format timestamp
     */
    private static SimpleDateFormat dateTimeFormatter;
    
    /**
     * welcome message
     */
    private static String welcomeMsg;
    
    private static String htmlFileName;    
    
    /**
     * Initializes the settings and the HTML file
     * @throws PluginException in case of an I/O error
     */
    @PostConstruct
    public void initialize() throws PluginException {
    	// A disabled plugin leaves all static settings null; exportCallHistory then does nothing
    	// because htmlFileName is null.
    	if (!isEnabled()) {
    		return;
    	}
        try {
            // The settings are static so the static exportCallHistory can use them.
            blockedCallerDisplayString = getBlockedCallerString();
            welcomeMsg = config.getString(CONFIG_WELCOME_MSG, DEFAULT_WELCOME_MSG);
            // A missing or invalid format falls back to the default in setDateFormat.
            setDateFormat(config.getString(CONFIG_DATE_FORMAT));
            htmlFileName = config.getString(CONFIG_FILENAME);

            // initialize HTML file
            initHtmlFile();
        }
        catch (IOException ioe) {
            throw new PluginException("Error initializing html file: " + config.getString(CONFIG_FILENAME), ioe);
        }
    }

    /* (non-Javadoc)
     * @see nu.pelvero.whoscalling.plugin.Plugin#getPluginName()
     */
    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    
    /**
     * A null format throws NullPointerException and an invalid one IllegalArgumentException; both
     * fall back to "yyyy-MM-dd HH:mm:ss".
     */
    public void setDateFormat(String dateFormat) {
        try {
            dateTimeFormatter = new SimpleDateFormat(dateFormat);
        }
        catch (IllegalArgumentException e) {
            dateTimeFormatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
            logger.warn("Incorrect date format, using default (see http://java.sun.com/j2se/1.5.0/docs/api/java/text/SimpleDateFormat.html#SimpleDateFormat(java.lang.String) for details)");
        }
        catch (NullPointerException e) {
            dateTimeFormatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
            logger.info("Trying to set empty date format, using default");
        }
    }


    /**
     * Adds the call to the call history and exports the history to the html file
     * @param call the <code>Call</code> to handle
     * @return the supplied call
     */
    @Override
    public Call handleCall(Call call) throws PluginException {
        // export call history
        ShortCallHistory.add(call);
		// The whole history file is rewritten on every call; a write error is logged, not thrown.
		String errorMsg = exportCallHistory();
        if (errorMsg != null) {
			logger.error("IOException trying to write call history to file: " + errorMsg);
		}
        return call;
    }

	@Resource(name = "nexaHomeProperties")
	public void setConfig(Configuration c) {
		config = c;
	}
    
    /**
     * Exports the current contents of the call history to the HTML file, as html
     * @return A null String if everything went OK
     */
    public static String exportCallHistory() {
        // Null means not initialised or disabled, and is treated as success.
        if (htmlFileName == null) {
            return null;
        }
        BufferedWriter out = null;
        try {
            // create writer
            File f = new File(htmlFileName);
            // The file is deleted and recreated so each export holds only the current history.
            if (f.exists()) {
                f.delete();
            }
            out = new BufferedWriter(new FileWriter(f));

            // iterate through call history
            Iterator<Call> iter = ShortCallHistory.getIterator();
            while (iter.hasNext()) {

                Call call = iter.next();
                String timestamp = getTimestamp(call.getCallDate());
                String number = call.getSrcNumber();
                String name = call.getCallerName();
                boolean blocked = call.getBlocked();

                out.write(timestamp + "&nbsp;&nbsp;-&nbsp;&nbsp;");

                // always insert people's names (if available)
                boolean addDelimiter = false;
                if (name != null && name.length() != 0) {
                    // Names and numbers are HTML-escaped; the blocked-caller string is written as
                    // is.
                    out.write(StringEscapeUtils.escapeHtml(name));
                    addDelimiter = true;
                }

                // append phone number
                if (number != null && number.length() != 0) {
                    if (addDelimiter) {
                        out.write(", ");
                    }
                    out.write(StringEscapeUtils.escapeHtml(number));
                }

                // A blocked call with no name or number still writes ", " after the timestamp.
                if (blocked) {
                    out.write(", ");
                    out.write(blockedCallerDisplayString);
                }
                out.write("<br>\r\n");
            }
            out.close();
            return null;

        }
        catch (IOException e) {
            // not much that we can do... simply indicate that something is amiss
            return "IOException trying to write call history to file: " + e.getMessage();
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                // the write error has been reported
            }
        }
    }

    private void initHtmlFile() throws IOException {
        // Resets the file to one welcome line when the plugin starts.
        File htmlFile = new File(htmlFileName);
        if (htmlFile.exists()) {
            htmlFile.delete();
        }
        BufferedWriter out = new BufferedWriter(new FileWriter(htmlFile));
        try {
            String timestamp = getTimestamp(getCurrentTime());
            out.write(timestamp + "&nbsp;&nbsp;-&nbsp;&nbsp;" + welcomeMsg);
            out.write("<br>\r\n");
        }
        finally {
            out.close();
        }
    }
    
    /**
     * Formats current date and time for output in the html file
     * 
     * @param date
     *            the <code>java.util.Date</code> to be formatted
     * @return formatted date and time <code>String</code>
     */
    private static synchronized String getTimestamp(Date date) {
        return dateTimeFormatter.format(date);
    }
    
    /**
     * Gets the current date and time, in Java format
     * 
     * @return <code>Date</code> representing current date and time
     */
    private static Date getCurrentTime() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Logger instance
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String DEFAULT_WELCOME_MSG = "WhosCalling";
    
    private static final String PLUGIN_NAME = "NexaHomePlugin";

}
