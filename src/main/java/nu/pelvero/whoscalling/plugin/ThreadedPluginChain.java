/*
 * Runs every enabled plugin of an existing chain in parallel for each incoming call. The
 * constructor takes over the chain's plugin list, sizes a fixed thread pool to it, and wraps each
 * enabled plugin in a CallThread. incomingCallEvent hands the same Call object to all of those
 * wrappers and waits for them together.
 */
package nu.pelvero.whoscalling.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nu.pelvero.whoscalling.model.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadedPluginChain extends PluginChain {
	/**
	 * Runs one plugin. Errors are logged and swallowed, and the plugin's returned Call is
	 * discarded, so the result is always null.
	 */
	private class CallThread implements Callable<Call> {
		private Plugin plugin;
		private Call call;
		
		public CallThread(Plugin plugin) {
			this.plugin = plugin;
		}
		
		public void setCall(Call call) {
			this.call = call;
		}
		
		@Override
		public Call call() throws Exception {
			try {
				plugin.handleCall(this.call);
			} catch (PluginException e) {
				logger.error("Error in plugin " + plugin.getPluginName() + ": " + e.getMessage());
			} catch (Exception e) {
				logger.error("Error in plugin " + plugin.getPluginName() + ": " + e.getMessage());
			}
			
			return null;
		}
	}
	
	protected ExecutorService threadPool;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private Collection<CallThread> callablePlugins;
	
	public ThreadedPluginChain(PluginChain chain) {
		// The pool is sized by all plugins, disabled ones included, so each enabled plugin can get
		// its own thread.
		threadPool = Executors.newFixedThreadPool(chain.getPlugins().size());
		setPlugins(chain.getPlugins());
		callablePlugins = new ArrayList<CallThread>();

		for (Plugin plugin : getPlugins()) {
			if (plugin.isEnabled()) {
				logger.debug("Adding " + plugin.getPluginName() + " to handle call");
				CallThread callThread = new CallThread(plugin);
				callablePlugins.add(callThread);
			}
		}
	}
	
	@Override
	public synchronized Call incomingCallEvent(Call call) {
		// The callables are shared, so calls arriving at the same time are passed on one at a
		// time.
		for (CallThread callThread : callablePlugins) {
			callThread.setCall(call);
		}
		
		try {
			// invokeAll cancels any plugin still running after 30 seconds. The returned futures
			// are ignored.
			threadPool.invokeAll(callablePlugins, 30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.warn("Thread pool was Interrupted", e); 
		}
		
		// Returns null rather than the call.
		return null;
	}

	@Override
	public void shutdown() throws InterruptedException {
		threadPool.shutdown();
		// Waits at most 10 seconds for running plugins, then shuts the plugins down.
		threadPool.awaitTermination(10, TimeUnit.SECONDS);
		super.shutdown();
	}
}
