package nu.pelvero.whoscalling.plugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import javax.annotation.PostConstruct;

import nu.pelvero.whoscalling.model.Call;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 *  The AreaCodeLookup plugin takes the telephone number and tries to find
 *  the caller name by comparing the telephone number with known area codes.
 */
@Component
@ManagedResource
public class AreaCodeLookup extends AbstractPlugin {
	private String areaCodeFile = "AreaCode.xml";
	private static final String PLUGIN_NAME = "AreaCode-lookup";
	private Properties props = new Properties();
	private HashMap knownAreaCodes = new HashMap();
	private HashMap textsBefore = new HashMap();
	private HashMap textsAfter = new HashMap();

	@PostConstruct
	public void initialize() throws PluginException {
		// When disabled nothing is loaded, so every lookup finds nothing and calls pass through
		// unchanged.
		if (isEnabled()) {

			try {
				// A missing resource gives a null stream rather than FileNotFoundException.
				props.loadFromXML(getClass().getClassLoader().getResourceAsStream(areaCodeFile));

				Enumeration e = props.propertyNames();

				// Divide the list into normal areacodes, and textsBefore and textsAfter
				while (e.hasMoreElements()) {
					// Keys are trimmed here, but the value is fetched with the trimmed key, so a
					// key with surrounding spaces finds no value.
					String nextElem = e.nextElement().toString().trim();

					try {
						// Only keys that parse as an int count as area codes; a number longer than
						// an int range falls to the text branches and is ignored.
						Integer.parseInt(nextElem);
						// If we succeeded parsing the string into a number, we have an areacode
						putInHashMap(knownAreaCodes, nextElem, props.getProperty(nextElem));
					} catch (NumberFormatException nfe) {
						// We failed to parse the string into a number, so it is text before or after
						// areacode or nothing at all.
						if (nextElem.toLowerCase().startsWith("textbefore."))
							putInHashMap(textsBefore, nextElem.substring(11), props.getProperty(nextElem));
						// The prefixes are matched case-insensitively and cut by length: 11
						// characters for textbefore., 10 for textafter.
						if (nextElem.toLowerCase().startsWith("textafter."))
							putInHashMap(textsAfter, nextElem.substring(10), props.getProperty(nextElem));
						// Ignore all others
					}
				}
			} catch (FileNotFoundException fnfe) {
				throw new PluginException("Cannot find file with area codes: " + areaCodeFile, fnfe);
			} catch (InvalidPropertiesFormatException ipfe) {
				throw new PluginException("area code file is invalid: " + areaCodeFile + ipfe.toString(), ipfe);
			} catch (IOException ioe) {
				throw new PluginException("Error loading file with area codes: " + areaCodeFile, ioe);
			}
		}
	}

	/**
	 * Inserts a property name, and a property value into an hash map.
	 * The hashmap contains other hashmaps, all of which contains property names
	 * that have the same length as the root hash key they belong to.
	 * <pre>
	 * E.g.
	 * root hash
	 * [key 3 , hash1]
	 * [key 2 , hash2]
	 * [key 1 , hash3]
	 * .
	 * hash1 contains:
	 * [0500, Sendum]
	 * [0501, blahblah]
	 * [0502, blehbleh]
	 * [0503, bluusnusk]
	 * .
	 * etc
	 * etc
	 * </pre>
	 *
	 * @param baseHash     Root hash
	 * @param elementName  Name of property(key)
	 * @param elementValue Value of property(value)
	 */
	private void putInHashMap(HashMap baseHash, String elementName, String elementValue) {
		// Find the hash that should contain this elementName
		HashMap containingHash = (HashMap)baseHash.get(elementName.length());
		// A missing inner map shows up as a NullPointerException, which creates the map for this
		// key length.
		try {
			// Put key value pair in containing hash
			containingHash.put(elementName, elementValue);
		} catch (java.lang.NullPointerException npe) {
			// If no containing hash existed, then create a new one, and put
			// this key value pair into it.
			containingHash = new HashMap();
			containingHash.put(elementName, elementValue);
			// Add the containing hash to hash
			baseHash.put(elementName.length(), containingHash);
		}
	}

	private String getFromHashMap(HashMap baseHash, String elementName) {
		try {
			// Maps are keyed by the key's length first; any missing level ends in the catch and
			// yields null.
			HashMap containingHash = (HashMap)baseHash.get(elementName.length());
			return containingHash.get(elementName).toString();

		} catch (Exception ex) {
			return null;
		}
	}

	public static void main(String[] args) throws PluginException {
		AreaCodeLookup l = new AreaCodeLookup();
		l.initialize();

		// Loop over the number we received (if any)
		for (int x = 0; x < args.length; x++) {
			Call call = new Call(args[x], null, null);

			System.out.println("Call before: " + call);

			call = l.handleCall(call);

			System.out.println("Call after: " + call);
		}
	}

	@Override
	public synchronized Call handleCall(Call call) {
		// Only bother to lookup the number if there is one passed in and
		// if the name passed in is null or empty (meaning: there is no name included)
		if ((call.getSrcNumber() != null) &&
		    (call.getCallerName() == null || call.getCallerName().isEmpty())) {

			String callerName = null;
			String srcNumber = call.getSrcNumber();
			String textBefore = "";
			String textAfter = "";

			try {
				// Lookup the name from the number (if any)
				// Walk backwards through the number, trying ever shorter prefixes
				for (int i = srcNumber.length(); i >= 0; i--) {
					callerName = getAreaCode(i, srcNumber);
					if (callerName != null) break;
				}
				// Walk backwards through the number, trying ever shorter prefixes
				for (int i = srcNumber.length(); i >= 0; i--) {
					textBefore = getTextBefore(i, srcNumber);
					if (textBefore != null) break;
				}
				// Walk backwards through the number, trying ever shorter prefixes
				for (int i = srcNumber.length(); i >= 0; i--) {
					textAfter = getTextAfter(i, srcNumber);
					if (textAfter != null) break;
				}

				// Nothing found so just return the call
				if (textBefore == null && callerName == null && textAfter == null) return call;

				// Set the combined name on the call, leaving out the parts that were not found
				call.setCallerName((textBefore != null ? textBefore : "") + (callerName != null ? callerName : "")
				        + (textAfter != null ? textAfter : ""));
			} catch (Exception ex) {
				// Errors only go to standard output and the call keeps its original name.
				System.out.println(ex);
			}
		}

		return call;
	}

	private String getAreaCode(int areaLen, String srcNumber) {
		String possibleArea = srcNumber;
		// When areaLen is at least the number's length, the whole number is used.
		if (possibleArea.length() > areaLen)
			possibleArea = possibleArea.substring(0, areaLen); // Cut end of string
		return getFromHashMap(knownAreaCodes, possibleArea);
	}

	private String getTextBefore(int areaLen, String srcNumber) {
		String possibleArea = srcNumber;
		if (possibleArea.length() > areaLen)
			possibleArea = possibleArea.substring(0, areaLen); // Cut end of string
		return getFromHashMap(textsBefore, possibleArea);
	}

	private String getTextAfter(int areaLen, String srcNumber) {
		String possibleArea = srcNumber;
		if (possibleArea.length() > areaLen)
			possibleArea = possibleArea.substring(0, areaLen); // Cut end of string
		return getFromHashMap(textsAfter, possibleArea);
	}

	@Override
	public void shutdown() {
		// No action needed
    }

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	public void setAreaCodeFile(String areaCodeFile) {
		this.areaCodeFile = areaCodeFile;
	}
}
