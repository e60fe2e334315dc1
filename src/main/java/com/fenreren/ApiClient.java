/*
 * Builds one query string of device and app fields when the singleton is created, and puts it,
 * plus the current network value, in front of every request this class sends. The balance, spend
 * and give calls each run their HTTP request on a new thread. Each parses a JSON "status" and
 * "user_account", writes the result into shared fields, and posts a prepared Runnable through the
 * Handler so the listener set by that call runs on the Handler's thread. Online-parameter lookups
 * fall back to a stored preference, or the default, whenever the server gives no usable value, and
 * they store each good value they receive.
 */
package com.fenreren;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Kept for later preference, network and package lookups, long after construction.
     */
    private Context context = null;
    HttpRequester httpClient = null;

    /**
     * After initDeviceInfo this is either the telephony device id in lower case or the fallback
     * "emulator0000000". It stays empty only if the package lookup failed first.
     */
    String deviceId = "";
    /**
     * Static cache filled by getImsi, so it is shared by all callers, including the constructor.
     */
    private static String imsi = "";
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
    /**
     * Built once in the constructor and never rebuilt. Only the device model and OS release are
     * URL-encoded, so other values go out as they are.
     */
    String baseParams = "";
    Map<String,String> extraParams = new HashMap<String,String>();
    
    private static ApiClient instance = null;
    
    /**
     * Later calls ignore their context argument and return the first instance, so the device
     * fields and the Handler's thread come from the first call.
     */
    static ApiClient getInstance(final Context context){
    	if(instance==null) instance = new ApiClient(context);
    	return instance;
    }
    
    /**
     * initDeviceInfo must run before the appends, because each append reads a field it fills. If
     * the screen lookup failed, the result ends like
     * "...library_version=3.0.5&screen_width=&screen_height=", with density and layout left out.
     */
    private ApiClient(final Context context) {
        httpClient = new HttpRequester();
        this.context = context;
        initDeviceInfo();
        baseParams += "device_id=" + this.deviceId + "&";
        baseParams += "imsi=" + ApiClient.getImsi(context) + "&";
        baseParams += "device_name=" + this.deviceName + "&";
        baseParams += "os_type=" + this.osType + "&";
        baseParams += "os_version=" + this.osVersion + "&";
        baseParams += "country_code=" + this.countryCode + "&";
        baseParams += "language=" + this.language + "&";
        baseParams += "app_id=" + AppConfig.getAppId(context) + "&";
        baseParams += "app_package_name=" + context.getPackageName() + "&";
        baseParams += AppConfig.extraParamKey + "=" + AppConfig.getExtraParamValue(context) + "&";
        baseParams += "app_version=" + this.appVersion + "&";
        baseParams += "appvc=" + this.appVersionCode + "&";
        baseParams += "library_version=" + this.libraryVersion;
        // Density and layout size are added only as a pair, and only when the display lookup
        // filled both.
        if(this.screenDensity.length()>0&&this.screenLayoutSize.length()>0){
            baseParams+="&";
            baseParams+="screen_density="+this.screenDensity+"&"+"screen_layout_size="+this.screenLayoutSize;
        }
        // Width and height are always added, even when empty, so the server always receives both
        // keys.
        baseParams+="&";
        baseParams+="screen_width="+this.screenWidth;
        baseParams+="&";
        baseParams+="screen_height="+this.screenHeight;
    }
    
    /**
     * All steps sit inside the NameNotFoundException handler. If the package lookup fails, no
     * field is set: the strings stay empty and appVersionCode stays 1.
     */
    private void initDeviceInfo() {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            this.appVersion = info.versionName;
            this.appVersionCode = info.versionCode;
            this.osType = "android";
            this.deviceName = URLEncoder.encode(Build.MODEL);
            this.osVersion = URLEncoder.encode(Build.VERSION.RELEASE);
            this.countryCode = Locale.getDefault().getCountry();
            this.language = Locale.getDefault().getLanguage();
            // This appends to a static value that signUrl reads. A signature computed before the
            // first ApiClient exists therefore uses a shorter salt prefix.
            AppConfig.saltPrefix += "language";

            this.libraryVersion = "3.0.5";

            // A null, empty, fifteen-zero or "0" id counts as no real id and is replaced by the
            // fallback. Any exception, for example a SecurityException when the phone-state
            // permission is missing, does the same.
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if(telephonyManager!=null) this.deviceId = telephonyManager.getDeviceId();
                boolean emulator = false;
                if (this.deviceId == null) {
                    emulator = true;
                } else if ((this.deviceId.length() == 0) ||
                        (this.deviceId.equals("000000000000000")) ||
                        (this.deviceId.equals("0"))) {
                    emulator = true;
                } else {
                    this.deviceId = this.deviceId.toLowerCase();
                }
                if (emulator) {
                    this.deviceId = "emulator0000000";
                }
            } catch (Exception e) {
                this.deviceId = "emulator0000000";
            }

            // Failures here only leave the screen fields empty. The layout value is the masked
            // size class, so a normal-size screen gives "2".
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                display.getMetrics(displayMetrics);
                Configuration configuration = context.getResources().getConfiguration();
                this.screenDensity = displayMetrics.densityDpi + "";
                this.screenLayoutSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "";
                this.screenWidth = displayMetrics.widthPixels + "";
                this.screenHeight = displayMetrics.heightPixels + "";
            } catch (Exception e) {
            }
        } catch (PackageManager.NameNotFoundException e1) {
        }
    }
    
    /**
     * Returns "-1" when the input is null or lacks braces. Otherwise it parses from the first '{'
     * to the last '}', so "ok{\"a\":\"5\"}\n" still yields "5" for key "a". A missing key makes
     * getString throw, and that or any parse failure returns "".
     */
    String getJsonValue(String jsonstr, String key) {
        String value = "";

        try {
            if (jsonstr == null || jsonstr == "" || jsonstr.trim() == "") {
                return "-1";
            }
            if (jsonstr.indexOf("{") == -1 || jsonstr.indexOf("}") == -1) {
                return "-1";
            }

            jsonstr = jsonstr.substring(jsonstr.indexOf("{"), jsonstr.lastIndexOf("}") + 1);
            JSONObject jsonobject = new JSONObject(jsonstr);
            if (jsonobject == null) return value;
            value = jsonobject.getString(key);
            if (value == null || "".equals(value)) return value;
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Same trimming and "-1" rules as getJsonValue, but optString yields "" for a missing key
     * instead of throwing. Callers use it for "status", where any value other than "1" means
     * failure.
     */
    String optJsonValue(String jsonstr, String key) {
        String value = "";

        try {
            if (jsonstr == null || jsonstr == "" || jsonstr.trim() == "") {
                return "-1";
            }
            if (jsonstr.indexOf("{") == -1 || jsonstr.indexOf("}") == -1) {
                return "-1";
            }

            jsonstr = jsonstr.substring(jsonstr.indexOf("{"), jsonstr.lastIndexOf("}") + 1);
            JSONObject jsonobject = new JSONObject(jsonstr);
            if (jsonobject == null) return value;
            value = jsonobject.optString(key);
            if (value == null || "".equals(value)) return value;
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Spaces become %20 because most fields in the common parameters are not encoded. The load is
     * posted to the WebView's own thread, and HttpRequester.getExtraParams is evaluated only when
     * that Runnable runs. Errors from loadUrl are dropped.
     */
    void openUserCenter(final WebView wv, final Context ctx, String id) {
    	String url = this.buildCommonParams();
        url += "&publisher_user_id=" + id;
        url += "&snuid=" + Dianle.getEncodedUserId();
        String connectURL = AppConfig.userCenterUrl + url;
        connectURL = connectURL.replaceAll(" ", "%20");
        final String urlstring = connectURL;

        wv.post(new Runnable() {
            public void run() {
                try {
                	wv.loadUrl(urlstring+HttpRequester.getExtraParams(ctx));
                } catch (Exception e) {

                }
            }
        });
    }
    
	/**
	 * Uses the device id as the publisher user id.
	 */
	void openUserCenter(WebView wv, Context ctx) {
        this.openUserCenter(wv, ctx, this.deviceId);
    }

    /**
     * The listener is stored before the thread starts because the posted tasks read the field, not
     * a parameter. Example:
     * {"status":"1","user_account":"120","currency_name":"gold","display":"1"} saves
     * is_show_money_key as "true", records 120 and "gold", then calls the success callback with
     * both. An empty response passes that empty or null text to the failure callback.
     */
    void getTotalMoney(GetTotalMoneyListener getTotalMoneyListener) {
    	this.getTotalMoneyListener = getTotalMoneyListener;
        new Thread(new Runnable() {
			@Override
            public void run() {
                String responseString = ApiClient.this.httpClient.request(AppConfig.totalMoneyUrl, ApiClient.this.buildCommonParams());
                if (responseString == null || responseString.trim().equals("")) {
                	ApiClient.this.statusMessage = responseString;
                	ApiClient.this.handler.post(ApiClient.this.getTotalMoneyFailedTask);
                    return;
                }

                ApiClient.this.statusMessage = ApiClient.this.optJsonValue(responseString, "status");
                if (ApiClient.this.statusMessage == null) {
                	ApiClient.this.statusMessage = responseString;
                	ApiClient.this.handler.post(ApiClient.this.getTotalMoneyFailedTask);
                    return;
                } else if (!ApiClient.this.statusMessage.equals("1")) {
                	ApiClient.this.handler.post(ApiClient.this.getTotalMoneyFailedTask);
                    return;
                }

                String value = ApiClient.this.getJsonValue(responseString, "user_account");
                String currencyName = ApiClient.this.getJsonValue(responseString, "currency_name");
                String isShowMoneyStatus = ApiClient.this.getJsonValue(responseString, "display");
                // Any display value other than "1" or "0", including "" when the key is missing,
                // leaves the stored preference unchanged.
                if (isShowMoneyStatus != null && isShowMoneyStatus.equals("1")) {
                    SecurityUtil.savePreference(ApiClient.this.context, "is_show_money_key", "true");
                } else if (isShowMoneyStatus != null && isShowMoneyStatus.equals("0")) {
                    SecurityUtil.savePreference(ApiClient.this.context, "is_show_money_key", "false");
                }
                
                long amount = -1;
                // An empty user_account, which is what a missing key gives, counts as failure. A
                // negative parsed amount fails as well.
                if ("".equals(value)) {
                	ApiClient.this.handler.post(ApiClient.this.getTotalMoneyFailedTask);
                    return;
                } else {
                    amount = Long.parseLong(value);
                    if (amount < 0) {
                    	ApiClient.this.handler.post(ApiClient.this.getTotalMoneyFailedTask);
                        return;
                    }
                }

                ApiClient.this.updateMoney(amount, currencyName);
                ApiClient.this.handler.post(ApiClient.this.getTotalMoneySuccessTask);
            }
        }).start();
    }

    /**
     * The signature is appended after spend_point has been added, so it covers the spend amount.
     * Success reports the new balance the server returns and keeps the currency name from the last
     * balance query.
     */
    void spendMoney(final int number, SpendMoneyListener spendMoneyListener) {
    	this.spendMoneyListener = spendMoneyListener;
        new Thread(new Runnable() {
			@Override
            public void run() {
                String postValue = ApiClient.this.buildCommonParams();
                postValue += "&spend_point=" + number;
                postValue += SecurityUtil.sign(postValue);
                String responseString = ApiClient.this.httpClient.request(AppConfig.spendMoneyUrl, postValue);
                if (responseString == null || responseString.trim().equals("")) {
                	ApiClient.this.statusMessage = responseString;
                	ApiClient.this.handler.post(ApiClient.this.spendMoneyFailedTask);
                    return;
                }

                ApiClient.this.statusMessage = ApiClient.this.optJsonValue(responseString, "status");
                if (ApiClient.this.statusMessage == null) {
                	ApiClient.this.statusMessage = responseString;
                	ApiClient.this.handler.post(ApiClient.this.spendMoneyFailedTask);
                    return;
                } else if (!ApiClient.this.statusMessage.equals("1")) {
                	ApiClient.this.handler.post(ApiClient.this.spendMoneyFailedTask);
                    return;
                }

                String value = ApiClient.this.getJsonValue(responseString, "user_account");
                long amount = -1;
                if ("".equals(value)) {
                	ApiClient.this.handler.post(ApiClient.this.spendMoneyFailedTask);
                    return;
                } else {
                    amount = Long.parseLong(value);
                    if (amount < 0) {
                    	ApiClient.this.handler.post(ApiClient.this.spendMoneyFailedTask);
                        return;
                    }
                }

                ApiClient.this.updateMoney(amount);
                ApiClient.this.handler.post(ApiClient.this.spendMoneySuccessTask);
            }
        }).start();
    }
    
    /**
     * The parameters and signature are built on the caller's thread before the worker starts.
     * signUrl hashes giveMoneyUrl joined to the parameters, while the request sends the URL and
     * the parameters separately.
     */
    void giveMoney(final int number,GiveMoneyListener giveMoneyListener) {
    	this.giveMoneyListener = giveMoneyListener;
        String postValue = this.buildCommonParams();
        postValue += "&give_point=" + number;
        postValue += "&snuid=" + Dianle.getEncodedUserId();
        postValue += signUrl(AppConfig.giveMoneyUrl + postValue);
        final String urlparams=postValue;
        new Thread(new Runnable() {
			@Override
            public void run() {
                String responseString = ApiClient.this.httpClient.request(AppConfig.giveMoneyUrl, urlparams);
                if (responseString == null || responseString.trim().equals("")) {
                	ApiClient.this.statusMessage = responseString;
                	ApiClient.this.handler.post(ApiClient.this.giveMoneyFailedTask);
                    return;
                }

                ApiClient.this.statusMessage = ApiClient.this.optJsonValue(responseString, "status");
                if (ApiClient.this.statusMessage == null) {
                	ApiClient.this.statusMessage = responseString;
                	ApiClient.this.handler.post(ApiClient.this.giveMoneyFailedTask);
                    return;
                } else if (!ApiClient.this.statusMessage.equals("1")) {
                	ApiClient.this.handler.post(ApiClient.this.giveMoneyFailedTask);
                    return;
                }

                String value = ApiClient.this.getJsonValue(responseString, "user_account");
                long amount = -1;
                if ("".equals(value)) {
                	ApiClient.this.handler.post(ApiClient.this.giveMoneyFailedTask);
                    return;
                } else {
                    amount = Long.parseLong(value);
                    if (amount < 0) {
                    	ApiClient.this.handler.post(ApiClient.this.giveMoneyFailedTask);
                        return;
                    }
                }

                ApiClient.this.updateMoney(amount);
                ApiClient.this.handler.post(ApiClient.this.giveMoneySuccessTask);
            }
        }).start();
    }
	
    /**
     * The time is read once, so the hashed "&t=" and the returned one match. Example with time
     * 1000: it hashes url + "&t=1000" + salt and returns "&t=1000&auth=<that hash>". Here salt is
     * the hash of the encoded prefix, key and suffix bytes.
     */
    static String signUrl(String url) {
        long currenttime = System.currentTimeMillis();
        url += "&t=" + currenttime;
        String salt = SecurityUtil.hash(EncodingUtil.encode((AppConfig.saltPrefix+AppConfig.saltKey + AppConfig.saltSuffix).getBytes()));
        salt = SecurityUtil.hash(url + salt);
        return "&t=" + currenttime + "&auth=" + salt;
    }
    

    /**
     * Uses 5000 ms timeouts. Each path through run ends in exactly one deliverParams call, either
     * with the fresh value or with the preference stored under the key, falling back to defValue.
     * Only a non-empty p_value is stored and delivered.
     */
    void getOnlineParams(final String key,
                         final GetOnlineParamsListener getOnlineParamsListener, final String defValue) {
        new Thread(new Runnable() {
            public void run() {
                String postValue = ApiClient.this.buildCommonParams();
                postValue += "&p_key=" + key;
                String responseString = ApiClient.this.httpClient.requestWithTimeout(AppConfig.onlineParamsUrl, postValue, 5000, 5000);
                if (responseString == null || responseString.trim().equals("")) {
                    responseString = "";
                    ApiClient.this.statusMessage = responseString;
                    deliverParams(NetworkUtils.getStringPreference(ApiClient.this.context,
                            key, defValue));
                } else {
                    ApiClient.this.statusMessage = ApiClient.this.optJsonValue(responseString, "status");
                    if (ApiClient.this.statusMessage == null) {
                        ApiClient.this.statusMessage = responseString;
                        deliverParams(NetworkUtils.getStringPreference(ApiClient.this.context,
                                key, defValue));
                        return;
                    } else if (!ApiClient.this.statusMessage.equals("1")) {
                        deliverParams(NetworkUtils.getStringPreference(ApiClient.this.context,
                                key, defValue));
                        return;
                    }

                    String value = ApiClient.this.getJsonValue(responseString, "p_value");
                    if (value == null || value.trim().equals("")) {
                        deliverParams(NetworkUtils.getStringPreference(ApiClient.this.context,
                                key, defValue));
                        return;
                    }

                    NetworkUtils.setStringPreference(ApiClient.this.context, key, value);
                    deliverParams(value);
                }
            }

            // Posting through the Handler makes onParamsReturn run on the Handler's thread, not on
            // the worker thread.
            private void deliverParams(final String params) {
                ApiClient.this.handler.post(new Runnable() {
                    public void run() {
                        getOnlineParamsListener.onParamsReturn(params);
                    }
                });
            }

        }).start();
    }

    /**
     * Runs the request on the calling thread with 2000 ms timeouts and applies the same fallback
     * rules as getOnlineParams. An empty response falls through to the stored preference at the
     * end.
     */
    String getOnlineParamsSync(String key, String defValue) {
        String postValue = this.buildCommonParams();
        postValue += "&p_key=" + key;
        String responseString = this.httpClient.requestWithTimeout(AppConfig.onlineParamsUrl, postValue, 2000, 2000);
        String status = "";
        if (responseString == null || responseString.trim().equals("")) {
            status = responseString;
        } else {
            status = this.optJsonValue(responseString, "status");
            if (status == null) {
                status = responseString;
                return NetworkUtils.getStringPreference(this.context, key, defValue);
            } else if (!status.equals("1")) {
                return NetworkUtils.getStringPreference(this.context, key, defValue);
            }

            String value = this.getJsonValue(responseString, "p_value");
            if (value == null || value.trim().equals("")) {
                return NetworkUtils.getStringPreference(this.context, key, defValue);
            }

            NetworkUtils.setStringPreference(this.context, key, value);
            return value;
        }
        return NetworkUtils.getStringPreference(this.context, key, defValue);
    }



    /**
     * Sends the encoded app metadata as the request body, with the common parameters beside it.
     * Only a status of "1" records the "ism" preference as "true". Every other result is ignored.
     */
    void reportMetaData() {
        new Thread(new Runnable() {
            public void run() {
                String postValue = ApiClient.this.buildCommonParams();
                String postMetaData = "c=" + URLEncoder.encode(ApiClient.this.getAppMetaData(ApiClient.this.context));
                String responseString = ApiClient.this.httpClient.post(AppConfig.metaDataUrl, postValue, postMetaData);
                String status = "";
                if (responseString == null || responseString.trim().equals("")) {
                    status = responseString;
                } else {
                    status = ApiClient.this.optJsonValue(responseString, "status");
                    if (status == null) {
                        status = responseString;
                        return;
                    } else if (!status.equals("1")) {
                        return;
                    }
                    SecurityUtil.savePreference(ApiClient.this.context, "ism", "true");
                }
            }

        }).start();
    }

    /**
     * After a status of "1", every occurrence of data is removed from the stored id string. For
     * example, a stored "a1,b2," with data "a1," becomes "b2,". data goes into the body as given,
     * without encoding.
     */
    void removeDownedAdIds(final String data) {
        new Thread(new Runnable() {
            public void run() {
                String postValue = ApiClient.this.buildCommonParams();
                String postData = "c=" + data;
                String responseString = ApiClient.this.httpClient.post(AppConfig.downedAdIdsUrl, postValue, postData);
                String status = "";
                if (responseString == null || responseString.trim().equals("")) {
                    status = responseString;
                } else {
                    status = ApiClient.this.optJsonValue(responseString, "status");
                    if (status == null) {
                        status = responseString;
                        return;
                    } else if (!status.equals("1")) {
                        return;
                    }
                    String downed_ad_ids = SecurityUtil.getPreference(ApiClient.this.context, "downed_ad_ids_key");
                    downed_ad_ids = downed_ad_ids.replace(data, "");
                    SecurityUtil.savePreference(ApiClient.this.context, "downed_ad_ids_key", downed_ad_ids);
                }
            }

        }).start();
    }

    /**
     * Always returns an encoded JSON string. It holds the manifest meta-data entries, or
     * {"meta":"meta is null"} when there are none, or an "exception" entry when the lookup fails.
     */
    String getAppMetaData(Context con) {
        PackageManager pm = con.getPackageManager();
        ApplicationInfo ai;
        JSONObject json;
        try {
            ai = pm.getApplicationInfo(con.getPackageName(), PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) {
                json = new JSONObject();
                json.put("meta", "meta is null");
            } else {
                Set<String> keys = ai.metaData.keySet();
                json = new JSONObject();
                for (String key : keys) {
                    json.put(key, ai.metaData.get(key));
                }
            }
        } catch (Exception e) {
            json = new JSONObject();
            try {
                json.put("exception", e.toString());
            } catch (JSONException ex) {
            }
        }
        return SecurityUtil.encode(json.toString());
    }
    
    //异步线程接收服务器数据并更新内容
  	private final Handler handler = new Handler();
  	private GiveMoneyListener giveMoneyListener;
  	private GetTotalMoneyListener getTotalMoneyListener;
  	private SpendMoneyListener spendMoneyListener;
  	private GetADAcountListener adAccountListener;
  	private long lastAmount = -1;
  	private long adAccountAmount = 0;
  	private String currencyName = "";
  	/**
  	 * Shared by all worker threads. It holds the last status value, or the raw response when the
  	 * response was empty, and the failure callbacks pass it on.
  	 */
  	private String statusMessage = "";
  	
  	/**
  	 * Also writes the static Dianle.lastTotalMoney, so the latest balance is visible outside this
  	 * instance.
  	 */
  	private void updateMoney(long amount, String currencyName) {
  		Dianle.lastTotalMoney = amount;
        this.currencyName = currencyName;
        this.lastAmount = amount;
    }
  	
  	
  	/**
  	 * Leaves currencyName as set by the last balance query.
  	 */
  	private void updateMoney(long amount) {
  		Dianle.lastTotalMoney = amount;
  		this.lastAmount = amount;
    }
  	
    /**
     * These tasks read the shared fields when they run, not when they are posted. Each one uses
     * whatever the most recent request on any thread wrote.
     */
    private final Runnable giveMoneyFailedTask = new Runnable() {
		@Override
		public void run() {
			giveMoneyListener.giveMoneyFailed(statusMessage);
		}
	};
	
	private final Runnable giveMoneySuccessTask = new Runnable() {
		@Override
		public void run() {
			giveMoneyListener.giveMoneySuccess(lastAmount);
		}
	};
	
	private final Runnable spendMoneyFailedTask = new Runnable() {
		@Override
		public void run() {
			spendMoneyListener.spendMoneyFailed(statusMessage);
		}
	};

	private final Runnable spendMoneySuccessTask = new Runnable() {
		@Override
		public void run() {
			spendMoneyListener.spendMoneySuccess(lastAmount);
		}
	};
	
	private final Runnable getTotalMoneyFailedTask = new Runnable() {
		@Override
		public void run() {
			getTotalMoneyListener.getTotalMoneyFailed(statusMessage);
		}
	};

    private final Runnable getTotalMoneySuccessTask = new Runnable() {
		@Override
		public void run() {
			getTotalMoneyListener.getTotalMoneySuccessed(currencyName,lastAmount);
		}
	};
	
	private final Runnable getAdAccountFailedTask = new Runnable() {
		@Override
		public void run() {
			adAccountListener.getADAcountFailed(statusMessage);
		}
	};

    private final Runnable getAdAccountSuccessTask = new Runnable() {
		@Override
		public void run() {
			adAccountListener.getADAcountSuccessed(currencyName,adAccountAmount);
		}
	};
	
	/**
	 * The network value is appended on each call, so a change in connectivity shows up without
	 * rebuilding baseParams.
	 */
	String buildCommonParams(){
		String params=baseParams;
		params+="&net="+NetworkUtils.getNetworkInfo(context);
		return params;
	}
	
	/**
	 * The telephony service is queried only while the cache is empty and READ_PHONE_STATE is
	 * granted. A null subscriber id is stored as "", so the lookup is retried on the next call.
	 */
	static String getImsi(Context context){
		if(imsi==null||"".equals(imsi)){
			if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if(tm!=null)imsi=tm.getSubscriberId();
				if(imsi==null)imsi="";
			}
		}
		return imsi;
	}
}
