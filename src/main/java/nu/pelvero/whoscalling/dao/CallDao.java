package nu.pelvero.whoscalling.dao;

import java.util.List;

import nu.pelvero.whoscalling.model.Call;
import nu.pelvero.whoscalling.plugin.PluginException;

/**
 * All data access objects that can store a call should implement this interface.
 */
public interface CallDao {

	/**
	 * Initialize the datastore.
	 * 
	 * This should be called once, after the Spring context is loaded.
	 * 
	 * In here, implementations should create the datastructures used to store the calls, if they
	 * do not already exist.
	 */
	public void initDatabase();

	/**
	 * Fetch a limited number of calls from the datastore.
	 * 
	 * @param numEntries Fetch the {@code numEntries} latest entries 
	 * @return List of calls
	 */
	public List<Call> getCalls(int numEntries);

	/**
	 * Fetch all calls from the datastore.
	 * @return All calls in the datastore
	 */
	public List<Call> getCalls();

	/**
	 * Store a call in the datastore.
	 * @param call Call to store
	 * @throws PluginException
	 */
	public void storeCall(Call call) throws PluginException;
	
}
