/*
 * Bin section named cn.gram that adds no keys beyond the base resource path.
 */
package com.quavador.engineconfig;

public final class GramBinConfig extends BaseBinConfig {

    public GramBinConfig() {
        setBinName("cn.gram");
    }

}
