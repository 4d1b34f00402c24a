/*
 * Looks up a caller among company listings: the number is appended to a fixed search address, and
 * the returned page is scanned for company-name anchors whose text becomes the caller name. Each
 * distinct name is added once through appendCallerName, in page order.
 */
package nu.pelvero.whoscalling.plugin;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component
public class EniroCompaniesLookup extends HtmlLookupTemplate {
    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    protected String constructUrl1(String srcNumber) {
        return ENIRO_GET_PREFIX_COMPANIES + srcNumber;
    }

    @Override
    protected String constructUrl2(String srcNumber) {
        return null;
    }

    /**
     * An empty string comes back when no anchor matches.
     */
    @Override
    protected String extractCaller(String webpage, String srcNumber) {
        StringBuffer callerNames = new StringBuffer();
        Matcher nameMatcher = companies.matcher(webpage);
        searchForCallersWithPattern(nameMatcher, callerNames);
        return callerNames.toString();
    }

    /**
     * Only exact-text duplicates are skipped, so a company listed twice on the page, say under two
     * addresses, is appended once. The found flag still turns true on a duplicate, and
     * extractCaller ignores it.
     */
    private boolean searchForCallersWithPattern(Matcher nameMatcher, StringBuffer names) {
        boolean found = false;
        Set alreadyFoundNames = new HashSet();
        while (nameMatcher.find()) {
            found = true;
            String extractedName = nameMatcher.group(1);
            if (alreadyFoundNames.add(extractedName)) {
                appendCallerName(names, extractedName);
            }
        }
        return found;
    }

    /**
     * Lazy groups with DOTALL let a match span line breaks and stop at the first closing anchor,
     * so only the link text is captured.
     */
    private static final Pattern companies = Pattern.compile("<a\\sclass=\"fn\\sorg.*?>(.*?)</a", Pattern.DOTALL);

    private static final String ENIRO_GET_PREFIX_COMPANIES = "http://gulasidorna.eniro.se/hitta:";
    private static final String ENIRO_GET_POSTFIX_COMPANIES = " HTTP/1.1\n\n";
    private static final String PLUGIN_NAME = "Eniro Companies-lookup";

}
