/*
 * Runs the client's helpers against a live server named on the command line. It first probes the
 * port for TLS, then makes one HTTPS GET that accepts only a certificate with the given SHA-256
 * fingerprint. Last, it builds a scanning action in memory and prints its selected settings and
 * its fields. A connection failure in the probe or the GET is printed rather than thrown, so the
 * scanning part still runs when the server is unreachable.
 */
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.SslHelper;
import biz.brarorex.extdevice.client.scan.ScanAction;
import biz.brarorex.extdevice.client.scan.ScanActionField;

/**
 * Usage: java ... example/Example.java HOST PORT SHA-256-FINGERPRINT
 */
@SuppressWarnings("unchecked")
public class Example {

    /**
     * Expects host, port and fingerprint in args[0..2]; a non-numeric port throws
     * NumberFormatException out of main, because only ConnectionException is caught around the
     * probe.
     */
    public static void main(String[] args) throws Exception {
        String address = args[0] + ":" + args[1];
        try {
            System.out.println("isSslPort " + address + ": "
                    + SslHelper.isSslPort(args[0], Integer.parseInt(args[1]), "TLS", 5000));
        } catch (ServerConnection.ConnectionException e) {
            System.out.println("isSslPort " + address + ": " + e.getMessage());
        }

        // Opening the connection does not connect yet, so the wrapper below can still configure
        // it.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + address + "/").openConnection();
        try {
            // The wrapper hands its settings on to this same connection, so they must be set
            // before getResponseCode.
            SslHelper.configureHttps(new com.sun.net.ssl.HttpsURLConnection(connection), "TLS",
                    SslHelper.createTrustManager("SHA-256", args[2]));
            // The handshake happens here, and a certificate that fails the pin surfaces as the
            // IOException caught below.
            System.out.println("GET /: " + connection.getResponseCode());
        } catch (IOException e) {
            System.out.println("GET /: " + e);
        }

        ScanAction action = new ScanAction();
        // Each setting takes two entries, name + ".selected" holding the selected option's key and
        // name + ".options" holding the option maps, the same layout ScanActionTest builds.
        action.settings = new HashMap();
        addSetting(action.settings, "scan-color-mode", "COLOR", "GRAYSCALE");
        addSetting(action.settings, "scan-dpi", "300", "600");
        Map details = new HashMap();
        details.put("id", "subject");
        action.addField(new ScanActionField(details));

        // "600" is the key of the second dpi option, because option keys equal their values here.
        action.updateSelectedSettingOption("scan-dpi", "600");
        action.updateField("subject", "Invoice");
        System.out.println("color mode: " + action.getColorModeLabel() + ", " + action.getColorModeValue());
        System.out.println("dpi: " + action.getDpiLabel() + ", " + action.getDpiValue());
        System.out.println("fields: " + action.getFieldsInServerFormat());
    }

    private static void addSetting(Map settings, String key, String value1, String value2) {
        settings.put(key + ".selected", value1);
        settings.put(key + ".options", Arrays.asList(new Map[] { option(value1), option(value2) }));
    }

    /**
     * Key and value are the given text and the label is its lower case, so "COLOR" gives {key
     * COLOR, label color, value COLOR}; the selected entry stores value1, which therefore names
     * the first option's key.
     */
    private static Map option(String value) {
        Map option = new HashMap();
        option.put("key", value);
        option.put("label", value.toLowerCase());
        option.put("value", value);
        return option;
    }
}
