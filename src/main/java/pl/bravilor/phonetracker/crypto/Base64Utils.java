/*
 * Converts byte arrays to Base64 text and back using Apache Commons Codec. Encoding calls the
 * static helper. Decoding goes through one shared codec instance, and the checked charset
 * exception is rethrown as IllegalArgumentException.
 */
package pl.bravilor.phonetracker.crypto;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class Base64Utils {

    private static final Base64 base64Encoder = new Base64();

    public static String encodeBytes (byte [] byteArray)  {
        return(new String(Base64.encodeBase64(byteArray)));
    }

    public static byte[] decodeBytes (String encodedString)  {
        try {
            return(base64Encoder.decode(encodedString.getBytes("UTF8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
