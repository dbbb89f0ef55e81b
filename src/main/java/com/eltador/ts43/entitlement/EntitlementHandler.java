/*
 * Runs an entitlement check for one SIM slot and reports the outcome through EntitlementCallback.
 * The constructor picks the server endpoint and builds the EntitlementServerApi.
 * startEntitlementCheck sets state 1 and asks that API for a stage-0 GET, which is tagged with a
 * StageCallback. The request tasks route the reply to onEntitlementCheckResponse. That method
 * answers the server's EAP relay packet with an AKA response and posts it as stage 1.
 * handleEapPayloadResponse then stores the returned XML config, saves VERS and TOKEN values in
 * Settings.Global, and chooses state 0 or 5, possibly launching a websheet. Instance state is
 * guarded by the handler's own monitor, while retryCount and FILE_PATH are static and shared by
 * every instance.
 */
package com.eltador.ts43.entitlement;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.up.common.operator.CarrierSimInfoQuery;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

import carrier.entitlement.CarrierXmlParser;
import carrier.entitlement.Characteristic;
import carrier.entitlement.EntitlementCallback;
import carrier.entitlement.EntitlementUtils;

public final class EntitlementHandler {

    private static final String TAG = "EntitlementHandling";

    private final EntitlementCallback callback;

    private final EntitlementServerApi serverApi;

    /**
     * Entitlement state as named by stateName: 0 not entitled, 1 checking, 5 entitled. Every read
     * and write happens under this handler's monitor.
     */
    private int state = 0;

    /**
     * When true, a status-0 result does not launch the websheet. Its value is also passed along
     * with every state change.
     */
    boolean silent;

    /**
     * Cleared by startEntitlementCheck and stopEntitlementCheck.
     */
    boolean forceUpdateAddress;

    /**
     * websheetToken and websheetUrl come from the last APPLICATION characteristic parsed. They
     * keep their earlier values if a later payload has no APPLICATION entry.
     */
    String websheetToken = null;

    String websheetUrl = null;

    // To count the number of retry. It will initialize while doing successful entitlement check.
    private static int retryCount = 2;

    private TelephonyManager telephonyManager;

    // Websheet related results of the last entitlement check
    String entitlementStatus = null;
    /**
     * These statuses, together with entitlementStatus above, hold the strings compared in
     * handleEapPayloadResponse, such as "0" to "3". Each stays null until an APPLICATION
     * characteristic is parsed.
     */
    String addressStatus = null;
    String tcStatus = null;
    String provisionStatus = null;
    /**
     * Static, so the newest constructor's value wins for every instance. It holds the directory
     * <dataDir>/ENTITLEMENT_CONFIG, where entitlement_config.xml is both written and parsed.
     */
    private static String FILE_PATH;
    private Context context;

    /**
     * Used to look up the subscription ID that suffixes every Settings.Global key, and passed to
     * each callback.
     */
    int slotId;

