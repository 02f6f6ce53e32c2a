/*
 * Wraps the detail map that the server sends for one field of a scanning action. It reads the id
 * from that map and writes the value straight into it, and getFieldDetails hands the same map back
 * for the server format.
 */
package biz.brarorex.extdevice.client.scan;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A field of a scanning action, made from its details as the server sends them.
 */
@SuppressWarnings("unchecked")
public class ScanActionField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The caller's map is kept as given, so setValue changes it for every holder, and serializing
     * the field works only if the map's contents are serializable.
     */
    private final Map fieldDetails;

    public ScanActionField(Map fieldDetails) {
        this.fieldDetails = fieldDetails;
    }

    public String getId() {
        return (String) fieldDetails.get("id");
    }

    public void setValue(String value) {
        fieldDetails.put("value", value);
    }

    public Map getFieldDetails() {
        return fieldDetails;
    }

    public String toString() {
        return new ToStringBuilder(this).append("fieldDetails", fieldDetails).toString();
    }
}
