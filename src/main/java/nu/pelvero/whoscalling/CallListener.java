/*
 * Callback contract: each incoming Call is pushed here, and shutdown ends the listener.
 */
package nu.pelvero.whoscalling;

import nu.pelvero.whoscalling.model.Call;

public interface CallListener {
public void incomingCallNotification(Call nextCall);
public void shutdown();
}
