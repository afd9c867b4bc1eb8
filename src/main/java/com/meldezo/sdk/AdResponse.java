/*
 * Wraps one ad server reply. The constructor copies the first value of each known header into a
 * field and writes a close time taken from the headers into the parsed JSON body. Price and close
 * time fall back to 0 when their header is missing or is not a number, and any parse failure is
 * logged. The getters expose the stored values, and hasJson tells whether a body was parsed.
 */
package com.meldezo.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AdResponse {

    private final String displayManager;
    private final String demandSource;
    private final String clickUrl;
    private final String impressionUrl;
    private final String fillUrl;
    private final String finishUrl;
    private final String errorUrl;
    private final String identifier;
    private final JSONObject json;
    /**
     * Parsed from the price header, for example "1.25" gives 1.25. A missing header or text such
     * as "abc" leaves 0.
     */
    private double price;

    AdResponse(Map<String, List<String>> headers, JSONObject json) {
        displayManager = readHeader(headers, "X-Appodeal-Displaymanager");
        demandSource = readHeader(headers, "X-Appodeal-Demand-Source");

        clickUrl = readHeader(headers, "X-Appodeal-Url-Click");
        impressionUrl = readHeader(headers, "X-Appodeal-Url-Impression");
        fillUrl = readHeader(headers, "X-Appodeal-Url-Fill");
        finishUrl = readHeader(headers, "X-Appodeal-Url-Finish");
        errorUrl = readHeader(headers, "X-Appodeal-Url-Error");

        identifier = readHeader(headers, "X-Appodeal-Identifier");

        String priceString = readHeader(headers, "X-Appodeal-Price");
        if (!TextUtils.isEmpty(priceString)) {
            try {
                price = Double.valueOf(priceString);
            } catch (NumberFormatException e) {
                price = 0;
                Log.e("MeldeZo-Response", "", e);
            }
        } else
            price = 0;

        // Stays 0 when the header is missing or is not a whole number. For example "30" gives 30,
        // while "30.5" fails Long.valueOf and leaves 0. Whenever a body exists, "close_time" is
        // therefore always written as a number.
        long closeTime = 0;
        String closeTimeString = readHeader(headers, "X-Appodeal-Close-Time");
        if (!TextUtils.isEmpty(closeTimeString)) {
            try {
                closeTime = Long.valueOf(closeTimeString);
            } catch (NumberFormatException e) {
                Log.e("MeldeZo-Response", "", e);
            }
        }

        // The passed object is changed in place, so any other reference to it also sees the added
        // "close_time" key.
        this.json = json;
        if (this.json != null) {
            try {
                this.json.put("close_time", closeTime);
            } catch (JSONException e) {
                Log.e("MeldeZo-Response", "", e);
            }
        }
    }

    /**
     * The key is looked up exactly as given. The method returns the first value in the list, or
     * null when the key is absent or its list is null or empty.
     */
    private String readHeader(Map<String, List<String>> headers, String key) {
        if (headers.containsKey(key)) {
            List<String> value = headers.get(key);
            if (value != null && value.size() > 0) {
                return value.get(0);
            }
        }

        return null;
    }

    /**
     * False when the request task could not read or parse the body; the header values are still
     * filled in that case.
     */
    boolean hasJson() {
        return json != null;
    }

    String getDisplayManager() {
        return displayManager;
    }

    String getDemandSource() {
        return demandSource;
    }

    double getPrice() {
        return price;
    }

    String getClickUrl() {
        return clickUrl;
    }

    String getImpressionUrl() {
        return impressionUrl;
    }

    String getFillUrl() {
        return fillUrl;
    }

    String getFinishUrl() {
        return finishUrl;
    }

    String getErrorUrl() {
        return errorUrl;
    }

    public String getIdentifier() {
        return identifier;
    }

    JSONObject getJson() {
        return json;
    }

}
