/*
 * Builds a URL query string describing the device and the host app, and uses it to report a
 * downloaded app to a server. The constructor collects device, app and screen data into fields,
 * then joins them once into baseParams, which never changes afterwards. getRequestParams adds the
 * current network on each call. reportDownloadedApp appends the package and ad fields plus a time
 * value and a hash, sends the request through HttpRequester, and returns true only when the JSON
 * reply has status 1.
 */
package com.fenreren;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

final class ConnectParams {
    private Context context = null;
    private HttpRequester httpRequester = null;

    private String deviceId = "";
    private String deviceName = "";
    private String osType = "";
    private String osVersion = "";
    private String countryCode = "";
    private String language = "";

    private String appVersion = "";
    private int appVersionCode = 1;
    private String libraryVersion = "";

    private String screenDensity = "";
    private String screenLayoutSize = "";
    private String screenWidth = "";
    private String screenHeight = "";

    private String baseParams = "";
    /**
     * Shared instance made lazily by getInstance; later calls ignore their context argument and
     * return this one.
     */
    private static ConnectParams instance = null;

    static ConnectParams getInstance(Context context) {

        if (instance == null)
            instance = new ConnectParams(context);

        return instance;
    }

    private ConnectParams(Context context) {
        httpRequester = new HttpRequester();
        this.context = context;

        // loadDeviceInfo must run first, because appendDeviceParams only reads the fields it
        // fills.
        loadDeviceInfo();
        appendDeviceParams();
    }

    /**
     * The first parameter has no leading '&', so callers must start further parameters with '&'.
     * Empty fields are still written, as for example "os_type=&".
     */
    private void appendDeviceParams() {
        this.baseParams += "device_id=" + deviceId + "&";
        this.baseParams += "imsi=" + ApiClient.getImsi(this.context) + "&";
        this.baseParams += "device_name=" + deviceName + "&";
        this.baseParams += "os_type=" + osType + "&";
        this.baseParams += "os_version=" + osVersion + "&";
        this.baseParams += "country_code=" + countryCode + "&";
        this.baseParams += "language=" + language + "&";
        this.baseParams += "app_id=" + AppConfig.getAppId(this.context) + "&";
        this.baseParams += AppConfig.extraParamKey + "=" + AppConfig.getExtraParamValue(this.context) + "&";
        this.baseParams += "app_package_name=" + this.context.getPackageName() + "&";
        this.baseParams += "appvc=" + appVersionCode + "&";
        this.baseParams += "app_version=" + appVersion + "&";
        this.baseParams += "library_version=" + libraryVersion;

        // Density and layout size are added only when both were read; width and height are always
        // added, even when empty.
        if (screenDensity.length() > 0 && screenLayoutSize.length() > 0) {
            this.baseParams += "&" ;
            this.baseParams += "screen_density=" + screenDensity + "&";
            this.baseParams += "screen_layout_size=" + screenLayoutSize;
        }

        this.baseParams += "&";
        this.baseParams += "screen_width=" + screenWidth;
        this.baseParams += "&";
        this.baseParams += "screen_height=" + screenHeight;
    }

    /**
     * If the package lookup fails, the method returns early, so every later field keeps its
     * default: empty strings and appVersionCode 1.
     */
    private void loadDeviceInfo() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = URLEncoder.encode(info.versionName);
            appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        this.osType = "android";
        this.deviceName = URLEncoder.encode(Build.MODEL);
        this.osVersion = URLEncoder.encode(Build.VERSION.RELEASE);
        this.countryCode = URLEncoder.encode(Locale.getDefault()
                .getCountry());
        this.language = URLEncoder.encode(Locale.getDefault().getLanguage());
        this.libraryVersion = "3.0.5";

        try {
            TelephonyManager tm = (TelephonyManager) this.context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null)
                deviceId = tm.getDeviceId();

            // A null, empty or all-zero id is replaced by a fixed placeholder, as is any exception
            // from the telephony lookup.
            boolean isEmulator = false;
            if (deviceId == null)
                isEmulator = true;
            else if (deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0"))
                isEmulator = true;
            else
                deviceId = deviceId.toLowerCase();

            if (isEmulator)
                deviceId = "emulator0000000";
        } catch (Exception e) {
            deviceId = "emulator0000000";
        }

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            Configuration configuration = context.getResources().getConfiguration();
            screenDensity = metrics.densityDpi + "";
            // Keeps only the size bits of screenLayout, so a large screen yields "3".
            screenLayoutSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "";
            screenWidth = metrics.widthPixels + "";
            screenHeight = metrics.heightPixels + "";
        } catch (Exception e) {
            // screen parameters are optional
        }
    }

    /**
     * Returns false on any send exception, on a null response, or on a reply that fails
     * isSuccessResponse.
     */
    boolean reportDownloadedApp(DownedApp downedApp) {
        String connectURLParams = getRequestParams();
        connectURLParams += "&package_name=" + downedApp.getPackName();
        connectURLParams += "&step_id=" + 1;
        connectURLParams += "&snuid=" + Dianle.getEncodedUserId();
        connectURLParams += "&location=";
        connectURLParams += "&ad_id=" + downedApp.getAdId();
        // the auth is signed over the full URL, but only the parameters are sent
        String connectURL = connectURLParams
                + appendAuth(AppConfig.connectUrl + connectURLParams);
        String response = "";
        try {
            response = httpRequester.request(AppConfig.connectUrl, connectURL);
        } catch (Exception e) {
            return false;
        }
        if (response == null)
            return false;
        return isSuccessResponse(response);
    }

    /**
     * The extra "&t=" is added only to the local copy that gets hashed. The caller receives
     * "&t=<t>&auth=<hash>", for example "&t=42&auth=…" when the hash covered "U&t=42" for URL U.
     */
    private String appendAuth(String connectURL) {
        long t = System.currentTimeMillis();
        // Multiplies the clock by a random value from 0 to 9999, so t is 0 whenever the random
        // value is 0.
        t = t * new Random().nextInt(10000);
        connectURL += "&t=" + t;
        return "&t=" + t + "&auth=" + calculateAuth(connectURL);
    }

    private String calculateAuth(String connectURLParams) {
        String salt = AppConfig.saltPrefix + AppConfig.saltKey + AppConfig.saltSuffix;
        // The salt is built from three config parts and encoded. It is then hashed again and
        // appended after the URL before the final hash.
        salt = EncodingUtil.encode(salt.getBytes());
        return SecurityUtil.hash(connectURLParams + SecurityUtil.hash(salt));
    }

    private boolean isSuccessResponse(String response) {
        try {
            if (response == null || response == "" || response.trim() == "")
                return false;

            if (response.indexOf("{") == -1 || response.indexOf("}") == -1)
                return false;

            // Cuts from the first '{' to the last '}', so a reply like "ok{\"status\":\"1\"}\n"
            // parses as {"status":"1"}.
            response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

            JSONObject jsonObj = new JSONObject(response);
            if (jsonObj == null)
                return false;

            // A missing status or a non-numeric status raises an exception, which the catch below
            // turns into false.
            int statusCode = Integer.parseInt(jsonObj.getString("status"));
            if (statusCode != 1)
                return false;

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The network value is read fresh on every call, unlike the cached base parameters.
     */
    String getRequestParams() {
        String result = this.baseParams;
        result += "&net=" + NetworkUtils.getNetworkInfo(this.context);
        return result;
    }
}
