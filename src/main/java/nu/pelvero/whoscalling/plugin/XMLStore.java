/*
 * Keeps a rolling log of received calls as an XML document held in memory and rewritten to disk
 * after each call. After the configuration is injected through setConfig, initialize reads the
 * date format and file name, then loads the existing file or starts an empty root element.
 * handleCall appends an element built by createCallNode, and saveDocument trims the oldest entries
 * down to the configured count before overwriting the file. The document and the latest writer are
 * shared between calls, and shutdown closes that writer.
 */
package nu.pelvero.whoscalling.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import nu.pelvero.whoscalling.model.Call;

import org.apache.commons.configuration.Configuration;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Stores information about incoming calls in an XML file.
 */
@ManagedResource
@Component("xmlReporter")
public class XMLStore extends AbstractPlugin {

    public static final String CONFIG_FILENAME = "fileName";
    public static final String CONFIG_CALLS_TO_STORE = "numCallsToStore";
    public static final String CONFIG_DATE_FORMAT = "dateFormat";
    private SimpleDateFormat dateTimeFormatter;
    /**
     * Whole file content in memory; stays null unless initialize runs with the plugin enabled.
     */
    private Document document;
    /**
     * Writer from the most recent save, left open until the next save or shutdown closes it.
     */
    private Writer fileWriter;
    private String xmlFileName;
    private static final String DEFAULT_DATE_FORMAT = "yyyyMMdd HH:mm:ss";
    private static final String PLUGIN_NAME = "XMLStorePlugin";
    private static final String ROOT_ELEMENT_STR = "WhosCalling";
    private static final String CALL_ELEMENT_STR = "ReceivedCall";
    private static final String SRC_NUMBER_ELEMENT_STR = "CallingNumber";
    private static final String SRC_NAME_ELEMENT_STR = "CallerName";
    private static final String CALL_DATE_ELEMENT_STR = "Date";
    private static final String LINE_ELEMENT_STR = "Line";

    /**
     * Initialize the plugin
     *
     * @throws PluginException
     */
    @PostConstruct
    public void initialize() throws PluginException {
        // A disabled plugin reads no file and leaves document and the formatter unset.
        if (isEnabled()) {
            try {
                // A missing key yields null, which setDateFormat replaces with the default
                // pattern.
                setDateFormat(config.getString(CONFIG_DATE_FORMAT));
                xmlFileName = config.getString(CONFIG_FILENAME);
                initXmlFile();
            } catch (IOException ioe) {
                throw new PluginException("Error initializing xml file: " + config.getString(CONFIG_FILENAME), ioe);
            }
        }
    }

    /**
     * Handle an incoming call
     */
    @Override
    public Call handleCall(Call call) throws PluginException {
        try {
            // Appending at the end of the root keeps entries in arrival order, so the first
            // ReceivedCall is always the oldest one that saveDocument trims.
            document.getRootElement().addContent(createCallNode(call));
            saveDocument();
            return call;
        } catch (IOException ioe) {
            throw new PluginException("Error storing call info to XML file: " + ioe.getMessage(), ioe);
        } catch (JDOMException jde) {
            throw new PluginException("Error storing call info to XML file: " + jde.getMessage(), jde);
        } catch (Exception e) {
            throw new PluginException("Error storing call info to XML file: " + e.getMessage(), e);
        } catch (NoClassDefFoundError ncde) {
            // NoClassDefFoundError is an Error rather than an Exception, so the broad clause above
            // does not catch it and it needs its own.
            throw new PluginException("Missing XML related class: " + ncde.getMessage());
        }
    }

    /**
     * Returns the plugin name
     *
     * @return The plugin name
     */
    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    /**
     * Close the XML file
     */
    @Override
    public void shutdown() {
        // Nothing was saved yet, or the plugin is disabled, so no writer exists.
        if (fileWriter == null) {
            return;
        }
        try {
            fileWriter.close();
        } catch (IOException e) {
            logger.warn("Couldn't close XML file");
        }
    }

