/*
 * Sends a caller message, with placeholders filled from the call, over a new TCP connection to
 * dstHost and dstPort for each call, then returns the call unchanged. No connection outlives a
 * call. Connection and write failures are logged or printed rather than passed to the caller.
 */
package nu.pelvero.whoscalling.plugin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Spring component socketReporter with Order(100); its configuration comes from the
 * socketProperties resource through setConfig.
 */
@ManagedResource
@Component("socketReporter")
@Order(100)
public class SocketSender extends AbstractPlugin {

  public static final String CONFIG_DEST_HOST = "dstHost";
  public static final String CONFIG_DEST_PORT = "dstPort";

  public SocketSender() throws PluginException {
  }

  @Override
  public Call handleCall(Call call) throws PluginException {
    String replacedStringToSend = fillPlaceholders(getCallerMessage(), call);
    // Prints the outgoing text and its destination to standard error before each send.
    System.err.println("Sending string " + replacedStringToSend + " to "
        + config.getString(CONFIG_DEST_HOST) + ":" + config.getInt(CONFIG_DEST_PORT));
    Socket sock = new Socket();

    try {
      InetAddress inetAddr = InetAddress.getByName(config.getString(CONFIG_DEST_HOST));
      SocketAddress sockAddr = new InetSocketAddress(inetAddr, config.getInt(CONFIG_DEST_PORT));
      sock.connect(sockAddr, 3000); // 3 seconds time out
      // No charset is given, so the text is encoded with the platform default.
      OutputStreamWriter osw = new OutputStreamWriter(sock.getOutputStream());
      osw.write(replacedStringToSend);
      osw.flush();
      // Closing the writer also closes the socket's stream; on a failure the socket is closed below.
      osw.close();
    } catch (NumberFormatException e) {
      logger.error("Error parsing " + config.getInt(CONFIG_DEST_PORT));
    } catch (UnknownHostException e) {
      logger.error("Failed to lookup host " + config.getString(CONFIG_DEST_HOST));
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        // Also runs when connect or the lookup failed, so the socket is closed on every path.
        sock.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return call;
  }

  @Override
  public String getPluginName() {
    return PLUGIN_NAME;
  }

  /**
   * There is nothing to release, because each call closes its own socket.
   */
  @Override
  public void shutdown() {
  }

  @Resource(name = "socketProperties")
  public void setConfig(Configuration c) {
    config = c;
  }

  private Logger logger = LoggerFactory.getLogger(getClass());
  
  private static final String PLUGIN_NAME = "SocketSenderPlugin";
}
