/*
 * Prints each call as one line on standard output, using the shared fallbacks for a missing name
 * or number. It adds the line only for multi-line calls and returns the call unchanged.
 */
package nu.pelvero.whoscalling.plugin;

import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Writes the incoming calls to the console.
 */
@Component("consoleReporter")
@ManagedResource
public class ConsoleNotifier extends AbstractPlugin {

	private static final String PLUGIN_NAME = "ConsoleNotifier";
	
	@Override
	public Call handleCall(Call call) {
		StringBuilder message = new StringBuilder();

		message.append("The phone is ringing: ").append(getCallerName(call)).append(" is calling from ").append(
				getCallerNumber(call));

		if (call.isMultiLine()) {
			message.append(" on line ").append(call.getLine());
		}
		System.out.println(message);
		return call;
	}

	/**
	 * In this class the injected configuration feeds only isEnabled.
	 */
	@Resource(name="consoleProperties")
	public void setConfig(Configuration c) {
		this.config = c;
	}

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

    @Override
    public void shutdown() {
    }
}
