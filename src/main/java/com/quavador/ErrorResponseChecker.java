/*
 * Decides whether a server response string reports an error by parsing it as JSON and looking for
 * error keys at the top level or inside a "result" object; empty, null or unparsable input counts
 * as no error.
 */
package com.quavador;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 错误检查
 *
 * @hide 不公开
 */
public final class ErrorResponseChecker {

    /**
     * 判断是否错误
     *
     * @param str 返回字符串
     * @return 是否错误
     */
    public static boolean isErrorResult(String str) {
        boolean isError = false;

        if (TextUtils.isEmpty(str)) {
            return isError;
        }

        // Lowercasing the whole text with a fixed English locale makes key matching
        // case-insensitive, e.g. {"ErrId":3} becomes {"errid":3} and is reported as an error.
        String lowerCaseStr = str.toLowerCase(Locale.ENGLISH);

        try {
            if (!TextUtils.isEmpty(lowerCaseStr)) {
                JSONObject jo = new JSONObject(lowerCaseStr);

                if (jo.has("errid") || jo.has("error")) {
                    isError = true;
                } else {
                    JSONObject result = jo.optJSONObject("result");

                    // Inside "result" the accepted keys are "errid" and "errorid", not "error"; a
                    // "result" that is not an object is ignored.
                    if (result != null && (result.has("errid") || result.has("errorid"))) {
                        isError = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isError;
    }
}
