package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * Callbacks of AILocalGrammarEngine.
 */
public interface AILocalGrammarListener {

    public void onInit(int status);

    public void onError(AIError error);

    /**
     * @param path the compiled grammar file
     */
    public void onUpdateCompleted(String recordId, String path);
}
