package nu.pelvero.whoscalling;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import nu.pelvero.whoscalling.adapter.CallerIdDevice;
import nu.pelvero.whoscalling.adapter.ConnectionException;
import nu.pelvero.whoscalling.plugin.PluginHandler;

/**
*
* <code>WhosCalling</code> represents the main class and the glue for all loaded
* components.
*
*/
public class WhosCalling extends Thread {

   /**
    * The <code>CallerIdDevice</code> currently in use for communicating with
    * the incoming calls. 
    */
   private CallerIdDevice callerIdDevice;
   /**
    * The <code>PluginHandler</code> currently in use for receiving call
    * information.
    */
   private PluginHandler pluginHandler;
   
   /**
    * Initializes the WhosCalling instance by connecting the CallerIdDevice.
    */
   @PostConstruct
   public void initialize() {
      // Runs after the setters, so a CallerIdDevice must already be injected.
      logger.fine("Initializing WhosCalling, using " + callerIdDevice.getClass().getName() + " as CallerId implementation");
      try {
         callerIdDevice.connect();
      } catch (ConnectionException e) {
         logger.log(Level.SEVERE, "Couldn't connect to CallerId device: " + e.getMessage(), e);
         // A device that cannot connect ends the whole process with status -1.
         System.exit(-1);
      }
   }
   
   public void setCallerIdDevice(CallerIdDevice callerIdDevice) {
      this.callerIdDevice = callerIdDevice;
   }
   
   public void setPluginHandler(PluginHandler pluginHandler) {
      this.pluginHandler = pluginHandler;
   }
   
   /**
    * Called from the JVM shutdown hook. Plugins are shut down before the device is disconnected.
    */
   public void shutdown() {
      System.err.println("Shutting down...");
      pluginHandler.shutdown();
      callerIdDevice.disconnect();
   }
   
   private Logger logger = Logger.getLogger("nu.pelvero.callerid.WhosCalling.class");
}
