/*
 * Plain holder for a DSM API reply: success flag, key, code, data, and error details.
 */
package com.miterio.nas.synology;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynologyResponse {
    public boolean success;
    public String key;
    public String code;
    public JSONObject data;
    public JSONObject error;
    public JSONArray errors;
}
