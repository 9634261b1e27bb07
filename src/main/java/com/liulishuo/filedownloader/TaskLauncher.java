package com.liulishuo.filedownloader;

import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.util.FileDownloadExecutors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs task starters on a shared pool of three threads.
 */
class TaskLauncher {

    private final LaunchTaskPool launchTaskPool = new LaunchTaskPool();

    /**
     * The holder class is initialized on the first call to getImpl(), which makes creation lazy and
     * thread-safe without locking.
     */
    private static class HolderClass {
        private static final TaskLauncher INSTANCE = new TaskLauncher();

        static {
            // This runs once, after the instance field is set, and before the first getImpl() call
            // returns.
            MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        }
    }

    public static TaskLauncher getImpl() {
        return HolderClass.INSTANCE;
    }

    synchronized void launch(ITaskHunter.IStarter task) {
        launchTaskPool.asyncExecute(task);
    }

    private static class LaunchTaskPool {
        private ThreadPoolExecutor pool;
        private LinkedBlockingQueue<Runnable> workQueue;

        LaunchTaskPool() {
            init();
        }

        public void asyncExecute(ITaskHunter.IStarter task) {
            pool.execute(new LaunchTaskRunnable(task));
        }

        private void init() {
            // The queue has no capacity bound, so tasks beyond the three workers wait instead of
            // being rejected.
            this.workQueue = new LinkedBlockingQueue<>();
            this.pool = FileDownloadExecutors.newDefaultThreadPool(3, workQueue,
                    "LauncherTask");
        }
    }

    private static class LaunchTaskRunnable implements Runnable {
        private final ITaskHunter.IStarter taskStarter;
        private boolean expired;

        LaunchTaskRunnable(ITaskHunter.IStarter task) {
            this.taskStarter = task;
            expired = false;
        }

        @Override
        public void run() {
            if (expired) {
                return;
            }
            taskStarter.start();
        }

        // Also equal to the wrapped task itself
        @Override
        public boolean equals(Object obj) {
            // The wrapped task is matched by identity only, and hashCode is not overridden to
            // match.
            return super.equals(obj) || obj == taskStarter;
        }
    }
}
