/*
 * Sends each call as an on-screen message to a receiver over HTTP. The message template from the
 * application configuration is filled in for the call. A URL is then built from the plugin's own
 * configuration in one of two forms, chosen by the enigma version setting, with Basic
 * authentication when a user is set. URL and I/O errors are logged rather than thrown, and the
 * call comes back unchanged.
 */
package nu.pelvero.whoscalling.plugin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@Component("dreamBoxReporter")
@ManagedResource
public class DreamBoxReportPlugin extends AbstractPlugin {
	
	/**
	 * Keys read from the plugin configuration that setConfig supplies.
	 */
	public static final String CONFIG_IP = "ip";
	public static final String CONFIG_PORT = "port";
	public static final String CONFIG_USER = "user";
	public static final String CONFIG_PASSWORD = "password";
	public static final String CONFIG_TIMEOUT = "display-duration";
	public static final String CONFIG_ENIGMA_VERSION = "enigma-version";
	public static final String CONFIG_MESSAGE_TYPE = "message-type";
	
	/**
	 * Used when enigma-version is absent, which selects the xmessage URL form.
	 */
	private int DEFAULT_ENIGMA_VERSION = 1;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private static final String PLUGIN_NAME = "DreamBoxReportPlugin";
	
	
	public DreamBoxReportPlugin() throws PluginException {
	}

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public Call handleCall(final Call call) throws PluginException {
		// Built once and used by either URL form. URLEncoder with UTF-8 turns spaces into '+', so
		// "A calls" is sent as "A+calls".
		String messageToSend = fillPlaceholders(getCallerMessage(), call);
        HttpURLConnection conn = null;
        URL url = null;
        try {
        	// Only the value 2 picks the /web/message form. Any other value, including the default
        	// 1, picks /cgi-bin/xmessage.
        	int ver = config.getInt(CONFIG_ENIGMA_VERSION, DEFAULT_ENIGMA_VERSION);
    		
    		if (ver == 2) {
    			// enigma 2 "message" command interface
    			url = new URL(
                        "http://" + config.getString(CONFIG_IP) + ":" + config.getString(CONFIG_PORT)
                                + "/web/message?text="
                                + URLEncoder.encode(messageToSend,"UTF-8")
                                + "&type="+config.getString(CONFIG_MESSAGE_TYPE)+"&timeout="
                                + config.getInt(CONFIG_TIMEOUT)
                		);
    		} else {
    			// The display duration is read with getInt and no default, so a missing key throws
    			// a configuration exception that neither catch below handles.
    			url = new URL(
                        "http://" + config.getString(CONFIG_IP) + ":" + config.getString(CONFIG_PORT)
                                + "/cgi-bin/xmessage"
                                + "?timeout=" + config.getInt(CONFIG_TIMEOUT)
                                + "&caption=" + URLEncoder.encode(getCaption(),"UTF-8")
                                + "&body="
                                + URLEncoder.encode(messageToSend,"UTF-8")
                		);
    		}
    		
            // Opening does not connect yet, which is why the Authorization header can still be set
            // below.
            conn = (HttpURLConnection)url.openConnection();
            
            // The header is sent only for a non-empty user. User u with password p sends "Basic "
            // followed by the Base64 of "u:p".
            if (!StringUtils.isEmpty(config.getString(CONFIG_USER,""))) {
                conn.setRequestProperty ("Authorization", 
                        "Basic "
                        + Base64.getEncoder().encodeToString( 
                                (config.getString(CONFIG_USER) + ":" + config.getString(CONFIG_PASSWORD)).getBytes())
                );
            }

            conn.connect();
            // Reading the response code completes the request. A status other than 200 is only
            // logged.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.warn("Recieved response " 
                        + conn.getResponseMessage() 
                        + " from the DreamBox @ "
                        + config.getString(CONFIG_IP));
            }
        }
        catch (MalformedURLException e) {
            logger.warn("Malformed URL: " + url);
        }
        catch (IOException e) {
            logger.warn("IOException trying to communicate with DreamBox", e);
        }
        finally {
        	// conn stays null when the failure happened before openConnection, for example with a
        	// malformed URL.
        	if (conn != null) {
        		conn.disconnect();
        	}
        }

        return call;
    }
	
	/**
	 * Injects the bean named dreamboxProperties as this plugin's config, which supplies host,
	 * port, credentials and message settings.
	 */
	@Resource(name="dreamboxProperties")
	public void setConfig(Configuration c) {
		this.config = c;
	}

}