    public EntitlementHandler(int phoneId, Context context, EntitlementCallback callback) {
        slotId = phoneId;
        this.context = context;
        this.callback = callback;

        SubscriptionManager.from(this.context);
        telephonyManager = (TelephonyManager) this.context.getSystemService(
                Context.TELEPHONY_SERVICE);

        /* Manual switch for use entitlement server address with carrier specifically */
        CarrierSimInfoQuery carrier = CarrierSimInfoQuery.getInstance();
        // When the carrier query matches this subscription, a fixed endpoint is used. Otherwise
        // the endpoint is built from the SIM's MCC and MNC.
        int subId = getSubIdForSlot(slotId);
        String url = null;
        if (carrier.isBell(this.context, subId)) {
            // if SIM is Bell carrier need use a specific URL
            url = "https://egw.wireless.bell.ca";
        } else {
            int subscriptionId = getSubIdForSlot(slotId);
            String imsi = telephonyManager.getSubscriberId(subscriptionId);
            String networkOperator = telephonyManager.getSimOperator(subscriptionId);
            // With no IMSI or no usable operator code, url stays null, and only the system
            // property below can supply an endpoint.
            if (TextUtils.isEmpty(imsi)) {
                Log.e(TAG, "[" + subscriptionId + "] getImsiEap: cannot get imsi, return directly");
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                if (TextUtils.isEmpty(networkOperator) || networkOperator.length() < 5) {
                    Log.e(TAG,
                            "[" + subscriptionId + "] getImsiEap: cannot get mccMnc, return directly");
                } else {
                    int length = networkOperator.length();
                    // The MCC is always the first three digits, and the MNC is the remainder. For
                    // example, operator "31026" gives mcc "310" and mnc "26", which the five-digit
                    // case pads to "026". A six-digit code keeps its three-digit MNC.
                    String mnc = networkOperator.substring(3, length);
                    String mcc = networkOperator.substring(0, 3);

                    stringBuilder.append("https://aes.mnc");
                    if (length == 5) {
                        mnc = "0" + mnc;

                    }
                    stringBuilder.append(mnc).append(".mcc").append(mcc).append(".");
                    stringBuilder.append("pub.3gppnetwork.org");
                    url = stringBuilder.toString();
                    Log.d(TAG, "getEntitlementApiEndpoint() url: " + url);
                }
            }
        }
        // The system property, when set, overrides the derived URL. When it is unset, the derived
        // value is used, and that may be null.
        String ecc_sim_url = SystemProperties.get("persist.sys.entitlement.sesurl", url);

        serverApi = new EntitlementServerApi(phoneId, this.context, ecc_sim_url);
        // Assigned after the server API is built. writeEntitlementConfig and the parser only read
        // it once a response arrives.
        FILE_PATH = this.context.getDataDir() + File.separator + "ENTITLEMENT_CONFIG";
    }

