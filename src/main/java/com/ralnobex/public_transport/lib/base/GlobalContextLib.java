/*
 * Keeps one process-wide instance in a static field; getBaseInstance returns null until a caller
 * sets it with setBaseInstance. Each instance holds its Android context and task cache for its
 * whole life, and builds its executor lazily on first use.
 */
package com.ralnobex.public_transport.lib.base;

import android.content.Context;

import com.ralnobex.public_transport.lib.task.TaskCommon;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.task.TaskSerialExecutor;

import java.util.concurrent.Executors;

/**
 * Process-wide context of the public-transport part: the registered base instance, the Android
 * context and the task executor that runs every task in turn on a background thread.
 */
public class GlobalContextLib implements TaskInterfaces.ITaskContext {
    private static GlobalContextLib baseInstance;

    private final Context androidContext;
    private final TaskCommon.TaskCache cache = new TaskCommon.TaskCache();
    private TaskInterfaces.ITaskExecutor taskExecutor;

    public GlobalContextLib(Context context) {
        this.androidContext = context;
    }

    public static void setBaseInstance(GlobalContextLib instance) {
        baseInstance = instance;
    }

    public static GlobalContextLib getBaseInstance() {
        return baseInstance;
    }

    @Override
    public Context getAndroidContext() {
        return androidContext;
    }

    /**
     * Synchronized so two threads asking at the same time both get the same executor; it is
     * created once, with a single-thread pool, and kept for the life of this instance.
     */
    public synchronized TaskInterfaces.ITaskExecutor getTaskExecutor() {
        if (taskExecutor == null)
            taskExecutor = new TaskSerialExecutor(this, Executors.newSingleThreadExecutor());
        return taskExecutor;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public TaskCommon.TaskCache getCache() {
        return cache;
    }
}
