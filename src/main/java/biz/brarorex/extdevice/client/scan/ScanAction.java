/*
 * Holds one scan action: its id, type, label, enabled flag, input fields keyed by field id, and a
 * flat settings map. Each scan setting is spread over several settings entries named by the
 * setting key plus a suffix. getScanSetting gathers these into a ScanActionSetting, and the typed
 * label and value getters, the format checks and the rotation setter all read through it. Field
 * values change by id through updateField, and getFieldsInServerFormat turns the fields back into
 * their details.
 */
package biz.brarorex.extdevice.client.scan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * A scanning action.
 */
@SuppressWarnings("unchecked")
public class ScanAction implements Serializable {

    private final static Logger logger = Logger.getLogger(ScanAction.class);

    private static final long serialVersionUID = 1L;
    /**
     * A setting key such as scan-dpi maps to up to four entries: scan-dpi.label,
     * scan-dpi.selected, scan-dpi.canEdit and scan-dpi.options.
     */
    private final static String EDIT_SUFFIX = ".canEdit";
    private final static String LABEL_SUFFIX = ".label";
    private final static String OPTIONS_SUFFIX = ".options";
    private final static String SELECTED_SUFFIX = ".selected";

    public String id;
    public String type;
    public String label;
    public boolean enabled;
    /**
     * Keyed by field id in insertion order, so getFields keeps the order of addField calls. Adding
     * an existing id replaces that field but keeps its position.
     */
    private final Map fields = new LinkedHashMap();
    /**
     * Must be set before any setting method is called, since each one dereferences it. Values are
     * raw objects that getScanSetting casts.
     */
    public Map settings;

    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this).append("id", id).append("type", type).append("label", label)
                .append("enabled", enabled).append("fields", fields).append("settings", settings);
        return tsb.toString();
    }

    public void addField(ScanActionField scanActionField) {
        fields.put(scanActionField.getId(), scanActionField);
    }

    public List getFields() {
        // Returns a new list, so callers can change it without altering the action, though the
        // field objects themselves are shared.
        return new ArrayList(fields.values());
    }

    /**
     * Keeps the getFields order, giving each field's details in place of the field object.
     */
    public List getFieldsInServerFormat() {
        List structuredFields = getFields();
        List unstructuredFields = new ArrayList(structuredFields.size());
        for (int i = 0; i < structuredFields.size(); i++) {
            ScanActionField field = (ScanActionField) structuredFields.get(i);
            unstructuredFields.add(field.getFieldDetails());
        }
        return unstructuredFields;
    }

    public String getColorModeLabel() {
        // Each getter builds a fresh ScanActionSetting from the settings map, so a change made
        // through updateSelectedSettingOption shows at once.
        return getScanSetting("scan-color-mode").getSelectedOptionLabel();
    }

    public String getFileTypeLabel() {
        return getScanSetting("scan-file-type").getSelectedOptionLabel();
    }

    public String getDuplexModeLabel() {
        return getScanSetting("scan-duplex").getSelectedOptionLabel();
    }

    public String getPaperSizeLabel() {
        return getScanSetting("scan-paper-size").getSelectedOptionLabel();
    }

    public String getPageOrientationLabel() {
        return getScanSetting("scan-orientation").getSelectedOptionLabel();
    }

    public String getDpiLabel() {
        return getScanSetting("scan-dpi").getSelectedOptionLabel();
    }

    public String getColorModeValue() {
        return getScanSetting("scan-color-mode").getSelectedOptionValue();
    }

    public String getFileTypeValue() {
        return getScanSetting("scan-file-type").getSelectedOptionValue();
    }

    public String getDuplexModeValue() {
        return getScanSetting("scan-duplex").getSelectedOptionValue();
    }

    public String getPaperSizeValue() {
        return getScanSetting("scan-paper-size").getSelectedOptionValue();
    }

    public String getPageOrientationValue() {
        return getScanSetting("scan-orientation").getSelectedOptionValue();
    }

    /**
     * Returns 0 when the selected value is not an integer, for example 300dpi. A missing value is
     * null, which parseInt also rejects with NumberFormatException, giving 0.
     */
    public int getDpiValue() {
        int dpiValue = 0;
        String dpiValueString = getScanSetting("scan-dpi").getSelectedOptionValue();
        try {
            dpiValue = Integer.parseInt(dpiValueString);
        } catch (NumberFormatException e) {
            logger.error("Unable to parse dpi value " + dpiValueString);
        }
        return dpiValue;
    }

    /**
     * Unknown ids are logged and ignored rather than added, so only fields registered through
     * addField can be updated.
     */
    public void updateField(String fieldId, String value) {
        ScanActionField field = (ScanActionField) fields.get(fieldId);
        if (field == null) {
            logger.error("Unable to update field for unknown field id: " + fieldId);
            return;
        }
        field.setValue(value);
    }

    public boolean isEmail() {
        // Matches any type starting with email, and type must be set first.
        return type.startsWith("email");
    }

    public ScanActionSetting getScanSetting(String settingKey) {
        String label = (String) settings.get(settingKey + LABEL_SUFFIX);
        String selectedOptionKey = (String) settings.get(settingKey + SELECTED_SUFFIX);
        // Editable only when the entry equals Boolean.TRUE; the string true or a missing entry
        // means not editable.
        boolean editable = Boolean.TRUE.equals(settings.get(settingKey + EDIT_SUFFIX));
        List options = (List) settings.get(settingKey + OPTIONS_SUFFIX);
        return new ScanActionSetting(settingKey, label, editable, selectedOptionKey, options);
    }

    /**
     * Changes only the .selected entry, without checking the key against the options.
     */
    public void updateSelectedSettingOption(String settingKey, String selectedOptionKey) {
        settings.put(settingKey + SELECTED_SUFFIX, selectedOptionKey);
    }

    public boolean isDuplexEnabled() {
        // These checks compare the selected option value exactly, so case matters: ENABLED passes
        // but enabled does not.
        return "ENABLED".equals(getDuplexModeValue());
    }

    public boolean isTiff() {
        return "TIFF".equals(getFileTypeValue());
    }

    public boolean isPdf() {
        return "PDF".equals(getFileTypeValue());
    }

    public boolean isColor() {
        return "COLOR".equals(getColorModeValue());
    }

    public boolean isPortrait() {
        return "PORTRAIT".equals(getPageOrientationValue());
    }

    /**
     * Looks up the option key for the given rotation through the rotation setting, then stores
     * whatever getOptionKey returns as the selected key.
     */
    public void setClockwiseRotation(String rotation) {
        ScanActionSetting rotationSetting = getScanSetting("scan-clockwise-rotation");
        String rotationOptionKey = rotationSetting.getOptionKey(rotation);
        updateSelectedSettingOption("scan-clockwise-rotation", rotationOptionKey);
    }

    public boolean isClockwiseRotationSupported() {
        return hasSetting("scan-clockwise-rotation");
    }

    /**
     * A setting counts as present when its .options entry exists, even if that entry's value is
     * null.
     */
    private boolean hasSetting(String settingKey) {
        return settings.containsKey(settingKey + OPTIONS_SUFFIX);
    }
}
