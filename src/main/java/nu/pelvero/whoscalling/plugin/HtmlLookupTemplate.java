package nu.pelvero.whoscalling.plugin;

import java.io.IOException;

import nu.pelvero.whoscalling.model.Call;
import nu.pelvero.whoscalling.util.HttpUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for lookups that fetch an HTML page by number and scrape the caller name; subclasses supply
 * the URLs and the extraction.
 */
public abstract class HtmlLookupTemplate extends LookupPlugin {
		
	/* (non-Javadoc)
	 * @see nu.pelvero.whoscalling.plugin.Plugin#handleCall(nu.pelvero.whoscalling.model.Call)
	 */
	@Override
	public Call handleCall(Call call) {
		// Calls with no number, or already named by an earlier plugin, pass through untouched, so
		// a name is never overwritten.
		if (call.getSrcNumber() == null || call.getCallerName() != null) {
			return call;
		}
		String callerName = null;		
		String srcNumber = call.getSrcNumber();
		try {
			callerName = delegateNumberLookup(srcNumber);
			
			// need to perform delegated lookup using switchboard logic ?
			if (callerName == null && isUseSwitchboardLogicForNumber(call.getSrcNumber())) {
				// Switchboard logic: zero out the trailing digits one more each round until a name
				// is found or the configured count or the number length is reached.
				int cnt = 0;
				String zeroes = "0";
				while (callerName == null && cnt < getNumDigitsToZero() && cnt < call.getSrcNumber().length()) {
					// The substring always cuts from the original-length string, so each round
					// keeps one digit less and pads with one more zero, e.g. "0123456789" gives
					// "0123456780", then "0123456700", then "0123456000".
					srcNumber = srcNumber.substring(0, srcNumber.length() - (cnt + 1)) + zeroes;
					callerName = delegateNumberLookup(srcNumber);
					cnt++;
					zeroes = zeroes + "0";
				}
				// if a result was found, then indicate this using a tag in the caller name
				if (callerName != null) {
					// Only a hit from a zeroed variant gets the indicator appended; a miss leaves
					// the caller name unset.
					call.setCallerName(callerName + getSwitchboardLogicUsedIndicator());
				}
			}
			// otherwise store the result of the direct lookup
			else {
				// Also reached when switchboard logic is off, so the caller name may be set to
				// null here.
				call.setCallerName(callerName);
			}
		} catch (IOException ioe) {
			// A failed lookup is reported and the call is returned as it was, so the chain goes
			// on.
			System.err.println("Error connecting to number lookup service: " + ioe.getMessage());
		}
		return call;
	}
	
	/**
	 * Does nothing
	 */
	@Override
	public void shutdown() {		
	}

	/**
	 * Constructs a URL to a web site that can supply the caller ID, using the supplied source (calling) number
	 * @param srcNumber
	 * @return
	 */
	protected abstract String constructUrl1(String srcNumber); 
	
	/**
	 * Constructs a second URL to another site that can supply the caller ID, using the supplied source (calling) number
	 */
	protected abstract String constructUrl2(String srcNumber);
	
	/**
	 * Extracts the caller name from the supplied HTML page string, based on the number
	 * 
	 * @param webpage HTML result page
	 * @param srcNumber number used in query
	 * @return the caller ID
	 */
	protected abstract String extractCaller(String webpage, String srcNumber);
	
	/**
	 * Removes any superfluous whitespace from the supplied <code>String</code> and unescapes <code>&amp;amp;</code>
	 * @param string
	 * @return
	 */
	protected String prettifyString(String string) {
		if (string == null) {
			return null;
		}
		// Trim first, then collapse every whitespace run, including newlines, into one space.
		return string.trim().replaceAll("&amp;", "&").replaceAll("\\s+", " ");
	}

	/**
	 * Looks up the supplied number using an external service
	 * 
	 * @param srcNumber
	 * @return caller ID matching the calling number
	 */
	protected String delegateNumberLookup(String srcNumber) throws IOException {
		String url = constructUrl1(srcNumber);
		String webpage = getPage(url);
		String name = extractCaller(webpage, srcNumber);
		// A blank result counts as no match, so the second site is asked as well.
		if (name == null || name.trim().length() == 0) {
			// try the second URL, if available
			url = constructUrl2(srcNumber);
			// A null second URL means the subclass has no second site.
			if (url != null) {
				webpage = getPage(url);
				name = extractCaller(webpage, srcNumber);
			}
		}
		// Callers rely on null, never a blank string, to mean "not found".
		if (name == null || name.trim().length() == 0) {
			return null;
		} else {
			return name;
		}
	}

	/**
	 * Fetches the page at the supplied URL
	 * @throws IOException if the site can't be reached or answers with an error
	 */
	private String getPage(String url) throws IOException {
		String webpage = HttpUtils.doGet(url);
		if (webpage == null) {
			throw new IOException("No page from " + url);
		}
		return webpage;
	}
	
	/**
	 * Helper method to append subsequent caller names with a delimiter
	 * @param names a <code>StringBuffer</code> that is used to store all callernames
	 * @param extractedName the callerName to append
	 */
	protected void appendCallerName(StringBuffer names, String extractedName) {
		// The delimiter goes in only between entries and never before a blank name.
		if (names.length() > 0 && !StringUtils.isBlank(extractedName)) {
			names.append(" | ");
		}
		names.append(prettifyString(extractedName));
	}
	
	private Logger logger = LoggerFactory.getLogger(getClass());
}
