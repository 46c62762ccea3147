/*
 * Default building blocks for the task framework: a base param, a result judged by its error, and
 * a batch that runs several params inside one task. A BatchTaskParam's execute calls each child's
 * execute with the same context and task and gathers their results into a BatchTaskResult. Its
 * handleError instead produces a batch result that carries the error and no children.
 */
package com.ralnobex.public_transport.lib.task;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class TaskCommon {

    /** Per-context store shared by the tasks of that context. */
    public static class TaskCache {
    }

    public abstract static class TaskParam implements TaskInterfaces.ITaskParam {

        @Override
        public String getKey(TaskInterfaces.ITaskContext context) {
            // Every instance of one subclass gets the same key, the class name, until a subclass
            // overrides this to include its own values.
            return getClass().getName();
        }

        @Override
        public boolean isValid(TaskInterfaces.ITaskContext context) {
            return true;
        }

        public String getDescription(TaskInterfaces.ITaskContext context) {
            return getKey(context);
        }
    }

    /** Valid exactly when its error is BaseError.OK. */
    public static class TaskResult<P extends TaskInterfaces.ITaskParam> implements TaskInterfaces.ITaskResult {
        private final P param;
        private final TaskErrors.ITaskError error;

        public TaskResult(P param, TaskErrors.ITaskError error) {
            this.param = param;
            this.error = error;
        }

        @Override
        public P getParam() {
            return param;
        }

        @Override
        public TaskErrors.ITaskError getError() {
            return error;
        }

        @Override
        public boolean isValidResult() {
            // Compared by identity with the OK constant, so a result with any other error,
            // including a null one, is not valid.
            return error == TaskErrors.BaseError.OK;
        }

        @Override
        public boolean canRetry() {
            return error.isRetryable();
        }

        @Override
        public boolean isFresh() {
            return true;
        }
    }

    /** Runs its params one after another in one task; the results keep their order. */
    public static class BatchTaskParam extends TaskParam {
        private final ImmutableList<TaskInterfaces.ITaskParam> params;

        public BatchTaskParam(List<? extends TaskInterfaces.ITaskParam> params) {
            // Copied into an immutable list, so later changes to the caller's list do not reach
            // the batch; Guava's copyOf throws NullPointerException for a null element.
            this.params = ImmutableList.copyOf(params);
        }

        @Override
        public TaskInterfaces.ITaskResult execute(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
            ImmutableList.Builder<TaskInterfaces.ITaskResult> results = ImmutableList.builder();
            for (TaskInterfaces.ITaskParam param : params) {
                // Example with three params: if the second returns null, the third never runs and
                // the whole execute returns null, dropping the first one's result.
                TaskInterfaces.ITaskResult result = param.execute(context, task);
                // a canceled part cancels the batch
                if (result == null)
                    return null;
                results.add(result);
            }
            return new BatchTaskResult(this, TaskErrors.BaseError.OK, results.build());
        }

        @Override
        public TaskInterfaces.ITaskResult handleError(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
            return new BatchTaskResult(this, error, ImmutableList.<TaskInterfaces.ITaskResult>of());
        }
    }

    public static class BatchTaskResult extends TaskResult<BatchTaskParam> {
        private final ImmutableList<TaskInterfaces.ITaskResult> results;

        public BatchTaskResult(BatchTaskParam param, TaskErrors.ITaskError error, ImmutableList<TaskInterfaces.ITaskResult> results) {
            super(param, error);
            this.results = results;
        }

        public ImmutableList<TaskInterfaces.ITaskResult> getResults() {
            return results;
        }
    }
}
