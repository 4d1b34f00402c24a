package nu.pelvero.whoscalling.plugin;

import javax.annotation.PostConstruct;

import nu.pelvero.whoscalling.dao.CallDao;
import nu.pelvero.whoscalling.model.Call;

/**
 * Plugin that stores the incoming call in a database
 * 
 */
public class PersistToDb extends AbstractPlugin {

	/**
	 * Defaults to false, so the plugin does nothing until enabled is set.
	 */
	private boolean enabled;
	private CallDao callDao;
	
	public PersistToDb() {
		
	}
		
	/**
	 * The database is set up only when enabled, and callDao must already be set.
	 */
	@PostConstruct
	public void initialize() {
		if (isEnabled()) {
			callDao.initDatabase();
		}
	}
	
	/* (non-Javadoc)
	 * @see nu.pelvero.whoscalling.plugin.Plugin#handleCall(nu.pelvero.whoscalling.model.Call)
	 */
    @Override
    public Call handleCall(Call call) throws PluginException {
    	// Stores every call it is given; the chain checks isEnabled first.
    	callDao.storeCall(call);
    	return call;
    }

    /* (non-Javadoc)
     * @see nu.pelvero.whoscalling.plugin.Plugin#getPluginName()
     */
    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

	/**
	 * @param callDao the callDao to set
	 */
	public void setCallDao(CallDao callDao) {
		this.callDao = callDao;
	}
	
 	/**
	 * defaults to false
	 * @return the enabled
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
    
    private static final String PLUGIN_NAME = "PersistToDbPlugin";
   
}
