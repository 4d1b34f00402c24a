package nu.pelvero.whoscalling.plugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.pelvero.whoscalling.model.Call;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * WhosCalling plugin for searching hitta.se through its mobile service.
 *
 */
@ManagedResource
@Component
public class MobilHittaSeLookup extends AbstractPlugin {
	
    /**
     * Constructor
     * @throws PluginException if any error occurs
     */
    public MobilHittaSeLookup() throws PluginException {
    	// props is a new, empty Properties here, so none of these keys is found and the field
    	// defaults stay.
    	if (props.containsKey("useSwitchboardLogic")) {
    		useSwitchboardLogic = Boolean.parseBoolean(props.getProperty("useSwitchboardLogic"));
    	}
    	if (props.containsKey("numDigitsToZero")) {
    		numDigitsToZero = Integer.parseInt(props.getProperty("numDigitsToZero"));
    	}
    	if (props.containsKey(SWITCHBOARD_LOGIC_USED_INDICATOR)) {
    		switchboardLogicUsedIndicator = props.getProperty(SWITCHBOARD_LOGIC_USED_INDICATOR);
    	}
    }
    
    /**
     * standalone main method
     * @param args nummer
     */
    public static void main(String[] args) {
    	MobilHittaSeLookup l = null;
		try {
			l = new MobilHittaSeLookup();
		} catch (PluginException e) {
			e.printStackTrace();
		}
    	for (int x = 0; x < args.length; x++) {
        	Call call = new Call(args[x],null,null);
        	System.out.println("Call before: " + call);
        	call = l.handleCall(call);
        	System.out.println("Call after: " + call);
    	}
    }
    
    /* (non-Javadoc)
     * @see nu.pelvero.whoscalling.plugin.Plugin#handleCall(nu.pelvero.whoscalling.model.Call)
     */
    @Override
    public synchronized Call handleCall(Call call) {
    	// Calls with no number, or already named, are returned unchanged.
    	if (call.getSrcNumber() == null || call.getCallerName() != null) {
    		return call;
    	}
    	String callerName = null;		
		String srcNumber = call.getSrcNumber();
		try {
			// Both white and pink pages are queried in one call; null means no match on either.
			callerName = askHittaSe(srcNumber);
			
			// need to perform delegated lookup using switchboard logic ?
			if (callerName == null && useSwitchboardLogic) {
				int cnt = 0;
				String zeroes = "0";
				// Each round zeroes one more trailing digit of the original number, bounded by
				// numDigitsToZero and the number length.
				while (callerName == null && cnt < numDigitsToZero && cnt < call.getSrcNumber().length()) {
					srcNumber = srcNumber.substring(0, srcNumber.length() - (cnt + 1)) + zeroes;
					callerName = askHittaSe(srcNumber);
					cnt++;
					zeroes = zeroes + "0";
				}
				// if a result was found, then indicate this using a tag in the caller name
				if (callerName != null) {
					// A switchboard hit is marked with a fixed " (???)" tag, not
					// switchboardLogicUsedIndicator.
					call.setCallerName(callerName + " (???)");
				}
			}
			// otherwise store the result of the direct lookup
			else {
				// Reached also when switchboard logic is off; may store null.
				call.setCallerName(callerName);
			}
		} catch (IOException ioe) {
			// A connection failure leaves the call unnamed and does not stop the chain.
			System.err.println("Error connecting to hitta.se: " + ioe.getMessage());
		}
    	return call;
    }

