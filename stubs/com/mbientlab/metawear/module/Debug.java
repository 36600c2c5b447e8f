package com.mbientlab.metawear.module;

import bolts.Task;

/** Stand-in for the MetaWear SDK: the debug module; it records jumps to the bootloader. */
public class Debug {
    public int bootloaderJumps;

    public Task<Void> jumpToBootloaderAsync() {
        bootloaderJumps++;
        return Task.forResult(null);
    }
}
