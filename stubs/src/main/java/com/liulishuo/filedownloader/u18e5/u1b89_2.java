// Stand-in for the obfuscated FileDownloader executor factory: a fixed-size pool over the given queue, threads named by prefix.
package com.liulishuo.filedownloader.u18e5;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class u1b89_2 {

    private u1b89_2() {
    }

    public static ThreadPoolExecutor യ(int size, LinkedBlockingQueue<Runnable> queue, final String prefix) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 15L, TimeUnit.SECONDS, queue,
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable runnable) {
                        return new Thread(runnable, prefix + "-" + count.incrementAndGet());
                    }
                });
        // Idle workers end after the keep-alive, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
