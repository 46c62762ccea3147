/*
 * Bridges Android's Parcelable to the ApiDataIO streams. writeToParcel wraps the Parcel in an
 * ApiDataOutput and calls save, and createFromParcel wraps it in an ApiDataInput and calls create.
 * Subclasses therefore supply only save and a CREATOR, and the field order that create reads must
 * match the order that save writes.
 */
package com.ralnobex.public_transport.lib.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelables whose content is written by save into an ApiDataOutput and read back by their
 * CREATOR from an ApiDataInput over the same Parcel.
 */
public class ApiBase {

    public interface IApiParcelable extends Parcelable {
        void save(ApiDataIO.ApiDataOutput out, int flags);
    }

    public abstract static class ApiParcelable implements IApiParcelable {

        public static int defaultDescribeContents() {
            return 0;
        }

        public static void writeObjectToParcel(IApiParcelable object, Parcel dest, int flags) {
            // A new ApiDataOutput writes the format version before save runs, so every top-level
            // object starts with its own version.
            object.save(new ApiDataIO.ApiDataOutput(dest), flags);
        }

        @Override
        public int describeContents() {
            return defaultDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            writeObjectToParcel(this, dest, flags);
        }
    }

    public abstract static class ApiCreator<T> implements Parcelable.Creator<T> {

        public abstract T create(ApiDataIO.ApiDataInput in);

        @Override
        public T createFromParcel(Parcel source) {
            // Building the input reads that version first, so create sees only the object's own
            // fields.
            return create(new ApiDataIO.ApiDataInput(source));
        }
    }
}
