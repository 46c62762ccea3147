package com.ralnobex.jobs;

import static org.junit.Assert.*;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.PublicTransportWorkspaceActivity;
import com.ralnobex.trnava.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PublicTransportTest extends AppHarness {

    @Test
    public void explore() throws Exception {
        write("MobileApps.PublicTransport.Vehicles.List.json", new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/data/MobileApps.PublicTransport.Vehicles.List.json").toPath())));
        write("MobileApps.PublicTransport.Stops.List.json", new String(java.nio.file.Files.readAllBytes(new java.io.File("stubs/data/MobileApps.PublicTransport.Stops.List.json").toPath())));
        PublicTransportWorkspaceActivity a = start(PublicTransportWorkspaceActivity.class, new Intent(app, PublicTransportWorkspaceActivity.class));
        waitFor(() -> a.getMap() != null && a.getMap().getMarkers().size() >= 4);
        idle(1000);
        GoogleMap gm = a.getMap();
        for (Marker m : gm.getMarkers()) System.out.println(m.getTitle() + " " + m.getTag() + " " + m.getPosition().latitude + " " + m.getOptions().getIcon().getBitmap().getWidth());
        System.out.println(gm.getCameraPosition().target.latitude + " " + gm.getCameraPosition().zoom);
        System.out.println(texts(a.getWindow().getDecorView()));
        System.out.println(ShadowAlertDialog.getLatestAlertDialog());
        Marker v = null, s = null;
        for (Marker m : gm.getMarkers()) { if ("101".equals(m.getTitle())) v = m; if ("S1".equals(m.getTitle())) s = m; }
        gm.clickMarker(v);
        waitFor(() -> a.getWorkspaceId() == 101);
        idle(1000);
        System.out.println("ws " + a.getWorkspaceId() + " st " + a.getBottomSheetState());
        System.out.println(texts(a.getWindow().getDecorView()));
        for (Marker m : gm.getMarkers()) System.out.println(m.getTitle() + " " + m.getTag() + " " + m.getPosition().latitude + " " + m.getOptions().getIcon().getBitmap().getWidth());
        for (Marker m : gm.getMarkers()) { if ("S1".equals(m.getTitle())) s = m; }
        gm.clickMarker(s);
        waitFor(() -> a.getWorkspaceId() == 104);
        idle(1000);
        System.out.println("ws " + a.getWorkspaceId() + " st " + a.getBottomSheetState());
        System.out.println(texts(a.getWindow().getDecorView()));
        for (Marker m : gm.getMarkers()) System.out.println(m.getTitle() + " " + m.getTag() + " " + m.getPosition().latitude + " " + m.getOptions().getIcon().getBitmap().getWidth());
        idle(30000);
        idle(2000);
        for (Marker m : gm.getMarkers()) System.out.println(m.getTitle() + " " + m.getTag() + " " + m.getPosition().latitude + " " + m.getOptions().getIcon().getBitmap().getWidth());
        a.findViewById(R.id.ll_bts_header_stop_close).performClick();
        idle(2000);
        System.out.println("ws " + a.getWorkspaceId() + " st " + a.getBottomSheetState());
        for (Marker m : gm.getMarkers()) System.out.println(m.getTitle() + " " + m.getTag() + " " + m.getPosition().latitude + " " + m.getOptions().getIcon().getBitmap().getWidth());
    }
}
