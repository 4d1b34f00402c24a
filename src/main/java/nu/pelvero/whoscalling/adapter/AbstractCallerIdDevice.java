/*
 * Holds the listener list shared by the caller-ID devices and passes each Call to every listener
 * in it. Subclasses supply connect and disconnect and push calls through notifyListeners.
 * createCall is exported as a JMX operation, so a call from a given number can be injected by hand
 * with the current time.
 */
package nu.pelvero.whoscalling.adapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nu.pelvero.whoscalling.CallListener;
import nu.pelvero.whoscalling.model.Call;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
*
* <code>AbstractCallerIdDevice</code> is the abstract superclass for all <code>CallerIdDevice</code>
* implementations.
*
*/
@ManagedResource
public abstract class AbstractCallerIdDevice implements CallerIdDevice {

   public abstract void connect() throws ConnectionException;
   public abstract void disconnect();

   public void setCallListeners(List<CallListener> callListeners) {
      // Stores the supplied list itself rather than a copy, so later add and remove calls change
      // that same list.
      this.registeredCallListeners = callListeners;
   }
   
   public List<CallListener> getCallListeners() {
     return this.registeredCallListeners;
   }
   
   public void addCallListener(CallListener callListener) {
     this.registeredCallListeners.add(callListener);
   }

   public boolean removeCallListener(CallListener callListener) {
      return this.registeredCallListeners.remove(callListener);
   }

   public void notifyListeners(Call call) {
      // Listeners run one after another on the calling thread, in list order, and each one
      // receives the same Call object.
      for (CallListener listener : this.registeredCallListeners) {
         listener.incomingCallNotification(call);
      }
   }

   @ManagedOperation
   public void createCall(String srcNumber) {
      notifyListeners(new Call(srcNumber, null, new Date()));
   }

   List<CallListener> registeredCallListeners = new ArrayList<CallListener>();
}
