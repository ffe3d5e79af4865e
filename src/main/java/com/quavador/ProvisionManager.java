package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Util;

import java.io.File;

public final class ProvisionManager {
    
    private String fileName = "provision.file";

    /**
     * @Description: 同步拷贝证书
     */
    public final synchronized int prepare(Context context) {
        // An empty name falls back to the default, so a copy always targets a named file. Calls on
        // one instance are serialised.
        if (TextUtils.isEmpty(fileName)) {
            fileName = "provision.file";
        }
        return Util.copyResource(context, fileName);
    }

    ProvisionManager() {
    }

    /**
     * Only builds the path; it does not check that prepare has run.
     */
    public final String getProvisionPath(Context context) {
        return Util.getResourceDir(context) + File.separator + fileName;
    }
}
