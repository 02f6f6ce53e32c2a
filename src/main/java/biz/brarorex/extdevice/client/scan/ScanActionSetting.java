/*
 * Answers which option of a setting is selected, and maps an option value back to its key. Each
 * lookup is a linear search of the option maps for the first one whose named entry equals the
 * wanted text.
 */
package biz.brarorex.extdevice.client.scan;

import java.util.List;
import java.util.Map;

/**
 * A setting of a scanning action: its options, each a map with "key", "label" and "value", and the selected one.
 */
public class ScanActionSetting {

    private final String selectedOptionKey;
    private final List options;

    public ScanActionSetting(String key, String label, boolean editable, String selectedOptionKey, List options) {
        this.selectedOptionKey = selectedOptionKey;
        this.options = options;
    }

    /**
     * Example: with selected key "color" and option {key color, label "Label COLOR", value COLOR},
     * this gives "Label COLOR"; a key that no option has gives null.
     */
    public String getSelectedOptionLabel() {
        Map option = findOption("key", selectedOptionKey);
        return option == null ? null : (String) option.get("label");
    }

    public String getSelectedOptionValue() {
        Map option = findOption("key", selectedOptionKey);
        return option == null ? null : (String) option.get("value");
    }

    /**
     * This is the reverse of the selected lookup: it searches by value and returns the key, so
     * "R90" gives "r90" with the test's options.
     */
    public String getOptionKey(String value) {
        Map option = findOption("value", value);
        return option == null ? null : (String) option.get("key");
    }

    /**
     * Null options or a null wanted text give null without searching; an option lacking the named
     * entry never matches, and among duplicates the first in list order wins.
     */
    private Map findOption(String name, String wanted) {
        if (options != null && wanted != null) {
            for (int i = 0; i < options.size(); i++) {
                Map option = (Map) options.get(i);
                if (wanted.equals(option.get(name))) {
                    return option;
                }
            }
        }
        return null;
    }
}
