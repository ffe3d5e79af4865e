/*
 * Abstract base that keeps engine parameters in one JSON object, where setCoreType writes the
 * coreType key; toString prints whatever toJson returns, so a subclass that overrides toJson also
 * changes toString.
 */
package com.quavador.params;

import com.quavador.AIEngineUtils;

import org.json.JSONObject;

/**
 * AIEngine引擎参数抽象基类，用于管理所有引擎参数, 包括引擎类型和引擎启动、识别过程参数.
 *
 */
public abstract class CoreParams {
    /**
     * 引擎参数json对象
     */
    private JSONObject json = new JSONObject();

    /**
     * 设置引擎（capkey）类型
     *
     * @param coreType 引擎类型
     */
    protected final void setCoreType(String coreType) {
        AIEngineUtils.putJsonValue(json, "coreType", coreType);
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
