package nu.pelvero.whoscalling.plugin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Plugin for sending caller ID information to a MythTV OSD notification listener, broadcast over UDP
 *
 */
@ManagedResource
@Component("mythOsdReporter")
public class MythOsdReportPlugin extends AbstractPlugin {

	/**
	 * default constructor
	 * @throws PluginException
	 */
	public MythOsdReportPlugin() throws PluginException {
	}
	
    /* (non-Javadoc)
     * @see nu.pelvero.whoscalling.plugin.Plugin#getPluginName()
     */
    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }
    

    /**
     * Broadcasts the information contained in the supplied <tt>call</tt> object as
     * a mythnotify XML message.
     * 
     * @param call the call object to process
     * @return the <tt>call</tt> object that was supplied in the parameter.
     */
    @Override
    public Call handleCall(Call call) throws PluginException {
    	// get and customize report XML string
    	String messageToSend = MYTH_OSD_XML.replaceFirst("%CALLER_MESSAGE%", getCallerMessage());
    	messageToSend = messageToSend.replaceFirst("%NUMBER_MESSAGE%", getNumberMessage());
    	// substitute variables with their real value from our incoming call
    	messageToSend = fillPlaceholders(messageToSend,call);
    	// create packet
    	byte[] messageBytes = messageToSend.getBytes();
    	// The payload is encoded with the platform default charset.
    	DatagramPacket udpPacket = new DatagramPacket(messageBytes, messageBytes.length);
    	try {
    		// broadcast packet to port, or send it to the configured address
    		udpPacket.setAddress(InetAddress.getByName(config.getString(CONFIG_ADDRESS, DEFAULT_ADDRESS)));
    		udpPacket.setPort(getUdpPort());
    		// A new socket is opened for each call, and closed after the send, also when it fails.
    		DatagramSocket udpSocket = new DatagramSocket();
    		try {
    			udpSocket.send(udpPacket);
    		} finally {
    			udpSocket.close();
    		}
    	} catch (SocketException e) {
			// Send failures are logged only; the call still goes on down the chain.
			logger.error("Socket exception trying to broadcast upd packet on port " + getUdpPort(), e);
		} catch (IOException e) {
			logger.error("IOException trying to broadcast upd packet on port " + getUdpPort(), e);
		}

        return call;
    }
    
    /* Does nothing, does not have persistent connections */
	@Override
	public void shutdown() {
	}

	/**
	 * Null if unset; handleCall then fails with a NullPointerException in replaceFirst.
	 */
	public String getNumberMessage() {
		return config.getString(CONFIG_NUMBER_MESSAGE);
	}
	
	@Override
	public String getCallerMessage() {
		return config.getString(CONFIG_CALLER_MESSAGE);
	}

	public int getUdpPort() {
		// Defaults to port 6948 when not configured.
		return config.getInt(CONFIG_UDP_PORT, DEFAULT_UDP_PORT);
	}
	
	@Resource(name="mythtvProperties")
	public void setConfig(Configuration c) {
		config = c;
	}

	
	/**
	 * Logger category is the literal string given here, not the class name.
	 */
	private Logger logger = LoggerFactory.getLogger("MythOsdReportPlugin.class");
	
	private static final String CONFIG_ADDRESS = "address";
	private static final String DEFAULT_ADDRESS = "255.255.255.255";
	private static final String CONFIG_UDP_PORT = "udpPort";
	private static final int DEFAULT_UDP_PORT = 6948;
	private static final String CONFIG_CALLER_MESSAGE = "callerMessage";
	private static final String CONFIG_NUMBER_MESSAGE = "numberMessage";
	
	private static final String PLUGIN_NAME = "MythOsdReportPlugin";

	/**
	 * The two placeholders are replaced first; fillPlaceholders then fills in the call data.
	 */
	private static String MYTH_OSD_XML = 
	"<mythnotify version=\"1\">\n" +
	"	<container name=\"notify_cid_info\">\n" +
	"		<textarea name=\"notify_cid_name\">\n" +
	"			<value>%CALLER_MESSAGE%</value>\n" +
	"		</textarea>\n" +
	"		<textarea name=\"notify_cid_num\">\n" +
	"			<value>%NUMBER_MESSAGE%</value>\n" +
	"		</textarea>\n" +
	"	</container>\n" +
	"</mythnotify>\n";
}
