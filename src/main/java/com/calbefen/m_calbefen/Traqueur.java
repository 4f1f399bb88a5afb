/*
 * Tracks the device location and keeps the latest fix as a Location plus latitude, longitude and
 * "lat,lon" strings. The constructor checks location permission and asks for it if neither is
 * granted, then builds and connects a GoogleApiClient. When the client connects, onConnected
 * starts fused location updates and also asks once for the last known location. Every fix, whether
 * from the update callback, onLocationChanged, that last-location request or getCoordonnees, goes
 * through setParams, which fills the shared fields the getters read. getAdresse reverse-geocodes a
 * fix, and gpsStop removes the updates and disconnects the client.
 */
package com.calbefen.m_calbefen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Traqueur extends Application
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener  {
    /**
     * Used for system services, permission checks, the fused client and the Geocoder;
     * gpsAddPermission casts it to Activity, so when permission is missing it must be an Activity.
     */
    private final Context   contexte;
    private GoogleApiClient mGoogleApiClient;
    private LocationManager locManager;
    private LocationRequest locRequest;
    /**
     * Latest fix; stays null until setParams runs or getCoordonnees finds a last known location.
     */
    private Location mLocation;
    /**
     * "latitude,longitude" text built by setParams; null until the first fix arrives.
     */
    private String coordenadas;
    private String  latitude;
    private String  longitude;
    private Geocoder geoCode;
    private FusedLocationProviderClient     localisationFusionneClient;
    private LocationCallback                locationCallback;
    /**
     * 15 s between regular updates; the fused client may deliver them up to every 7 s
     * (FASTEST_INTERVAL).
     */
    private final long UPDATE_INTERVAL   =  15 * 1000;  //   Update frequency in milliseconds
    private final long FASTEST_INTERVAL  =  7 * 1000 ;  //   A fast frequency ceiling in milliseconds

    private final String TAGLOG   = Traqueur.class.getSimpleName();

    public Traqueur(Context context) {
        this.contexte   = context;
        // Permission is requested before the client is built, so by the time onConnected runs the
        // user may already have answered.
        gpsAddPermission();
        this.initControls();
    }

    private void initControls() {
        // This object is registered for both connection callbacks, so a successful connect leads
        // to onConnected, which starts the updates.
        mGoogleApiClient = new GoogleApiClient.Builder(contexte)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            // The callback must exist before onConnected calls startLocationUpdates, because that
            // method hands this field to the fused client.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    //   Les coordonnées sont reçues ici:
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            setParams(location);
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        gpsAddPermission();
        // Updates start only when fine or coarse location is granted; with neither, onConnected
        // does nothing.
        if (ActivityCompat.checkSelfPermission(contexte, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(contexte, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Periodic updates start first, and then a one-off last-location request gives an
        // immediate value that later updates overwrite.
        startLocationUpdates();
        localisationFusionneClient = LocationServices.getFusedLocationProviderClient(contexte);
        if (localisationFusionneClient == null) {
            startLocationUpdates();
        }
        if (localisationFusionneClient != null) {
            localisationFusionneClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // getLastLocation can succeed with a null location when no fix is known yet;
                    // that case leaves the stored fix unchanged.
                    if (location != null) {
                        setParams(location);
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads to onConnected again, which starts the updates once more.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAGLOG, "onConnectionFailed() -> Connection failed. Error: " + connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        setParams(location);
    }

    public boolean isLocationEnabled() {
        gpsAddPermission();
        // Also refreshes locManager, which getCoordonnees relies on right after calling this
        // method.
        locManager  =   (LocationManager) contexte.getSystemService(LOCATION_SERVICE);
        // True when either the GPS or the network provider is on, for example GPS off but network
        // on gives true.
        return  (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @SuppressLint("MissingPermission")
    protected void startLocationUpdates() {
        // High-accuracy priority with the 15 s and 7 s intervals defined above.
        locRequest =    LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(contexte);
        // A null looper makes the fused client deliver callbacks on the calling thread, which must
        // therefore have a Looper.
        client.requestLocationUpdates(locRequest, locationCallback, null);
    }

    protected void gpsStop() {
        // Uses the same locationCallback instance that startLocationUpdates registered, so those
        // updates are the ones removed.
        LocationServices.getFusedLocationProviderClient(contexte).removeLocationUpdates(locationCallback);
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    public Location getLocation() {
        return this.mLocation;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    /**
     * Returns the cached "lat,lon" text. If nothing is cached, it tries the GPS provider's last
     * known fix first and then the network provider's, and stores the one it finds through
     * setParams. It returns null when no fix exists anywhere.
     */
    public String getCoordonnees() {
        if (mLocation == null) {
            if (isLocationEnabled()) {
                if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mLocation   =   locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                // The network provider is consulted only when GPS gave no fix, for example when
                // GPS is disabled or has never had one.
                if (mLocation == null) {
                    if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        mLocation   =   locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                if (mLocation != null) {
                    setParams(mLocation);
                }
            }
        }
        return this.coordenadas;
    }

    /**
     * Same lookup as getCoordonnees, but it only fills mLocation and does not call setParams. The
     * returned text is therefore whatever setParams last stored, possibly null.
     */
    public String old_getCoordonnees() {
        if (mLocation == null) {
            if (isLocationEnabled()) {
                if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mLocation   =   locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (mLocation == null) {
                    if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        mLocation   =   locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }
        }
        return this.coordenadas;
    }

    /**
     * Returns the first address line for a fix, or "" when the fix is null, both providers are
     * off, a coordinate is exactly 0, no address is found, or the Geocoder throws IOException. At
     * most one result is requested.
     */
    public String getAdresse(Location loc) {
        String adresse  =   "";
        if (loc != null) {
            if (isLocationEnabled()) {
                // A point lying exactly on the equator or the prime meridian is treated as having
                // no fix.
                if (loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                    List<Address>   addresses;
                    try {
                        geoCode = new Geocoder(contexte, Locale.getDefault());
                        addresses = geoCode.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                        if (addresses != null && addresses.isEmpty() == false) {
                            adresse = addresses.get(0).getAddressLine(0);
                        }
                    }catch (IOException ioex) {
                        Log.d(TAGLOG, "getAdresse() -> IOException:" + ioex.getMessage());
                    }
                }
            }
        }
        return adresse;
    }

    private void gpsAddPermission() {
        // The request is made only when neither permission is held; holding either one makes this
        // method do nothing. The user's answer comes back later to the Activity.
        if (ActivityCompat.checkSelfPermission(contexte, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(contexte, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //   Gérer le cas où le user n'a pas donné les permissions
            Log.d(TAGLOG, "-> gpsAddPermission(): demander la permission !!");
            ActivityCompat.requestPermissions((Activity) contexte, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 9766);
        }
    }

    /**
     * Expects a non-null location. For example, 45.5 and -73.6 give latitude "45.5", longitude
     * "-73.6" and coordenadas "45.5,-73.6".
     */
    private void setParams(Location location) {
        this.mLocation  =   location;
        this.latitude   =   String.valueOf(location.getLatitude());
        this.longitude  =   String.valueOf(location.getLongitude());
        this.coordenadas=   latitude + "," + longitude;
    }

}
