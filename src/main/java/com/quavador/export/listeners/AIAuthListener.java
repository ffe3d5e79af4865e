/*
 * Reports whether an authorization attempt succeeded, or why it failed.
 */
package com.quavador.export.listeners;

/**
 * Outcome of AIAuthEngine.doAuth.
 */
public interface AIAuthListener {

    public void onAuthSuccess();

    public void onAuthFailed(String info);
}
