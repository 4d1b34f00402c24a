/*
 * Test device whose connect starts its own thread, which notifies all listeners of a fake call
 * every frequency milliseconds. Numbers come from the configured list, picked at random or, in
 * single-pass mode, once each from last to first, after which the thread stops. disconnect ends
 * the loop by clearing a volatile flag that the generator thread reads.
 */
package nu.pelvero.whoscalling.adapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.pelvero.whoscalling.model.Call;
import nu.pelvero.whoscalling.plugin.PluginException;

/**
*
* CallGenerator is a fake-class generating a call every ten seconds by default
* in order to test the display adapters
*
*/
public class CallGenerator extends AbstractCallerIdDevice implements Runnable{

   public CallGenerator() throws PluginException {
	  callGenerator = new Thread(this);
   }
	
	public void connect() throws ConnectionException {
		// Starts the thread created in the constructor, and a Thread can be started only once.
		callGenerator.start();
	}

	public void disconnect() {
		// The loop checks this flag only after its current sleep, so the thread may keep running
		// for up to one more interval.
		keepRunning = false;
	}

	public boolean isConnected() {
		return true;
	}

	public boolean isMultiLine() {
		return false;
	}

	@Override
	public void run() {
		try {
			while (keepRunning) {
				// With no listeners or no numbers, the loop only sleeps and generates nothing.
				if ((registeredCallListeners.size() > 0 && phoneNumbers.size() > 0)) {
					// Notify all call listeners of the same call
					notifyListeners(generateFakeCall());
				} 
				
				// Sleep for a while
				try {
					Thread.sleep(frequency);
				} catch (InterruptedException e) {
					logger.log(Level.WARNING, "Interrupted during sleep", e);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Caught exception in CallGenerator thread", e);
		}
		logger.log(Level.FINEST, "Call generation thread exiting on user request");
	}
	
	public void setSinglePass(boolean singlePass) {
		this.singlePass = singlePass;
	}

	public void setPhonenumbers(List<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	    // Sets the start of the single-pass countdown, so three numbers give an index of 2.
	    indexToGenerate = phoneNumbers.size() - 1;
	}

	public void setFrequency(int frequency) {
		// The value is given in seconds, so 5 becomes 5000 ms for Thread.sleep.
		this.frequency = 1000 * frequency;
	}

	private Call generateFakeCall() {
		int index;
		if (singlePass) {
			index = indexToGenerate--;
		} else {
			index = (int)(Math.random() * phoneNumbers.size());
		}
		Call returnValue = new Call(phoneNumbers.get(index), null, new Date(System.currentTimeMillis()));
		logger.log(Level.INFO, "Generating call from " + returnValue.getSrcNumber());
		// With three numbers the indexes go 2, 1, 0. The counter then reaches -1, and the loop
		// ends after its next sleep.
		if (singlePass && indexToGenerate < 0) {
			keepRunning = false;
		}
		return returnValue;
	}

   private List<String> phoneNumbers = new ArrayList<String>();
   private volatile boolean keepRunning = true;
   private int frequency = 10*1000;
   private Logger logger = Logger.getLogger("nu.pelvero.whoscalling.adapter.CallGenerator.class");
   private Thread callGenerator;
   private boolean singlePass = false; 
   private int indexToGenerate = 0;
}
