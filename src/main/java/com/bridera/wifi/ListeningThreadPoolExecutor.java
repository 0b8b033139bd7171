package com.bridera.wifi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This ThreadPoolExecutor reports each task's start and end to one listener. The calls are made on
 * the worker thread running the task.
 */
public class ListeningThreadPoolExecutor extends ThreadPoolExecutor {
    public interface TaskListener {
        public void onTaskStarted(Thread thread, Runnable task);

        public void onTaskFinished(Runnable task, Throwable e);
    }

    static class NamedThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NamedThreadFactory() {
            group = new ThreadGroup("tr-launcher");
            // poolNumber is shared by all factories, so each pool gets a distinct prefix, and
            // threadNumber counts threads within that pool.
            namePrefix = "acme thread pool-" + poolNumber.getAndIncrement()
                    + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // New threads inherit daemon status and priority from the creating thread, so both are
            // reset. A stack size of 0 leaves the default.
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    private TaskListener listener = null;

    public ListeningThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
            long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                new NamedThreadFactory(), handler);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute(Runnable command) {
        try {
            // Only InternalError is swallowed, so the caller sees no error for it. Other
            // throwables still propagate.
            super.execute(command);
        } catch (InternalError e) {
            // ignore this exception
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // The listener is assigned after construction and may be null, so every call is guarded.
        if (this.listener != null) {
            this.listener.onTaskStarted(t, r);
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // t is null when the task completed normally.
        if (this.listener != null) {
            this.listener.onTaskFinished(r, t);
        }
    }
}
