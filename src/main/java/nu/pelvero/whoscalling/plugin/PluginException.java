/*
 * Checked exception for plugin failures, holding a message and, optionally, the exception that
 * caused it.
 */
package nu.pelvero.whoscalling.plugin;

public class PluginException extends Exception {

  public PluginException(String message) {
    super(message);
  }

  public PluginException(String message, Exception source) {
    super(message, source);
  }

}
