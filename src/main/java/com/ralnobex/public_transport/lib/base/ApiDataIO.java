/*
 * Serialises values into and out of a Parcel in strict sequence, without field names. The output
 * writes a version int when it is constructed and the input reads it when it is constructed; after
 * that, each read call must match the write call in the same position. Booleans travel as ints,
 * dates as a zone id then millis, objects as a class name then content, and lists as a size then
 * items, with -1 marking null. Objects nested through writeObject reuse the same stream, so only
 * the outermost object carries a version.
 */
package com.ralnobex.public_transport.lib.base;

import android.os.Parcel;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Writer and reader over one Parcel. Each read mirrors its write; the stream starts with the
 * format version that the writer used, which readers ask for through getClassVersion.
 */
public class ApiDataIO {

    /** Layout written by this build. Version 1 held only the item of a timetable object. */
    static final int VERSION = 2;

    public static class ApiDataOutput {
        private final Parcel parcel;

        ApiDataOutput(Parcel parcel) {
            this.parcel = parcel;
            // Writing the version here, before any field, is what the input constructor reads
            // first; a second output built over the same Parcel would put another version in the
            // middle of the stream.
            parcel.writeInt(VERSION);
        }

        public void writeString(String value) {
            parcel.writeString(value);
        }

        public void writeInt(int value) {
            parcel.writeInt(value);
        }

        public void writeLong(long value) {
            parcel.writeLong(value);
        }

        public void writeDouble(double value) {
            parcel.writeDouble(value);
        }

        public void writeBoolean(boolean value) {
            // Stored as 1 or 0; readBoolean treats any non-zero int as true.
            parcel.writeInt(value ? 1 : 0);
        }

        /** Null is kept; otherwise the instant and its zone, so equal values stay equal. */
        public void writeDateTime(DateTime value) {
            // The zone id doubles as the null marker: a null string means no millis follow, e.g. a
            // UTC instant writes "UTC" and then its millis.
            writeString(value == null ? null : value.getZone().getID());
            if (value != null)
                writeLong(value.getMillis());
        }

        /** Class name, then content; a null object is a null name. */
        public void writeObject(ApiBase.IApiParcelable object, int flags) {
            // The class name lets readObject find the CREATOR by reflection; readObject(creator)
            // reads it only to test for null, so both readers accept this layout.
            writeString(object == null ? null : object.getClass().getName());
            if (object != null)
                object.save(this, flags);
        }

        /** Size (-1 for null), then each item's content; read back with one creator. */
        public void writeList(List<? extends ApiBase.IApiParcelable> list, int flags) {
            // A size of -1 tells a null list apart from an empty one, which writes 0 and no items.
            writeInt(list == null ? -1 : list.size());
            if (list != null)
                for (ApiBase.IApiParcelable item : list)
                    item.save(this, flags);
        }

        /** Like writeList, but each item with its class, so items of several classes can be read. */
        public void writeListWithClasses(List<? extends ApiBase.IApiParcelable> list, int flags) {
            writeInt(list == null ? -1 : list.size());
            if (list != null)
                for (ApiBase.IApiParcelable item : list)
                    writeObject(item, flags);
        }

        public void writeIntegerList(List<Integer> list) {
            writeInt(list == null ? -1 : list.size());
            if (list != null)
                for (Integer item : list)
                    writeInt(item);
        }
    }

    public static class ApiDataInput {
        private final Parcel parcel;
        private final int version;

        ApiDataInput(Parcel parcel) {
            this.parcel = parcel;
            // Reads the version first, mirroring the output constructor, so every later read
            // starts just after it.
            this.version = parcel.readInt();
        }

        public int getClassVersion(String className) {
            // Returns the stream's single version whatever class name is passed.
            return version;
        }

        public String readString() {
            return parcel.readString();
        }

        public int readInt() {
            return parcel.readInt();
        }

        public long readLong() {
            return parcel.readLong();
        }

        public double readDouble() {
            return parcel.readDouble();
        }

        public boolean readBoolean() {
            // Any non-zero int is true, matching the 1 written for true.
            return parcel.readInt() != 0;
        }

        public DateTime readDateTime() {
            String zone = readString();
            // readLong runs only when a zone was written, mirroring writeDateTime, which skips the
            // millis for null.
            return zone == null ? null : new DateTime(readLong(), DateTimeZone.forID(zone));
        }

        /** Reads an object written by writeObject, creating it through its class's CREATOR. */
        @SuppressWarnings("unchecked")
        public <T> T readObject() {
            String className = readString();
            if (className == null)
                return null;
            try {
                // getField finds only public fields, so a class without a public static CREATOR
                // fails here; get(null) then reads the static creator.
                Field field = Class.forName(className).getField("CREATOR");
                field.setAccessible(true);
                return ((ApiBase.ApiCreator<T>) field.get(null)).create(this);
            } catch (ReflectiveOperationException e) {
                // Reflection failures become an unchecked exception, so a bad class name stops the
                // read rather than returning a partly read object.
                throw new IllegalStateException("No ApiCreator for " + className, e);
            }
        }

        public <T> T readObject(ApiBase.ApiCreator<T> creator) {
            // The class name is read only to test for null and is then dropped; the given creator
            // builds the object, so it must match the class that was written.
            return readString() == null ? null : creator.create(this);
        }

        public <T> ImmutableList<T> readList(ApiBase.ApiCreator<T> creator) {
            int size = readInt();
            // A negative size is the null marker from writeList; for a size of 2, two items are
            // read in order with the same creator.
            if (size < 0)
                return null;
            ImmutableList.Builder<T> builder = ImmutableList.builder();
            for (int i = 0; i < size; i++)
                builder.add(creator.create(this));
            return builder.build();
        }

        public <T> ImmutableList<T> readListWithClasses() {
            // Each item carries its own class name, so a list with items of several classes comes
            // back with each item built by its own CREATOR.
            int size = readInt();
            if (size < 0)
                return null;
            ImmutableList.Builder<T> builder = ImmutableList.builder();
            for (int i = 0; i < size; i++)
                builder.add(this.<T>readObject());
            return builder.build();
        }

        public ImmutableList<Integer> readIntegerList() {
            int size = readInt();
            // Mirrors writeIntegerList: -1 gives null, otherwise that many ints follow, returned
            // as an immutable list.
            if (size < 0)
                return null;
            ImmutableList.Builder<Integer> builder = ImmutableList.builder();
            for (int i = 0; i < size; i++)
                builder.add(readInt());
            return builder.build();
        }
    }
}
