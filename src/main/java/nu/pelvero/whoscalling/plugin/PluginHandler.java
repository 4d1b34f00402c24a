/*
 * Sends each incoming call through two plugin chains. The lookup chain may return a replacement
 * call, and the report chain then receives whatever call results. Both chains start as new
 * PluginChain instances and can be replaced through the setters. shutdown stops the lookup chain
 * first and then the report chain.
 */
package nu.pelvero.whoscalling.plugin;

import nu.pelvero.whoscalling.CallListener;
import nu.pelvero.whoscalling.model.Call;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginHandler implements CallListener {
  @Override
  public void incomingCallNotification(Call call) {
    // Calls with an unknown or protected number skip the lookup chain and reach the report chain
    // exactly as received.
    if (!call.isUnknownNumber() && !call.isProtectedNumber()) {
      call = lookupPluginChain.incomingCallEvent(call);
    }
    reportPluginChain.incomingCallEvent(call);
  }

  @Override
  public void shutdown() {
    try {
      lookupPluginChain.shutdown();
      reportPluginChain.shutdown();
    } catch (InterruptedException e) {
      logger.warn("Was interrupted while shutting down plugin chains", e);
    }
  }

  public void setLookupPluginChain(PluginChain pluginChain) {
    lookupPluginChain = pluginChain;
  }

  public void setReportPluginChain(PluginChain reportPluginChain) {
    this.reportPluginChain = reportPluginChain;
  }

  private PluginChain lookupPluginChain = new PluginChain();
  private PluginChain reportPluginChain = new PluginChain();

  private Logger logger = LoggerFactory.getLogger(getClass());
}
