/*
 * Gives plugins shared behaviour. It fills message templates taken from the application
 * configuration, substitutes fallback strings for a missing name or number, loads XML property
 * resources, and reads the enabled flag from the plugin's own configuration. applicationConfig is
 * injected by Spring, while config is left to subclasses to set through their setConfig methods.
 * The JMX handleCall wraps a number and name in a Call and passes it to the subclass's handleCall.
 */
package nu.pelvero.whoscalling.plugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jmx.export.annotation.ManagedOperation;

public abstract class AbstractPlugin implements Plugin {

	public static final String CONFIG_CAPTION = "caption";
	public static final String CONFIG_MESSAGE = "callerMessage";
	public static final String CONFIG_UNKNOWN_CALLER_STRING = "unknownCallerString";
	public static final String CONFIG_UNKNOWN_NUMBER_STRING = "unknownNumberString";
	public static final String CONFIG_BLOCKED_CALLER_STRING = "blockedCallerString";
	public static final String CONFIG_ENABLED = "enabled";

	protected static final String CONNECTION_SHUTDOWN_MESSAGE = "The callerid server is shutting down, you will not receive any further call notifications";
	protected static final String CONNECTION_GREETING_MESSAGE = "You are now connected to the callerid server and will receive callerid notifications";

	/**
	 * Holds the texts shared by all plugins: caption, message template and the fallback strings
	 * for unknown or blocked callers.
	 */
	@Autowired
	@Qualifier("applicationConfig")
	protected Configuration applicationConfig;

	/**
	 * The plugin's own settings, null until a subclass's setConfig runs; isEnabled reads the
	 * enabled key from it.
	 */
	protected Configuration config;

	abstract public String getPluginName();

	@ManagedOperation
	public String handleCall(String callerNumber, String callerName) throws PluginException {
		// The call is stamped with the current time. Only the resulting caller name is returned,
		// for example a name a lookup plugin filled in.
		Call call = new Call(callerNumber, callerName, new Date());
		call = handleCall(call);
		return call.getCallerName();
	}

    public void shutdown() {}

	/**
	 * Loads XML properties from a resource on the class path; a missing resource throws
	 * FileNotFoundException.
	 */
	protected void loadFromXmlResource(Properties props, String resource) throws IOException {
		// The class loader resolves the name from the class path root.
		InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException(resource);
		}
		props.loadFromXML(in);
	}

	public String fillPlaceholders(String rawMessage, Call call) {
		// The values are put in as they are, $ and \ included.
		rawMessage = rawMessage.replace("%NUMBER%", getCallerNumber(call));
		rawMessage = rawMessage.replace("%CALLER%", getCallerName(call));
		rawMessage = rawMessage.replace("%BLOCKED%", getCallerBlocked(call));

		return rawMessage;
	}

	public String getCallerName(Call call) {
		return (call.getCallerName() != null ? call.getCallerName() : getUnknownCallerString());
	}

	public String getCallerNumber(Call call) {
		return (call.getSrcNumber() != null ? call.getSrcNumber() : getUnknownNumberString());
	}

	public String getCallerBlocked(Call call) {
		// An empty string when not blocked, so %BLOCKED% disappears from the message.
		return (call.getBlocked() ? getBlockedCallerString() : "");
	}

	public String getCaption() {
		return applicationConfig.getString(CONFIG_CAPTION);
	}

	public String getCallerMessage() {
		return applicationConfig.getString(CONFIG_MESSAGE);
	}

	public String getUnknownCallerString() {
		return applicationConfig.getString(CONFIG_UNKNOWN_CALLER_STRING);
	}

	public String getUnknownNumberString() {
		return applicationConfig.getString(CONFIG_UNKNOWN_NUMBER_STRING);
	}

	public String getBlockedCallerString() {
		// Unlike the other getters here, this one gives an explicit empty default when the key is
		// missing.
		return applicationConfig.getString(CONFIG_BLOCKED_CALLER_STRING, "");
	}

	@Override
	public boolean isEnabled() {
		try {
        	// Any exception ends in the catch below, including a config that was never set, so the
        	// plugin then counts as enabled.
        	return config.getBoolean(CONFIG_ENABLED);
        } catch (Exception e) {
	        // if the key is not defined, then assume default value (enabled)
	        return true;
        }
	}

}
