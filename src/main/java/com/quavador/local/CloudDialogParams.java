/*
 * Holds the settings for the cloud dialog request, core type cn.dlg.ita. Most setters pre-format
 * their own env fragment, or set it to null to clear it. getParams joins the non-null fragments in
 * a fixed order, adds the VAD flags and uses refText to decide whether audio is sent.
 */
package com.quavador.local;

import android.text.TextUtils;

import com.quavador.JsonUtil;
import com.quavador.speech.SpeechConfig;

import org.json.JSONObject;

/**
 * 云端智能对话
 */
public final class CloudDialogParams extends SpeechConfig {
    private String refText;
    private String lbsCity;
    private String locationEnv;
    private String nbestEnv;
    private String domain;
    private String dlgDomain;
    private int vadRestartMode = 0;

    public CloudDialogParams() {
        setCoreType("cn.dlg.ita");
        setCoreName("CloudDialogParams");
    }

    /**
     * 使用文本输入智能对话时，设置指定文本内容，此时不再上传音频。
     */
    public final void setRefText(String refText) {
        this.refText = refText;
    }

    /**
     * 设置lbs定位信息
     *
     * @param province  省份
     * @param city      城市
     * @param latitude  纬度
     * @param longitude 经度
     */
    public final void setLocation(String province, String city, float latitude, float longitude) {
        // The province goes under city and the city under loc, and a null part becomes empty
        // quotes. Example: (null, "X", 1.5f, 2.0f) gives
        // city="";loc="X";latitude=1.5;longitude=2.0;.
        StringBuilder sb = new StringBuilder();
        sb.append("city=\"");
        if (province != null) {
            sb.append(province);
        }
        sb.append("\";");
        sb.append("loc=\"");
        if (city != null) {
            sb.append(city);
        }
        sb.append("\";");
        sb.append("latitude=" + latitude + ";");
        sb.append("longitude=" + longitude + ";");
        locationEnv = sb.toString();
    }

    /**
     * 多候选语义理解。参数取值在[1-10]表示多候选个数，超出范围则不设置。
     */
    public final void setNbest(int nbest) {
        // Accepts 1 to 10 and wraps the count in quotes. Any other value clears the fragment, so
        // nothing is sent.
        if (nbest > 0 && nbest <= 10) {
            this.nbestEnv = "nbest=\"" + nbest + "\";";
        } else {
            this.nbestEnv = null;
        }
    }

    /**
     * 设置语义domain
     */
    public final void setDomain(String domain) {
        // As in setDlgDomain and setLbsCity, an empty or null value clears the fragment instead of
        // sending empty quotes.
        if (!TextUtils.isEmpty(domain)) {
            this.domain = "domain=\"" + domain + "\";";
        } else {
            this.domain = null;
        }
    }

    /**
     * 设置dialog的domain
     */
    public final void setDlgDomain(String dlgDomain) {
        if (!TextUtils.isEmpty(dlgDomain)) {
            this.dlgDomain = "dlg_domain=\"" + dlgDomain + "\";";
        } else {
            this.dlgDomain = null;
        }
    }
    /**
     * 设置lbs_city值
     *
     * @param lbsCity 城市
     */
    public final void setLbsCity(String lbsCity) {
        if (!TextUtils.isEmpty(lbsCity)) {
            this.lbsCity = "lbs_city=\"" + lbsCity + "\";";
        } else {
            this.lbsCity = null;
        }
    }

    /**
     * Delegates unchanged; the override makes the setter public and final on this class.
     */
    @Override
    public final void setVersion(String version) {
        super.setVersion(version);
    }

    /**
     * 设置vad模式
     *
     * @param vadRestartMode 取值为[0,1,2]
     */
    public final void setVadRestartMode(int vadRestartMode) {
        this.vadRestartMode = vadRestartMode;
    }

    @Override
    public final JSONObject getParams() {
        // Text input turns audio off and sends refText. Otherwise audio is turned back on and any
        // refText left from an earlier call is removed from params.
        if (!TextUtils.isEmpty(refText)) {
            setIncludeAudio(false);
            JsonUtil.put(params, "refText", refText);
        } else {
            setIncludeAudio(true);
            JsonUtil.remove(params, "refText");
        }
        // Fragments are joined in this order: location, nbest, domain, dlg_domain, lbs_city, then
        // the VAD flags.
        StringBuilder sb = new StringBuilder();
        if (locationEnv != null) {
            sb.append(locationEnv);
        }
        if (nbestEnv != null) {
            sb.append(nbestEnv);
        }
        if (domain != null) {
            sb.append(domain);
        }
        if (dlgDomain != null) {
            sb.append(dlgDomain);
        }
        if (lbsCity != null) {
            sb.append(lbsCity);
        }
        // Mode 1 adds frame splitting without VAD restart, mode 2 adds both, and other values add
        // nothing.
        if (vadRestartMode != 0) {
            if (vadRestartMode == 1) {
                sb.append("use_frame_split= 1;");
                sb.append("use_vad_restart= 0;");
            } else if (vadRestartMode == 2) {
                sb.append("use_frame_split= 1;");
                sb.append("use_vad_restart= 1;");
            }
        }
        // An empty string is still written when no fragment is set, replacing any earlier env.
        JsonUtil.put(params, "env", sb.toString());
        return super.getParams();
    }
}
