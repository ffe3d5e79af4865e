/*
 * Describes the cn.dlgres bin section; setResDirPath stores the resource directory in params for
 * toJson to wrap.
 */
package com.quavador.engineconfig;

import com.quavador.JsonUtil;

public final class DlgResBinConfig extends BaseBinConfig {

    public DlgResBinConfig() {
        setBinName("cn.dlgres");
    }

    public final void setResDirPath(String resDirPath) {
        JsonUtil.put(params, "resDirPath", resDirPath);
    }

}
