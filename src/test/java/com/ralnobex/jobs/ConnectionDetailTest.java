package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.view.ViewGroup;
import com.ralnobex.view.public_transport.TrainView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ralnobex.AppHarness;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.public_transport.activity.ConnectionActivity;
import com.ralnobex.public_transport.activity.ResultsActivity;
import com.ralnobex.public_transport.activity.SearchActivity;
import com.ralnobex.public_transport.activity.TrainActivity;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsObjectName;
import com.ralnobex.trnava.R;

import org.junit.Test;

public class ConnectionDetailTest extends AppHarness {

    @Test
    public void connectionAndTrainFromResult() throws Exception {
        write("timetable.json", JourneySearchTest.TIMETABLE);
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(app);
        preferences.setTransportFrom(new CrwsObjectName("Alpha", true, 0, 0, true));
        preferences.setTransportTo(new CrwsObjectName("Gamma", true, 0, 0, true));
        long t0 = System.currentTimeMillis();
        SearchActivity search = start(SearchActivity.class, SearchActivity.createIntent(app));
        System.out.println("T started " + (System.currentTimeMillis() - t0));
        search.findViewById(R.id.btn_search).performClick();
        ResultsActivity results = start(ResultsActivity.class, JourneySearchTest.next(search, ResultsActivity.class));
        System.out.println("T results " + (System.currentTimeMillis() - t0));
        ListView rows = results.findViewById(R.id.list);
        shadowOf(rows).performItemClick(0);
        ConnectionActivity connection = start(ConnectionActivity.class, JourneySearchTest.next(results, ConnectionActivity.class));
        System.out.println("T conn " + (System.currentTimeMillis() - t0));
        View sheet = connection.findViewById(R.id.txt_header_left);
        waitFor(() -> connection.getMap() != null && connection.getMap().getPolylines().size() > 0 && connection.findViewById(R.id.root_content) != null && connection.findViewById(R.id.root_content).isShown());
        System.out.println("T map " + (System.currentTimeMillis() - t0));
        idle(1000);
        System.out.println("T idle " + (System.currentTimeMillis() - t0));
        System.out.println("sheet " + texts(connection.getWindow().getDecorView()));
        GoogleMap map = connection.getMap();
        for (Marker m : map.getMarkers()) System.out.println("marker " + m.getTitle() + " " + m.getPosition());
        for (Polyline p : map.getPolylines()) System.out.println("poly " + p.getOptions().getPoints());
        ViewGroup content = connection.findViewById(R.id.root_content);
        View train = null;
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof TrainView) train = content.getChildAt(i);
        train.performClick();
        TrainActivity trip = start(TrainActivity.class, JourneySearchTest.next(connection, TrainActivity.class));
        waitFor(() -> trip.getMap() != null && trip.getMap().getPolylines().size() > 0 && trip.findViewById(R.id.root_stops) != null && trip.findViewById(R.id.root_stops).isShown());
        idle(2000);
        System.out.println("train " + texts(trip.getWindow().getDecorView()));
        for (Marker m : trip.getMap().getMarkers()) System.out.println("marker " + m.getTitle());
    }
}
