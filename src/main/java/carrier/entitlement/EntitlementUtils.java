/*
 * Two byte-array helpers: one renders bytes as lowercase hex, and the other turns a payload that
 * may be gzip-compressed into text. The second checks the leading header bytes to decide whether
 * to decompress.
 */
package carrier.entitlement;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

public final class EntitlementUtils {

    /**
     * Each byte becomes exactly two lowercase hex digits and is treated as unsigned. For example,
     * {10, -1} gives "0aff", and an empty array gives "".
     */
    public static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter(new StringBuilder(bytes.length * 2));
        for (byte b : bytes) {
            formatter.format("%02x", new Object[] { Byte.valueOf(b) });
        }
        return formatter.toString();
    }

    public static String decompressToString(byte[] data) {
        if (data.length != 0) {
            // GZIP magic header 0x1f 0x8b
            boolean isGzipped = data[0] == 31 && data[1] == -117;
            if (isGzipped) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    // The decompressed bytes are decoded as UTF-8 and joined line by line.
                    // readLine strips line terminators and nothing adds them back, so "a\nb" comes
                    // back as "ab".
                    BufferedReader bf = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder outStr = new StringBuilder();
                    while (true) {
                        String line = bf.readLine();
                        if (line != null) {
                            outStr.append(line);
                        } else {
                            return outStr.toString();
                        }
                    }
                } catch (IOException e) {
                    Log.d("Entitlement-Utils", "gzipCompress: exception:" + e);
                }
                // A decompression failure is logged and returns null, while empty input returns
                // "".
                return null;
            }
            // Data without the gzip header is decoded with the platform default charset.
            return new String(data);
        }
        return "";
    }
}
