/*
 * Bin section named cn.dnn that adds no keys beyond the base resource path.
 */
package com.quavador.engineconfig;

public final class DnnBinConfig extends BaseBinConfig {

    public DnnBinConfig() {
        setBinName("cn.dnn");
    }
}
