package nu.pelvero.whoscalling.adapter;

import java.util.List;

import nu.pelvero.whoscalling.CallListener;

/**
*
* <code>CallerIdDevice</code> is the core interface which all CallerId implementations 
* must implement.
*
*/
public interface CallerIdDevice {

   /**
    * Opens the device. Failures are reported as ConnectionException.
    */
   public abstract void connect() throws ConnectionException;

   public abstract void disconnect();

   public abstract boolean isConnected();

   public abstract void setCallListeners(List<CallListener> callListeners);
   
   /**
    * Adds the supplied <code>callListener</code> to the list of call listeners.
    */
   public void addCallListener(CallListener callListener);
   
   /**
    * Removes the supplied <code>callListener</code> from the list of call listeners.
    */
   public boolean removeCallListener(CallListener callListener);

   /**
    * Tells whether the device handles more than one line.
    */
   public boolean isMultiLine();
}