	/**
	 * Asks mobil.hitta.se (white and pink pages) with srcNumber
	 */
	private String askHittaSe(String srcNumber) throws UnknownHostException,	IOException {
		// The white-page and pink-page responses are joined into one buffer, so the name pattern
		// matches in whichever comes first.
		URL url = getWhiteUrlForNumber(srcNumber);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		urlConn.setRequestProperty("User-Agent","Mozilla/5.0 (WhosCalling - http://www.project-site.example/projects");
		BufferedReader urlReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		StringBuffer response = new StringBuffer();
		String line;
        while ((line = urlReader.readLine()) != null) {
            response.append(line);
        }
        urlReader.close();
        url = getPinkUrlForNumber(srcNumber);
		urlConn = (HttpURLConnection) url.openConnection();
		urlConn.setRequestProperty("User-Agent","Mozilla/5.0 (WhosCalling - http://www.project-site.example/projects");
		urlReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        while ((line = urlReader.readLine()) != null) {
            response.append(line);
        }
        urlReader.close();

		// Line breaks are dropped while reading, so the pattern sees each page as one line.
		String names = getNames(response.toString());
		
		if (names == null || names.trim().equals("")) {
			// no match found
			return null;
		} else {
			return names;
		}
	}

	private URL getWhiteUrlForNumber(String srcNumber) throws MalformedURLException {
		// should perhaps return a new URL() based upon the String GET_HITTA_WHITE and add srcNumber, 
		// instead of this clumsy approach (but it works for the time being)
		return new URL("http://mobil.hitta.se/default.aspx?Where=&PageAction=White&Who=" + srcNumber);
	}
	
	private URL getPinkUrlForNumber(String srcNumber) throws MalformedURLException {
		// should perhaps return a new URL() based upon the String GET_HITTA_PINK and add srcNumber, 
		// instead of this clumsy approach (but it works for the time being)
		return new URL("http://mobil.hitta.se/default.aspx?Where=&PageAction=Pink&Who=" + srcNumber);
	}

	
	/**
	 * Does nothing
	 */
	@Override
	public void shutdown() {		
	}

