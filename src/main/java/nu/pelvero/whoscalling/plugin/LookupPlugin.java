package nu.pelvero.whoscalling.plugin;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Lookup plugin whose switchboard settings come from the injected application configuration.
 */
public abstract class LookupPlugin extends AbstractPlugin {
	
	@Autowired
	@Qualifier("applicationConfig")
	Configuration whoscallingConfig;
	
	/**
	 * Determines whether switchboard logic should be used for the supplied number. Numbers starting with one of the
	 * prefixes in the <code>numberPrefixesToSkipSwitchboardLogic</code> setting are excluded from switchboard lookups
	 * 
	 * @param number telephone number
	 * @return true if switchboard logic should be applied to this number.
	 */
	protected boolean isUseSwitchboardLogicForNumber(String number) {
		// Switchboard logic is off unless the setting is present and true.
		if (!whoscallingConfig.getBoolean("useSwitchboardLogic", false)) {
			return false;
		}
		for (String prefix: getNumberPrefixesForWhichToSkipSwitchboardLogic()) {
			// Any configured prefix matching the start of the number disables switchboard logic
			// for it.
			if (number.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * @return the numDigitsToZero
	 */
	public int getNumDigitsToZero() {
		// Falls back to 3 digits when the setting is missing.
		return whoscallingConfig.getInt("numDigitsToZero", DEFAULT_NUMBER_OF_DIGITS_TO_ZERO);
	}


	/**
	 * @return the switchboardLogicUsedIndicator
	 */
	public String getSwitchboardLogicUsedIndicator() {
		// Empty when unset, so nothing is appended to the name.
		return whoscallingConfig.getString("switchboardLogicUsedIndicator", "");
	}

	
	/**
	 * @return the numberPrefixesForWhichToSkipSwitchboardLogic
	 */
	public List<String> getNumberPrefixesForWhichToSkipSwitchboardLogic() {
		return Arrays.asList(whoscallingConfig.getStringArray("numberPrefixesToSkipSwitchboardLogic"));
	}
		
	public static final int DEFAULT_NUMBER_OF_DIGITS_TO_ZERO = 3;
}
