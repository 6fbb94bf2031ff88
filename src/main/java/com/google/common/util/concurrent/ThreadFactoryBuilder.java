package com.google.common.util.concurrent;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class ThreadFactoryBuilder {
    public Boolean daemon = null;
    public String nameFormat = null;
    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
    public Integer priority = null;
    public ThreadFactory backingThreadFactory = null;

    public static String format(String format, Object[] args) {
        return formatRoot(format, args);
    }

    /**
     * Settings are copied into locals now, so setter calls after build() never change a factory
     * already built.
     */
    public static ThreadFactory buildThreadFactory(final ThreadFactoryBuilder threadFactoryBuilder) {
        final String nameFormat = threadFactoryBuilder.nameFormat;
        final Boolean daemon = threadFactoryBuilder.daemon;
        final Integer priority = threadFactoryBuilder.priority;
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = threadFactoryBuilder.uncaughtExceptionHandler;
        final ThreadFactory threadFactory = threadFactoryBuilder.backingThreadFactory;
        // With no backing factory, threads start from Executors.defaultThreadFactory() and keep
        // whatever that factory set.
        final ThreadFactory defaultThreadFactory = threadFactory == null ? Executors.defaultThreadFactory() : threadFactory;
        // One counter per built factory, created only when a name format is set. With "worker-%d"
        // the threads are named worker-0, worker-1, worker-2 and so on.
        final AtomicLong atomicLong = nameFormat != null ? new AtomicLong(0L) : null;
        return new ThreadFactory() {
            @Override // java.util.concurrent.ThreadFactory
            public Thread newThread(Runnable runnable) {
                Thread thread = defaultThreadFactory.newThread(runnable);
                if (nameFormat != null) {
                    Objects.requireNonNull(atomicLong);
                    // getAndIncrement keeps the numbers unique when threads are created
                    // concurrently.
                    thread.setName(ThreadFactoryBuilder.format(nameFormat, new Object[]{Long.valueOf(atomicLong.getAndIncrement())}));
                }
                // A setting left null leaves the backing factory's value on the thread untouched.
                if (daemon != null) {
                    thread.setDaemon(daemon.booleanValue());
                }
                if (priority != null) {
                    thread.setPriority(priority.intValue());
                }
                if (uncaughtExceptionHandler != null) {
                    thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
                }
                return thread;
            }
        };
    }

    /**
     * Locale.ROOT keeps the digits and formatting the same whatever the default locale.
     */
    public static String formatRoot(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    public ThreadFactory build() {
        return buildThreadFactory(this);
    }

    public ThreadFactoryBuilder setDaemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    public ThreadFactoryBuilder setNameFormat(String nameFormat) {
        // Formats once with the sample argument 0, so a bad pattern throws here, while
        // configuring, and not on the first newThread.
        formatRoot(nameFormat, 0);
        this.nameFormat = nameFormat;
        return this;
    }
}
