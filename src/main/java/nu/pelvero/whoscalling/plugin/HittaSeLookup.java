/*
 * Looks up a caller on a search site that covers both people and companies. The number is
 * formatted into the search address. extractCaller tries four page layouts in turn: a list of
 * people, one person, a list of companies, then one company. It stops at the first layout that
 * yields any name.
 */
package nu.pelvero.whoscalling.plugin;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component
public class HittaSeLookup extends HtmlLookupTemplate {
    public static final String DEFAULT_ENCODING = "ISO-8859-1";

    /**
     * The number fills the %s slot, and a fixed path that is already percent-encoded is appended.
     */
    @Override
    protected String constructUrl1(String srcNumber) {
        return String.format(HITTA_SEARCH_URL, srcNumber) + HITTA_SEARCH_POSTFIX;
    }

    @Override
    protected String constructUrl2(String srcNumber) {
        return null;
    }

    /**
     * The first check always passes, since names starts empty. For example, a result list with two
     * name links titled "A" and "B" gives prettifyString("A") + "/" + prettifyString("B"), and the
     * later patterns are skipped. Company names go through appendCallerName with exact-text
     * duplicates dropped. An empty string means nothing matched.
     */
    @Override
    protected String extractCaller(String webpage, String notUsed) {
        StringBuffer names = new StringBuffer();
        Matcher nameMatcher;
        if (names.length() == 0) {
            nameMatcher = MULTIPLE_INDIVIDUALS_MATCHER.matcher(webpage);
            nameMatcher.reset();
            while (nameMatcher.find()) {
                if (names.length() > 0) {
                    names.append("/");
                }
                names.append(prettifyString(nameMatcher.group(1)));
            }
        }
        if (names.length() == 0) {
            nameMatcher = SINGLE_INDIVIDUAL_MATCHER.matcher(webpage);
            nameMatcher.reset();
            if (nameMatcher.find()) {
                names.append(prettifyString(nameMatcher.group(1) + " " + nameMatcher.group(2)));
            }
        }
        if (names.length() == 0) {
            nameMatcher = MULTIPLE_COMPANY_MATCHER.matcher(webpage);
            nameMatcher.reset();
            Set alreadyFoundNames = new HashSet();
            while (nameMatcher.find()) {
                String extractedName = nameMatcher.group(1);
                if (alreadyFoundNames.add(extractedName)) {
                    appendCallerName(names, extractedName);
                }
            }
        }
        if (names.length() == 0) {
            nameMatcher = SINGLE_COMPANY_MATCHER.matcher(webpage);
            nameMatcher.reset();
            if (nameMatcher.find()) {
                names.append(prettifyString(nameMatcher.group(1)));
            }
        }
        return names.toString();
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    /**
     * Captures the title attribute of each name link; DOTALL lets the attributes between class and
     * title span lines.
     */
    private static final Pattern MULTIPLE_INDIVIDUALS_MATCHER = Pattern.compile(
                "<a\\s+class=\"name\".*?title=\"(.*?)\"", Pattern.DOTALL);

    /**
     * Only the first first/last span pair is used, joined with a space before prettifying.
     */
    private static final Pattern SINGLE_INDIVIDUAL_MATCHER = Pattern.compile(
                "<span class=\"hidden first\">(.*?)<.*?<span class=\"hidden last\">(.*?)<", Pattern.DOTALL);

    private static final Pattern SINGLE_COMPANY_MATCHER = Pattern.compile(
                "<div\\s+class=\"details-header\">.*?<h1>(.*?)</h1>", Pattern.DOTALL);

    public static final Pattern MULTIPLE_COMPANY_MATCHER = Pattern.compile(
                "<a\\s+id=\"company\\d*\".*?title=\"(.*?)\"", Pattern.DOTALL);

    public static final String HITTA_SEARCH_URL = "http://www.hitta.se/%s";
    private static final String HITTA_SEARCH_POSTFIX = "/f%C3%B6retag_och_personer";
    private static final String PLUGIN_NAME = "Hitta.se-lookup";
    private Logger logger = Logger.getLogger(getClass().getName());
}
