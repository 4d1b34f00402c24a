/*
 * Passes each call to configured external programs without changing the call. The constructor
 * reads an XML properties resource for command lines and for optional texts used for unknown
 * callers and numbers. handleCall fills each command's placeholders from the call and starts the
 * program. Output is read and checked only when FINEST logging is on, so otherwise each program
 * runs on its own in the background.
 */
package nu.pelvero.whoscalling.plugin;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.pelvero.whoscalling.model.Call;

public class ExternalProgramSender extends AbstractPlugin {
    /**
     * Keys unknownCaller and unknownNumber override the defaults only when present, and every key
     * starting with execute_command, in any case, adds one command. Properties enumerates in hash
     * order, so commands run in no set order. Load failures become PluginException naming the
     * resource.
     */
    public ExternalProgramSender() throws PluginException {
        try {
            loadFromXmlResource(props, configFile);
            if (props.containsKey("unknownCaller")) {
                this.unknownCaller = props.getProperty("unknownCaller");
            }
            if (props.containsKey("unknownNumber")) {
                this.unknownNumber = props.getProperty("unknownNumber");
            }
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
     * Test entry point: each argument is wrapped in a Call and printed before and after every
     * command has run.
     */
    public static void main(String[] args) {
        ExternalProgramSender l = null;
        try {
            l = new ExternalProgramSender();
        } catch (PluginException e) {
            e.printStackTrace();
            return;
        }

        for (int x = 0; x < args.length; x++) {
            Call call = new Call(args[x], null, null);
            System.out.println("Call before: " + call);
            call = l.handleCall(call);
            System.out.println("Call after: " + call);
        }
    }

    /**
     * Runs every command for every call, whatever the call holds, and returns the same call. The
     * method is synchronized, so two calls don't run the command list at once.
     */
    @Override
    public synchronized Call handleCall(Call call) {
        logger.entering(getClass().getName(), "handleCall(Call call)");
        Iterator<String> iter = executeCommands.iterator();
        while (iter.hasNext()) {
            String command = iter.next();
            // Commas, not spaces, separate arguments, so "notify,Incoming call" gives two
            // arguments and the second keeps its space. split drops trailing empty pieces.
            String[] args = command.split(",");
            for (int i = 0; i < args.length; i++) {
                args[i] = fillPlaceholders(args[i], call);
            }
            executeExternal(args);
        }

        logger.exiting(getClass().getName(), "handleCall(Call call)");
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
     * This getter and the next return the configured texts, or the field defaults when the
     * resource sets none.
     */
    @Override
    public String getUnknownCallerString() {
        return unknownCaller;
    }

    @Override
    public String getUnknownNumberString() {
        return unknownNumber;
    }

    /**
     * Standard error is merged into standard output so one read sees both. Without FINEST logging
     * nothing is read or waited for. A non-zero exit is only logged as a warning, and failures to
     * start are printed, not thrown.
     */
    private void executeExternal(String[] args) {
        String cmdline = Arrays.toString(args);
        logger.log(Level.FINEST, cmdline);
        try {
            ProcessBuilder pb = new ProcessBuilder(args);
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            if (logger.isLoggable(Level.FINEST)) {
                // Read before waiting, so a program that writes much never blocks on a full pipe
                String output = readStream(proc.getInputStream());
                proc.waitFor();
                if (proc.exitValue() != 0) {
                    logger.log(Level.WARNING, "Commandline "
                                + cmdline + " had non-zero exit status, "
                                + "which usually indicates an error. "
                                + "The message from the process is: "
                                + output);
                }
                logger.finest("Output from cmdline " + cmdline + " is: " + output);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // Reads an inputstream and returns the content as a string
    private String readStream(InputStream in) throws IOException {
        // Reads until the process closes its output, and joins lines without their breaks, so
        // output "a\nb" becomes "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer buffer = new StringBuffer();
        String line = null;
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString();
    }

    private List executeCommands = new ArrayList();
    private Properties props = new Properties();
    /**
     * Defaults used when the resource has no unknownCaller or unknownNumber key.
     */
    private String unknownCaller = "Unknown caller";
    private String unknownNumber = "unknown number";
    protected static String configFile = "ExternalProgramSender.xml";
    private static final String PLUGIN_NAME = "ExternalProgramSender";
    private Logger logger = Logger.getLogger(
                "nu.pelvero.whoscalling.plugin.ExternalProgramSender.class");
}
