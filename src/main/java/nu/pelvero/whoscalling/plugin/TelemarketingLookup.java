/*
 * Marks calls whose source number appears on a list of telemarketing numbers fetched over HTTP.
 * When the plugin is enabled, initialize starts a thread that runs this object's run loop. Each
 * pass downloads a plain-text list, replaces the shared set with it if the list is non-empty, then
 * sleeps for the update interval. handleCall checks the incoming number against that set; on a
 * match it adds a label to the caller name and flags the call. Both the replacement and the lookup
 * hold the set's own monitor. shutdown ends the loop by clearing keepRunning and interrupting the
 * sleep.
 */
package nu.pelvero.whoscalling.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;
import nu.pelvero.whoscalling.util.HttpUtils;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component
public class TelemarketingLookup extends LookupPlugin implements Runnable {
	
    /**
     * Volatile so the loop sees the value that shutdown sets from another thread.
     */
    private volatile boolean keepRunning = true;

    private static final String CONFIG_TELEMARKETING_STRING = "displayTelemarketingCompanyAs";
    private static final String DEFAULT_TELEMARKETING_STRING = "F\u00f6rs\u00e4ljare";

    private static final String DEFAULT_ENCODING = "UTF-8";
    
    private static final String CONFIG_API_URL = "api-url";
	private static final String DEFAULT_API_URL = "http://www.missatsamtal.se/api/";
	
    private static final String CONFIG_MIN_CALLS_TO_QUALIFY = "numCalls";
    private static final int DEFAULT_NUM_CALLS_TO_QUALIFY = 1;
    
    private static final String CONFIG_LOOKUP_DAYS_HISTORY = "numDays";
    private static final int DEFAULT_LOOKUP_DAYS_HISTORY = 180;
    
	private static final String CONFIG_UPDATE_INTERVAL_HOURS = "update-interval-hours";
	private static final int DEFAULT_UPDATE_INTERVAL_HOURS = 24;
	
	/**
	 * Matching is by exact string, so stored numbers must be in the same form that getSrcNumber
	 * returns.
	 */
	private Set<String> telemarketingNumbers = new TreeSet<String>();
    private static final String PLUGIN_NAME = "Telemarketing lookup plugin";
	private Logger logger = LoggerFactory.getLogger(this.getClass()); 

	private Thread updateThread;

	@PostConstruct
	public void initialize() {
		if (isEnabled()) {
			updateThread = new Thread(this);
			updateThread.start();
		}
	}
		
	@Override
	public Call handleCall(Call call) throws PluginException {
		synchronized (telemarketingNumbers) {
			if (call.getSrcNumber() != null && telemarketingNumbers.contains(call.getSrcNumber())) {
				String telemarketingString = applicationConfig.getString(CONFIG_TELEMARKETING_STRING, DEFAULT_TELEMARKETING_STRING);
				
				// An existing name "Anna" becomes "Anna " followed by the label. A null name is
				// replaced by the label alone.
				call.setCallerName(call.getCallerName() != null ? call.getCallerName() + " " + telemarketingString : telemarketingString);
				call.setTelemarketing(true);
			}
		}
		
		return call;
	}
	
	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public void run() {
		while (keepRunning) {
			int numCalls = config.getInt(CONFIG_MIN_CALLS_TO_QUALIFY, DEFAULT_NUM_CALLS_TO_QUALIFY);
			int numDays = config.getInt(CONFIG_LOOKUP_DAYS_HISTORY, DEFAULT_LOOKUP_DAYS_HISTORY);
			String urlString = config.getString(CONFIG_API_URL, DEFAULT_API_URL);
			// With default settings, the query added to the base URL is
			// "?numCalls=1&numDays=180&output=text".
			String content = HttpUtils.doGet(urlString + "?numCalls=" + numCalls + "&numDays=" + numDays + "&output=text", DEFAULT_ENCODING);
	
			if (content != null) {
				List<String> parsedTelemarketingNumbers = parseNumbers(content);

				// An empty parse keeps the previous set.
				if (parsedTelemarketingNumbers.size() > 0) {
					synchronized (telemarketingNumbers) {
						telemarketingNumbers.clear();
						telemarketingNumbers.addAll(parsedTelemarketingNumbers);
					}
				}
            }
			
			try {
				Thread.sleep(getUpdateInterval());
			} catch (InterruptedException e) {
				// After an interrupt the loop checks keepRunning again, so shutdown ends it
				// without waiting a full interval.
				logger.warn("Update thread got woken up prematurely (possibly because of application shutdown).");
			}
		}
	}
	
	@Override
	public void shutdown() {
		logger.info("Terminating update thread due to application shutdown");
		keepRunning = false;
		updateThread.interrupt();
	}
	
	private int getUpdateInterval() {
		// Hours are converted to milliseconds: the default of 24 gives 86,400,000.
		return (config.getInt(CONFIG_UPDATE_INTERVAL_HOURS, DEFAULT_UPDATE_INTERVAL_HOURS)) * 60 * 60000;
	}
	
	private List<String> parseNumbers(String content) {
		// All spaces are removed before splitting on newlines, so "0701 23\n0812" gives ["070123",
		// "0812"].
		content = content.replaceAll(" ", "");
		return Arrays.asList(content.split("\\n"));
	}
	
    @Resource(name="telemarketingConfig")
    public void setConfig(Configuration c) {
        config = c;
    }
}
