package com.zalsalin.voice.devicemanagement.utils;

/**
 * Named tasks for executors.
 */
public final class Task {

    private Task() {
    }

    /**
     * Wraps body in a Runnable called name: the thread that runs it carries that name while it runs,
     * and toString returns it.
     */
    public static Runnable create(String name, Runnable body) {
        return new Runnable() {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                String threadName = thread.getName();
                // The thread carries the task name only for the run, so thread dumps and logs show
                // it.
                thread.setName(name);
                try {
                    body.run();
                } finally {
                    // Restored in finally, so a pooled thread gets its name back even when body
                    // throws.
                    thread.setName(threadName);
                }
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
