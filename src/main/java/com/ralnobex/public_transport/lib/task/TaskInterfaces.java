package com.ralnobex.public_transport.lib.task;

import android.os.Bundle;

import com.ralnobex.public_transport.lib.base.CommonClasses;

public class TaskInterfaces {

    /**
     * A running task as its ITaskParam sees it: progress reporting, per-task extras and
     * cancellation state.
     */
    public interface ITask {
        Bundle getExtras();

        boolean isCanceled();

        boolean isPersistent();

        void publishProgress(int current, String message);
    }


    /**
     * Outcome of a task. getParam must be available, because the fragment reads it when holding a
     * result for later.
     */
    public interface ITaskResult {
        TaskErrors.ITaskError getError();

        ITaskParam getParam();

        boolean canRetry();

        boolean isFresh();

        boolean isValidResult();
    }


    /**
     * Describes a task and produces its result.
     */
    public interface ITaskParam {

        /**
         * Executes the {@code task}.
         *
         * @param context context of the task
         * @param task    represents this task instance.
         * @return result of execution; can be null
         */
        ITaskResult execute(ITaskContext context, ITask task);

        /**
         * Called when execute throws. Its return value is treated like execute's, so null means no
         * result is delivered.
         */
        ITaskResult handleError(ITaskContext context, ITask task, TaskErrors.ITaskError error);

        /**
         * Returns key for this task.
         *
         * @param ctx context of the task
         * @return task key
         */
        String getKey(ITaskContext ctx);

        /**
         * Determines, if the task is still valid.
         *
         * @param taskContext current task context
         * @return {@code true} if the task is still valid
         */
        boolean isValid(ITaskContext taskContext);

    }


    /**
     * Context, in which {@link TaskInterfaces.ITaskParam} is executed.
     */
    public interface ITaskContext
            extends CommonClasses.IGlobalContext {

        /**
         * @return name of the task's execution context
         */
        String getName();

        TaskCommon.TaskCache getCache();
    }


    /**
     * Tasks are matched to owners through the result listener's equals. That equality therefore
     * decides what findTask and cancel affect.
     */
    public interface ITaskExecutor {
        ITask findTask(String taskName, ITaskResultListener resultListener);

        void cancelForListener(ITaskResultListener resultListener);

        void execute(String taskName, TaskInterfaces.ITaskParam taskParam,
                     Bundle arguments, boolean persistent, ITaskResultListener listener,
                     ITaskProgressListener progressListener);

        boolean cancel(String taskName, ITaskResultListener listener);
    }


    public interface ITaskProgressListener {
        void onProgress(String taskName, TaskInterfaces.ITaskParam taskParam, Bundle taskInput,
                        int current, String message);
    }


    public interface ITaskResultListener {

        void onResult(String taskName, TaskInterfaces.ITaskResult result, Bundle arguments);
    }

}
