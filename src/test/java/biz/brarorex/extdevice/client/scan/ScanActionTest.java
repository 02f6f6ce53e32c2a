/*
 * Tests ScanAction on a fresh instance per test, whose settings map holds four settings, each with
 * a selected key and two options built by addSetting. The tests check field order, updates by id
 * and the server format, also after a serialization round trip. They also check labels, values and
 * flags read from the selected options, and changing a selection by key or, for rotation, by
 * value.
 */
package biz.brarorex.extdevice.client.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("unchecked")
public class ScanActionTest {

    /**
     * A field initializer, so the new test instance JUnit makes for each test gives it an
     * untouched action.
     */
    private ScanAction action = new ScanAction();

    @Before
    public void setUp() {
        action.type = "email-scan";
        action.settings = new HashMap();
        addSetting("scan-color-mode", "COLOR", "GRAYSCALE");
        addSetting("scan-file-type", "PDF", "TIFF");
        addSetting("scan-dpi", "300", "AUTO");
        addSetting("scan-clockwise-rotation", "R0", "R90");
    }

    // two options: key the value in lower case, label "Label " and the value
    private void addSetting(String key, String value1, String value2) {
        // The selected entry is the lower-cased key, so scan-color-mode starts at key "color",
        // whose option is {key color, label "Label COLOR", value COLOR}.
        action.settings.put(key + ".selected", value1.toLowerCase());
        action.settings.put(key + ".options", Arrays.asList(new Map[] {
                map("key", value1.toLowerCase(), "label", "Label " + value1, "value", value1),
                map("key", value2.toLowerCase(), "label", "Label " + value2, "value", value2)
        }));
    }

    private static Map map(String key1, String value1, String key2, String value2, String key3, String value3) {
        Map map = new HashMap();
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        return map;
    }

    @Test
    public void fieldsKeepOrderAndUpdatesReachServerFormat() throws Exception {
        action.addField(new ScanActionField(map("id", "subject", "value", "Scan", "type", "text")));
        action.addField(new ScanActionField(map("id", "address", "value", "a@example.org", "type", "text")));
        action.updateField("subject", "Invoice");
        // An id that no field has is expected to be ignored, leaving both fields as they were.
        action.updateField("unknown", "ignored");

        List fields = action.getFields();
        assertEquals(2, fields.size());
        // Index 1 holds the second field added, which shows that fields keep insertion order.
        assertEquals("address", ((ScanActionField) fields.get(1)).getId());
        List serverFields = action.getFieldsInServerFormat();
        assertEquals("Invoice", ((Map) serverFields.get(0)).get("value"));
        assertEquals("a@example.org", ((Map) serverFields.get(1)).get("value"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(action);
        // Java serialization round trip: the copy must give the same server format, so the fields
        // and their detail maps must survive it.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(serverFields, ((ScanAction) copy).getFieldsInServerFormat());
    }

    @Test
    public void settingsGiveSelectedLabelsValuesAndFlags() {
        assertEquals("Label COLOR", action.getColorModeLabel());
        assertEquals("PDF", action.getFileTypeValue());
        // The selected dpi value "300" comes back as the int 300.
        assertEquals(300, action.getDpiValue());
        assertTrue(action.isEmail() && action.isColor() && action.isPdf());
        assertFalse(action.isTiff() || action.isDuplexEnabled());
        // No paper-size setting was added, so its label is null.
        assertNull(action.getPaperSizeLabel());
        assertTrue(action.toString().indexOf("email-scan") >= 0);

        action.updateSelectedSettingOption("scan-dpi", "auto");
        // Key "auto" selects value "AUTO", which getDpiValue gives as 0.
        assertEquals(0, action.getDpiValue());
    }

    @Test
    public void settingsChangeAndRotationPicksOptionByValue() {
        action.updateSelectedSettingOption("scan-color-mode", "grayscale");
        assertEquals("Label GRAYSCALE", action.getColorModeLabel());

        assertTrue(action.isClockwiseRotationSupported());
        // Rotation is chosen by the option's value "R90", not its key "r90"; the selected value
        // read back confirms the right option.
        action.setClockwiseRotation("R90");
        assertEquals("R90", action.getScanSetting("scan-clockwise-rotation").getSelectedOptionValue());

        // Without the options entry the setting counts as unsupported, even though its selected
        // entry remains.
        action.settings.remove("scan-clockwise-rotation.options");
        assertFalse(action.isClockwiseRotationSupported());
    }
}
