/*
 * Abstract base that lets callers obtain a SpeechEngine without naming its implementing class.
 */
package com.quavador.synth;

/**
 * 抽象类，合成引擎工厂<br>
 */
public abstract class EngineFactory {
    public EngineFactory() {

    }

    public abstract SpeechEngine createEngine();
}
