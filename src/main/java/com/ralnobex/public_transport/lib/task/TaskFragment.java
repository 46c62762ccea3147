/*
 * Retained, headless fragment that starts tasks through a shared task executor and delivers their
 * progress and results to the activity, or to a fragment found by a listener tag. Each task is
 * submitted with a TaskResultListener bound to this fragment and a tag, and its callbacks come
 * back into reportProgress and reportResult. Those deliver at once while the fragment is resumed
 * and otherwise buffer into progressTasks or pendingResults. onResume drains both buffers,
 * progress first, so buffered progress arrives before buffered results. Queued, running and
 * buffered tasks are all addressed by the pair of task name and listener tag, which findTask and
 * cancelTask search in the same order.
 */
package com.ralnobex.public_transport.lib.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralnobex.public_transport.lib.base.GlobalContextLib;
import com.ralnobex.public_transport.lib.fragment.BaseRetainFragment;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class TaskFragment extends BaseRetainFragment {
    protected interface IHasFragmentTag {

    }

    /**
     * Adapter handed to the executor as both result and progress listener; it forwards each
     * callback to the owning fragment together with the tag it was created with, so the fragment
     * can route it later.
     */
    private static class TaskResultListener implements TaskInterfaces.ITaskResultListener, TaskInterfaces.ITaskProgressListener {
        private final boolean detached;
        private final TaskFragment fragment;
        private final String listenerTag;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof TaskFragment.TaskResultListener))
                return false;
            TaskResultListener listener = (TaskResultListener) o;
            // a detached listener matches every listener tag of the same fragment
            return listener != null ? ((fragment.equals(listener.fragment)) && (detached || listener.detached || EqualsUtils
                    .equalsNullSafe(listenerTag, listener.listenerTag))) : false;
        }

        /**
         * Hashes on the fragment alone because equals may ignore the tag, so two listeners that
         * compare equal always share a hash code.
         */
        @Override
        public int hashCode() {
            return fragment.hashCode();
        }

        private TaskResultListener(TaskFragment fragment, boolean detached, String listenerTag) {
            this.fragment = fragment;
            this.detached = detached;
            this.listenerTag = listenerTag;
        }

        @Override
        public void onProgress(String taskName, TaskInterfaces.ITaskParam param, Bundle arguments, int progress, String message) {
            fragment.reportProgress(taskName, param, arguments, progress, message, listenerTag);
        }

        @Override
        public void onResult(String taskName, TaskInterfaces.ITaskResult result, Bundle arguments) {
            fragment.reportResult(taskName, result, arguments, listenerTag);
        }
    }

    public interface ITaskFragmentActivity {

    }

    /**
     * Holds either a task that has not run yet (in queuedTasks, with a null result) or a finished
     * result waiting for the fragment to resume (in pendingResults, with the result set); it is
     * also the ITask that findTask returns for those entries.
     */
    protected static class PendingTask implements IHasFragmentTag, TaskInterfaces.ITask, TaskInterfaces.ITaskResultListener,
            TaskInterfaces.ITaskProgressListener {
        private final Bundle arguments;
        private Bundle extras;
        private final TaskFragment fragment;
        private final String listenerTag;
        private final String name;
        private final boolean persistent;
        private final TaskInterfaces.ITaskParam param;
        private final TaskInterfaces.ITaskResult result;

        /**
         * Created lazily under the instance lock, so concurrent first calls get the same bundle.
         */
        @Override
        public Bundle getExtras() {
            synchronized (this) {
                if (extras == null)
                    extras = new Bundle();
                return extras;
            }
        }

        @Override
        public boolean isPersistent() {
            return persistent;
        }

        /**
         * Progress from a pending entry goes through reportProgress like executor progress, so it
         * is buffered as well while the fragment is not resumed.
         */
        @Override
        public void publishProgress(int current, String message) {
            onProgress(name, param, arguments, current, message);
        }

        @Override
        public void onResult(String taskName, TaskInterfaces.ITaskResult result, Bundle arguments) {
            fragment.reportResult(taskName, result, arguments, listenerTag);
        }

        @Override
        public void onProgress(String taskName, TaskInterfaces.ITaskParam param, Bundle arguments, int progress, String message) {
            fragment.reportProgress(taskName, param, arguments, progress, message, listenerTag);
        }

        /**
         * Entries held here never report as canceled; cancelTask removes them from their list
         * instead.
         */
        @Override
        public boolean isCanceled() {
            return false;
        }

        public PendingTask(TaskFragment fragment, String name, TaskInterfaces.ITaskParam param, Bundle arguments,
                boolean persistent, String listenerTag, TaskInterfaces.ITaskResult result) {
            this.fragment = fragment;
            this.name = name;
            this.param = param;
            this.arguments = arguments;
            this.persistent = persistent;
            this.listenerTag = listenerTag;
            this.result = result;
            SystemClock.elapsedRealtime();
        }

        public Bundle getArguments() {
            return arguments;
        }

        public String getListenerTag() {
            return listenerTag;
        }

        public String getName() {
            return name;
        }

        public TaskInterfaces.ITaskResult getResult() {
            return result;
        }

    }

    /**
     * Snapshot of one progress callback that arrived while the fragment was not resumed, replayed
     * by onResume.
     */
    private static class ProgressTask implements IHasFragmentTag {
        private final Bundle bundle;
        private final String listenerTag;
        private final String message;
        private final String name;
        private final TaskInterfaces.ITaskParam param;
        private final int progress;

        public Bundle getBundle() {
            return bundle;
        }

        public String getListenerTag() {
            return listenerTag;
        }

        public String getName() {
            return name;
        }

        public TaskInterfaces.ITaskParam getParam() {
            return param;
        }

        public int getProgress() {
            return progress;
        }

        public String getMessage() {
            return message;
        }

        public ProgressTask(String name, TaskInterfaces.ITaskParam param, Bundle bundle, int progress, String message, String listenerTag) {
            this.name = name;
            this.param = param;
            this.bundle = bundle;
            this.progress = progress;
            this.message = message;
            this.listenerTag = listenerTag;
        }
    }

    /**
     * Looks up the single instance under the fixed tag "TaskFragment", so repeated calls from the
     * same activity reuse it. A new instance gets its executor before the transaction is added,
     * because the commit only schedules the add and onAttach has not run yet.
     * commitAllowingStateLoss lets this work even after the activity has saved its state.
     */
    public static <T extends FragmentActivity & ITaskFragmentActivity> TaskFragment findOrCreate(T activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        TaskFragment fragment = (TaskFragment) fm.findFragmentByTag("TaskFragment");
        if (fragment == null) {
            fragment = new TaskFragment();
            initExecutor(fragment, activity);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(fragment, "TaskFragment");
            transaction.commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A detached listener equals every listener of this fragment whatever its tag, so this
        // cancels all of this fragment's tasks still held by the executor.
        taskExecutor.cancelForListener(new TaskResultListener(this, true, null));
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed is set before draining, so notifyProgress and dispatchPendingResults deliver
        // directly instead of buffering again.
        resumed = true;
        final Iterator<ProgressTask> iterator = progressTasks.iterator();
        while (iterator.hasNext()) {
            ProgressTask task = iterator.next();
            notifyProgress(task.getName(), task.getParam(), task.getBundle(), task.getProgress(), task.getMessage(), task.getListenerTag());
        }

        progressTasks.clear();
        dispatchPendingResults();
    }

    public boolean hasTask(String taskName, String listenerTag) {
        return findTask(taskName, listenerTag) != null;
    }

    /**
     * Searches queued tasks first, then the executor, then results waiting for resume, and the
     * first hit wins. The executor lookup uses a non-detached listener, so only the given tag
     * matches there.
     */
    public TaskInterfaces.ITask findTask(String taskName, String listenerTag) {
        int idx = indexOfTask(queuedTasks, taskName, listenerTag);
        if (idx >= 0)
            return queuedTasks.get(idx);
        TaskInterfaces.ITask result = taskExecutor.findTask(taskName, new TaskResultListener(this, false, listenerTag));
        if (result != null)
            return result;
        idx = indexOfTask(pendingResults, taskName, listenerTag);
        return (idx >= 0) ? pendingResults.get(idx) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        resumed = false;
        super.onCreate(savedInstanceState);
    }

    protected void dispatchPendingResults() {
        // While paused this returns early and the buffered results stay in place until the next
        // onResume.
        if (!resumed) {
            return;
        }
        final Iterator<PendingTask> iterator = pendingResults.iterator();
        while (iterator.hasNext()) {
            PendingTask pending = iterator.next();
            notifyResult(pending.getName(), pending.getResult(), pending.getArguments(), pending.getListenerTag());
        }

        pendingResults.clear();
    }

    /**
     * A null tag sends to getActivity() directly; otherwise the target is whatever FragmentUtils.findByTag
     * returns for that tag.
     */
    protected void notifyProgress(String taskName, TaskInterfaces.ITaskParam param, Bundle arguments,
                                  int progress, String message, String listenerTag) {
        Object progressListener;
        if (listenerTag == null) {
            progressListener = getActivity();
        } else {
            progressListener = FragmentUtils.findByTag(getActivity(), listenerTag);
        }
        if (progressListener instanceof TaskInterfaces.ITaskProgressListener) {
            ((TaskInterfaces.ITaskProgressListener) progressListener).onProgress(taskName, param,
                    arguments, progress, message);
        }
    }

    /**
     * Assigns the shared executor from the global context; onAttach assigns it again from the same
     * source.
     */
    protected static void initExecutor(TaskFragment retainer, Activity activity) {
        retainer.taskExecutor = GlobalContextLib.getBaseInstance().getTaskExecutor();
    }

    /**
     * With a tag, the tagged fragment must implement ITaskResultListener or the cast in
     * findResultListener throws; if the lookup yields null, the result is dropped.
     */
    protected void notifyResult(String taskName, TaskInterfaces.ITaskResult result, Bundle arguments, String listenerTag) {
        TaskInterfaces.ITaskResultListener listener;
        if (listenerTag == null) {
            // With a null tag, getActivity() must be an ITaskResultListener or this cast throws.
            listener = (TaskInterfaces.ITaskResultListener) getActivity();
        } else {
            listener = findResultListener(listenerTag);
        }
        if (listener != null) {
            listener.onResult(taskName, result, arguments);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        taskExecutor = GlobalContextLib.getBaseInstance().getTaskExecutor();
    }

    private TaskInterfaces.ITaskResultListener findResultListener(String listenerTag) {
        return (TaskInterfaces.ITaskResultListener) FragmentUtils.findByTag(getActivity(), listenerTag);
    }

    /**
     * While deferStart is set the task is only recorded in queuedTasks, where findTask and
     * cancelTask can still see it. Otherwise a single TaskResultListener serves the executor as
     * both result and progress listener.
     */
    public void executeTask(String taskName, TaskInterfaces.ITaskParam param, Bundle input, boolean persistent, String listenerTag) {
        if (deferStart) {
            queuedTasks.add(new PendingTask(this, taskName, param, input, persistent, listenerTag, null));
            return;
        }
        TaskResultListener listener = new TaskResultListener(this, false, listenerTag);
        taskExecutor.execute(taskName, param, input, persistent, listener, listener);
    }

    /**
     * Tries queued tasks, then drops buffered progress for the name and tag, then asks the
     * executor, then removes a waiting result. It returns true as soon as one of those removes a
     * task; dropping buffered progress alone does not count as success.
     */
    public boolean cancelTask(String taskName, String listenerTag) {
        int idx = indexOfTask(queuedTasks, taskName, listenerTag);
        if (idx >= 0) {
            queuedTasks.remove(idx);
            return true;
        }
        for (int pos = 0; pos < progressTasks.size(); pos++) {
            ProgressTask progress = progressTasks.get(pos);
            if (EqualsUtils.equalsNullSafe(progress.getName(), taskName) &&
                    EqualsUtils.equalsNullSafe(progress.getListenerTag(), listenerTag)) {
                progressTasks.remove(pos);
                // Every matching progress entry is removed, not only the first: stepping pos back
                // rechecks the element that shifted into the freed slot, e.g. entries [A, A, B]
                // cancelled for A lose both A entries.
                pos -= 1;
            }
        }
        TaskResultListener listener = new TaskResultListener(this, false, listenerTag);
        boolean success = taskExecutor.cancel(taskName, listener);
        if (success) {
            return success;
        }
        idx = indexOfTask(pendingResults, taskName, listenerTag);
        if (idx >= 0) {
            pendingResults.remove(idx);
            return true;
        }
        return false;
    }

    protected void reportProgress(String taskName, TaskInterfaces.ITaskParam param, Bundle arguments,
                                  int progress, String message, String listenerTag) {
        // While not resumed the callback is stored as a ProgressTask and replayed by onResume.
        if (!resumed) {
            progressTasks.add(new ProgressTask(taskName, param, arguments, progress, message, listenerTag));
            return;
        }
        notifyProgress(taskName, param, arguments, progress, message, listenerTag);
    }

    protected void reportResult(String taskName, TaskInterfaces.ITaskResult result, Bundle arguments, String listenerTag) {
        // While not resumed the result is buffered with persistent false and delivered by
        // dispatchPendingResults in onResume.
        if (!resumed) {
            queueResult(taskName, result, arguments, false, listenerTag);
            return;
        }
        notifyResult(taskName, result, arguments, listenerTag);
    }

    /**
     * result must not be null, since its param is read to fill the entry.
     */
    protected void queueResult(String taskName, TaskInterfaces.ITaskResult result, Bundle arguments, boolean persistent, String listenerTag) {
        pendingResults.add(new PendingTask(this, taskName, result.getParam(), arguments, persistent, listenerTag, result));
    }

    /**
     * Results received while not resumed, kept in arrival order.
     */
    private final ArrayList<PendingTask> pendingResults = new ArrayList<PendingTask>();
    private final ArrayList<ProgressTask> progressTasks = new ArrayList<ProgressTask>();
    /**
     * Tasks recorded by executeTask while deferStart is set, not yet handed to the executor.
     */
    private final ArrayList<PendingTask> queuedTasks = new ArrayList<PendingTask>();
    /**
     * True only between onResume and onPause; it decides whether callbacks are delivered or
     * buffered.
     */
    private boolean resumed = false;
    private boolean deferStart = false;
    private TaskInterfaces.ITaskExecutor taskExecutor;

    /**
     * Linear search returning the index of the first entry whose name and tag both match, with
     * null matching null; returns -1 when none match.
     */
    protected static int indexOfTask(ArrayList<PendingTask> tasks, String taskName, String listenerTag) {
        for (int idx = 0; idx < tasks.size(); idx++) {
            PendingTask task = tasks.get(idx);
            if ((EqualsUtils.equalsNullSafe(task.getName(), taskName)) && (EqualsUtils.equalsNullSafe(task.getListenerTag(), listenerTag))) {
                return idx;
            }
        }
        return -1;
    }
}
