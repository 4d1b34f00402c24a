/*
 * Accepts caller-ID reports over HTTP: connect starts a server with a /whoscalling context on the
 * configured port, 8080 by default. Each request's phone query parameter must equal one of the
 * configured numbers, and the handler answers 200 OK or 403 ERROR in plain text. For an accepted
 * request, the cid parameter becomes the caller's number and every registered listener is notified
 * on a separate thread. disconnect stops the server.
 */
package nu.pelvero.whoscalling.adapter;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.pelvero.whoscalling.CallListener;
import nu.pelvero.whoscalling.model.Call;
import nu.pelvero.whoscalling.plugin.PluginException;

/**
 * WebServer implements a simple web interface listening to incoming CallerId
 * information.
 * 
 */
public class WebServer extends AbstractCallerIdDevice {

	public WebServer() throws PluginException {
	}

	public void connect() throws ConnectionException {
		InetSocketAddress addr = new InetSocketAddress(port);
		

		try {
			// Binds to the wildcard address on the configured port with a backlog of 10. Any
			// failure, such as the port already being in use, is wrapped in a ConnectionException.
			server = HttpServer.create(addr, 10);
			httpHandler = new MyHttpHandler();
			server.createContext("/whoscalling", httpHandler);
			server.start();
			logger.log(Level.INFO, "Web server started: " + port);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Unable to start web server: " + t.getMessage());
			throw new ConnectionException(t);
		}
	}

	public void disconnect() {
		if (server != null) {
			// Stops at once without waiting for open exchanges. The null check covers a connect
			// that never created the server.
			server.stop(0);
		}
	}

	public boolean isConnected() {
		return true;
	}

	public boolean isMultiLine() {
		return false;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Sets which phone numbers are valid. If an HTTP request comes from a
	 * number not contained in <code>phoneNumbers</code>, the call listeners
	 * will not be notified.
	 */
	public void setPhonenumbers(List<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}
	
   private void takeCareOfCall(final String callerId) {
      // Listeners run on a new thread, so the server's handler thread returns without waiting for
      // them.
      Thread notifyThread = new Thread(new Runnable() {
         public void run() {
             if(registeredCallListeners.size() > 0) {
                // Notify all call listeners
                for (Iterator<CallListener> iter = registeredCallListeners.iterator(); iter.hasNext();) {
                   CallListener callListener = iter.next();
                   // generateCall runs once per listener, so each listener gets its own Call and
                   // one log line is written for each.
                   callListener.incomingCallNotification(generateCall(callerId));
                }
            }
         }});
      try{
      notifyThread.start();
      } catch(IllegalThreadStateException itse) { logger.log(Level.WARNING, "IllegalThreadStateException: " + itse.getMessage());}
   }
	
	private Call generateCall(String callerId) {
		Call returnValue = new Call(callerId, null, new Date(System.currentTimeMillis()));
		logger.log(Level.INFO, "Receiving call from " + returnValue.getSrcNumber());
		return returnValue;
	}

	private int port = 8080;
	private List<String> phoneNumbers = new ArrayList<String>();
	private MyHttpHandler httpHandler;
	private HttpServer server;
	private Logger logger = Logger.getLogger("nu.pelvero.whoscalling.adapter.WebServer.class");

	class MyHttpHandler implements HttpHandler {
	  // Handles the requests to the web server.
	  private static final int HTTP_OK = 200;
	  private static final int HTTP_FORBIDDEN = 403;

	  public MyHttpHandler() {
	  }

	  public void handle(HttpExchange t) throws IOException {
	    InputStream is = t.getRequestBody();
	    byte[] discard = new byte[1024];
	    while (is.read(discard) != -1) {
	      // the request body is not used, only the query parameters
	    }
	    is.close();
	    String response;
	    URI requestURI = t.getRequestURI();
	    String uri = requestURI.toString();
	    String phone = getUrlParam("phone",uri);
	    boolean valid = false;
	    // Uses an exact string match against the configured list. A missing phone parameter gives
	    // null, which matches nothing and leads to a 403 reply.
	    for(Iterator<String> iter = phoneNumbers.iterator(); iter.hasNext(); ) {
	    	String nr = iter.next();
	    	if(nr.equals(phone)){
	    		valid = true;
	    		break;
	    	}
	    }
	    
	    Headers responseHeaders = t.getResponseHeaders();
	    responseHeaders.set("Content-Type", "text/plain");
	    if(valid) {
	    	response = "OK";
		    // The content length equals the byte count here because both replies are plain ASCII.
		    t.sendResponseHeaders(HTTP_OK, response.length());
	    } else {
	    	response = "ERROR";
		    t.sendResponseHeaders(HTTP_FORBIDDEN, response.length());
	    }
	    OutputStream os = t.getResponseBody();
	    os.write(response.getBytes());
	    os.close();
	    t.close();
	    if(valid) {
	    	// Listeners are notified only after the response has been sent and the exchange
	    	// closed. A missing cid passes null as the caller's number.
	    	takeCareOfCall(getUrlParam("cid",uri));
	    }
	  }

	  private String getUrlParam(String param, String txt) {
	  	String result = null;
	  	int pos;
	  	pos = txt.indexOf(param);
	  	if(pos != -1){
	  		// For /whoscalling?phone=123&cid=555, "phone" yields 123, the text after "phone=" cut
	  		// at "&", and "cid" yields 555. The method returns null when the name does not occur,
	  		// and trims the value only when an "&" follows it.
	  		result = txt.substring(pos + param.length() + 1);
			pos = result.indexOf("&");
			if(pos != -1){
				result = result.substring(0,pos).trim();
			}
	  	}
	  	return result;
	  }
	}

}
