/*
 * Concrete factory whose createEngine builds a new LocalSpeechEngine on every call.
 */
package com.quavador.synth;

/**
 * 具体类，创建 LocalSpeechEngine 的合成工厂<br>
 */
public final class DefaultEngineFactory extends EngineFactory {
    @Override
    public final SpeechEngine createEngine() {
        return new LocalSpeechEngine();
    }
}
