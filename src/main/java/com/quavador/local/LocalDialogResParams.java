/*
 * Holds the local dialog resource settings for core type cn.dlgres, disabled by default. The
 * address book is stored by its setter and written into params by getParams.
 */
package com.quavador.local;

import com.quavador.JsonUtil;
import com.quavador.common.AILog;
import com.quavador.speech.SpeechConfig;

import org.json.JSONObject;

/**
 * 本地对话资源
 */
public final class LocalDialogResParams extends SpeechConfig {
    private JSONObject addressBook;

    public LocalDialogResParams() {
        setCoreType("cn.dlgres");
        setSessionId("native");
        setCoreName("LocalDialogResParams");
        //默认不开启
        setEnabled(false);
    }

    /**
     * 联系人信息
     */
    public final void setAddressBook(JSONObject addressBook) {
        // A null address book is logged and ignored, so the previous value stays.
        if (addressBook == null) {
            AILog.error("LocalDialogResParams", "Invalid addressBook Json");
            return;
        }
        this.addressBook = addressBook;
    }


    @Override
    public final JSONObject getParams() {
        JsonUtil.put(params, "addressBook", addressBook);
        return super.getParams();
    }
}
