/*
 * Turns remark records on trains into restrictions that can be shown and linked. The parse factory
 * picks a subclass by testing bits of the remark type, and each subclass splits the remark's
 * pipe-separated text into the fields it keeps. Both subclasses persist these fields with save and
 * their reading constructors, give a localized description that names the section, and give a web
 * link only for ids with a fixed three-character prefix.
 */
package com.ralnobex.public_transport.crws;

import android.util.Log;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.trnava.R;

public class CrwsRestrictions {
    public static abstract class CrwsRestriction extends ApiBase.ApiParcelable {
        public abstract String getDescription(CrwsBase.ICrwsContext context);

        public abstract String getUrl(CrwsBase.ICrwsContext context);

        /**
         * The exclusion bit is tested first, so a type with both bits set gives an exclusion; a
         * type with neither gives null, and so does any exception thrown while splitting the text,
         * after it is logged.
         */
        public static CrwsRestriction parse(CrwsTrains.CrwsRemarkInfo remarkInfo) {
            try {
                if ((remarkInfo.getType() & 8192) != 0) {
                    return new CrwsExclusion(remarkInfo.getText());
                }
                if ((remarkInfo.getType() & 16384) != 0) {
                    return new CrwsException(remarkInfo.getText());
                }
                return null;
            } catch (Exception e) {
                Log.e("CrwsRemarkInfo", "Exception while parsing remarkInfo", e);
                return null;
            }
        }
    }

    public static class CrwsException extends CrwsRestriction {
        public static final ApiBase.ApiCreator<CrwsException> CREATOR = new ApiBase.ApiCreator<CrwsException>() {
            @Override
            public CrwsException create(ApiDataIO.ApiDataInput source) {
                return new CrwsException(source);
            }

            @Override
            public CrwsException[] newArray(int count) {
                return new CrwsException[count];
            }
        };
        private final boolean beforeSection;
        private final String info;
        private final String mid;
        private final String section;

        public CrwsException(String text) {
            // String.split drops trailing empty parts, so text whose trailing fields are empty
            // gives a shorter array; fewer than ten parts throws ArrayIndexOutOfBoundsException,
            // which parse catches.
            String[] s = text.split("\\|");
            this.section = s[1];
            this.info = s[2];
            this.mid = s[9];
            // Only the exact string "1" sets the flag; any other value leaves it false.
            this.beforeSection = s[6].equals("1");
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            dest.writeString(this.section);
            dest.writeString(this.info);
            dest.writeString(this.mid);
            dest.writeBoolean(this.beforeSection);
        }

        @Override
        public String getDescription(CrwsBase.ICrwsContext context) {
            int stringId = this.beforeSection ? R.string.crws_exception_before_in_section : R.string.crws_exception_in_section;
            // Picks the message by the flag and appends a space and the section text.
            return context.getAndroidContext().getString(stringId) + " " + this.section;
        }

        @Override
        public String getUrl(CrwsBase.ICrwsContext context) {
            // The prefix is cut off with substring(3) before the id goes into the link; any other
            // id gives null, which callers must handle.
            if (this.mid.startsWith("CD:")) {
                return "http://m.cd.cz/aktualne/mimoradnost.html?mid=" + this.mid.substring(3);
            }
            return null;
        }

        public CrwsException(ApiDataIO.ApiDataInput source) {
            this.section = source.readString();
            this.info = source.readString();
            this.mid = source.readString();
            this.beforeSection = source.readBoolean();
        }
    }

    public static class CrwsExclusion extends CrwsRestriction {
        public static final ApiBase.ApiCreator<CrwsExclusion> CREATOR = new ApiBase.ApiCreator<CrwsExclusion>() {
            @Override
            public CrwsExclusion create(ApiDataIO.ApiDataInput source) {
                return new CrwsExclusion(source);
            }

            @Override
            public CrwsExclusion[] newArray(int count) {
                return new CrwsExclusion[count];
            }
        };
        private final boolean beforeSection;
        private final String date;
        private final String id;
        private final String section;
        private final String time;

        public CrwsExclusion(String text) {
            String[] s = text.split("\\|");
            // The sixth pipe part must hold at least three comma-separated values: id, time and
            // date, in that order.
            String[] ss = s[5].split(",");
            this.section = s[1];
            this.id = ss[0];
            this.time = ss[1];
            this.date = ss[2];
            // The flag sits at index 2 here, while CrwsException reads its flag from index 6.
            this.beforeSection = s[2].equals("1");
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dest, int flags) {
            dest.writeString(this.section);
            dest.writeString(this.id);
            dest.writeString(this.time);
            dest.writeString(this.date);
            dest.writeBoolean(this.beforeSection);
        }

        @Override
        public String getDescription(CrwsBase.ICrwsContext context) {
            int stringId = this.beforeSection ? R.string.crws_exclusion_before_in_section : R.string.crws_exclusion_in_section;
            return context.getAndroidContext().getString(stringId) + " " + this.section;
        }

        @Override
        public String getUrl(CrwsBase.ICrwsContext context) {
            // Id, time and date all go into the link; without the prefix the method returns null.
            if (this.id.startsWith("CD:")) {
                return "http://m.cd.cz/aktualne/vyluka.html?id=" + this.id.substring(3) + "&ido=" + this.time + "&datum=" + this.date;
            }
            return null;
        }

        public CrwsExclusion(ApiDataIO.ApiDataInput source) {
            this.section = source.readString();
            this.id = source.readString();
            this.time = source.readString();
            this.date = source.readString();
            this.beforeSection = source.readBoolean();
        }
    }
}
