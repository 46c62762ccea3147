package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ralnobex.AppHarness;
import com.ralnobex.public_transport.activity.RouteResultActivity;
import com.ralnobex.public_transport.activity.SearchActivity;
import com.ralnobex.public_transport.activity.StopsActivity;
import com.ralnobex.trnava.R;

import org.junit.Test;

public class RouteTest extends AppHarness {

    void pick(SearchActivity search, int button, String name) {
        search.findViewById(button).performClick();
        Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
        StopsActivity stops = start(StopsActivity.class, pick);
        ((EditText) stops.findViewById(R.id.et_stop_name)).setText(name);
        ListView list = stops.findViewById(R.id.lv_stops);
        shadowOf(list).performItemClick(list.getCount() - 1);
        shadowOf(search).receiveResult(pick, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
    }

    @Test
    public void routeOnFoot() throws Exception {
        write("places.json", "[{\"name\":\"Market\",\"address\":\"Market Street 1\",\"lat\":48.3748,\"lng\":17.5904},"
                + "{\"name\":\"Arena\",\"address\":\"Arena Road 20\",\"lat\":48.3736,\"lng\":17.5792}]");
        SearchActivity search = start(SearchActivity.class, SearchActivity.createIntent(app));
        search.findViewById(R.id.iv_by_foot).performClick();
        pick(search, R.id.btn_from, "Market");
        pick(search, R.id.btn_to, "Arena");
        System.out.println("search " + texts(search.getWindow().getDecorView()));
        search.findViewById(R.id.btn_search).performClick();
        RouteResultActivity route = start(RouteResultActivity.class, JourneySearchTest.next(search, RouteResultActivity.class));
        waitFor(() -> route.getMap() != null && route.findViewById(R.id.tv_arrive) != null && route.findViewById(R.id.tv_arrive).isShown());
        System.out.println("route " + texts(route.getWindow().getDecorView()));
        for (Marker m : route.getMap().getMarkers()) System.out.println("marker " + m.getPosition().latitude);
        for (Polyline p : route.getMap().getPolylines()) System.out.println("poly " + p.getOptions().getPoints().size());
        route.findViewById(R.id.btn_navigate).performClick();
        System.out.println("nav " + shadowOf(route).getNextStartedActivity());
    }
}