    /**
     * Set the format of times and dates
     *
     * @param dateFormat Specifies the format of times and dates
     */
    public void setDateFormat(String dateFormat) {
        try {
            // SimpleDateFormat rejects a malformed pattern with IllegalArgumentException and a
            // null pattern with NullPointerException; both fall back to the default.
            dateTimeFormatter = new SimpleDateFormat(dateFormat);
        } catch (IllegalArgumentException e) {
            dateTimeFormatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
            logger.warn("Incorrect date format, using default (see http://java.sun.com/j2se/1.5.0/docs/api/java/text/SimpleDateFormat.html#SimpleDateFormat(java.lang.String) for details)");
        } catch (NullPointerException e) {
            dateTimeFormatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
            logger.info("Trying to set empty date format, using default");
        }
    }

    /**
     * Create an XML node for the call
     *
     * @param call
     * @return
     */
    private Element createCallNode(Call call) {
        Element callElement = new Element(CALL_ELEMENT_STR);
        // A missing value becomes an empty element rather than being left out, so every entry has
        // number, date and name children in that order.
        callElement = callElement.addContent(new Element(SRC_NUMBER_ELEMENT_STR).addContent(new Text(call.getSrcNumber() != null ? call.getSrcNumber() : "")));
        callElement = callElement.addContent(new Element(CALL_DATE_ELEMENT_STR).addContent(new Text(call.getCallDate() != null ? dateTimeFormatter.format(call.getCallDate()) : "")));
        callElement = callElement.addContent(new Element(SRC_NAME_ELEMENT_STR).addContent(new Text(call.getCallerName() != null ? call.getCallerName() : "")));
        if (call.isMultiLine()) {
            // Only multi-line calls get a Line element; concatenating with "" turns the line value
            // into text.
            callElement = callElement.addContent(new Element(LINE_ELEMENT_STR).addContent(new Text(call.getLine() + "")));
        }
        return callElement;
    }

    private void initXmlFile() throws IOException {
        try {
            SAXBuilder saxBuilder = new SAXBuilder();
            saxBuilder.setValidation(false);
            saxBuilder.setIgnoringElementContentWhitespace(true);
            // Don't resolve external entities
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            File xmlFile = new File(xmlFileName);
            // An existing file that cannot be written or has zero length is treated like a missing
            // one and replaced by the next save.
            if (!xmlFile.exists() || !xmlFile.canWrite() || xmlFile.length() <= 0) {
                document = new Document(new Element(ROOT_ELEMENT_STR));
            } else {
                // Parsing keeps calls stored by earlier runs, so the limit applies across
                // restarts.
                document = saxBuilder.build(xmlFile);
            }
        } catch (JDOMException je) {
            // A file that can't be parsed is replaced by a fresh document at the next save.
            logger.error("Error creating XML file " + xmlFileName, je);
            document = new Document(new Element(ROOT_ELEMENT_STR));
        }
    }

    // TODO: make this more efficient
    private void saveDocument() throws IOException, JDOMException {
        // Matches only ReceivedCall elements that are direct children of the WhosCalling root.
        XPath getCallNodes = XPath.newInstance("/" + ROOT_ELEMENT_STR + "/" + CALL_ELEMENT_STR);
        List callNodesList = getCallNodes.selectNodes(document);
        // The limit is read again on every pass. For example, with a limit of 3 and 5 entries, two
        // passes each remove the first match in document order, leaving the three newest. Each
        // pass re-queries the whole document.
        while (callNodesList != null && callNodesList.size() > config.getInt(CONFIG_CALLS_TO_STORE)) {
            // Remove old calls..
            Object o = getCallNodes.selectSingleNode(document);
            if (o instanceof Element) {
                Element e = (Element) o;
                e.getParent().removeContent(e);
            }
            callNodesList = getCallNodes.selectNodes(document);
        }
        // The file is written in the encoding that its XML declaration names.
        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat().setEncoding("ISO-8859-1"));
        // The previous writer is closed before the file is reopened, so at most one handle is
        // held.
        if (fileWriter != null) {
            fileWriter.close();
        }
        // Append is false, so the file is truncated and the whole trimmed document is written in
        // full.
        fileWriter = new OutputStreamWriter(new FileOutputStream(xmlFileName, false), "ISO-8859-1");
        xmlOut.output(document, fileWriter);
    }

    /**
     * Set the configuration object
     *
     * @param c Configuration object
     */
    @Resource(name = "xmlFileProperties")
    public void setConfig(Configuration c) {
        // The named resource picks the XML store's own properties; config is the field that
        // initialize and saveDocument read.
        config = c;
    }

    /**
     * Logger
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
}
