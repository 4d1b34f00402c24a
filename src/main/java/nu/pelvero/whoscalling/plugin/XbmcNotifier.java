package nu.pelvero.whoscalling.plugin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Shows OSD notifications in any XBMC- or PleX-based
 * media player.
 */
@ManagedResource
@Component("xbmcReporter")
public class XbmcNotifier extends AbstractPlugin {

    public static final String CONFIG_IP = "ip";
    public static final String CONFIG_PORT = "port";
    public static final String CONFIG_DISPLAY_DURATION = "display-duration";
    public static final int DEFAULT_DISPLAY_DURATION = 20;

    @Override
    public Call handleCall(Call call) throws PluginException {

        String messageToSend = fillPlaceholders(getCallerMessage(), call);

        HttpURLConnection conn = null;
        URL url = null;

        try {
            // Only the caption and message are URL-encoded; host, port and the command wrapper go
            // into the URL as given, but for the space before the duration, which would end the
            // request's address.
            url = new URL("http://" + config.getString(CONFIG_IP) + ":" + config.getString(CONFIG_PORT)
                    + "/xbmcCmds/xbmcHttp?"
                    + "command=ExecBuiltIn(Notification(" +
                    URLEncoder.encode(getCaption() + ", " + messageToSend) +
                    ",%20" + getDisplayDuration() + "))");

            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // A non-200 response is only logged; the call is still passed on unchanged.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.error("Recieved response " + conn.getResponseMessage() + " from XBMC/Plex @ "
                        + config.getString(CONFIG_IP));
            }
        } catch (MalformedURLException e) {
            logger.warn("Malformed URL: " + url);
        } catch (IOException e) {
            logger.debug("IOException trying to communicate with Xbmc/Plex", e);
        } finally {
            // The connection is released whether or not the request succeeded.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return call;
    }

    /**
     * The setting is in seconds and sent in milliseconds, e.g. the default 20 becomes 20000.
     */
    private int getDisplayDuration() {
        return config.getInt(CONFIG_DISPLAY_DURATION, DEFAULT_DISPLAY_DURATION) * 1000;
    }

    @Override
    public String getPluginName() {
        return "XbmcNotifier";
    }

    @Override
    public void shutdown() {
        // Nothing to do here
    }

    /**
     * Set the configuration object
     *
     * @param c Configuration object
     */
    @Resource(name="xbmcProperties")
    public void setConfig(Configuration c) {
        this.config = c;
    }

    private Logger logger = LoggerFactory.getLogger(getClass());
}
