/*
 * Lets the user choose one end of a route by typing, and every text change reruns a search. The
 * rows shown are rebuilt from the places list, which both the list adapter and the click handler
 * index by position. In online mode the search runs as a TaskFragment task whose answer comes back
 * through onResult; otherwise the list fills at once. Tapping a row returns that place, with the
 * param's start flag and place flags, as the activity result and closes the screen.
 */
package com.ralnobex.public_transport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivityWithToolbar;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsAutocomplete.CrwsSearchTimetableObjectParam;
import com.ralnobex.public_transport.crws.CrwsAutocomplete.CrwsSearchTimetableObjectResult;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsObjectName;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsTimetableObjectInfo;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiParcelable;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.ralnobex.public_transport.lib.location.GetLocationFragment;
import com.ralnobex.public_transport.lib.location.LocPointEx;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskFragment.ITaskFragmentActivity;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResultListener;
import com.ralnobex.public_transport.lib.utils.ActivityUtils;
import com.ralnobex.trnava.R;

import java.util.ArrayList;

/**
 * Picks the departure or arrival place by name: a text field and the places found for it (stops
 * from CRWS in public-transport mode, the typed text itself otherwise), headed by "my location"
 * when a position is known. The choice goes back as an AcActivityResult.
 */
public class StopsActivity extends BaseActivityWithToolbar implements ITaskResultListener, ITaskFragmentActivity {
    /**
     * The search task runs under this name, which is used both to cancel an older search and to
     * pick out its answers in onResult.
     */
    private static final String TASK_SEARCH_STOPS = "TASK_SEARCH_STOPS";

