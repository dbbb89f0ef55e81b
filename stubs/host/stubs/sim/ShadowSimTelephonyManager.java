// Stand-in: the SIM card, as a Robolectric shadow of TelephonyManager's SIM calls (files, logical channels, AUTHENTICATE).
package stubs.sim;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * A SIM holding the subscriber of {@link #subscriber} and the files put with {@link #putFile} or
 * {@link #putRecords}. Files live under a path (e.g. "3F007F20" for SIM I/O) or an AID (logical
 * channels). A SIM with an inserted subscriber answers for the IMSI and grants this app carrier
 * privileges, as its access rules would. {@link #subscriber} null means no SIM. Robolectric runs no
 * resetters for shadows named in robolectric.properties: a test that changes the SIM calls {@link #reset()}.
 */
@Implements(TelephonyManager.class)
public class ShadowSimTelephonyManager extends ShadowTelephonyManager {
    public static Subscriber subscriber = Subscriber.DEFAULT;
    private static final Map<String, byte[]> transparent = new HashMap<>();
    private static final Map<String, byte[][]> records = new HashMap<>();
    private static final Map<Integer, String> channels = new HashMap<>();
    private static final Map<Integer, String> selected = new HashMap<>();
    private static int nextChannel = 1;

    @Resetter
    public static void reset() {
        subscriber = Subscriber.DEFAULT;
        transparent.clear();
        records.clear();
        channels.clear();
        selected.clear();
        nextChannel = 1;
    }

    public static void putFile(String where, int fileId, byte[] content) {
        transparent.put(key(where, fileId), content);
    }

    public static void putRecords(String where, int fileId, byte[]... content) {
        records.put(key(where, fileId), content);
    }

    private static String key(String where, int fileId) {
        return where.toUpperCase() + "/" + String.format("%04X", fileId);
    }

    /** The SIM's MCC+MNC: as set with setSimOperator, else the framework's gsm.sim.operator.numeric. */
    @Implementation
    protected String getSimOperator() {
        String numeric = super.getSimOperator();
        return !android.text.TextUtils.isEmpty(numeric) ? numeric : android.os.SystemProperties.get("gsm.sim.operator.numeric", "");
    }

    @Implementation
    protected String getSimOperatorNumeric() {
        return getSimOperator();
    }

    @Implementation
    protected boolean hasIccCard() {
        return subscriber != null;
    }

    @Implementation
    protected String getSubscriberId() {
        return subscriber == null ? null : subscriber.imsi;
    }

    /** The one SIM answers for its subscription. */
    @Implementation
    protected String getSubscriberId(int subId) {
        return getSubscriberId();
    }

    @Implementation
    protected boolean hasCarrierPrivileges(int subId) {
        return subscriber != null;
    }

    @Implementation
    protected String getIccAuthentication(int appType, int authType, String data) {
        return subscriber == null || data == null ? null : subscriber.authenticate(data);
    }

    /** SIM I/O: 0xC0 GET RESPONSE (size in bytes 2-3) and 0xB0 READ BINARY; status word last. */
    @Implementation
    protected byte[] iccExchangeSimIO(int fileId, int command, int p1, int p2, int p3, String path) {
        byte[] file = transparent.get(key(path, fileId));
        if (subscriber == null || file == null) {
            return new byte[] {0x6A, (byte) 0x82};
        }
        byte[] out;
        if (command == 0xC0) {
            out = new byte[p3 + 2];
            out[2] = (byte) (file.length >> 8);
            out[3] = (byte) file.length;
            out[4] = (byte) (fileId >> 8);
            out[5] = (byte) fileId;
            out[6] = 4;
        } else if (command == 0xB0) {
            int offset = (p1 << 8) | p2;
            int length = Math.min(p3, file.length - offset);
            out = new byte[length + 2];
            System.arraycopy(file, offset, out, 0, length);
        } else {
            return new byte[] {0x6D, 0x00};
        }
        out[out.length - 2] = (byte) 0x90;
        return out;
    }

    @Implementation
    protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid, int p2) {
        if (subscriber == null || aid == null) {
            return new IccOpenLogicalChannelResponse(-1, IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE, null);
        }
        int channel = nextChannel++;
        channels.put(channel, aid.toUpperCase());
        return new IccOpenLogicalChannelResponse(channel, IccOpenLogicalChannelResponse.STATUS_NO_ERROR,
                new byte[] {(byte) 0x90, 0});
    }

    @Implementation
    protected boolean iccCloseLogicalChannel(int channel) {
        selected.remove(channel);
        return channels.remove(channel) != null;
    }

    /** SELECT (A4) answers an FCP template; READ BINARY (B0) and READ RECORD (B2, P2 4) read. */
    @Implementation
    protected String iccTransmitApduLogicalChannel(int channel, int cla, int ins, int p1, int p2, int p3, String data) {
        String aid = channels.get(channel);
        if (aid == null) {
            return "6881";
        }
        if (ins == 0xA4) {
            String file = aid + "/" + data.toUpperCase();
            byte[][] recs = records.get(file);
            byte[] bin = transparent.get(file);
            if (recs == null && bin == null) {
                return "6A82";
            }
            selected.put(channel, file);
            int size = recs != null ? recs[0].length * recs.length : bin.length;
            String descriptor = recs != null
                    ? String.format("82054221%04X%02X", recs[0].length, recs.length) : "82024121";
            String body = descriptor + "8302" + data.toUpperCase() + String.format("8002%04X", size);
            return String.format("62%02X", body.length() / 2) + body + "9000";
        }
        String file = selected.get(channel);
        if (file == null) {
            return "6986";
        }
        byte[] content = null;
        if (ins == 0xB0) {
            content = transparent.get(file);
        } else if (ins == 0xB2 && p2 == 4 && records.containsKey(file)) {
            byte[][] recs = records.get(file);
            content = p1 >= 1 && p1 <= recs.length ? recs[p1 - 1] : null;
        } else {
            return "6D00";
        }
        if (content == null) {
            return "6A83";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : content) {
            hex.append(String.format("%02X", b));
        }
        return hex.append("9000").toString();
    }
}
