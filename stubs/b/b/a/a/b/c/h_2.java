// Stand-in for Google Play services' parcel helpers used by its binder classes.
package b.b.a.a.b.c;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class h_2 {
    private h_2() {
    }

    /** Writes 0 for null, else 1 and the value. */
    public static void a(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static void a(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    public static void a(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