    private AcActivityParam param;
    private TaskFragment taskFragment;
    private LocPointEx location;
    /**
     * Kept in the same order as the adapter rows, so a row position indexes the place that row
     * shows; showPlaces rebuilds both together.
     */
    private final ArrayList<CrwsObjectName> places = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static Intent createIntent(Context context, AcActivityParam param) {
        // The extra key must match the one onCreate reads; the param travels as a Parcelable
        // written through ApiParcelable.save.
        return new Intent(context, StopsActivity.class).putExtra("activityParam", param);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // param is used without a null check, so the activity relies on being started with the
        // intent that createIntent builds.
        param = getIntent().getParcelableExtra("activityParam");
        setContentView(R.layout.activity_stops);
        setTitle(param.startRoute ? R.string.transport_from : R.string.transport_to);
        setNavigationListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The task fragment and the location must be set before the first search below, because
        // search and showPlaces read both.
        taskFragment = TaskFragment.findOrCreate(this);
        location = GetLocationFragment.getLocation(this);

        TextView fromText = findViewById(R.id.txt_from_place);
        fromText.setText(param.fromText);
        // A null or empty fromText hides the line instead of showing a blank row.
        fromText.setVisibility(TextUtils.isEmpty(param.fromText) ? View.GONE : View.VISIBLE);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.lv_stops);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(places.get(position));
            }
        });

        EditText nameText = findViewById(R.id.et_stop_name);
        nameText.setText(param.placeName);
        // The text is set before the watcher is attached, so setting it triggers no search; this
        // call runs the first search explicitly, with the untrimmed name.
        search(param.placeName);
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed text is searched, so a name of spaces alone counts as empty.
                search(s.toString().trim());
            }
        });
    }

    /** Online, names of three characters or more are looked up; the rows show the last answer. */
    private void search(String name) {
        // Cancelling first means only the latest search can answer, so a slow older reply cannot
        // overwrite the rows of a newer one.
        taskFragment.cancelTask(TASK_SEARCH_STOPS, null);
        // Online, names shorter than three characters send no request, e.g. "ab" shows only the
        // "my location" row when a position is known.
        if (param.searchOnline && name.length() >= 3) {
            taskFragment.executeTask(TASK_SEARCH_STOPS, new CrwsSearchTimetableObjectParam(0, name, 0, 65, 10), null, true, null);
        } else {
            ArrayList<CrwsObjectName> found = new ArrayList<>();
            // Offline, the typed text itself becomes the single place; an empty name leaves only
            // "my location", if any.
            if (!param.searchOnline && name.length() > 0)
                found.add(new CrwsObjectName(name, true, 0, 0, true));
            showPlaces(found);
        }
    }

    /**
     * Rebuilds places and the adapter rows together: "my location" comes first when the position
     * is valid, then the found places in order, so that row shifts every other row down by one.
     */
    private void showPlaces(ArrayList<CrwsObjectName> found) {
        places.clear();
        if (location.isValid())
            places.add(new CrwsObjectName(getString(R.string.my_location), false, 0, 0, true));
        places.addAll(found);
        adapter.clear();
        for (CrwsObjectName place : places)
            adapter.add(place.getName());
    }

    @Override
    public void onResult(String taskName, ITaskResult result, Bundle arguments) {
        // Results of other tasks are ignored, which leaves the current rows as they are.
        if (!TASK_SEARCH_STOPS.equals(taskName))
            return;
        ArrayList<CrwsObjectName> found = new ArrayList<>();
        // A valid result is cast to the search result type, and each timetable object's name and
        // coordinates make one place.
        if (result.isValidResult()) {
            for (CrwsTimetableObjectInfo info : ((CrwsSearchTimetableObjectResult) result).getTimetableObjects())
                found.add(new CrwsObjectName(info.getItem().getName(), true, info.getCoorX(), info.getCoorY(), true));
        } else {
            // After the error toast the list is still refreshed, so it ends up holding only "my
            // location" when a position is known.
            result.getError().showToast(GlobalContext.getInstance());
        }
        showPlaces(found);
    }

    /** "My location" goes back with the position; a place with none. */
    private void choose(CrwsObjectName place) {
        // The row is recognised by its label, and the location must still be valid when it is
        // tapped; otherwise both coordinates stay 0.
        boolean myLocation = place.getName().equals(getString(R.string.my_location)) && location.isValid();
        double latitude = myLocation ? location.getLocPoint().getLatitude() : 0;
        double longitude = myLocation ? location.getLocPoint().getLongitude() : 0;
        // The result is set with RESULT_OK before finish, so the caller receives it as this
        // activity closes.
        ActivityUtils.setResultParcelable(this, RESULT_OK,
                new AcActivityResult(param.startRoute, latitude, longitude, place, param.placeFlags));
        finish();
    }

    /**
     * startRoute picks the departure; placeName fills the field; fromText, shown above the list,
     * is the departure when the arrival is picked; placeFlags are the search's place errors that
     * opened the picker; searchOnline looks stops up in CRWS.
     */
    public static class AcActivityParam extends ApiParcelable {
        public static final ApiCreator<AcActivityParam> CREATOR = new ApiCreator<AcActivityParam>() {
            @Override
            public AcActivityParam create(ApiDataInput in) {
                // Reads the fields in exactly the order save writes them; changing one order
                // without the other shifts every later value.
                return new AcActivityParam(in.readBoolean(), in.readString(), in.readString(), in.readInt(), in.readBoolean());
            }

            @Override
            public AcActivityParam[] newArray(int size) {
                return new AcActivityParam[size];
            }
        };

        public final boolean startRoute;
        public final String placeName;
        public final String fromText;
        public final int placeFlags;
        public final boolean searchOnline;

        public AcActivityParam(boolean startRoute, String placeName, String fromText, int placeFlags, boolean searchOnline) {
            this.startRoute = startRoute;
            this.placeName = placeName;
            this.fromText = fromText;
            this.placeFlags = placeFlags;
            this.searchOnline = searchOnline;
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.writeBoolean(startRoute);
            out.writeString(placeName);
            out.writeString(fromText);
            out.writeInt(placeFlags);
            out.writeBoolean(searchOnline);
        }
    }

    /** The chosen place; latitude and longitude are the position for "my location", else 0. */
    public static class AcActivityResult extends ApiParcelable {
        public static final ApiCreator<AcActivityResult> CREATOR = new ApiCreator<AcActivityResult>() {
            @Override
            public AcActivityResult create(ApiDataInput in) {
                // The parcel holds the version, startRoute as an int, latitude, longitude, the
                // place's class name and content, then placeFlags, and is read back in that order.
                return new AcActivityResult(in.readBoolean(), in.readDouble(), in.readDouble(),
                        in.readObject(CrwsObjectName.CREATOR), in.readInt());
            }

            @Override
            public AcActivityResult[] newArray(int size) {
                return new AcActivityResult[size];
            }
        };

        public final boolean startRoute;
        public final double latitude;
        public final double longitude;
        public final CrwsObjectName objectName;
        public final int placeFlags;

        public AcActivityResult(boolean startRoute, double latitude, double longitude, CrwsObjectName objectName, int placeFlags) {
            this.startRoute = startRoute;
            this.latitude = latitude;
            this.longitude = longitude;
            this.objectName = objectName;
            this.placeFlags = placeFlags;
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.writeBoolean(startRoute);
            out.writeDouble(latitude);
            out.writeDouble(longitude);
            // writeObject puts the class name before the place's content, and the creator's
            // readObject(creator) reads that name only to test it for null.
            out.writeObject(objectName, flags);
            out.writeInt(placeFlags);
        }
    }
}
