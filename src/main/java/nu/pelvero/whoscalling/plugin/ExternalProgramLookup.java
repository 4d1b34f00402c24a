/*
 * Resolves a caller name by running configured external programs. The constructor reads command
 * lines from an XML properties resource. handleCall splits each command into arguments, fills the
 * call's placeholders, runs the program and takes the first line it prints as the name. main runs
 * the same path from the command line, once for each argument.
 */
package nu.pelvero.whoscalling.plugin;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalProgramLookup extends AbstractPlugin {
    /**
     * Every property whose trimmed key starts with execute_command, in any case, becomes one
     * command line, and other keys are ignored. Properties enumerates in hash order, so numeric
     * suffixes don't set the run order. Load failures are rethrown as PluginException naming the
     * resource.
     */
    public ExternalProgramLookup() throws PluginException {
        try {
            loadFromXmlResource(props, configFile);
            Enumeration e = props.propertyNames();
            while (e.hasMoreElements()) {
                String nextElem = e.nextElement().toString().trim();
                if (nextElem.toLowerCase().startsWith("execute_command.")) {
                    executeCommands.add(props.getProperty(nextElem));
                }
            }
        } catch (FileNotFoundException fnfe) {
            throw new PluginException(
                        "Cannot find configuration: " + configFile, fnfe);
        } catch (InvalidPropertiesFormatException ipfe) {
            throw new PluginException(
                        "Configuration file is invalid: " + configFile, ipfe);
        } catch (IOException ioe) {
            throw new PluginException(
                        "Error loading configuration: " + configFile, ioe);
        }
    }

    /**
     * A missing whoscalling.properties only prints a trace, and the lookups still run. Each
     * argument is wrapped in a Call and printed before and after handling.
     */
    public static void main(String[] args) {
        ExternalProgramLookup l = null;
        try {
            l = new ExternalProgramLookup();
            l.applicationConfig = new PropertiesConfiguration("whoscalling.properties");
        } catch (PluginException e) {
            e.printStackTrace();
            return;
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        for (int x = 0; x < args.length; x++) {
            Call call = new Call(args[x], null, null);
            System.out.println("Call before: " + call);
            call = l.handleCall(call);
            System.out.println("Call after: " + call);
        }
    }

    /**
     * Runs only when the call has a number and no name yet. Every command runs even after one has
     * given a name, and each non-blank answer overwrites the last, so the last command with output
     * wins. The method is synchronized, so concurrent calls don't interleave on the shared command
     * list.
     */
    @Override
    public synchronized Call handleCall(Call call) {
        if ((call.getSrcNumber() != null) && (call.getCallerName() == null)) {
            logger.trace(getClass().getName(), "handleCall(Call call)");

            Iterator<String> iter = executeCommands.iterator();
            while (iter.hasNext()) {
                String commandLine = iter.next();
                // Splits on whitespace with no quoting, so "lookup  -n x" gives three arguments
                // and no argument can contain a space.
                StringTokenizer st = new StringTokenizer(commandLine);
                String[] cmdarray = new String[st.countTokens()];
                for (int i = 0; st.hasMoreTokens(); i++) {
                    cmdarray[i] = fillPlaceholders(st.nextToken(), call);
                }
                String callerName = executeExternal(cmdarray);
                if (callerName != null && callerName.trim().length() > 0) {
                    call.setCallerName(callerName.trim());
                }
            }
            logger.trace(getClass().getName(), "handleCall(Call call)");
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

    /**
     * Replaces the command list read from the configuration; its items are used as strings.
     */
    public void setExecuteCommands(List executeCommands) {
        this.executeCommands = executeCommands;
    }

    /**
     * Returns the first stdout line, null when the program printed nothing, or the empty string
     * when starting or reading failed; handleCall treats all blank results alike. The process is
     * not waited for.
     */
    private String executeExternal(String[] cmdarray) {
        String output = "";
        logger.debug(Arrays.toString(cmdarray));
        try {
            Process p = Runtime.getRuntime().exec(cmdarray);
            BufferedReader input = new BufferedReader(
                        new InputStreamReader(
                        p.getInputStream()));

            try {
                output = input.readLine();
            } finally {
                // All three streams are closed here, so the pipes are released even when reading
                // throws.
                input.close();
                p.getErrorStream().close();
                p.getOutputStream().close();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return output;
    }

    private List executeCommands = new ArrayList();
    private Properties props = new Properties();
    protected static String configFile = "ExternalProgramLookup.xml";
    private static final String PLUGIN_NAME = "ExternalProgramLookup";
    private Logger logger = LoggerFactory.getLogger(getClass());
}
