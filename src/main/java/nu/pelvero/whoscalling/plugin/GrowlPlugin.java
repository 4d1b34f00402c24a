/*
 * Shows incoming calls as desktop notifications over the GNTP protocol. When enabled, initialize
 * builds the application and two notification types, registers one client per configured address
 * and sends each a greeting. handleCall then sends the filled caller message to every client, and
 * shutdown sends a farewell and closes each client. The listener on every client releases the
 * shared answered semaphore on each success or error, which lets shutdown wait until its farewell
 * is delivered or has failed. Settings come from the injected Configuration, which must be set
 * before initialize.
 */
package nu.pelvero.whoscalling.plugin;

import com.google.code.jgntp.Gntp;
import com.google.code.jgntp.GntpApplicationInfo;
import com.google.code.jgntp.GntpClient;
import com.google.code.jgntp.GntpErrorStatus;
import com.google.code.jgntp.GntpListener;
import com.google.code.jgntp.GntpNotification;
import com.google.code.jgntp.GntpNotificationInfo;
import com.google.common.io.Closeables;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.imageio.ImageIO;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component(value = "growlReporter")
public class GrowlPlugin extends AbstractPlugin {
    private static final String APPLICATION_ICON = "wc_icon.png";

    public static final String CONFIG_CALL_NOTIFICATION_HEADING = "notificationHeading";
    public static final String CONFIG_APPLICATION_NOTIFICATION_HEADING = "applicationNotificationHeading";
    public static final String CONFIG_MAX_RETRIES = "maxSendRetries";
    public static final String CONFIG_RETRY_TIME = "retryTimeSeconds";
    public static final String CONFIG_GROWL_PORT = "port";
    public static final String CONFIG_CLIENTS = "clients";

    private Logger logger = LoggerFactory.getLogger("GrowlPlugin.class");
    /**
     * Filled only in initialize and only when enabled, so a disabled plugin sends nothing from
     * handleCall.
     */
    private List<GntpClient> growlClients = new ArrayList<GntpClient>();
    private GntpNotificationInfo callerIdNotification;
    private GntpNotificationInfo applicationNotification;
    private GntpApplicationInfo cidInfo;
    /** A permit for each notification that a client answered, or failed to get */
    private final Semaphore answered = new Semaphore(0);

    private static final int DEFAULT_GROWL_PORT = 23053;

    /**
     * A missing icon is logged, and the application registers without one. Order matters here: the
     * notification types need cidInfo, and the clients need both before greetings go out.
     */
    @PostConstruct
    public void initialize() throws IOException {
        if (isEnabled()) {
            cidInfo = Gntp
                    .appInfo("WhosCalling")
                    .icon(getImage(APPLICATION_ICON))
                    .build();
            // The notification types are named by the key constants themselves, while the headings
            // shown come from the configuration at send time.
            callerIdNotification = Gntp.notificationInfo(cidInfo, CONFIG_CALL_NOTIFICATION_HEADING).build();
            applicationNotification = Gntp.notificationInfo(cidInfo, CONFIG_APPLICATION_NOTIFICATION_HEADING).build();

            for (String addr : getClientAddresses()) {
                growlClients.add(registerGrowlClient(addr));
            }

            for (GntpClient growlClient : growlClients) {
                sendApplicationNotification(CONNECTION_GREETING_MESSAGE, growlClient);
            }
        }
    }

