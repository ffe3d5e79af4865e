package com.quavador.tts2;

public final class EmptyTask {
    /**
     * Package-private, so only classes in com.quavador.tts2 can create one.
     */
    EmptyTask() {
    }
}
