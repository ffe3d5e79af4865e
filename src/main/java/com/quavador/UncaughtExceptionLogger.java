/*
 * Formats a thread's uncaught throwable as a full stack-trace string and logs it, at error level
 * when crash dumping is enabled and at warning level otherwise.
 */
package com.quavador;

import com.quavador.common.AILog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
  * @Description: 未捕获异常处理
 */
public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer, true));
        String msg = writer.getBuffer().toString();

        if (EngineConfig.DUMP_CRASH_LOG) {
            AILog.error("AIUncaughtExceptionHandler", msg);
        } else {
            AILog.warn("AIUncaughtExceptionHandler", msg);
        }
    }
}
