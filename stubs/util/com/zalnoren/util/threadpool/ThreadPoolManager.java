/*
 * Stand-in for the thread pool service of the maker's util library (com.zalnoren.util), which is
 * not served. Tasks run on the threads of a cached pool, named after the task while they run.
 */
package com.zalnoren.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {

    private final ExecutorService pool = Executors.newCachedThreadPool();

    public void execute(final Runnable task, final String name) {
        pool.execute(new Runnable() {
            public void run() {
                Thread thread = Thread.currentThread();
                String old = thread.getName();
                thread.setName(name);
                try {
                    task.run();
                } finally {
                    thread.setName(old);
                }
            }
        });
    }

    void shutdown() {
        pool.shutdown();
    }
}
