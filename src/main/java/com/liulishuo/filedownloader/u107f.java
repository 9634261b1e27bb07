package com.liulishuo.filedownloader;

import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.util.FileDownloadExecutors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs task starters on a shared pool of three threads.
 */
class u107f {

    private final u1b89_2 യ = new u1b89_2();

    /**
     * The holder class is initialized on the first call to യ(), which makes creation lazy and
     * thread-safe without locking.
     */
    private static class ud2f_2 {
        private static final u107f യ = new u107f();

        static {
            // This runs once, after the instance field is set, and before the first യ() call
            // returns.
            MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        }
    }

    public static u107f യ() {
        return ud2f_2.യ;
    }

    synchronized void യ(ITaskHunter.IStarter task) {
        യ.യ(task);
    }

    private static class u1b89_2 {
        private ThreadPoolExecutor യ;
        private LinkedBlockingQueue<Runnable> ᮉ;

        u1b89_2() {
            യ();
        }

        public void യ(ITaskHunter.IStarter task) {
            യ.execute(new u1e17_2(task));
        }

        private void യ() {
            // The queue has no capacity bound, so tasks beyond the three workers wait instead of
            // being rejected.
            this.ᮉ = new LinkedBlockingQueue<>();
            this.യ = FileDownloadExecutors.newDefaultThreadPool(3, ᮉ,
                    "LauncherTask");
        }
    }

    private static class u1e17_2 implements Runnable {
        private final ITaskHunter.IStarter യ;
        private boolean ᮉ;

        u1e17_2(ITaskHunter.IStarter task) {
            this.യ = task;
            ᮉ = false;
        }

        @Override
        public void run() {
            if (ᮉ) {
                return;
            }
            യ.start();
        }

        // Also equal to the wrapped task itself
        @Override
        public boolean equals(Object obj) {
            // The wrapped task is matched by identity only, and hashCode is not overridden to
            // match.
            return super.equals(obj) || obj == യ;
        }
    }
}
