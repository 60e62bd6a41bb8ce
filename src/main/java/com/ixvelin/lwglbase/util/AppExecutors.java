package com.ixvelin.lwglbase.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background threads shared by the plug-in.
 */
public class AppExecutors {
    private static final AppExecutors INSTANCE = new AppExecutors();
    private final Executor diskIO = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    /**
     * One thread for file work and face feature extraction, run in order.
     */
    public Executor diskIO() {
        return diskIO;
    }
}
