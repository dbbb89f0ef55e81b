/*
 * Builds and sends the HTTP requests of an entitlement check for one SIM slot with OkHttp.
 * doEntitlementCheck and processEapPayload queue tasks on a private worker thread. sendHttpRequest
 * and sendEapPayloadRequest are static helpers that take an instance and a client, send a GET or a
 * POST, and record the outcome in lastErrorCode. The GET URL comes from buildGetRequestUrl, which
 * picks a layout from the carrier name resolved by getCarrierName and appends either a stored,
 * still-valid token or the EAP identity. Building that URL also sets wapConnectivity, which then
 * picks the GET's Accept header, so the URL must be built before the headers.
 */
package com.eltador.ts43.entitlement;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import carrier.entitlement.ResponseCallback;

import com.android.internal.util.ArrayUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class EntitlementServerApi {
    /**
     * Carries no charset, so sendEapPayloadRequest adds a UTF-8 one before encoding the body.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json");
    private static final String SOFTWARE_VERSION = "1.0";
    /**
     * Static, so one value is shared by every instance and slot. Each getCarrierName call may
     * overwrite it, including the calls made from getTerminalSwVersion.
     */
    public static int carrierTier;

    private final String baseUrl;
    private int slotId;

    private TelephonyManager telephonyManager;

    /**
     * -1 after a call that returned a response of any HTTP status. 50 to 55 after an exception
     * from execute(), by exception type. Left unchanged when building the request fails.
     */
    int lastErrorCode = -1;
    /**
     * True selects the connectivity-XML-only Accept header for the GET. False also accepts the
     * EAP-relay JSON type.
     */
    boolean wapConnectivity;
    /**
     * Once set after an HTTP 511, keeps buildGetRequestUrl from using the stored token, so later
     * GETs carry EAP_ID.
     */
    private boolean skipEntitlement;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private final Context context;

    public EntitlementServerApi(int slotId, Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.slotId = slotId;
        this.telephonyManager = (TelephonyManager) context.getSystemService("phone");
        // Each instance owns its own looper thread. Work posted to workerHandler runs one task at
        // a time, in posting order, off the caller's thread.
        this.workerThread = new HandlerThread("EntitlementServerApi-worker");
        this.workerThread.start();
        this.workerHandler = new Handler(this.workerThread.getLooper());
    }

    static Response sendHttpRequest(EntitlementServerApi entitlementServerApi, OkHttpClient client) {
        Response response;
        try {
            int subId = -1;
            // When no id array is returned, subId stays -1 and is passed on as is.
            int[] subIds = SubscriptionManager.getSubId(entitlementServerApi.slotId);
            if (subIds != null) {
                subId = subIds[0];
            }
            String tag = "EntitlementServerApi";
            // Building the URL first also updates wapConnectivity from the stored token's
            // validity, which the Accept header below reads.
            String url = entitlementServerApi.buildGetRequestUrl(subId, entitlementServerApi.getCarrierName(subId));
            // Every layout built by buildGetRequestUrl contains '?', so this logs only the path
            // and leaves out the query with its subscriber and device ids.
            Log.d(tag, "sendHttpRequest: url=" + url.substring(0, url.indexOf('?')));
            String userAgent = String.format("PRD-TS43/%s %s/%s IMS-Entitlement/6 OS-Android/%s", new Object[]{SOFTWARE_VERSION, Build.MANUFACTURER, entitlementServerApi.getTerminalSwVersion(), Build.VERSION.RELEASE});
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.header("Accept", entitlementServerApi.wapConnectivity ? "text/vnd.wap.connectivity-xml;" : "application/vnd.gsma.eap-relay.v1.0+json, text/vnd.wap.connectivity-xml;");
            builder.header("User-Agent", userAgent);
            builder.header("Connection", "Keep-Alive");
            builder.header("Accept-Language", "en-US");
            builder.header("Accept-Encoding", "gzip");
            builder.method("GET", null);
            Request request = builder.build();
            Log.d(tag, "HttpRequest requestGetJson request.method()" + request.method());
            Log.d(tag, "HttpRequest requestGetJson request.headers()" + request.headers());
            response = null;
            try {
                if (false) {
                    throw new MalformedURLException();
                } else if (false) {
                    throw new ProtocolException();
                } else if (false) {
                    throw new SocketTimeoutException();
                } else if (false) {
                    throw new ConnectException();
                } else {
                    // Synchronous call on the current thread. The Response is returned open, so
                    // its body is the caller's to read and close.
                    response = client.newCall(request).execute();
                    Log.d(tag, "HttpRequest requestGetJson: response: " + response.code() + " " + response.message());
                    Log.d(tag, "onEntitlementCheckResponse: response.headers(): " + response.headers().toString());
                    Log.d(tag, "onEntitlementCheckResponse: response.protocol(): " + response.protocol());
                    Log.d(tag, "onEntitlementCheckResponse: response.isSuccessful()=" + response.isSuccessful());
                    int code = response.code();
                    Log.d(tag, "sendHttpRequest errorCode: " + code);
                    // HTTP 511 (Network Authentication Required) turns on skipEntitlement and
                    // turns off wapConnectivity. The next GET therefore omits the token, sends
                    // EAP_ID and accepts EAP-relay JSON.
                    if (code == 511) {
                        entitlementServerApi.setSkipEntitlement(true);
                    }
                    // Any status, 4xx and 5xx included, counts as no transport error here, so a
                    // caller must check response.code() itself.
                    entitlementServerApi.lastErrorCode = -1;
                }
            } catch (MalformedURLException e) {
                // The subclass catches must precede IOException in Java. Each one maps one failure
                // kind to a fixed code, and response stays null.
                entitlementServerApi.lastErrorCode = 50;
                Log.d(tag, "sendHttpRequest,MalformedURLException : " + e);
            } catch (ProtocolException e) {
                entitlementServerApi.lastErrorCode = 51;
                Log.d(tag, "sendHttpRequest,ProtocolException : " + e);
            } catch (SocketTimeoutException e) {
                entitlementServerApi.lastErrorCode = 52;
                Log.d(tag, "sendHttpRequest,SocketTimeoutException : " + e);
            } catch (ConnectException e) {
                entitlementServerApi.lastErrorCode = 53;
                Log.d(tag, "sendHttpRequest,ConnectException : " + e);
            } catch (IOException e) {
                entitlementServerApi.lastErrorCode = 54;
                Log.d(tag, "sendHttpRequest,IOException : " + e);
            } catch (Exception e) {
                entitlementServerApi.lastErrorCode = 55;
                Log.d(tag, "sendHttpRequest,Exception : " + e);
            }
        } catch (Exception e) {
            // Reached when building the URL or request throws. lastErrorCode keeps its previous
            // value and null is returned.
            Log.e("EntitlementServerApi", "sendHttpRequest: Exception:" + e.getMessage());
            response = null;
        }
        return response;
    }

    /**
     * Posts a JSON EAP payload to baseUrl + "/?" with the caller's cookie, recording failures in
     * lastErrorCode with the same codes as sendHttpRequest.
     */
    static Response sendEapPayloadRequest(EntitlementServerApi entitlementServerApi, OkHttpClient client, JSONObject jsonObject, String cookie) {
        Response response;
        String tag = "EntitlementServerApi";
        Log.d(tag, "sendEapPayloadRequest()");
        try {
            MediaType mediaType = jsonMediaType;
            String json = jsonObject.toString();
            Charset utf8 = StandardCharsets.UTF_8;
            Charset charset;
            // Add an explicit UTF-8 charset when the media type has none
            if (mediaType != null) {
                charset = mediaType.charset();
                if (charset == null) {
                    // For example, "application/json" becomes "application/json; charset=utf-8"
                    // and the JSON text is encoded as UTF-8 bytes.
                    mediaType = MediaType.parse(mediaType + "; charset=utf-8");
                    charset = utf8;
                }
            } else {
                charset = utf8;
            }
            RequestBody body = RequestBody.create(mediaType, json.getBytes(charset));
            Log.d(tag, "sendEapPayloadRequest: body=" + body.toString());
            String url = entitlementServerApi.baseUrl + "/?";
            Log.d(tag, "sendEapPayloadRequest: url=" + url);
            String userAgent = String.format("PRD-TS43/%s %s/%s IMS-Entitlement/6 OS-Android/%s", new Object[]{SOFTWARE_VERSION, Build.MANUFACTURER, entitlementServerApi.getTerminalSwVersion(), Build.VERSION.RELEASE});
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            // Unlike the GET, this Accept header is fixed and does not read wapConnectivity.
            builder.header("Accept", "text/vnd.wap.connectivity-xml;");
            builder.header("Cache-Control", "max-age=0");
            builder.header("User-Agent", userAgent);
            builder.header("Connection", "Keep-Alive");
            builder.header("Accept-Language", "en-US");
            builder.header("Accept-Encoding", "gzip");
            builder.header("Cookie", cookie);
            builder.method("POST", body);
            Request request = builder.build();
            Log.d(tag, "sendEapPayloadRequest requestPostJson request.toString()" + request.toString());
            Log.d(tag, "sendEapPayloadRequest requestPostJson request.headers()" + request.headers());
            response = null;
            try {
                if (false) {
                    throw new MalformedURLException();
                } else if (false) {
                    throw new ProtocolException();
                } else if (false) {
                    throw new SocketTimeoutException();
                } else if (false) {
                    throw new ConnectException();
                } else {
                    // As with the GET, the open Response goes back to the caller. No 511 check is
                    // made on this path.
                    response = client.newCall(request).execute();
                    Log.d(tag, "onEapPayloadResponse: response: " + response.headers().toString());
                    Log.d(tag, "onEapPayloadResponse: response: " + response.toString());
                    Log.d(tag, "onEapPayloadResponse: response.isSuccessful()=" + response.isSuccessful());
                    if (response.body() != null) {
                        Log.d(tag, "onEapPayloadResponse: response.body()= " + response.body().toString());
                    }
                    entitlementServerApi.lastErrorCode = -1;
                }
            } catch (MalformedURLException e) {
                entitlementServerApi.lastErrorCode = 50;
                Log.d(tag, "onEapPayloadResponse,MalformedURLException : " + e);
            } catch (ProtocolException e) {
                entitlementServerApi.lastErrorCode = 51;
                Log.d(tag, "onEapPayloadResponse,ProtocolException : " + e);
            } catch (SocketTimeoutException e) {
                entitlementServerApi.lastErrorCode = 52;
                Log.d(tag, "onEapPayloadResponse,SocketTimeoutException : " + e);
            } catch (ConnectException e) {
                entitlementServerApi.lastErrorCode = 53;
                Log.d(tag, "onEapPayloadResponse,ConnectException : " + e);
            } catch (IOException e) {
                entitlementServerApi.lastErrorCode = 54;
                Log.d(tag, "onEapPayloadResponse,IOException : " + e);
            } catch (Exception e) {
                entitlementServerApi.lastErrorCode = 55;
                Log.d(tag, "onEapPayloadResponse,Exception : " + e);
            }
        } catch (Exception e) {
            // Only failures while building the body or request reach here. lastErrorCode is left
            // as it was.
            Log.e("EntitlementServerApi", "sendEapPayloadRequest: Exception:" + e.getMessage());
            response = null;
        }
        return response;
    }

    private String getFcmRegToken(String senderId) {
        String regToken = null;
        try {
            // Scans the provider's rows and takes the reg_token of the first row whose
            // notif_sender_id equals senderId. A null cursor, no match or any exception yields
            // null.
            Cursor query = this.context.getContentResolver().query(Uri.parse("content://com.eltador.fcm/fcm_reg_token"), new String[]{"_id", "reg_token", "notif_sender_id"}, null, null, null);
            if (query != null) {
                Log.d("EntitlementServerApi", "count :" + query.getCount());
                while (query.moveToNext()) {
                    String storedSenderId = query.getString(query.getColumnIndex("notif_sender_id"));
                    Log.d("EntitlementServerApi", "senderId :" + storedSenderId);
                    if (senderId.equals(storedSenderId)) {
                        regToken = query.getString(query.getColumnIndex("reg_token"));
                        Log.d("EntitlementServerApi", "storedRegToken :" + (regToken != null ? "<hidden>" : null));
                        break;
                    }
                }
                query.close();
            }
        } catch (Exception e) {
            Log.e("EntitlementServerApi", "getFcmRegTokenByUri(), exception : " + e);
        }
        return regToken;
    }

    private String getCarrierName(int subId) {
        String carrierName = "USCC";
        // A match on this SIM carrier id keeps the initial default name and sets tier 2 without
        // reading the operator code.
        int simCarrierId = this.telephonyManager.getSimCarrierId();
        Log.d("EntitlementServerApi", "getSimOperator: carrierId: " + simCarrierId);
        if (simCarrierId == 1952) {
            carrierTier = 2;
        } else {
            // The operator numeric is MCC followed by MNC. Each listed code sets both a tier (2 or
            // 5) and a name, and several names have more than one code.
            String simOperatorNumeric = this.telephonyManager.getSimOperatorNumeric(subId);
            switch (simOperatorNumeric) {
                case "310066":
                case "310730":
                    carrierTier = 2;
                    break;
                case "31000":
                case "310130":
                    carrierTier = 5;
                    carrierName = "CWW";
                    break;
                case "311100":
                case "312420":
                    carrierTier = 2;
                    carrierName = "NTW";
                    break;
                case "311230":
                    carrierTier = 5;
                    carrierName = "C Spire";
                    break;
                case "311640":
                    carrierTier = 2;
                    carrierName = "Geoverse";
                    break;
                case "311650":
                case "31165":
                    carrierTier = 2;
                    carrierName = "United Wireless";
                    break;
                case "311670":
                    carrierTier = 5;
                    carrierName = "Pine Belt";
                    break;
                case "311840":
                    carrierTier = 5;
                    carrierName = "Cellcom";
                    break;
                case "312130":
                case "310750":
                    carrierTier = 5;
                    carrierName = "Appalachian";
                    break;
                case "312280":
                    carrierTier = 5;
                    carrierName = "PIONEER CELLULAR";
                    break;
                case "312290":
                    carrierTier = 5;
                    carrierName = "STRATA";
                    break;
                case "312380":
                    carrierTier = 5;
                    carrierName = "CV";
                    break;
                case "312430":
                    carrierTier = 5;
                    carrierName = "SilverStar";
                    break;
                case "312480":
                    carrierTier = 2;
                    carrierName = "Sagebrush";
                    break;
                case "312570":
                    carrierTier = 2;
                    carrierName = "BWC";
                    break;
                case "313380":
                    carrierTier = 5;
                    carrierName = "Optimera";
                    break;
                case "313590":
                case "312720":
                case "314090":
                    carrierTier = 2;
                    carrierName = "SoLinc";
                    break;
                case "311560":
                    carrierTier = 5;
                    carrierName = "OTZ";
                    break;
                case "310580":
                    carrierTier = 2;
                    carrierName = "Inland Cellular";
                    break;
                case "310920":
                    carrierTier = 5;
                    carrierName = "JVW";
                    break;
                case "311240":
                    carrierTier = 5;
                    carrierName = "Cordova";
                    break;
                case "350000":
                    carrierTier = 2;
                    carrierName = "OneComm";
                    break;
                default:
                    // Unlisted codes clear the name so the allow-list check below runs, and
                    // carrierTier keeps its previous value. If that check also misses, the empty
                    // name sends buildGetRequestUrl to its generic layout.
                    carrierName = "";
                    break;
            }
            // The allow-list is a string-array resource of operator codes. A code absent from the
            // switch but present in the array returns a fixed fallback name with tier 2 instead of
            // an empty string.
            if (carrierName.isEmpty() && ArrayUtils.contains(this.context.getResources().getStringArray(R.array.apl_allow_carrier_uuid), simOperatorNumeric)) {
                carrierTier = 2;
                carrierName = "ACG";
            }
        }
        return carrierName;
    }

    /**
     * Product name plus the last 9 characters of the incremental build, or all of it when it is
     * shorter. For example, "abc123456789" gives Build.PRODUCT + "123456789".
     */
    private String getTerminalSwVersion() {
        int[] subId = SubscriptionManager.getSubId(this.slotId);
        // Called only for its side effect on carrierTier; the returned name is discarded. Every
        // URL layout calls this method, so one URL build resolves the carrier more than once.
        getCarrierName(subId != null ? subId[0] : -1);
        String incremental = Build.VERSION.INCREMENTAL;
        int length = incremental.length();
        String version = Build.PRODUCT + incremental.substring(Math.max(0, length - 9), length);
        Log.d("EntitlementServerApi", "getTerminalSWVersion()  interceptVersion:" + version);
        return version;
    }

    private String buildGetRequestUrl(int subId, String carrierName) {
        String tag = "EntitlementServerApi";
        // The IMSI and device id go into every layout. imsiEap is used only when no valid token
        // ends up in the URL.
        String subscriberId = this.telephonyManager.getSubscriberId(subId);
        Log.d(tag, "obtainGetReqUrlByOperator()  imsi:" + (subscriberId != null ? "<hidden>" : null));
        String deviceId = this.telephonyManager.getDeviceId();
        Log.d(tag, "obtainGetReqUrlByOperator()  imei:" + (deviceId != null ? "<hidden>" : null));
        String imsiEap = EapAka.getImsiEap(this.telephonyManager, this.slotId);
        Log.d(tag, "obtainGetReqUrlByOperator()  imsiEap:" + (imsiEap != null ? "<hidden>" : null));
        // Stored as "token;validity;timestamp"
        String tokenConfig = Settings.Global.getString(this.context.getContentResolver(), "entitlement_configuration_token" + subId);
        String token = null;
        long tokenTimestamp = -1L;
        long tokenValidity = -1L;
        // The key ends in the subscription id, e.g. entitlement_configuration_token3 for subId 3.
        // Fields are positional and may be missing: "tok;3600;5000" gives token tok, validity 3600
        // and timestamp 5000, while "tok" leaves both numbers at -1.
        if (tokenConfig != null) {
            String[] parts = tokenConfig.split(";");
            for (int i = 0; i < parts.length; i++) {
                if (i == 0) {
                    token = parts[0];
                } else if (i == 1) {
                    String value = parts[1];
                    if (value != null && !"null".equals(value)) {
                        tokenValidity = Long.parseLong(value);
                    }
                } else if (i == 2) {
                    String value = parts[2];
                    if (value != null && !"null".equals(value)) {
                        tokenTimestamp = Long.parseLong(value);
                    }
                }
            }
        }
        // Stored as "version;validity"
        String versionConfig = Settings.Global.getString(this.context.getContentResolver(), "entitlement_configuration_vers" + subId);
        // Without a stored version, vers defaults to "0" and versionValidity stays -1, which later
        // rules out the token. Only the generic layout sends this version.
        String version = "0";
        long versionValidity = -1L;
        if (versionConfig != null) {
            String[] parts = versionConfig.split(";");
            for (int i = 0; i < parts.length; i++) {
                if (i == 0) {
                    version = parts[0];
                } else if (i == 1) {
                    String value = parts[1];
                    if (value != null) {
                        versionValidity = Long.parseLong(value);
                    }
                }
            }
        }
        Log.d(tag, "obtainGetReqUrlByOperator()  token : " + (token != null ? "<hidden>" : null) + "; tokenValidity = " + tokenValidity);
        Log.d(tag, "obtainGetReqUrlByOperator()  version : " + version + "; versionValidity = " + versionValidity);
        Log.d(tag, "obtainGetReqUrlByOperator()  CustomerVersion:" + SystemProperties.get("ro.customer.build.version", ""));
        Log.d(tag, "obtainGetReqUrlByOperator()  current operator:" + carrierName);
        String url;
        // Three carrier names get their own layouts. Any other name, including an empty one, falls
        // to the generic layout below.
        if ("USCC".equalsIgnoreCase(carrierName)) {
            String notifToken = Settings.Global.getString(this.context.getContentResolver(), "fcm_notif_reg_token");
            String fcmRegToken = getFcmRegToken("USCC_FCM_SENDER_ID");
            Log.d(tag, "obtainGetReqUrlByOperator(),USCC fcm notifToken : " + (notifToken != null ? "<hidden>" : null) + " storedRegToken : " + (fcmRegToken != null ? "<hidden>" : null));
            if (notifToken == null && fcmRegToken == null) {
                url = this.baseUrl + "/resource?vers=0&entitlement_version=1.0&terminal_id=" + deviceId
                        + "&terminal_vendor=Sample Devices Inc&terminal_model=" + Build.MODEL + "&app=ap2004&IMSI="
                        + subscriberId + "&terminal_sw_version=" + getTerminalSwVersion();
            } else {
                // The settings token wins over the provider token. With settings null and provider
                // "p" this gives "p"; with settings "g" it gives "g" whatever the provider holds.
                // notif_action=2 is added only alongside a token.
                String pushToken = notifToken == null && fcmRegToken != null ? fcmRegToken : notifToken;
                url = this.baseUrl + "/resource?vers=0&entitlement_version=1.0&terminal_id=" + deviceId
                        + "&terminal_vendor=Sample Devices Inc&terminal_model=" + Build.MODEL + "&notif_token=" + pushToken
                        + "&notif_action=2&app=ap2004&IMSI=" + subscriberId + "&terminal_sw_version=" + getTerminalSwVersion();
            }
        } else if ("SoLinc".equalsIgnoreCase(carrierName)) {
            // This layout never adds a push token, and this carrier name is also excluded from
            // token use below, so its URL always ends with EAP_ID.
            url = this.baseUrl + "/resource?terminal_id=" + deviceId
                    + "&vers=0&entitlement_version=1.0&terminal_vendor=Sample Devices Inc&terminal_model=" + Build.MODEL
                    + "&app=ap2004&IMSI=" + subscriberId + "&terminal_sw_version=" + getTerminalSwVersion();
        } else if ("Cellcom".equalsIgnoreCase(carrierName)) {
            String notifToken = Settings.Global.getString(this.context.getContentResolver(), "fcm_notif_reg_token");
            String fcmRegToken = getFcmRegToken("CELLCOM_FCM_SENDER_ID");
            Log.d(tag, "obtainGetReqUrlByOperator(),Cellcom fcm notifToken : " + (notifToken != null ? "<hidden>" : null) + " storedRegToken : " + (fcmRegToken != null ? "<hidden>" : null));
            // Same push-token rule as the first layout, but with its own path, vers=1 and
            // entitlement_version=2.0.
            if (notifToken == null && fcmRegToken == null) {
                url = this.baseUrl + "/DEGDROIDInterfaceTS43?terminal_id=" + deviceId
                        + "&vers=1&entitlement_version=2.0&terminal_vendor=Sample Devices Inc&terminal_model="
                        + Build.MODEL + "&app=ap2004&IMSI=" + subscriberId + "&terminal_sw_version=" + getTerminalSwVersion();
            } else {
                String pushToken = notifToken == null && fcmRegToken != null ? fcmRegToken : notifToken;
                url = this.baseUrl + "/DEGDROIDInterfaceTS43?terminal_id=" + deviceId
                        + "&vers=1&entitlement_version=2.0&terminal_vendor=Sample Devices Inc&terminal_model="
                        + Build.MODEL + "&notif_token=" + pushToken + "&notif_action=2&app=ap2004&IMSI=" + subscriberId
                        + "&terminal_sw_version=" + getTerminalSwVersion();
            }
        } else {
            // The generic layout is the only one that sends the stored version and its own vendor
            // value, and it adds msisdn when the line number is known.
            url = this.baseUrl + "/?entitlement_version=2.0&app=ap2004&terminal_model=" + Build.MODEL + "&terminal_sw_version="
                    + getTerminalSwVersion() + "&vers=" + version + "&IMSI=" + subscriberId + "&terminal_vendor=SEC&terminal_id=" + deviceId;
            String line1Number = this.telephonyManager.getLine1Number();
            if (line1Number != null) {
                url = url + "&msisdn=" + line1Number;
            }
        }
        // A token is considered only when one is stored, skipEntitlement is off and the carrier is
        // not the excluded one. Otherwise wapConnectivity keeps its previous value.
        if (!"SoLinc".equalsIgnoreCase(carrierName) && token != null && !this.skipEntitlement) {
            boolean tokenValid;
            if (versionValidity != -1L && tokenTimestamp != -1L) {
                // The token stays valid for the shorter of both validity periods
                long validity = (tokenValidity == -1L || versionValidity < tokenValidity) ? versionValidity : tokenValidity;
                // The timestamp is in milliseconds and validity in seconds. With timestamp 5000,
                // tokenValidity 86400 and versionValidity 3600, validity is 3600 and the token
                // stays valid while currentTimeMillis is below 3,605,000. With tokenValidity -1,
                // versionValidity alone applies.
                tokenValid = System.currentTimeMillis() - tokenTimestamp < validity * 1000L;
                this.wapConnectivity = tokenValid;
            } else {
                // Without both a version validity and a timestamp, the token is treated as
                // expired.
                this.wapConnectivity = false;
                tokenValid = false;
            }
            if (tokenValid) {
                try {
                    String encodedToken = URLEncoder.encode(token, "UTF-8");
                    // A valid token replaces EAP_ID: the returned URL carries one or the other,
                    // never both.
                    url = url + "&token=" + encodedToken;
                    Log.d(tag, "obtainGetReqUrlByOperator()  encodeToken:" + "<hidden>");
                    return url;
                } catch (UnsupportedEncodingException e) {
                    // If the token cannot be encoded, the URL falls back to EAP_ID without the
                    // token.
                    return url + "&EAP_ID=" + imsiEap;
                }
            }
        }
        return url + "&EAP_ID=" + imsiEap;
    }

    /**
     * Returns at once. The task is queued behind any earlier work and runs on the worker thread
     * with the given callback.
     */
    public final void doEntitlementCheck(ResponseCallback responseCallback) {
        Log.d("EntitlementServerApi", "doEntitlementCheck()");
        this.workerHandler.post(new EntitlementGetTask(this, responseCallback));
    }

    /**
     * Queued on the same worker thread as GET checks, so a payload post never runs alongside one.
     */
    public final void processEapPayload(JSONObject jsonObject, String cookie, ResponseCallback responseCallback) {
        Log.d("EntitlementServerApi", "processEapPayload()");
        this.workerHandler.post(new EntitlementPostTask(this, jsonObject, cookie, responseCallback));
    }

    public final void setSkipEntitlement(boolean skip) {
        this.skipEntitlement = skip;
        // The two flags always move opposite. Skip true makes the next GETs send EAP_ID with the
        // wider Accept header. Skip false sets wapConnectivity true until a GET with a stored
        // token recomputes it.
        this.wapConnectivity = !skip;
    }
}
