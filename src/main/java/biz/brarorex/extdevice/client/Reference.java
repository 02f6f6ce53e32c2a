package biz.brarorex.extdevice.client;

/**
 * A holder for a value that another thread fills.
 */
public class Reference {

    public Object value;
}
