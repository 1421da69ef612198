/*
 * Keeps one lazily built thread pool that the request classes in this package share; it is created
 * on the first request and dropped by shutdown, so the next request builds a fresh one. Pool
 * threads come from a nested factory that numbers and names them and logs any exception that
 * escapes a raw Runnable.
 */
package com.cybetra.sdk.rest;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorServiceManager {
    /**
     * This is null until the first getExecutorService call and null again after shutdown. Both
     * static methods are synchronized on the class, so reads and writes of this field go through
     * the same lock.
     */
    private static ExecutorService executor;

    public static synchronized ExecutorService getExecutorService() {
        if (executor == null) {
            synchronized (ExecutorServiceManager.class) {
                if (executor == null || executor.isShutdown()) {
                    Log.d("ExecutorServiceManager", "Initializing ExecutorService");
                    // There are 5 core threads. Up to 100 waiting tasks queue before the pool
                    // grows toward 10 threads, and extra threads idle for 60 seconds are
                    // reclaimed. With 10 busy threads and 100 queued tasks, a further submit is
                    // rejected with RejectedExecutionException by the default policy.
                    executor = new ThreadPoolExecutor(
                            5,
                            10,
                            60L,
                            TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(100),
                            new NamedThreadFactory("AppThreadPool")
                    );
                }
            }
        }
        return executor;
    }

    public static synchronized void shutdown() {
        if (executor != null && !executor.isShutdown()) {
            Log.d("ExecutorServiceManager", "Shutting down ExecutorService");
            // Tasks already queued still run, but no new ones are accepted. Setting the field to
            // null makes the next getExecutorService call build a new pool.
            executor.shutdown();
            executor = null;
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String threadNamePrefix;
        /**
         * The count starts at 1, so threads are named AppThreadPool-1, AppThreadPool-2 and so on.
         * The atomic counter keeps the numbers unique when threads are created concurrently.
         */
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        NamedThreadFactory(String threadNamePrefix) {
            this.threadNamePrefix = threadNamePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName(threadNamePrefix + "-" + threadCounter.getAndIncrement());
            thread.setDaemon(false);
            // Tasks passed through submit are wrapped in a Future that captures their exceptions,
            // so this handler only logs errors that escape outside such a wrapper.
            thread.setUncaughtExceptionHandler((t, e) -> Log.e("ExecutorServiceManager", "Unhandled exception in thread: " + t.getName(), e));
            return thread;
        }
    }
}
