/*
 * Keeps a downloaded ad's fields as strings in a map. toString and fromString round-trip that map
 * through SecurityUtil's string form, and typed getters parse some of the entries. openCount,
 * downloadTime, status, retryCount and adInfo are not part of that string, so fromString leaves
 * them at their defaults.
 */
package com.fenreren;

import java.util.HashMap;

final class DownedApp {
    private HashMap<String, String> info = new HashMap<String, String>();
    int openCount = 0;
    long downloadTime = 0;
    int status;
    int retryCount = 0;
    DownloadTask adInfo;

    public String toString() {
        return SecurityUtil.mapToString(info);
    }

    static DownedApp fromString(String str) {
        DownedApp da = new DownedApp();
        da.info = SecurityUtil.stringToMap(str);
        return da;
    }

    /**
     * Stores null as "". A getter returns "" for a field set to null this way, and null only for a
     * key never set.
     */
    void putField(String key, String val) {
        if (val == null) val = "";
        info.put(key, val);
    }

    String getAdId() {
        return info.get("ad_id");
    }

    String getPackName() {
        return info.get("pack_name");
    }

    String getAdName() {
        return info.get("ad_name");
    }

    String getAdUrl() {
        return info.get("ad_url");
    }

    String getAdCurrentUrl() {
        return info.get("ad_current_url");
    }

    String getAdDown() {
        return info.get("ad_down");
    }

    String getAdInstallNotice() {
        return info.get("ad_install_notice");
    }

    String getAdEfficacyUseType() {
        return info.get("ad_efficacy_use_type");
    }

    String getAdShortcut() {
        return info.get("ad_shortcut");
    }

    String getAdOpenTime() {
        return info.get("ad_opentime");
    }

    /**
     * A missing or non-numeric value gives 0.
     */
    int getAdActiveTime() {
        String active_time = info.get("ad_active_time");
        if (active_time != null) {
            try {
                return Integer.parseInt(active_time);
            } catch (NumberFormatException nfe) {
                return 0;
            }

        } else return 0;
    }

    /**
     * Strips spaces, lowercases, and cuts at the first "m" or else "k": "12.5 MB" gives 12.5 and
     * "800K" gives 800. The unit is not converted. Text that is still not numeric after cutting
     * makes parseDouble throw.
     */
    double getAdSize() {
        String ad_size = info.get("ad_size");
        double adSize = 0;
        if (ad_size == null || ad_size.equals("")) return adSize;
        ad_size = ad_size.replace(" ", "").toLowerCase();

        if (ad_size.contains("m")) {
            ad_size = ad_size.substring(0, ad_size.indexOf("m"));
        } else if (ad_size.contains("k")) {
            ad_size = ad_size.substring(0, ad_size.indexOf("k"));
        }
        adSize = Double.parseDouble(ad_size);

        return adSize;
    }

    /**
     * A missing or non-numeric value makes parseInt throw NumberFormatException.
     */
    int getAdStartTime() {
        return Integer.parseInt(info.get("ad_starttime"));
    }
}
