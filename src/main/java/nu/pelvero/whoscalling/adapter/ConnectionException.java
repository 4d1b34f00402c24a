package nu.pelvero.whoscalling.adapter;

/**
*
 * <code>ConnectionException</code> is the exception thrown when a problem occurs during connection.
*
*/
public class ConnectionException extends Exception {
   /**
    * Constructs a <code>ConnectionException</code> based on the supplied exception.
    */
   public ConnectionException(Throwable t) {
      // Keeps the cause so its message and stack trace reach the log.
      super(t);
   }
}
