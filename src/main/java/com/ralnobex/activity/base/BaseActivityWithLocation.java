package com.ralnobex.activity.base;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;

import java.util.ArrayList;

/**
 * Connects the API client and requests permission with code 12. It resolves location settings with
 * code 24 and polls for a first fix for up to 12 s. Every outcome goes to the registered
 * ILocationListeners.
 */
public abstract class BaseActivityWithLocation extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private LocationStateBroadcastReceiver providerReceiver;
    private GoogleApiClient apiClient;
    private ArrayList<ILocationListener> locationListeners = new ArrayList<>();
    private GlobalContext globalContext;
    private CheckLocationRunnable locationCheckRunnable;

    public long startTimeMillis;
    public Handler handler;
    private boolean permissionGranted = false;

    private void connectLocationClient() {
        // A null client shows a toast and notifies listeners. When isConnected() is false, nothing happens
        // here and onConnected(Bundle) continues later.
        apiClient = globalContext.getGoogleApiClient(this);
        if (apiClient == null)
        {
            Toast.makeText(this, R.string.err_missing_google_play_services, Toast.LENGTH_LONG).show();
            // globalni kontext vratil null, pravdepodobne kvoli chybajucej verzii Google Play Services
            // neda sa nic robit, signalizujem currentLocation=null
            notifyListenersServicesMissing();
        } else if (apiClient.isConnected()) {
            // aplikacia uz je pripojena na google play services, ziskaj aktualnu polohu
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //  ziadosti app o povolenie na pristup k polohe
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        12);
            } else {
                permissionGranted = true;
                startLocationUpdates();
            }
        }
    }

    /**
     * Passes the current permissionGranted value. When it is true, the call looks the same to
     * listeners as notifyListenersServicesMissing.
     */
    private void notifyListenersNoLocation() {
        for (ILocationListener locationListener : locationListeners) {
            locationListener.onLocationResult(null, permissionGranted, false);
        }
    }
    // poloha sa nepodarila ziskat ani po danom timeoute
    private void notifyListenersTimeout() {
        // Timeout is the only outcome reported with timeout=true.
        for (ILocationListener locationListener : locationListeners) {
            locationListener.onLocationResult(null, true, true);
        }
    }
    // poloha sa nepodarila ziskat, neexistuje google play services
    private void notifyListenersServicesMissing() {
        for (ILocationListener locationListener : locationListeners) {
            locationListener.onLocationResult(null, true, false);
        }
    }

    // spusti zistovanie polohy
    private void startLocationUpdates() {
        try {
            Location lastLocation = null;

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
            // ak uz bola zisteni poloha, posli ju listenerom
            if (lastLocation != null) {
                for (ILocationListener locationListener : locationListeners) {
                    locationListener.onLocationResult(lastLocation, permissionGranted, false);
                }
            } else {
                // zaregistruj receiver na sledovanie zmeny stavu poskytovatelov polohy; one already
                // registered by an earlier start-up stays
                if (providerReceiver == null) {
                    providerReceiver = new LocationStateBroadcastReceiver();
                    registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                }

                // spusti cyklus overujuci stav, ci uz bola ziskana aktualna poloha, resp. ci ubehol timeout;
                // a loop of an earlier start-up still pending is removed first
                if (handler != null && locationCheckRunnable != null) {
                    handler.removeCallbacks(locationCheckRunnable);
                }
                handler = new Handler();
                startTimeMillis = SystemClock.uptimeMillis();
                locationCheckRunnable = new CheckLocationRunnable();
                // The first check runs synchronously. Later checks are posted on the handler.
                locationCheckRunnable.run();
                requestLocationSettings(apiClient, this);
            }
        }
        catch (Exception e) {
            // Any exception is only passed to Timber.e. Listeners are not notified.
            timber.log.Timber.e(e);
        }
    }

    // request na povolenie GPS vratil nejaky vysledok
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 24 matches the code used in requestLocationSettings. RESULT_OK reconnects, which can
            // restart updates.
            case 24:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        connectLocationClient();
                        break;
                    default:
                        // poloha sa neda ziskat
                        notifyListenersNoLocation();
                        break;
                }
                break;
        }
    }

    // volane pri vytvoreni aktivity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ziskaj globalny kontext
        globalContext = GlobalContext.getInstance();
    }

    // volane po vybere opravnenia pre pristup k polohe
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 12:
                // ak bolo udelene opravnenie k polohe, pripoj sa k GooglePlayServices a servisu polohy
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                            permissionGranted = true;
                            connectLocationClient();
                            return;
                        }
                    }
                }
                // opravnenie sa nepodarilo ziskat, oznam to listenerom
                permissionGranted = false;

                for (ILocationListener locationListener : locationListeners) {
                    locationListener.onLocationResult(null, permissionGranted, false);
                }
                break;
        }

    }

    // aktivita je prestavana zobrazovat
    @Override
    public void onStop() {
        // odstran receiver
        if (providerReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The field is cleared, so the next start-up registers a new one.
            try {
                unregisterReceiver(providerReceiver);
            } catch (IllegalArgumentException ex) {
                timber.log.Timber.e(ex);
            }
            providerReceiver = null;
        }
        // odstran handler
        if (handler != null && locationCheckRunnable != null) {
            handler.removeCallbacks(locationCheckRunnable);

        }
        super.onStop();
    }

    public boolean isLocationAvailable() {
        // ziskaj Google API klienta
        apiClient = globalContext.getGoogleApiClient(this);
        if (apiClient == null) {
            return false;
        }
        // zisti, ci boli pridelene opravnenia na systemovy pristup k polohe
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;
        // zisti, ci boli povolene polohove sluzby
        else if (!Utils.isLocationEnabled(this)) {
            return false;
        } else {
            Location lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // zisti, ci je dostupna aktualna poloha
            return (lastLocation != null);
        }
    }

    /*
        vrati poslednu znamu polohu GPS
     */
    public Location getLastKnownLocation() {
        // Uses the stored client, which stays null until connectLocationClient or
        // isLocationAvailable has run.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (apiClient != null)
                return com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
            else
                return null;
        } else
            return null;
    }

    /*
        volane, ked chce niektora z aktivit zistit aktualnu polohu
     */
    public void addLocationListener(ILocationListener locationListener) {
        // Duplicates are ignored, but a connection attempt is made on every call.
        if (!locationListeners.contains(locationListener)) {
            locationListeners.add(locationListener);
        }
        connectLocationClient();
    }

    /*
        volane po uspesnom pripojeni k Google Play Services
     */
    @Override
    public void onConnected(Bundle bundle) {
        // zisti, ci bol udeleny pristup k systemowej polohe GPS
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    12);
        } else {
            // spusti sledovanie polohy
            permissionGranted = true;
            startLocationUpdates();
        }
    }

    // volane ak dojde k suspendovaniu spojenia s Google Play Services
    @Override
    public void onConnectionSuspended(int i) {
        // zisti, ci bol udeleny pristup k systemowej polohe GPS
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    12);
        } else {
            // With permission held, listeners get a null location with permission=true.
            permissionGranted = true;
            notifyListenersNoLocation();
        }
    }

    // volane v pripade neuspesneho pokusu o pripojenie ku Google Play Services
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // zisti, ci bol udeleny pristup k systemowej polohe GPS
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    12);
        } else {
            permissionGranted = true;
            notifyListenersNoLocation();
        }
    }

    // checks the location settings and asks the user to enable them when a resolution is possible
    private void requestLocationSettings(GoogleApiClient mGoogleApiClient, final Activity activity){
        // A status other than 0 or 6 is ignored, so listeners hear only from the polling timeout.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(100);
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient,
                builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog and check the result in onActivityResult().
                            status.startResolutionForResult(activity,
                                    24);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * Polls every 100 ms until a fix arrives or 12000 ms pass since startTimeMillis. A fix calls
     * startLocationUpdates again, which then delivers it to listeners.
     */
    private class CheckLocationRunnable implements Runnable {
        // cyklus overujuci stav, ci uz bola ziskana aktualna poloha, resp. ci ubehol timeout
        @Override
        public void run() {
            // over aktualnu polohu, v pripade, ze je dostupna:
            // 1 = ukonci cyklus
            // 2 = spust sledovanie :)
            boolean startLocationUpdates = false;

            Location location = null;

            if (ContextCompat.checkSelfPermission(BaseActivityWithLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                location = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }

            if (location != null) {
                startLocationUpdates = true;
            } else {
                // over, ci ubehol timeout
                long nowMillis = SystemClock.uptimeMillis();
                // The timeout uses uptime like the reposting, so a system clock change does not
                // move the deadline.
                if (nowMillis > (startTimeMillis + 12000L)) {
                    // timeout uz ubehol, oznam to listenerom
                    notifyListenersTimeout();
                    // zabran dalsim executeom;
                    handler.removeCallbacks(locationCheckRunnable);
                }
                // timeout este neubehol
                else {
                    handler.postAtTime(this, SystemClock.uptimeMillis() + 100);
                }
            }
            // v pripade ak sledovanie polohy ma byt spustene...
            if (startLocationUpdates) {
                startLocationUpdates();
                handler.removeCallbacks(locationCheckRunnable);
            }
        }
    }

    // receiver reagujuci na zmenu stavu poskytovatelov polohy
    private class LocationStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ak dana akcia urcuje zmenu stavu poskytovatelov polohy, over aktualnu polohu a ak je dostupna, spusti sledovanie
            if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                Location lastLocation = null;
                if (ContextCompat.checkSelfPermission(BaseActivityWithLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }
                // Updates restart only when location is enabled and a last location already
                // exists.
                if (Utils.isLocationEnabled(BaseActivityWithLocation.this) && lastLocation != null) {
                    // the polling loop ends here too, as it does on its own fix
                    handler.removeCallbacks(locationCheckRunnable);
                    startLocationUpdates();
                }
            }
        }
    }

    /**
     * location is null on every failure. timeout is true only after the 12 s polling limit.
     */
    public interface ILocationListener {
        void onLocationResult(Location location, boolean permission, boolean timeout);
    }


}
