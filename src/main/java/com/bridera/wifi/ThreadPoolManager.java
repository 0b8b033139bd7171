package com.bridera.wifi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 支持优先级的线程池，共享的线程处理队列安全
 */
public class ThreadPoolManager implements ListeningThreadPoolExecutor.TaskListener {
	private static ThreadPoolManager instance;
	private static final int MSG_EXECUTE_TASK = 1;
	private static long lastPauseTime = 0;
	
	/**
	 * Unbounded despite the initial capacity of 5. Tasks waiting here are ordered by
	 * PriorityTask.compareTo, highest priority at the head.
	 */
	protected PriorityBlockingQueue<Runnable> taskQueue;
	/**
	 * All maps are keyed by the caller's Runnable and guarded by the executor monitor. Adding the
	 * same Runnable again replaces its earlier entry.
	 */
	protected HashMap<Runnable, Thread> runningThreads;
	protected HashMap<Runnable, PriorityTask> allTasks; // 存放尚未提交给线程池的任务
	protected HashMap<Runnable, PriorityTask> waitingTasks; // 存放未执行的等在队列中的任务
	protected HashMap<Runnable, PriorityTask> runningTasks; // 存放正在执行的任务

	protected ListeningThreadPoolExecutor executor = null; // 线程池对象
	private volatile boolean paused = false; //线程状态
    /**
     * Messages are handled on the main looper, so executeNextTask never runs concurrently with
     * itself. The maps still need the lock because worker threads update them.
     */
    private Handler handler  = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_EXECUTE_TASK:
                // Dropping queued duplicates collapses many addTask calls into one pass.
                // executeNextTask re-posts while work remains.
                removeMessages(msg.what);
                WifiLog.debug("ThreadPoolManager","handle MSG_EXECUTE_TASK");
                if(isPaused()) {
                	 WifiLog.debug("ThreadPoolManager", "is pause");
                	 long curTime = System.currentTimeMillis();
                	 // While paused, the check repeats every 3 seconds. It wakes the manager once
                	 // more than 30 seconds separate now from lastPauseTime.
                	 if (Math.abs(lastPauseTime - curTime) > 30000) {
                		 wakeUp();
                	 }
                	 sendEmptyMessageDelayed(MSG_EXECUTE_TASK, 3000);
                }else {
                	executeNextTask();
                }
                break;
            default:
                break;
            }
        }
    };

	public ThreadPoolManager() {
		taskQueue = new PriorityBlockingQueue<Runnable>(5);
		allTasks = new HashMap<Runnable, PriorityTask>();
		waitingTasks = new HashMap<Runnable, PriorityTask>();
		runningTasks = new HashMap<Runnable, PriorityTask>();
		runningThreads = new HashMap<Runnable, Thread>();
		// This must be computed before the executor is built, because the maximum is basePoolSize
		// + 2. With 4 processors that is 10 + 2 = 12.
		basePoolSize = calculatePoolSize();

        // The core size starts at 0 and expandCorePoolSize raises it before the first submission.
        // The queue is unbounded, so no threads are added beyond the core size, apart from one
        // while it is 0. The core size, not the maximum, therefore bounds concurrency.
        executor = new ListeningThreadPoolExecutor(0, basePoolSize + 2, 3L, TimeUnit.SECONDS, taskQueue,
        		new ThreadPoolExecutor.CallerRunsPolicy());
        executor.setListener(this);
	}

	public static synchronized ThreadPoolManager getInstance() {
		if (instance == null) {
			instance = new ThreadPoolManager();
		}
		return instance;
	}
	
	private int basePoolSize;

    private int calculatePoolSize() {
        int cores = Runtime.getRuntime().availableProcessors();
        // For example, 4 processors give 4 * 2 + 2 = 10.
        return cores * 2 + 2;
    }

	/**
	 * 每个任务开始执行前会进入此回调
	 */
	@Override
	public void onTaskStarted(Thread thread, Runnable runnable) {
		// The runnable here is the PriorityTask passed to execute. PriorityTask does not override
		// equals, so matching is by identity, and the entry keeps its caller key when moved. A
		// task not found in waitingTasks is not recorded as running.
		synchronized (executor) {
			// 将任务从等待队列移动到执行队列
			Runnable callerKey = null;
			PriorityTask task = null;
			Iterator<Runnable> iter1 = waitingTasks.keySet().iterator();
			while (iter1.hasNext()) {
				callerKey = iter1.next();
				PriorityTask task2 = waitingTasks.get(callerKey);
				if (task2 != null && task2.equals(runnable)) {
					task = waitingTasks.remove(callerKey);
					break;
				}
			}
			if (task != null) {
				runningTasks.put(callerKey, task);
				runningThreads.put(callerKey, thread);
			}
		}
	}

	/**
	 * 每个任务执行完毕后会进入此回调，然后判断当前线程池是否只有一个活动线程，且队列为空，此时减少核心线程数
	 */
	@Override
	public void onTaskFinished(Runnable runnable, Throwable e) {
		synchronized (executor) {
            Runnable callerKey = null;
            //从执行队列中移除
            Iterator<Runnable> iter1 = runningTasks.keySet().iterator();
            while (iter1.hasNext()) {
                callerKey = iter1.next();
                PriorityTask task2 = runningTasks.get(callerKey);
                if (task2 != null && task2.equals(runnable)) {
                    runningTasks.remove(callerKey);
                    runningThreads.remove(callerKey);
                    break;
                }
            }

            // afterExecute runs before the worker is released, so the calling thread still counts
            // as active. A value of 1 means no other task is running.
            int active = executor.getActiveCount();
            int queueSize = executor.getQueue().size();
            int corePool = executor.getCorePoolSize();
            WifiLog.debug("ThreadPoolManager", "Pi Thread Pool - active:" + active
                    + ", queue:" + queueSize + ", core" + corePool);
            // Shrinking the core to 1 lets surplus idle threads end. The next expandCorePoolSize
            // restores basePoolSize.
            if (active == 1 && queueSize == 0 && corePool > 1) { // 只剩下1个活动线程
                basePoolSize = calculatePoolSize();
                executor.setCorePoolSize(1); // 将核心线程数减少为1个
                executor.setMaximumPoolSize(basePoolSize + 2);
                WifiLog.debug("ThreadPoolManager", "set core pool size(0) = "
                        + executor.getCorePoolSize());
            }
        }
	}



	/**
	 * 添加默认优先级(0)的任务
	 * 
	 * @param runnable
	 *            任务对象
	 * @param tag
	 *            任务标签，用于日志
	 */
	public void addTask(Runnable runnable, String tag) {
		addTask(runnable, 0,tag);
	}
	/**
	 * 添加优先级任务
	 * 
	 * @param priority
	 *            该值越大表示优先级越高
	 */
	public void addTask(Runnable runnable, int priority,String tag) {
		// runnable must not be null, because this log line dereferences it.
		WifiLog.debug("ThreadPoolManager","PiRunnable addTask , tag : "+tag+" ,taskclassName : "+runnable.getClass().getName());
        PriorityTask task = new PriorityTask(runnable, priority,tag);
        synchronized (executor) {
            // A task stays in allTasks until the handler submits it, and in waitingTasks until a
            // worker starts it.
            allTasks.put(runnable, task);
            waitingTasks.put(runnable, task);           
            WifiLog.debug("ThreadPoolManager", "add task, adding:" + allTasks.size()
                             + ", waiting:" + waitingTasks.size());

            // The task is posted rather than executed directly, so submission always happens on
            // the main thread.
            handler.sendEmptyMessage(MSG_EXECUTE_TASK);
        }
        WifiLog.debug("ThreadPoolManager", "PiRunnable add success , tag : "+tag);
	}

	/**
	 * 执行下一个任务
	 */
	private void executeNextTask() {
		synchronized (executor) {
			if (!allTasks.isEmpty()) {
                WifiLog.debug("ThreadPoolManager", "excute task, adding:" + allTasks.size());
                Runnable runnable = null;
                // HashMap order, not priority, decides which pending task is submitted next.
                // Priority only orders tasks already queued in the executor.
                Iterator<Runnable> iter = allTasks.keySet().iterator();
                //获取一个任务
                if (iter.hasNext()) {
                    runnable = iter.next();
                }
                if (runnable != null) {
                    PriorityTask task = allTasks.remove(runnable);
                    if (task != null) { // 从allTasks中删除，加入等在队列
                        // The core size is raised before execute so this task can start its own
                        // thread instead of queueing behind a running one.
                        expandCorePoolSize();
                        executor.execute(task);
                    }
                }
            }
            if (!allTasks.isEmpty()) {
                handler.sendEmptyMessage(MSG_EXECUTE_TASK);
            }
        }
	}
	
	public void wakeUp() {
		paused = false;
		WifiLog.debug("ThreadPoolManager", "wake up");
	}

    private boolean isPaused() {
        return paused;
    }

	/**
	 * 带优先等级的任务
	 * 
	 */
	class PriorityTask implements Comparable, Runnable {
		private Runnable task;
		private int priority;
		private String tag;

		@Override
        public int compareTo(Object another) {
			return comparePriority((PriorityTask) another);
		}

		public PriorityTask(Runnable r, int priority,String tag) {
			task = r;
			this.priority = priority;
			this.tag = tag;
		}

		@Override
		public void run() {
			if (task != null) {
			    WifiLog.debug("ThreadPoolManager", "PiRunnable start , tag : "+tag);
				task.run();
				WifiLog.debug("ThreadPoolManager", "PiRunnable end , tag : "+tag);
			}
		}

		public int comparePriority(PriorityTask another) {
			// The reversed subtraction puts higher priority first. Comparing priority 5 against 1
			// gives 1 - 5 = -4, so 5 sorts ahead. Priorities must stay in a range where the
			// difference fits in an int.
			return another.priority - this.priority;
		}
	}

	/**
	 * 动态扩大核心线程池大小
	 */
    private void expandCorePoolSize() {
        // The maximum is already basePoolSize + 2, so raising the core to basePoolSize never
        // exceeds it.
        if (executor.getCorePoolSize() < basePoolSize) {
            executor.setCorePoolSize(basePoolSize); // 新增任务时恢复核心线程数
            executor.setMaximumPoolSize(basePoolSize + 2);
            WifiLog.debug("ThreadPoolManager", "expand core pool size("
                    + basePoolSize + ") = " + executor.getCorePoolSize());
        }
    }

}
