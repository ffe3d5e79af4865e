/*
 * Wraps an unbounded LinkedBlockingQueue, so producers add Message2 objects and a consumer blocks
 * in dequeue until one arrives.
 */
package com.quavador.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息队列
 */
public final class MessageQueue {

    private LinkedBlockingQueue<Message2> queue = new LinkedBlockingQueue<Message2>();

    public final void enqueue(Message2 msg) {
        try {
            queue.put(msg);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final Message2 dequeue() {
        Message2 msg = null;
        try {
            // If the waiting thread is interrupted, null is returned, so callers must handle a
            // null message.
            msg = queue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public final void clear() {
        queue.clear();
    }

}
