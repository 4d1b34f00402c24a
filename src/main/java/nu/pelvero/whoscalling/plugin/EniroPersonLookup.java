/*
 * Looks up a private caller: the number is placed into a person-search address, and each
 * given-name and family-name span pair on the page becomes one "given family" name, handed to
 * appendCallerName in page order.
 */
package nu.pelvero.whoscalling.plugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource
@Component
public class EniroPersonLookup extends HtmlLookupTemplate {
    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    protected String constructUrl1(String srcNumber) {
        return String.format("http://personer.eniro.se/resultat/%s", srcNumber);
    }

    @Override
    protected String constructUrl2(String srcNumber) {
        return null;
    }

    /**
     * An empty string comes back when no pair is found.
     */
    @Override
    protected String extractCaller(String webpage, String srcNumber) {
        Matcher nameMatcher = individual.matcher(webpage);
        StringBuffer callerNames = new StringBuffer();
        searchForCallersWithPattern(nameMatcher, callerNames);
        return callerNames.toString();
    }

    /**
     * No duplicates are removed, unlike the companies lookup, so a person shown twice on the page
     * is appended twice.
     */
    private boolean searchForCallersWithPattern(Matcher nameMatcher, StringBuffer names) {
        boolean found = false;
        while (nameMatcher.find()) {
            found = true;
            String extractedName = nameMatcher.group(1) + " " + nameMatcher.group(2);
            appendCallerName(names, extractedName);
        }
        return found;
    }

    /**
     * Each given-name is paired with the first family-name span after it, and DOTALL lets the gap
     * between them cross lines.
     */
    private static final Pattern individual = Pattern.compile(
                "<span class=\"given-name\">(.*?)<.*?<span class=\"family-name\">(.*?)<", Pattern.DOTALL);

    private static final String ENIRO_GET_PREFIX_PERS = "http://personer.eniro.se/resultat/%s HTTP/1.1\n\n";
    private static final String PLUGIN_NAME = "Eniro Persons-lookup";
}