    /**
     * Handles the reply to the initial check (stage 0). It locks on the handler, the same monitor
     * as the synchronized methods, so it cannot interleave with setState or start/stop. Any
     * exception is logged and ends the check as not entitled. The body is closed in every case.
     */
    static void onEntitlementCheckResponse(final EntitlementHandler handler, Response response,
            int httpExpCode) {
        synchronized (handler) {
            Log.d(TAG, "onEntitlementCheckResponse: response: "
                    + (response != null ? response.code() : null) + " httpExpCode : " + httpExpCode);
            try {
                if (response == null) {
                    Log.e(TAG, "HTTP response is null");
                    handler.setState(0, httpExpCode);
                } else if (!response.isSuccessful()) {
                    int errorCode = response.code();
                    Log.e(TAG, "Bad HTTP response," + "errorCode :" + errorCode
                            + "httpExpCode : " + httpExpCode);
                    // 511 is retried with a fresh stage-0 GET while the shared budget lasts, and
                    // state stays 1 meanwhile. Starting from 2, the first two 511s retry. The
                    // third sets skip-entitlement and ends the check as not entitled.
                    if (errorCode == 511) {
                        if (retryCount > 0) {
                            retryCount--;
                            handler.serverApi.doEntitlementCheck(
                                    new StageCallback(handler, 0));
                        } else {
                            Log.d(TAG,
                                "onEntitlementCheckResponse : no need to retry anymore for 511 response");
                            handler.serverApi.setSkipEntitlement(true);
                            handler.setState(0, httpExpCode);
                        }
                    } else {
                        handler.setState(0, httpExpCode);
                    }
                } else {
                    // Reading bytes() consumes the body. The later toString only describes the
                    // body object, and the close in finally still releases it.
                    byte[] data = response.body().bytes();
                    if (data == null) {
                        Log.d(TAG, "resEntity: empty byte array");
                    } else {
                        Log.d(TAG, "onEntitlementCheckResponse: response.body()= "+response.body().toString());
                        String responseString = EntitlementUtils.decompressToString(data);
                        Log.d(TAG, "onEntitlementCheckResponse: responseString=" + responseString);
                        JSONObject bodyJSON = new JSONObject(responseString);
                        // A missing "eap-relay-packet" makes getString throw JSONException. The
                        // catch below turns that into state 0.
                        String eAPPacket = bodyJSON.getString("eap-relay-packet");

                        Log.d(TAG, "onEntitlementCheckResponse: eAPPacket=" + eAPPacket);
                        // The relay packet is replaced in place, so any other fields of the server
                        // JSON are posted back unchanged in the stage-1 body.
                        String akaResponse = handler.getEapChallenge(eAPPacket);
                        bodyJSON.put("eap-relay-packet", akaResponse);

                        Log.d(TAG, "onEntitlementCheckResponse: akaResponse present="
                                + !TextUtils.isEmpty(akaResponse));
                        // The Set-Cookie header, possibly null, is passed as the token for the
                        // stage-1 POST.
                        String cookie = response.header("Set-Cookie");
                        Log.d(TAG, "onEntitlementCheckResponse: cookie present=" + (cookie != null));
                        if (!TextUtils.isEmpty(akaResponse)) {
                            // Stage 1 routes the POST reply to handleEapPayloadResponse. The
                            // handler's state stays 1 until then.
                            handler.serverApi.processEapPayload(bodyJSON, cookie,
                                    new StageCallback(handler, 1));
                        } else {
                            Log.d(TAG,
                                    "onEntitlementCheckResponse:  updateState(STATE_NOT_ENTITLED)");
                            handler.setState(0, httpExpCode);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onEntitlementCheckResponse: Exception:" + e.getMessage());
                handler.setState(0, httpExpCode);
            } finally {
                if (response != null) {
                    response.body().close();
                }
            }
        }
    }

    /**
     * Returns the AKA response for a relay packet, cached per subscription in Settings.Global. If
     * the packet equals the stored one, the stored challenge is reused without calling EapAka.
     * Otherwise the new packet is stored, EapAka computes the response, and that response is
     * stored next to it.
     */
    private String getEapChallenge(String eapPacket) {
        // check if eap relay packet equal to last eap relay packet.
        final String lastEapRelayPacket = Settings.Global.getString(context.getContentResolver(), "eap_relay_packet" + getSubIdForSlot(slotId));
        String eapChallenge;
        if (eapPacket != null && eapPacket.equals(lastEapRelayPacket)) {
            // if it is same, get last eap challenge and assign it directly.
            Log.d(TAG, "getEapChallenge: get same eap relay packet by get http request and assign last eap challenge to current post parameters");
            eapChallenge = Settings.Global.getString(context.getContentResolver(), "eap_challenge" + getSubIdForSlot(slotId));
        } else {
            Log.d(TAG, "getEapChallenge: new eap value,doEapAkaAuthenticationWithSlotId");
            Settings.Global.putString(context.getContentResolver(), "eap_relay_packet" + getSubIdForSlot(slotId), eapPacket);
            eapChallenge = EapAka.getAkaResponse(
                    slotId, EntitlementServerApi.carrierTier, telephonyManager, eapPacket);
            Settings.Global.putString(context.getContentResolver(), "eap_challenge" + getSubIdForSlot(slotId), eapChallenge);
        }

        return eapChallenge;
    }

    /**
     * Returns the first subscription ID for the slot, or -1 when the platform returns null. -1
     * then appears in the Settings keys built from it.
     */
    private static int getSubIdForSlot(int slotIdx) {
        int[] subIds = SubscriptionManager.getSubId(slotIdx);
        return subIds != null ? subIds[0] : -1;
    }

    private void logDebug(String msg) {
        Log.d(TAG, "[" + slotId + "]" + msg);
    }

    private void logUnhandledState() {
        Log.e(TAG, "[" + slotId + "]" + "Unhandled state!");
    }

    /**
     * Handles the stage-1 reply, and a stage-0 reply when wapConnectivity is set. Null, non-2xx
     * and exceptions all end in state 0, and the body is closed in finally. A 2xx body is
     * decompressed to XML, written to the config file, parsed back, and mapped to a final state.
     */
    final synchronized void handleEapPayloadResponse(Response response, int httpExpCode) {
        Log.d(TAG, "onEapPayloadResponse(), httpExpCode : " + httpExpCode);

        try {
            if (response == null) {
                Log.e(TAG, "HTTP response is null");
                setState(0, httpExpCode);
            } else if (!response.isSuccessful()) {
                Log.e(TAG, "Bad HTTP response:" + response.code());
                // The error body is read and decompressed only so it can be logged. The outcome is
                // state 0 whatever it holds.
                byte[] data = response.body().bytes();
                Log.e(TAG, "Bad HTTP data:" + data);
                if (data != null) {
                    String responseString = EntitlementUtils.decompressToString(data);
                    Log.d(TAG,
                            "Bad HTTP responseString=" + responseString + " ,data.tostring = " + data.toString());
                }
                setState(0, httpExpCode);
            } else {
                byte[] data = response.body().bytes();
                if (data == null) {
                    Log.d(TAG, "resEntity: empty byte array");
                    // This return skips setState, so the state stays as it was, for example 1.
                    return;
                } else {
                    String responseString = EntitlementUtils.decompressToString(data);
                    Log.d(TAG, "onEapPayloadResponse: responseString length="
                            + (responseString == null ? 0 : responseString.length()));
                    // The parser reads the file, not the string, so the write has to happen first.
                    // If the write fails, its exception is swallowed and the parser sees whatever
                    // file is already there.
                    writeEntitlementConfig(responseString);
                    Log.d(TAG, "onEapPayloadResponse: FILE_PATH=" + FILE_PATH);
                    List<Characteristic> characteristics = CarrierXmlParser.parseCharacteristics(
                            FILE_PATH + File.separator + "entitlement_config.xml");
                    Log.d(TAG, "onEapPayloadResponse: characteristics=" + characteristics);
                    Log.d(TAG, "onEapPayloadResponse: characteristics.size()="
                            + characteristics.size());

                    for (int i = 0; i < characteristics.size(); i++) {
                        Characteristic charc = characteristics.get(i);
                        Log.d(TAG, "onEapPayloadResponse: characteristic=" + charc);
                        if (charc == null) {
                            continue;
                        }
                        if ("VERS".equals(charc.getType())) {
                            String vers = charc.getVersion();
                            String versValidity = charc.getVersionValidity();
                            // Stored as "version;validity" under a key suffixed with the
                            // subscription ID.
                            Settings.Global.putString(context.getContentResolver(), "entitlement_configuration_vers" + getSubIdForSlot(slotId), vers + ";" + versValidity);
                            Log.d(TAG, "onEapPayloadResponse: VERS=" + vers);
                        } else if ("TOKEN".equals(charc.getType())) {
                            String token = charc.getToken();
                            String tokenValidity = charc.getTokenValidity();
                            long currentTime = System.currentTimeMillis();
                            // Stored as "token;validity;currentMillis", so the time of receipt is
                            // saved alongside the token's validity.
                            Settings.Global.putString(context.getContentResolver(), "entitlement_configuration_token" + getSubIdForSlot(slotId), token + ";" + tokenValidity + ";" + currentTime);
                            Log.d(TAG, "onEapPayloadResponse: token present=" + !TextUtils.isEmpty(token));
                        } else if ("APPLICATION".equals(charc.getType())) {
                            // All six fields are overwritten together. If several APPLICATION
                            // entries appear, the last one wins.
                            websheetUrl = charc.getServiceFlowUrl();
                            websheetToken = charc.getServiceFlowUserData();
                            entitlementStatus = charc.getEntitlementStatus();
                            addressStatus = charc.getAddrStatus();
                            tcStatus = charc.getTcStatus();
                            provisionStatus = charc.getProvStatus();
                            Log.d(TAG, "onEapPayloadResponse: mWebsheetUrl=" + websheetUrl);
                            Log.d(TAG, "onEapPayloadResponse: mWebsheetToken present="
                                    + (websheetToken != null));
                            Log.d(TAG, "onEapPayloadResponse: EntitlementStatus="
                                    + entitlementStatus);
                            Log.d(TAG, "onEapPayloadResponse: AddrStatus=" + addressStatus);
                            Log.d(TAG, "onEapPayloadResponse: TC_Status=" + tcStatus);
                            Log.d(TAG, "onEapPayloadResponse: ProvStatus=" + provisionStatus);
                        }
                    }
                    // The setting defaults to 1 when absent, so the websheet is shown unless the
                    // value is explicitly 0.
                    Boolean showWebsheet = Settings.Global.getInt(context.getContentResolver(), "ecc_show_websheet", 1) != 0;
                    Log.d(TAG, "onEapPayloadResponse: showWebsheet=" + showWebsheet);
                    // The branch order matters. Entitlement 0 with address 0 and the websheet
                    // disabled is caught first, so the websheet branch cannot launch it. Status 0
                    // with a TC or address status of 0/3 opens the websheet unless silent, and is
                    // not entitled. Status 1 with provisioning 1/2 and a TC or address status of
                    // 1/2 is entitled. Status 2 and any other combination are not entitled.
                    if ("0".equals(entitlementStatus) && "0".equals(addressStatus) && !showWebsheet){
                        Log.d(TAG, "showWebsheet is false, update State to STATE_NOT_ENTITLED");
                        // Example: entitlement "0" and address "0" with the setting at 0 lands
                        // here. The same statuses with the setting at 1 and silent false take the
                        // next branch instead.
                        setState(0, httpExpCode);
                    } else if ("0".equals(entitlementStatus) && ("0".equals(tcStatus)
                            || "3".equals(tcStatus)
                            || "0".equals(addressStatus)
                            || "3".equals(addressStatus))
                            && !silent) {
                        Log.d(TAG, "Webview should be used to post url");
                        // With silent true, this branch is skipped. Entitlement "0" then falls
                        // through to the final else and becomes state 0 without a websheet.
                        launchWebsheet();
                        setState(0, httpExpCode);
                    } else if ("1".equals(entitlementStatus)
                            && ("1".equals(provisionStatus) || "2".equals(provisionStatus))
                            && ("1".equals(tcStatus)
                            || "2".equals(tcStatus)
                            || "1".equals(addressStatus)
                            || "2".equals(addressStatus))) {
                        Log.d(TAG, "onEapPayloadResponse: mForceUpdateAddress=" + forceUpdateAddress);
                        // forceUpdateAddress is set by updateLocationAndTc. It turns an entitled
                        // result into a websheet launch, and the state is then set to 5 only to
                        // end a running check.
                        if (forceUpdateAddress) {
                            Log.d(TAG, "Webview should be used to post url");
                            launchWebsheet();
                            // The state is only moved when a check is running. After
                            // updateLocationAndTc from state 5, the state stays 5 and no callback
                            // fires.
                            if (state == 1) {
                                setState(5, httpExpCode);
                            }
                        } else {
                            Log.d(TAG, "update State to STATE_ENTITLED");
                            // Skipping is cleared and the shared 511 budget refilled only here.
                            setState(5, httpExpCode);
                            serverApi.setSkipEntitlement(false);
                            // To reset retry count for 511 retry check.
                            retryCount = 2;
                        }
                    } else {
                        Log.d(TAG, "update State to STATE_NOT_ENTITLED");
                        setState(0, httpExpCode);
                    }
                    if (!showWebsheet) {
                        // Setting the flag back to 1 means a 0 suppresses the websheet for this
                        // one response only.
                        Settings.Global.putInt(context.getContentResolver(), "ecc_show_websheet", 1);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onEapPayloadResponse: Exception:" + e.getMessage());
            setState(0, httpExpCode);
        } finally {
            if (response != null) {
                response.body().close();
            }
        }
    }

    /**
     * Does nothing unless both the URL and the token were parsed. Otherwise it hands them to the
     * callback on the handler's monitor.
     */
    private synchronized void launchWebsheet() {
        Log.d(TAG, "onWebsheetPost(), mWebsheetUrl: " + websheetUrl + ", mWebsheetToken present:"
                + (websheetToken != null));
        if (websheetUrl == null || websheetToken == null) {
            return;
        }
        callback.onWebsheetPost(slotId, websheetUrl, websheetToken);
    }

    /**
     * Used only to build log text. Any value other than 0, 1 or 5 maps to "UNKNOWN state".
     */
    public static String stateName(int state) {
        switch (state) {
            case 0:
                return "STATE_NOT_ENTITLED";
            case 1:
                return "STATE_ENTITLEMENT_CHECKING";
            case 5:
                return "STATE_ENTITLED";
            default:
                return "UNKNOWN state";
        }
    }

    /**
     * Every call notifies the callback, even when newState equals the current state, and passes
     * the current silent flag. The httpExpCode is -1 for local start and stop transitions.
     */
    private synchronized void setState(int newState, int httpExpCode) {
        logDebug("updateState: from " + stateName(state) + " to " + stateName(newState));
        state = newState;
        callback.onStateChange(slotId, newState, httpExpCode, silent);
    }

    /**
     * A null string writes nothing. Otherwise the directory is created if needed and the file
     * truncated and rewritten. The text is followed by "\n\r" and then the platform line
     * separator. Exceptions are printed, not rethrown.
     */
    public static void writeEntitlementConfig(String xmlString) {
        Log.d(TAG, "writeEntitlementConfig=======call Start ");
        if (xmlString != null) {
            BufferedWriter bfw = null;
			FileWriter fw=null;
            try {
                File path = new File(FILE_PATH);
                if (!path.exists()) {
                    path.mkdirs();
                }
                File file = new File(FILE_PATH + File.separator + "entitlement_config.xml");
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                    }
                }
                fw = new FileWriter(
                        FILE_PATH + File.separator + "entitlement_config.xml");
                bfw = new BufferedWriter(fw);
                String str = xmlString.concat("\n\r");
                bfw.write(str);
                bfw.newLine();
                bfw.flush();
                bfw.close();
                fw.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    bfw.close();
                    fw.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        Log.d(TAG, "writeEntitlementConfig=======call End");
    }

    /**
     * Synchronized so callers see a value written under the same monitor.
     */
    public final synchronized int getState() {
        return state;
    }

    /**
     * From 0 or 5 this starts a fresh check, and silent takes the requested value. During state 1
     * the request is ignored, except that a non-silent request clears silent. A result already in
     * flight may then open the websheet, but a silent request never makes a running check silent.
     */
    public final synchronized void startEntitlementCheck(boolean silence) {
        logDebug("startEntitlementCheck: state = " + stateName(state) + ", silence:" + silence);
        forceUpdateAddress = false;

        switch (state) {
            case 0:
                //fall through.
            case 5: {
                silent = silence;
                setState(1, -1);

                // Kick off an entitlement check.
                serverApi.doEntitlementCheck(
                        new StageCallback(this, 0));
                break;
            }

            case 1: {
                if (!silence) {
                    silent = silence;
                }
                logDebug("Ignore request to do entitlement check.");
                break;
            }

            default: {
                logUnhandledState();
            }
        }
    }

    /**
     * Only state 1 changes, to 0. A request already in flight still completes, and its response
     * handler may set the state again, for example to 5.
     */
    public final synchronized void stopEntitlementCheck() {
        logDebug("stopEntitlementCheck: state = " + stateName(state));
        silent = false;
        forceUpdateAddress = false;

        switch (state) {
            case 0:
                //fall through.
            case 5: {
                logDebug("Already in a stopped state.");
                break;
            }

            case 1: {
                logDebug("Stop on-going processing");
                setState(0, -1);
                break;
            }

            default: {
                logUnhandledState();
            }
        }
    }

    /**
     * Forces a new stage-0 check without moving the state to 1. An entitled result then launches
     * the websheet instead of reporting state 5 again. Any state other than 5 is logged as
     * unhandled, but the check is still started.
     */
    public final synchronized void updateLocationAndTc() {
        logDebug("updateLocationAndTc: state = " + stateName(state)
                            + ", forceUpdateAddress:true");
        silent = false;
        forceUpdateAddress = true;

        // Kick off an entitlement check.
        serverApi.doEntitlementCheck(
                new StageCallback(this, 0));
        if (state != 5) {
            logUnhandledState();
        }
    }

}
