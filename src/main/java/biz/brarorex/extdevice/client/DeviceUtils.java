package biz.brarorex.extdevice.client;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

public class DeviceUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /*
     * Gives the fingerprint of the server's certificate, the first of the chain, as keytool prints it: hex pairs
     * separated by colons. Gives null where it can't be computed.
     */
    public static String getFingerprint(String algorithm, X509Certificate[] chain) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(chain[0].getEncoded());
            StringBuffer fingerprint = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    fingerprint.append(':');
                }
                fingerprint.append(HEX_DIGITS[(digest[i] >> 4) & 0xF]).append(HEX_DIGITS[digest[i] & 0xF]);
            }
            return fingerprint.toString();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
