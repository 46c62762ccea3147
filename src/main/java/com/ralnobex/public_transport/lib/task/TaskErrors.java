/*
 * Defines the task error contract, the fixed BaseError set and a base for errors that carry their
 * own data. An error gives its message text through the context, can show that text as a long
 * toast, and can be turned into an unchecked TaskException. BaseError saves itself by constant
 * name and is read back through its CREATOR.
 */
package com.ralnobex.public_transport.lib.task;

import android.os.Parcel;
import android.widget.Toast;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.trnava.R;

public class TaskErrors {

    /** An error that can show itself and be thrown as a TaskException. */
    public interface ITaskError extends ApiBase.IApiParcelable {
        boolean isRetryable();

        CharSequence getMessage(TaskInterfaces.ITaskContext context);

        default void showToast(TaskInterfaces.ITaskContext context) {
            Toast.makeText(context.getAndroidContext(), getMessage(context), Toast.LENGTH_LONG).show();
        }

        default TaskException createException(TaskInterfaces.ITaskContext context) {
            return new TaskException(this);
        }
    }

    public enum BaseError implements ITaskError {
        /**
         * Message id 0 marks OK as having no message text; getMessage maps it to an empty string
         * instead of looking up a resource.
         */
        OK(0, false),
        /**
         * Only INVALID_RESPONSE and CONNECTION_ERROR are retryable; several constants share the
         * generic unknown-error text.
         */
        INVALID_RESPONSE(R.string.err_unknown_error, true),
        CONNECTION_ERROR(R.string.err_no_internet_connection, true),
        PROCESSING_ERROR(R.string.err_unknown_error, false),
        FILE_ERROR(R.string.err_unknown_error, false);

        public static final ApiBase.ApiCreator<BaseError> CREATOR = new ApiBase.ApiCreator<BaseError>() {
            @Override
            public BaseError create(ApiDataIO.ApiDataInput in) {
                // valueOf throws IllegalArgumentException for a name that no constant has, so
                // renaming a constant breaks reading data saved under the old name.
                return valueOf(in.readString());
            }

            @Override
            public BaseError[] newArray(int size) {
                return new BaseError[size];
            }
        };

        private final int messageId;
        private final boolean retryable;

        BaseError(int messageId, boolean retryable) {
            this.messageId = messageId;
            this.retryable = retryable;
        }

        @Override
        public boolean isRetryable() {
            return retryable;
        }

        @Override
        public CharSequence getMessage(TaskInterfaces.ITaskContext context) {
            return messageId == 0 ? "" : context.getAndroidContext().getString(messageId);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeString(name());
        }

        @Override
        public int describeContents() {
            return ApiBase.ApiParcelable.defaultDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ApiBase.ApiParcelable.writeObjectToParcel(this, dest, flags);
        }
    }

    /** Base of errors that carry their own data, such as a server's message. */
    public abstract static class TaskError extends ApiBase.ApiParcelable implements ITaskError {

        @Override
        public boolean isRetryable() {
            return false;
        }
    }

    public static class TaskException extends RuntimeException {
        public TaskException(ITaskError error) {
            // For a BaseError, String.valueOf gives the constant's name, such as CONNECTION_ERROR;
            // for a null error it gives "null".
            super(String.valueOf(error));
        }
    }
}