	/* (non-Javadoc)
	 * @see nu.pelvero.whoscalling.plugin.Plugin#getPluginName()
	 */
	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}
	
	/**
	 * Performs a POST to the configured address, with the supplied string
	 * @param postString string to post
	 * @return RESULT page
	 * @throws UnknownHostException 
	 * @throws IOException 
	 */
	private String doPost(String postString) throws UnknownHostException, IOException {
    	URL url = new URL(HITTA_URL);
    	
    	HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
    	urlConn.setDoInput(true);
    	urlConn.setDoOutput(true);
    	urlConn.setRequestMethod("POST");
    	urlConn.setRequestProperty("Content-length",new Integer(postString.length()).toString());
    	urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		urlConn.setRequestProperty("User-Agent","Mozilla/5.0 (WhosCalling - http://www.project-site.example/projects");
    	StringBuffer response = new StringBuffer();
		
		BufferedWriter urlWriter = new BufferedWriter(new OutputStreamWriter(urlConn.getOutputStream()));
		
        urlWriter.write(postString);
        urlWriter.flush();

        // get response
        BufferedReader urlReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        String line;
        while ((line = urlReader.readLine()) != null) {
            response.append(line);
        }
   		return response.toString();
	}

	/**
	 * Read from the given InputStream
	 * @param in the InputStream to read from
	 * @return The body of the InputStream as a String
	 * @throws IOException in case of an I/O error
	 */
	private String getResponse(InputStream in) throws IOException {
		StringBuffer resp = new StringBuffer();
		String line = null;
		BufferedReader bin = new BufferedReader(new InputStreamReader(in));
		while((line = bin.readLine()) != null) {
			resp.append(line).append("\n");
		}
		return resp.toString();
	}
	
	/**
	 * Extracts the single result's responder from the given string (HTML)
	 * @param htmlContent the string containing the HTML page search result
	 * @return the name of the responder
	 */
	private String singleResult(String htmlContent) {
		// Returns the whole match, including the surrounding markup, not just the captured name.
		Matcher nameMatcher = namePattern.matcher(htmlContent);
    	if (nameMatcher.find()) {
    		return nameMatcher.group();
    	}
    	return null;
	}
	
	/**
	 * Extracts the caller names from the first match in the HTML page
	 * @param htmlContent the HTML page result body
	 * @return the names separated by '/', or null if nothing matched
	 * @throws IOException
	 */
	private String getNames(String htmlContent) throws IOException {
        Matcher nameMatcher = namePattern.matcher(htmlContent);
        // Only the first match is used; with one capture group the result is a single name.
        if (nameMatcher.find()) {
			StringBuffer names = new StringBuffer();
			// nameMatcher offers up to nameMatcher.groupCount() results
			for (int groups = 1; groups < nameMatcher.groupCount() + 1; groups++) {
				if (groups > 1) {
					names.append("/");
				}
		    	// Collapses whitespace runs inside the captured name into single spaces.
		    	names.append(trimMultWhitespace(nameMatcher.group(groups)));
			}
   			return names.toString();		
        }
        return null;
	}
	
	/**
	 * Removes multiple whitespace characters from a given String
	 * @param string the string to trim
	 * @return a new String with multiple whitespace(s) replaces by a single one
	 */
	private StringBuffer trimMultWhitespace(String string) {
		// Splits on the default delimiters, space, tab, newline, carriage return and form feed.
		StringTokenizer strTok = new StringTokenizer(string);
		StringBuffer strBuf = new StringBuffer();
		while (strTok.hasMoreElements()) {
			strBuf.append(strTok.nextElement());
			// add whitespace if this wasn't the last token
			if (strTok.hasMoreElements()) {
				strBuf.append(" ");
			}
		}
		return strBuf;
	}


    /**
     * Matches link text that starts with one digit and a dot, as in a numbered hit list, and
     * captures the rest up to the closing tag; Swedish letters count as word characters.
     */
    private static final Pattern namePattern = Pattern.compile(">\\d\\.(.[\\w\\s]+)</a>", Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS);

	private static final String HEADERS = 
		"POST /Default.aspx\n" +
		"Host: mobil.hitta.se\n" +
		"User-Agent: Mozilla/5.0 (WhosCalling - http://www.project-site.example/projects)\n" +
		"Content-Type: application/x-www-form-urlencoded\n" +
		"Content-Length: ";
	
	private static final String GET_HITTA_WHITE = "http://mobil.hitta.se/default.aspx?Where=&PageAction=White&Who=";
	
	private static final String GET_HITTA_PINK = "http://mobil.hitta.se/default.aspx?Where=&PageAction=Pink&Who=";
	
	
	private static final String POST_DATA_PREFIX = 
		"__EVENTTARGET=&" +
		"__EVENTARGUMENT=&" +
		"DefaultPageControl1%24TextBoxWho=";
		
	private static final String POST_DATA_POSTFIX = 
		"&DefaultPageControl1%24TextBoxWhere=&" +
		"DefaultPageControl1%24CommandSearch=S%F6k";
	
	private static final String HITTA_URL = "http://mobil.hitta.se/Default.aspx";
	
	private static final String HITTA_HOST = "mobil.hitta.se";
	
	private static final String PLUGIN_NAME = "Hitta.se-lookup";
	
	private static final String SWITCHBOARD_LOGIC_USED_INDICATOR = "indicateSwitchboardLogicUsed";
	
	private Properties props = new Properties();
	
	/**
	 * Determines whether switchboard logic should be used to generate variants to the
	 * called number when <code>hitta.se</code> was unable to find a match.
	 * If this feature is enabled, a variant of the source number will be
	 * generated with the last digit replaced by '0'. This will be repeated for the next-to-last
	 * digit, etc.
	 */
	private boolean useSwitchboardLogic = true;
	
	/**
	 * The number of digits to replace with zero, when using switchboard logic. Default is 1.
	 */
	private int numDigitsToZero = 1;
	
	/**
	 * The String to add to the name found on the external service, if the switchboard logic was used to find the last match 
	 */
	private String switchboardLogicUsedIndicator = " ???";

}
