/*
 * Resolves caller names from a local table. After construction, and only when the plugin is
 * enabled, an XML properties resource mapping numbers to names is loaded once. handleCall then
 * fills in a missing name from it.
 */
package nu.pelvero.whoscalling.plugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import javax.annotation.PostConstruct;

import nu.pelvero.whoscalling.model.Call;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component
public class FileLookup extends AbstractPlugin {
    /**
     * Runs once after the bean is built, so the file name must be set before then; later changes
     * don't reload. When the plugin is disabled nothing is loaded and every lookup misses. Load
     * failures become PluginException naming the file.
     */
    @PostConstruct
    public void initialize() throws PluginException {
        if (isEnabled()) {
            try {
                loadFromXmlResource(props, phoneNumberFile);
            } catch (FileNotFoundException fnfe) {
                throw new PluginException(
                            "Cannot find file containing phone numbers: " + phoneNumberFile, fnfe);
            } catch (InvalidPropertiesFormatException ipfe) {
                throw new PluginException(
                            "Phone number file is invalid: " + phoneNumberFile, ipfe);
            } catch (IOException ioe) {
                throw new PluginException(
                            "Error loading phone number file: " + phoneNumberFile, ioe);
            }
        }
    }

    /**
     * Acts only when the name is still empty and a number exists. A number absent from the table
     * leaves the call unchanged.
     */
    @Override
    public Call handleCall(Call call) {
        if ((call.getCallerName() == null) && (call.getSrcNumber() != null)) {
            String name = lookupNumber(call.getSrcNumber());
            if (name == null) {
                return call;
            }
            call.setCallerName(name);
        }
        return call;
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public void shutdown() {
    }

    public void setPhoneNumberFileName(String phoneNumberFile) {
        this.phoneNumberFile = phoneNumberFile;
    }

    /**
     * Keys must match the number string exactly, so "0701234567" and "+46701234567" are separate
     * entries.
     */
    private String lookupNumber(String number) {
        return props.getProperty(number, null);
    }

    protected String phoneNumberFile = "PhoneNumbers.xml";
    private Properties props = new Properties();
    private static final String PLUGIN_NAME = "FileLookup";
}
