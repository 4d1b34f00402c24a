package nu.pelvero.whoscalling.plugin;

import nu.pelvero.whoscalling.model.Call;

/**
 * Plugin interface
 * 
 *
 */
public interface Plugin {

    /**
     * Handles an incoming call. A plugin can check whether it has any relevance for the supplied
     * call and then take any appropriate action.
     * 
     * @param call the <code>Call</code> to handle
     * 
     * @return the call that has been handled
     * @throws PluginException in case there's trouble handling the call
     */
    public abstract Call handleCall(Call call) throws PluginException;
    
    /**
     * Indicates whether this plugin is enabled or not
     *
     * @return true if enabled
     */
    boolean isEnabled();
    
    /**
     * Gets the name of the plugin instance
     * @return plugin name
     */
    public String getPluginName();

    /**
     * Closes any persistent connections the plugin might have and performs any cleaning-up that's needed
     * 
     */
    public abstract void shutdown();

}