    /**
     * Permits are drained before each farewell, so one left by an earlier call notification can't
     * end the wait early. The wait is capped at five seconds and its result is not checked. An
     * unreachable client therefore delays shutdown by at most that long before it is closed with a
     * one-second limit.
     */
    @Override
    public void shutdown() {
        if (isEnabled()) {
            for (GntpClient growlClient : growlClients) {
                answered.drainPermits();
                sendApplicationNotification(CONNECTION_SHUTDOWN_MESSAGE, growlClient);
                try {
                    // The notification is sent in the background: let it reach the client first
                    answered.tryAcquire(5, TimeUnit.SECONDS);
                    growlClient.shutdown(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Each client targets the configured port and retries a failed notification up to
     * maxSendRetries times, retryTimeSeconds apart. register() is called right after building, and
     * the registration result only reaches the listener's log.
     */
    private GntpClient registerGrowlClient(String addr) {
        GntpClient client = Gntp
                .client(cidInfo)
                .insecure()
                .forAddress(new InetSocketAddress(addr, getPort()))
                .retryingNotificationsAtMost(getMaxRetries())
                .retryingAtFixedRate(getRetryTime(), TimeUnit.SECONDS)
                        // Will be notified of success, failure, etc.
                .listener(new GntpListener() {
                    @Override
                    public void onRegistrationSuccess() {
                        logger.info("Registered");
                    }

                    @Override
                    public void onNotificationSuccess(final GntpNotification notification) {
                        logger.info("Notification success: " + notification);
                        answered.release();
                    }

                    @Override
                    public void onClickCallback(final GntpNotification notification) {
                        logger.info("Click callback: " + notification.getContext());
                    }

                    @Override
                    public void onCloseCallback(final GntpNotification notification) {
                        logger.info("Close callback: " + notification.getContext());
                    }

                    @Override
                    public void onTimeoutCallback(final GntpNotification notification) {
                        logger.info("Timeout callback: " + notification.getContext());
                    }

                    @Override
                    public void onRegistrationError(final GntpErrorStatus status, final String description) {
                        logger.info("Registration Error: " + status + " - desc: " + description);
                    }

                    @Override
                    public void onNotificationError(final GntpNotification notification, final GntpErrorStatus status, final String description) {
                        logger.info("Notification Error: " + status + " - desc: " + description);
                        answered.release();
                    }

                    @Override
                    public void onCommunicationError(final Throwable throwable) {
                        logger.error("Communication error", throwable);
                        answered.release();
                    }
                })
                .build();

        client.register();
        return client;
    }

    /**
     * getResourceAsStream yields null for a missing resource and ImageIO.read rejects null, so
     * that case lands in the catch and null is returned. closeQuietly accepts the null stream.
     */
    private RenderedImage getImage(String name) throws IOException {
        InputStream is = null;
        try {
            is = getClass().getClassLoader().getResourceAsStream(name);
            return ImageIO.read(is);
        } catch (Exception e) {
            logger.warn("Failed to load image " + name + ", maybe it is not available in the classpath.");
            return null;
        } finally {
            Closeables.closeQuietly(is);
        }
    }

    @Override
    public String getPluginName() {
        return "Growl plugin";
    }

    /**
     * Placeholders are filled once, and the same text goes to every client in list order.
     */
    @Override
    public Call handleCall(Call call) throws PluginException {
        String replacedStringToSend = fillPlaceholders(getCallerMessage(), call);
        for (GntpClient client : growlClients) {
            sendCallNotification(replacedStringToSend, client);
        }

        return call;
    }

    private void sendApplicationNotification(String message, GntpClient client) {
        sendNotification(message, client, applicationNotification, getAppNotificationHeading());
    }


    /**
     * Sends a caller notification to the given Growl client.
     *
     * @param message the string displayed to the user
     */
    private void sendCallNotification(final String message, final GntpClient client) {
        sendNotification(message, client, callerIdNotification, getCallNotificationHeading());
    }

    /**
     * notify waits up to five seconds. An interruption is logged, and the caller moves on to the
     * next client. The context value comes back in the click, close and timeout callbacks, where
     * it is logged.
     */
    private void sendNotification(String message, GntpClient client, GntpNotificationInfo notificationType, String notificationHeading) {
        try {
            client.notify(Gntp
                    .notification(notificationType, notificationHeading)
                    .text(message)
                    .withCallback()
                    .context(12345)
                    .header("Data-Filename", "file.txt")
                    .build(), 5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.info("Couldn't send notification to " + client);
        }
    }

    @Resource(name = "growlProperties")
    public void setConfig(final Configuration c) {
        this.config = c;
    }

    /**
     * This getter and the next three give no fallback value, unlike getPort, so their keys must be
     * set in the configuration.
     */
    private int getRetryTime() {
        return config.getInt(CONFIG_RETRY_TIME);
    }

    private int getMaxRetries() {
        return config.getInt(CONFIG_MAX_RETRIES);
    }

    private String getCallNotificationHeading() {
        return config.getString(CONFIG_CALL_NOTIFICATION_HEADING);
    }

    private String getAppNotificationHeading() {
        return config.getString(CONFIG_APPLICATION_NOTIFICATION_HEADING);
    }

    /**
     * Falls back to 23053 when the port key is absent.
     */
    private int getPort() {
        return config.getInt(CONFIG_GROWL_PORT, DEFAULT_GROWL_PORT);
    }

    /**
     * An absent clients key gives an empty list, so no client is registered.
     */
    private List<String> getClientAddresses() {
        return Arrays.asList(config.getStringArray(CONFIG_CLIENTS));
    }
}
