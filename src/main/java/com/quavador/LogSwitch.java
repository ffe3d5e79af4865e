package com.quavador;

/**
 * 控制开关
 *
 */
public final class LogSwitch {
    /**
     * Off by default. In this code only QuavaDor.openLog sets it to true.
     */
    public static boolean enabled = false;
}
