/*
 * Starts the application by building a Spring context from three classpath XML files. It then
 * registers a JVM shutdown hook that shuts down the whosCalling bean.
 */
package nu.pelvero.whoscalling;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class WhosCallingApp {
   
   public static void main(String[] args) {

      ApplicationContext context = new ClassPathXmlApplicationContext(new String[] {
               "whoscalling-config-2.xml",
               "lookup-plugin-config.xml",
               "report-plugin-config-2.xml"});

      final WhosCalling whosCalling = (WhosCalling)context.getBean("whosCalling");
      
      // Setup a shutdown hook
      Runtime.getRuntime().addShutdownHook(new Thread(){
          public void run(){
              // Runs when the JVM exits and shuts down the plugin handler before disconnecting the
              // caller-ID device.
              whosCalling.shutdown();
          }
      });
   }   
}
