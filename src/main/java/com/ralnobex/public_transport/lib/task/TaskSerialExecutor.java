/*
 * Runs submitted tasks strictly one at a time: the head of the queue is the task that is running
 * or about to run, and current records which task was last handed to the underlying executor. Each
 * task runs its param on the executor's thread, then posts its result to the main-thread handler,
 * which removes the head, calls the result listener and starts the next task. Cancelling removes a
 * task from the queue, so a running task that is no longer the head has its progress and result
 * dropped. The synchronized methods share this object's lock, which guards queue and current
 * together.
 */
package com.ralnobex.public_transport.lib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskSerialExecutor implements TaskInterfaces.ITaskExecutor {
    /**
     * The run body is supplied by the anonymous subclass created in execute.
     */
    abstract class Task implements TaskInterfaces.ITask, Runnable {
        private final Bundle arguments;
        private boolean canceled;
        private Bundle extras;
        private final String name;
        private final boolean persistent;
        private final TaskInterfaces.ITaskParam param;
        private final TaskInterfaces.ITaskProgressListener progressListener;
        private final TaskInterfaces.ITaskResultListener resultListener;

        public Task(String name, TaskInterfaces.ITaskParam param, Bundle arguments,
                    boolean persistent, TaskInterfaces.ITaskResultListener resultListener,
                    TaskInterfaces.ITaskProgressListener progressListener) {
            this.name = name;
            this.param = param;
            this.arguments = arguments;
            this.persistent = persistent;
            this.resultListener = resultListener;
            this.progressListener = progressListener;
        }

        /**
         * Only sets the flag; the running param sees it through isCanceled and has to stop on its
         * own.
         */
        private synchronized void cancel() {
            canceled = true;
        }

        public TaskInterfaces.ITaskParam getParam() {
            return param;
        }

        @Override
        public synchronized boolean isCanceled() {
            return this.canceled;
        }

        @Override
        public boolean isPersistent() {
            return persistent;
        }

        @Override
        public Bundle getExtras() {
            if (extras == null) {
                extras = new Bundle();
            }
            return extras;
        }

        public Bundle getArguments() {
            return arguments;
        }

        public String getName() {
            return name;
        }

        public TaskInterfaces.ITaskResultListener getResultListener() {
            return resultListener;
        }

        @Override
        public void publishProgress(int progress, String message) {
            synchronized (this) {
            }
            // Delivery is posted to the main thread and checked there, so progress that arrives
            // after the task was cancelled or finished is dropped.
            if (progressListener != null) {
                handler.post(new Runnable() {
                    public void run() {
                        // report progress only while this task is the running head of the queue
                        if ((TaskSerialExecutor.this.isCurrentHead()) &&
                                (TaskSerialExecutor.this.current == Task.this)) {
                            TaskSerialExecutor.Task.this.progressListener.onProgress(name, param, arguments, progress, message);
                        }
                    }
                });
            }
        }
    }

    static final String TAG = "TaskSerialExecutor";
    /**
     * Bound to the main looper, so all progress and result callbacks run on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor executor;
    private Task current;
    final TaskInterfaces.ITaskContext context;
    private final Queue<Task> queue = new LinkedBlockingQueue<Task>();

    public TaskSerialExecutor(TaskInterfaces.ITaskContext context, Executor executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * True only while the started task is still first in the queue; cancelling the running task
     * makes this false.
     */
    final synchronized boolean isCurrentHead() {
        return (current != null) && (current == queue.peek());
    }

    final synchronized boolean removeHeadIfCurrent() {
        boolean removed;
        if ((removed = isCurrentHead())) {
            queue.remove();
        }
        return removed;
    }

    final synchronized void startNext() {
        // An empty queue leaves current null, which is how execute learns that it must start the
        // next task itself.
        current = queue.peek();
        if (current != null) {
            this.executor.execute(current);
        }
    }

    /**
     * Example: with A running, execute(B) only enqueues B; once A's result is delivered on the
     * main thread, A is removed and startNext sets current to B and runs it.
     */
    @Override
    public synchronized void execute(String taskName, TaskInterfaces.ITaskParam taskParam, Bundle arguments,
                                     boolean persistent, TaskInterfaces.ITaskResultListener resultListener,
                                     TaskInterfaces.ITaskProgressListener progressListener) {
        queue.offer(new Task(taskName, taskParam, arguments, persistent, resultListener, progressListener) {
            public void run() {
                if (isCurrentHead()) {
                    TaskInterfaces.ITaskResult result;
                    try {
                        result = getParam().execute(context, this);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while processing task", e);
                        result = getParam().handleError(context, this, TaskErrors.BaseError.PROCESSING_ERROR);
                    }
                    // A null result or a task cancelled in the meantime skips the listener;
                    // removeHeadIfCurrent then removes nothing if this task is no longer the head,
                    // and startNext runs whatever is now first.
                    if ((TaskSerialExecutor.this.isCurrentHead()) && (result != null)) {
                        final TaskInterfaces.ITaskResult taskResult = result;
                        TaskSerialExecutor.this.handler.post(new Runnable() {
                            public void run() {
                                // Checked again on the main thread, because a cancel may land
                                // between posting and running.
                                if (TaskSerialExecutor.this.removeHeadIfCurrent()) {
                                    getResultListener().onResult(getName(), taskResult, getArguments());
                                }
                                TaskSerialExecutor.this.startNext();
                            }
                        });
                    } else {
                        TaskSerialExecutor.this.removeHeadIfCurrent();
                        TaskSerialExecutor.this.startNext();
                    }
                } else {
                    // The head changed before this task got to run, so it only starts the current
                    // head.
                    TaskSerialExecutor.this.startNext();
                }
            }
        });
        // While a task is in progress current is non-null and the new task simply waits. A
        // cancelled running task keeps current set until its run ends and calls startNext.
        if (current == null) {
            startNext();
        }
    }

    @Override
    public synchronized boolean cancel(String taskName, TaskInterfaces.ITaskResultListener listener) {
        for (Iterator<Task> iter = queue.iterator(); iter.hasNext(); ) {
            Task enqueued = iter.next();
            if ((enqueued.getName().equals(taskName)) && (enqueued.getResultListener().equals(listener))) {
                enqueued.cancel();
                iter.remove();
                return true;
            }
        }
        return false;
    }

    public int size() {
        return queue.size();
    }

    @Override
    public synchronized TaskInterfaces.ITask findTask(String taskName, TaskInterfaces.ITaskResultListener listener) {
        for (Task task : queue) {
            if ((task.getName().equals(taskName)) && (task.getResultListener().equals(listener))) {
                return task;
            }
        }
        return null;
    }

    @Override
    public synchronized void cancelForListener(TaskInterfaces.ITaskResultListener listener) {
        for (Iterator<Task> iter = queue.iterator(); iter.hasNext(); ) {
            Task task = iter.next();
            if (task.getResultListener().equals(listener)) {
                task.cancel();
                iter.remove();
            }
        }
    }
}
