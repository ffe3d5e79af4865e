/*
 * Holds the settings for local grammar building, core type cn.gram, disabled by default. The
 * setters store the grammar source and the output path and reject empty input. getParams writes
 * both into params each time it is called.
 */
package com.quavador.local;

import android.text.TextUtils;

import com.quavador.JsonUtil;
import com.quavador.common.AILog;
import com.quavador.speech.SpeechConfig;

import org.json.JSONObject;

/**
 * 本地打包
 */
public final class LocalGrammarParams extends SpeechConfig {

    private String ebnf;
    private String outputPath;

    public LocalGrammarParams() {
        setCoreType("cn.gram");
        setSessionId("native");
        setCoreName("LocalGrammarParams");
        //默认不开启
        setEnabled(false);
    }

    /**
     * 返回生成索引文件的路径
     * @return 生成索引文件的路径
     */
    public final String getOutputPath() {
        return outputPath;
    }

    /**
     * 语法打包生成的索引文件的路径
     * @param outputPath  生成索引文件的路径
     */
    public final void setOutputPath(String outputPath) {
        // A null or empty path is logged and ignored, so the previous path stays.
        if (TextUtils.isEmpty(outputPath)) {
            AILog.error("LocalGrammarParams", "Invalid outputPath");
            return;
        }
        this.outputPath = outputPath;
    }

    /**
     * 设置原始语法文件
     * @param ebnf 原始语法文件
     */
    public final void setEbnf(String ebnf) {
        // Same rule as setOutputPath: an empty grammar is logged and the old value is kept.
        if (TextUtils.isEmpty(ebnf)) {
            AILog.error("LocalGrammarParams", "Invalid ebnf");
            return;
        }
        this.ebnf= ebnf;
    }

    @Override
    public final JSONObject getParams() {
        JsonUtil.put(params, "outputPath", outputPath);
        JsonUtil.put(params, "ebnf", ebnf);
        return super.getParams();
    }
}
