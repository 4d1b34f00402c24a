package nu.pelvero.whoscalling.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nu.pelvero.whoscalling.model.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List of plugin instances that will be notified of incoming call events. This class keeps track of
 * all registered plugins and passes an incoming call to each plugin's 'handleCall' method.
 * 
 */
public class PluginChain {

	/**
	 * Default constructor. Plugins are supplied through {@link #setPlugins(List)}
	 */
	public PluginChain() {
	}

	/**
	 * returns List of Plugin objects
	 * @return the plugins
	 */
	public List<Plugin> getPlugins() {
		return pluginList;
	}

	/**
	 * @param plugins the plugins to set
	 */
	public void setPlugins(List<Plugin> plugins) {
		this.pluginList = plugins;
	}
	
    /**
     * Passes the call to each enabled plugin in the registered <i>chain</i>
     * 
     * @param call given caller's details
     * @return the call as returned by the last plugin that handled it
     */
    public Call incomingCallEvent(Call call) {
        // Plugins run in list order and each gets the call returned by the one before, so lookups
        // must come before reporters that show the name.
        for (Iterator<Plugin> iter = pluginList.iterator(); iter.hasNext();) {
            Plugin plugin = iter.next();
            try {
            	// Disabled plugins are skipped, and their returned call is not used.
            	if (plugin.isEnabled()) {
	            	logger.debug("Letting " + plugin.getPluginName() + " handling call");
	            	call = plugin.handleCall(call);
            	}
            }
            catch (PluginException e) {
            	// A PluginException stops only that plugin; the rest of the chain still runs with
            	// the unchanged call.
            	logger.warn("Error in plugin " + plugin + ": " + e.getMessage(), e);
            }
        }
        return call;
    }
    
    /**
     * Attempts to shutdown all registered plugins.
     * @throws InterruptedException in case of a thread exception
     */
    public void shutdown() throws InterruptedException {
    	// Disabled plugins are skipped, as for calls; an exception from one stops the ones after it.
    	for (Iterator<Plugin> iter = pluginList.iterator(); iter.hasNext(); ) {
    		Plugin plugin = iter.next();
    		if (plugin.isEnabled()) {
    			plugin.shutdown();
    		}
    	}
    }
    
	/**
	 * List of Plugins loaded
	 */
    private List<Plugin> pluginList = new ArrayList<Plugin>();

    /**
     * {@link Logger}
     */
    private Logger logger = LoggerFactory.getLogger(getClass());


}
