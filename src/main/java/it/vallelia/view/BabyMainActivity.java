/*
 * Runs the app's main map screen: it fetches points of interest for the visible area from the
 * server, draws them as markers, and sends taps, menu choices, notifications and web results to
 * side-panel tabs or to WebActivity. Camera moves drive the core loop: onCameraChange posts a
 * delayed refresh that updates the coordinate label, redraws markers from PoiManager and, when the
 * remembered fetch area no longer covers the view, requests new POIs tagged with the current
 * action code. Fetching and drawing each run as AsyncTasks on the serial executor, so passes are
 * applied in order, while currentAction, _notif_id, the two MapAreaZoom areas and mMarkerMap are
 * shared between those tasks and the UI callbacks. Refreshes wait for _mapready, which onMapReady
 * sets; notification intents that arrive earlier are parked in mPendingIntent. The device location
 * comes from a Play services LocationClient that is connected in onStart and disconnected in
 * onStop.
 */
package it.vallelia.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.facebook.Profile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.readystatesoftware.viewbadger.BadgeView;

import it.vallelia.BabyApp;
import it.vallelia.R;
import it.vallelia.controller.PoiManager;
import it.vallelia.model.ConfigR;
import it.vallelia.model.GoogleGeoPoi;
import it.vallelia.model.HolderCurrentRange;
import it.vallelia.model.MapAreaZoom;
import it.vallelia.model.Poi;
import it.vallelia.model.PoiResponse;
import it.vallelia.model.RangeEvento;
import it.vallelia.model.TargetEvento;
import it.vallelia.model.geocode.GecodeResult;
import it.vallelia.util.ValleliaUriParser;
import it.vallelia.util.MapUtils;
import it.vallelia.util.ResourceHelper;
import it.vallelia.util.RuntimeData;
import it.vallelia.util.StringUtil;
import it.vallelia.util.Utils;
import it.vallelia.util.ViewIdGenerator;
import it.vallelia.view.mixins.Interstitial;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements HolderCurrentRange so fragments can read and change the event date range and target
 * mask, and WebCommands so parsed app links can call back into this screen. The Play services and
 * map listener interfaces let this object receive location and camera callbacks directly.
 */
public class BabyMainActivity extends Interstitial implements HolderCurrentRange,
        GoogleMap.OnCameraChangeListener, ValleliaUriParser.WebCommands, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    /**
     * Keys naming the side-panel tabs; the same strings go to addFragment, clearTabAndShow and
     * pushFragment, so registration and lookup must use identical values.
     */
    public final static String TAB_FILTER = "filter";
    final static String TAB_CATEGORIES = "categs";
    final static String TAB_POIS = "pois";
    final static String TAB_POIS_REMOTI = "pois_remoti";
    final static String TAB_EVENTS = "events";
    final static String TAB_OFFERTE = "offerte";
    final static String TAB_NEWS = "news";


    /**
     * Action codes; the one held in currentAction is sent to the server as the g_act parameter of
     * the next POI request, telling it why the map moved.
     */
    final static String ACT_NAV = "nav";
    final static String ACT_POIDET = "p_det";
    final static String ACT_EVENT = "event";
    final static String ACT_EVENTO = "evp";
    final static String ACT_POIS = "pois_n";
    final static String ACT_NEWS = "news";
    final static String ACT_OFFERS = "offers";
    final static String ACT_SEARCH = "search";
    final static String ACT_INSTALL = "inst";
    final static String ACT_PIN = "pin";
    final static String ACT_GPS = "gps";
    final static String ACT_START = "start";
    final static String ACT_GOTO = "goto";


    /**
     * Request code for every WebActivity launch from gotoURL and postURL; onActivityResult reads
     * that activity's result codes only under this code.
     */
    public static final int REQUESTWEB = 101;

    /**
     * Request code given to Play services when it starts an activity to resolve a failed
     * connection.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    // Request code for the location permissions
    private final static int MY_PERMISSIONS_REQUEST = 233;


    static final String TAG = "BabyMainActivity";

    private GoogleMap mMap;
    private SearchView mSearchView;
    private MenuItem item_map_terrain,
            item_map_standard,
            item_map_satellite,
            item_map_hybrid,
            item_login;

    public ImageButton positionButton, addPoiButton;
    private ImageButton removePositionButton, pinPosition;

    public TextView bottomText;
    public TextView coordsText;
    public TextView loadingText;
    private TextView distancePosition;

    /**
     * _mapready is set once onMapReady has configured the map; camera refreshes, pending intents
     * and range redraws wait for it. _gpsmessage limits the GPS prompt to one showing per activity
     * instance.
     */
    boolean _mapready = false;
    boolean _gpsmessage = false;
    boolean prefetched_web = false;

    LocationRequest mLocationRequest;

    private ImageView viewfinderImg;

    public Button sendPoiButton, cancelPoiButton;
    public SeekBar seekBar;

    /**
     * Popup dialog holding a POI detail WebView, kept so dimiss() can close it.
     */
    private AlertDialog mInfoWindowAlert;

    /**
     * Contact link held while the contacts permission request (code 321) is pending, then consumed
     * in onRequestPermissionsResult.
     */
    private Uri uriContactSaved = null;

    /**
     * Offset added to the camera zoom before clamping in getCurrentMapZoom; the seek bar sets it,
     * and the default 0 matches the seek bar's initial progress of 30.
     */
    private int zoomBooster = 0;

    /**
     * Stores the ad display time in the superclass and also hands it to Utils.
     */
    @Override
    public void setAd_show(Date ad_show) {
        super.setAd_show(ad_show);
        Utils.setAdShow(ad_show);
    }

    /**
     * Stores the ad request time in the superclass and also hands it to Utils.
     */
    @Override
    public void setAd_request(Date ad_request) {
        super.setAd_request(ad_request);
        Utils.setAdRequest(ad_request);
    }

    /**
     * Only a true error is passed to Utils; false leaves the Utils side untouched.
     */
    @Override
    public void setAd_error(boolean error) {
        super.setAd_error(error);
        if (error) Utils.setAdError();
    }

    /**
     * Handles two kinds of result: a successful code scan, whose URL is built from the stored
     * qrcode_return and opened in WebActivity, and any WebActivity result under REQUESTWEB.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == WebActivity.REQUEST_SCAN && resultCode == RESULT_OK) {
            gotoURL(WebActivity.scanResultUrl(qrcode_return, data));
        }

        if (requestCode == REQUESTWEB) {

            // Every return from WebActivity clears the ad flag, so advertising in the next POI
            // response may be shown again.
            isAdShowing = false;

            // Result codes from WebActivity. Other codes are ignored.
            if (resultCode == RESULT_FB_DOLOGIN) {
                doFacebookLogin();
            } else if (resultCode == RESULT_FB_DOLOGOUT) {
                doFacebookLogout();
            } else if (resultCode == RESULT_FB_SHARE) {
                // Share fields are passed on unchanged; an extra that is absent arrives as null.
                String req_id = data.getStringExtra("req_id");
                String name = data.getStringExtra("name");
                String description = data.getStringExtra("description");
                String caption = data.getStringExtra("caption");
                String link = data.getStringExtra("link");
                String picture = data.getStringExtra("picture");
                doFacebookShare(req_id, name, caption, description, link, picture);
            } else if (resultCode == RESULT_OPENNEWS) {
                openNews(data.getStringExtra("params"));
            } else if (resultCode == RESULT_OPENOFFERS) {
                openOffers(data.getStringExtra("params"));
            } else if (resultCode == RESULT_OPENPOIS) {
                openPois(data.getStringExtra("params"));
            } else if (resultCode == RESULT_OPENEVENTS) {
                openEvents(data.getStringExtra("params"));
            } else if (resultCode == RESULT_GOTOLOCATION) {
                // Missing extras default to zoom 12 and latitude and longitude 0; the move also
                // closes the phone menu.
                float zoom = data.getFloatExtra("zoom", 12);
                double lat = data.getDoubleExtra("lat", 0);
                double lon = data.getDoubleExtra("lon", 0);
                String notifid = data.getStringExtra("notifid");
                String action = data.getStringExtra("action");
                gotoLocation(zoom, lat, lon, notifid, action, true);
            }
        }
    }

    /**
     * Keeps the latest device location in Utils, where other code reads it.
     */
    public void setCurrentLocation(Location mCurrentLocation) {
        Utils.setCurrentLocation(mCurrentLocation);
    }

    /**
     * Applies the side effects of a POI response after its POIs are stored: at most one ad while
     * isAdShowing is false, an optional server-chosen zoom, the login state and the alert badge
     * count.
     */
    public void managePoiResponse(PoiResponse response) {

        if (!isAdShowing && response.advertising != null) {

            // "admob" starts an interstitial with the given key; "internal" records now as both
            // request and show time and opens ad_url in WebActivity. Any other ad_server value
            // does nothing and leaves isAdShowing false.
            if (response.advertising.ad_server.equals("admob")) {
                isAdShowing = true;
                startAdMobInterstitial(response.advertising.ad_key);
            } else if (response.advertising.ad_server.equals("internal")) {
                isAdShowing = true;
                setAd_request(new Date());
                setAd_show(new Date());
                gotoURL(response.advertising.ad_url);
                String ad_type = response.advertising.ad_type;
                // A null ad_type counts as empty, so it is tracked as a map_popup open with an
                // empty label rather than as an ad request.
                if (ad_type == null) ad_type = "";
                if (ad_type.equals("ad")) {
                    BabyApp.trackEvent(screenName(), "advertising", "request", "internal");

                } else {
                    BabyApp.trackEvent(screenName(), "map_popup", "open", ad_type);
                }
            }
        }

        // A zoom_c of 0 or below leaves the zoom alone; zoomTo keeps the current center.
        if (response.zoom_c > 0) {
            CameraUpdate camera = CameraUpdateFactory.zoomTo(response.zoom_c);
            mMap.moveCamera(camera);
        }

        setLoggedin(response.loggedin);
        setAlerstNumber(response.alerts_number);
    }

    /**
     * Badge on the tab widget, created in initializeTabs; setAlerstNumber needs it to exist first.
     */
    private BadgeView _badgeAlerts;

    @Override
    protected void setAlerstNumber(int alerts_number) {
        super.setAlerstNumber(alerts_number);
        // For example a count of 3 shows "3"; 0 or a negative count hides the badge.
        if (alerts_number > 0) {
            _badgeAlerts.setText("" + alerts_number);
            _badgeAlerts.show();
        } else
            _badgeAlerts.hide();
    }

    /**
     * Offers to open the device location settings while GPS is off, using the configured message
     * text. The flag makes it appear once per activity instance, even though onStart can call it
     * again.
     */
    private void buildAlertMessageNoGps() {
        if (!_gpsmessage) {
            _gpsmessage = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(RuntimeData.getConfig().localizz_msg).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    BabyMainActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Marks the app as foreground for code that reads RuntimeData, reports the screen and
     * refreshes the login icon before the superclass resumes.
     */
    @Override
    public void onResume() {
        RuntimeData.isForeground = true;
        trackScreen();
        updateItemLogin();
        super.onResume();

        // The prefetch runs on each resume for as long as prefetched_web is false.
        if (!prefetched_web) {
            prefetch_web();
        }
    }

    /**
     * Loads the configured prefetch URL in a WebView that is hidden and never added to a layout,
     * with JavaScript on and the default cache mode.
     */
    private void prefetch_web() {
        WebView mWebView = new WebView(this);

        WebSettings sett = mWebView.getSettings();
        sett.setJavaScriptEnabled(true);


        mWebView.getSettings().getPluginState();

        sett.setCacheMode(WebSettings.LOAD_DEFAULT);

        mWebView.setVisibility(View.GONE);

        mWebView.loadUrl(RuntimeData.gRemoteConfig.prefetch_urls);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Copies the layout mode to the application object so code outside this activity can read
        // it.
        BabyApp.gInstance.isPhoneLayout = isPhoneLayout;

        if (RuntimeData.getApp() != null && RuntimeData.getConfig() != null) {
            fb_perms_read = RuntimeData.getConfig().fb_perms_read;
            fb_perms_write = RuntimeData.getConfig().fb_perms_write;

            // Picks the first range marked _default; if none is marked, the first configured range
            // is used, so rangeEventi must hold at least one entry.
            for (RangeEvento r : RuntimeData.getConfig().rangeEventi) {
                if (r._default) {
                    setCurrentRangeEvento(r);
                    break;
                }
            }
            if (getCurrentRangeEvento() == null) {
                setCurrentRangeEvento(RuntimeData.getConfig().rangeEventi[0]);
            }

            // Paired with disconnect in onStop; the outcome arrives in onConnected or
            // onConnectionFailed.
            mLocationClient.connect();
            // Only the GPS provider is checked, so the prompt appears even when network location
            // is on.
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                buildAlertMessageNoGps();
        } else {
            // Without the app object and config this screen cannot be set up, so it restarts from
            // the splash screen.
            Log.e(TAG, "onResume, config problem ");
            resumeFromSplash();
        }
    }

    /**
     * Disconnects the location client connected in onStart.
     */
    @Override
    protected void onStop() {
        mLocationClient.disconnect();
        super.onStop();
    }

    /**
     * Returns the camera target; needs the map to be ready.
     */
    public LatLng getCenter() {
        final CameraPosition cameraPosition = mMap.getCameraPosition();
        return cameraPosition.target;
    }

    /**
     * Persists center and zoom through MapUtils; the zoom stored is the raw camera zoom without
     * zoomBooster.
     */
    protected void saveMapStatus() {
        final CameraPosition cameraPosition = mMap.getCameraPosition();
        final LatLng pos = cameraPosition.target;
        final float zoom = cameraPosition.zoom;
        MapUtils.setMapState(pos.latitude, pos.longitude, zoom);
    }

    /**
     * Saving is skipped while mMap is still null, before onMapReady.
     */
    @Override
    protected void onPause() {
        RuntimeData.isForeground = false;
        if (mMap != null) // not before onMapReady
            saveMapStatus();
        super.onPause();
    }

    /**
     * Builds the analytics screen name from the map type, e.g. "Map screen Satellite"; before the
     * map is ready it is just "Map screen", and NORMAL or any other type gives " Standard".
     */
    public String screenName() {

        String screenname = "Map screen";
        if (_mapready) {
            final int maptype = mMap.getMapType();

            if (maptype == GoogleMap.MAP_TYPE_SATELLITE) {
                screenname += " Satellite";
            } else if (maptype == GoogleMap.MAP_TYPE_HYBRID) {
                screenname += " Hybrid";
            } else if (maptype == GoogleMap.MAP_TYPE_TERRAIN) {
                screenname += " Terrain";
            } else {
                screenname += " Standard";
            }

        }
        return screenname;
    }

    public void trackScreen() {
        BabyApp.trackScreen(screenName());
    }


    /**
     * Shows the logged-in icon when the server reported a login or a non-empty Facebook identifier
     * is set; does nothing before the menu exists.
     */
    public void updateItemLogin() {

        if (item_login != null) {
            if (loggedin || (RuntimeData.fbIdentifier != null && RuntimeData.fbIdentifier.length() > 0)) {
                item_login.setIcon(R.drawable.ic_loggedin);
            } else {
                item_login.setIcon(R.drawable.ic_loggedout);
            }
        }
    }

    /**
     * Keeps the map type and login items for onOptionsItemSelected and updateItemLogin, and sets
     * the login icon right away.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_activity_actions, menu);

        item_map_terrain = menu.findItem(R.id.map_terrain);
        item_map_standard = menu.findItem(R.id.map_standard);
        item_map_satellite = menu.findItem(R.id.map_satellite);
        item_map_hybrid = menu.findItem(R.id.map_hybrid);
        item_login = menu.findItem(R.id.action_login);

        updateItemLogin();

        // If the search item has a SearchView, it is bound to this activity's searchable info,
        // expanded by default and given a submit button; without one, the menu handler falls back
        // to onSearchRequested.
        mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        if (mSearchView != null) {
            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            mSearchView.setSubmitButtonEnabled(true);
            mSearchView.setIconifiedByDefault(false);
        }

        return true;
    }


    /**
     * INVISIBLE hides the label but keeps its layout space.
     */
    public void setLoadingStatus(boolean loading) {
        if (loading) {
            loadingText.setVisibility(View.VISIBLE);
        } else
            loadingText.setVisibility(View.INVISIBLE);
    }

    /**
     * Marker for the latest geocoded search result; only one is kept at a time.
     */
    private Marker searchMarker = null;

    /**
     * Removes the previous search marker and adds one only for a geocoded place, since other POIs
     * are drawn from mMarkerMap. It then jumps to the result at zoom 12 with ACT_SEARCH and closes
     * the phone menu.
     */
    public void setResultSearch(final Poi poi) {
        if (searchMarker != null) {
            searchMarker.remove();
        }
        if (poi instanceof GoogleGeoPoi) {
            searchMarker = mMap.addMarker(poi.getMarkerOption(null, TargetEvento.fullmask));
        }
        gotoLocation(12, poi.pun_lat, poi.pun_lon, null, ACT_SEARCH, true);
    }

    /**
     * Acts only on a POI whose marker is already drawn, looked up by pun_id; geocoded results and
     * undrawn POIs are ignored. The action, ACT_POIDET by default, is stored so the fetch
     * triggered by the camera move reports it.
     */
    public void selectPoi(final Poi poi, String action) {
        if (!(poi instanceof GoogleGeoPoi)) {
            if (mMarkerMap.containsKey(poi.pun_id)) {
                if (action != null) {
                    currentAction = action;
                } else {
                    currentAction = ACT_POIDET;
                }
                Marker m = mMarkerMap.get(poi.pun_id);
                mMap.animateCamera(CameraUpdateFactory.newLatLng(poi.getLanLng()));
                m.showInfoWindow();
            }
        }
    }

    /**
     * Rounds the effective zoom to a whole level with Math.rint, which rounds halves to even: 12.5
     * gives 12, 13.5 gives 14. getPois sends this integer.
     */
    public int getZoom() {
        return (int) Math.rint(getCurrentMapZoom());
    }


    /**
     * Latitude and longitude box of the visible map region.
     */
    public LatLngBounds getBounds() {
        return mMap.getProjection().getVisibleRegion().latLngBounds;
    }

    /**
     * Camera zoom plus zoomBooster, clamped to 3..20. For example camera 18.4 with booster 3 gives
     * 21.4, cut to 20; camera 4 with booster -3 gives 1, raised to 3.
     */
    public float getCurrentMapZoom() {
        float zoom = mMap.getCameraPosition().zoom + zoomBooster;
        return Math.min(Math.max(3, zoom), 20.0F);
    }

    /**
     * Registers the side-panel tabs. The offers tab gets the reviews label or icon when the config
     * strings match "Reviews" or "reviews" exactly, case included.
     */
    @Override
    public void initializeTabs() {
        int id_offers_label = R.string.offers;
        int id_offers_img = R.drawable.ic_tab_offers;

        if ("Reviews".equals(RuntimeData.getConfig().offers_label))
            id_offers_label = R.string.reviews;
        if ("reviews".equals(RuntimeData.getConfig().offers_icon))
            id_offers_img = R.drawable.ic_reviews;


        addFragment(TAB_FILTER, ExpCatsFragment.class.getName(), R.drawable.ic_tab_filter, R.string.filter);
        addFragment(TAB_OFFERTE, OffersFragment.class.getName(), id_offers_img, id_offers_label);
        addFragment(TAB_POIS_REMOTI, PoisRemoteFragment.class.getName(), R.drawable.ic_tab_pois, R.string.pois);
        addFragment(TAB_EVENTS, EventsFragment.class.getName(), R.drawable.ic_tab_events, R.string.events);
        addFragment(TAB_NEWS, NewsFragment.class.getName(), R.drawable.ic_tab_news, R.string.news);
        addFragment(TAB_CATEGORIES, CategoriesFragment.class.getName(), R.drawable.ic_tab_categs, R.string.categories);

        // Alert badge anchored at the top right of the tab at index 4 of the tab widget.
        _badgeAlerts = new BadgeView(this, mTabWidget, 4);
        _badgeAlerts.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
    }

    /**
     * A null profile (logout) stores an empty identifier rather than null; updateItemLogin treats
     * both as logged out.
     */
    @Override
    public void setFb_user(Profile fb_user) {
        super.setFb_user(fb_user);
        if (fb_user != null)
            RuntimeData.fbIdentifier = fb_user.getId();
        else
            RuntimeData.fbIdentifier = "";
        updateItemLogin();
    }

    /**
     * Refreshes the icon only when the state really changes; synchronized on this activity.
     */
    @Override
    public synchronized void setLoggedin(boolean loggedin) {
        if (this.loggedin != loggedin) {
            this.loggedin = loggedin;
            updateItemLogin();
        }
    }


    /**
     * Starts the splash activity, finishes this one and ends the process with System.exit(0), so
     * this call never returns to its caller.
     */
    public void resumeFromSplash() {
        Log.e(TAG, "RESTARTING FROM SPLASH ");
        Intent intent = new Intent(this, BabySplash.class);
        startActivity(intent);
        finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (RuntimeData.getApp() != null && RuntimeData.getConfig() != null) {
            // The first fetch reports ACT_START unless another action is set before it runs.
            currentAction = ACT_START;

            // This activity is both connection callback and failure listener of the location
            // client.
            mLocationClient = new LocationClient(this, this, this);
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            mLocationRequest.setInterval(60);
            mLocationRequest.setFastestInterval(10);

            mActionBar.setIcon(R.drawable.logo);

            addPoiButton = (ImageButton) findViewById(R.id.addPoi);
            if (RuntimeData.getConfig().poisub_disable) {
                addPoiButton.setVisibility(View.INVISIBLE);
            }

            positionButton = (ImageButton) findViewById(R.id.setPosition);
            pinPosition = (ImageButton) findViewById(R.id.pinPosition);
            pinPosition.setVisibility(View.INVISIBLE);
            removePositionButton = (ImageButton) findViewById(R.id.removePosition);
            distancePosition = (TextView) findViewById(R.id.distPosition);
            sendPoiButton = (Button) findViewById(R.id.sendPoi);
            sendPoiButton.setText(RuntimeData.getConfig().poisub_save_text);
            cancelPoiButton = (Button) findViewById(R.id.cancelPoi);
            cancelPoiButton.setText(RuntimeData.getConfig().poisub_cancel_text);
            seekBar = (SeekBar) findViewById(R.id.seekBar);
            viewfinderImg = (ImageView) findViewById(R.id.viewfinder);


            // On release, the booster is progress/10 - 3 with integer division: 30 gives 0, 55
            // gives 2, 0 gives -3. Only a change of whole step triggers tracking and a refresh.
            seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.zoomseek));
            seekBar.setProgress(30);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int newZoomBooster = (seekBar.getProgress() / 10) - 3;
                    if (newZoomBooster != zoomBooster) {
                        // track zoom booster value
                        BabyApp.trackEvent(screenName(), "map_navigation", "slider", zoomBooster + "");
                        zoomBooster = newZoomBooster;
                        // Passing null is fine because onCameraChange ignores its argument and
                        // rereads the camera.
                        onCameraChange(null);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                }
            });

            coordsText = (TextView) findViewById(R.id.coordsText);
            bottomText = (TextView) findViewById(R.id.bottomText);
            loadingText = (TextView) findViewById(R.id.loadingText);

            // Starts outside add-POI mode and with the loading label hidden.
            setAddPoiStatus(false);
            setLoadingStatus(false);

            removePositionButton.setVisibility(View.INVISIBLE);

            removePositionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tracking label is the pin position when a pin exists, otherwise empty.
                    if (positionMarker != null)
                        BabyApp.trackEvent(screenName(), "map_pin", "remove_pin", getTrackPosition(positionMarker.getPosition()));
                    else
                        BabyApp.trackEvent(screenName(), "map_pin", "remove_pin", "");
                    removePosition();
                }
            });

            pinPosition.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (positionMarker != null)
                        BabyApp.trackEvent(screenName(), "map_pin", "select_pin", getTrackPosition(positionMarker.getPosition()));
                    else
                        BabyApp.trackEvent(screenName(), "map_pin", "select_pin", "");
                    clickPin();
                }
            });

            positionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // doPosition runs first so the tracked position is that of the pin just
                    // placed.
                    doPosition();
                    if (positionMarker != null)
                        BabyApp.trackEvent(screenName(), "map_pin", "set_pin", getTrackPosition(positionMarker.getPosition()));
                    else
                        BabyApp.trackEvent(screenName(), "map_pin", "set_pin", "");
                }
            });

            addPoiButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // track plus button
                    BabyApp.trackEvent(screenName(), "add_poi", "tap_plus", getTrackPosition());
                    setAddPoiStatus(true);
                }
            });

            cancelPoiButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // track cancel
                    BabyApp.trackEvent(screenName(), "add_poi", "submit_cancel", getTrackPosition());
                    setAddPoiStatus(false);
                }
            });

            sendPoiButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Submission needs the raw camera zoom to be at least submit_zoom; below that
                    // a dialog asks the user to zoom in and nothing is sent.
                    if (mMap.getCameraPosition().zoom < RuntimeData.getConfig().submit_zoom) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(BabyMainActivity.this);
                        alert.setTitle(R.string.low_zoom)
                                .setMessage(R.string.zoomin)
                                .setPositiveButton(android.R.string.ok, null)
                                .setCancelable(false);
                        alert.create().show();
                    } else {
                        // track submit poi
                        BabyApp.trackEvent(screenName(), "add_poi", "submit_ok", getTrackPosition());
                        // The center is read on the UI thread before the task starts; the
                        // background part uses only this copy.
                        final LatLng center = mMap.getCameraPosition().target;
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // Parameters are the common ones from Utils plus lat, lon and
                                    // the reverse-geocoded raw address of the center; postURL
                                    // sends them through WebActivity. Any failure is only printed.
                                    String encodedparams = Utils.getUrlParametersString(null);
                                    String raw = MapUtils.getRawStringFromLocation(center.latitude, center.longitude);
                                    encodedparams += Utils.keyval("lat", "" + center.latitude);
                                    encodedparams += Utils.keyval("lon", "" + center.longitude);
                                    encodedparams += Utils.keyval("poi_address2", "" + raw);
                                    postURL(RuntimeData.getPostUrl("submitpoi_url"), encodedparams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            protected void onPostExecute(Void result) {
                                // Leaves add-POI mode whether or not the submission worked.
                                setAddPoiStatus(false);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }
            });

            // Puts the map fragment into the mapbox container; map setup continues in onMapReady.
            mFm.beginTransaction().replace(R.id.mapbox, new BabyMapFragment()).commit();

            // A notification intent handled here is only parked, since _mapready is still false.
            handleIntent(getIntent());
        } else {
            Log.e(TAG, "onMapReady, config problem ");
            resumeFromSplash();
        }
    }

    /**
     * Re-runs the delayed camera refresh after a configuration change, so labels and markers are
     * recomputed from the current visible region.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onCameraChange(null);
    }

    /**
     * Tracks the panel as modal on phones and as a side panel otherwise, then re-runs the camera
     * refresh.
     */
    @Override
    public void showLeftPanel() {
        String panel = isPhoneLayout ? "modal_panel" : "left_panel";
        BabyApp.trackEvent(screenName(), "app_menu", panel, "show");
        super.showLeftPanel();
        onCameraChange(null);
    }

    /**
     * Besides the refresh, hiding the panel reports the map screen again.
     */
    @Override
    public void hideLeftPanel() {
        String panel = isPhoneLayout ? "modal_panel" : "left_panel";
        BabyApp.trackEvent(screenName(), "app_menu", panel, "hide");
        super.hideLeftPanel();
        trackScreen();
        onCameraChange(null);
    }

    /**
     * Intents without the gcm extra are handled at once. Push intents are first reported, then
     * shown as a message; only OK handles them, and Cancel drops the intent.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (!intent.hasExtra("gcm")) {
            setIntent(intent);
            handleIntent(intent);
        } else {
            sendPushNotif(intent);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(intent.getStringExtra("message"))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        /**
                         * This method will be invoked when a button in the dialog is clicked.
                         *
                         * @param dialog The dialog that received the click.
                         * @param which  The button that was clicked (e.g.
                         *               {@link android.content.DialogInterface#BUTTON1}) or the position
                         *               of the item clicked.
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reported above already: handleIntent does not report it again.
                            intent.removeExtra("gcm");
                            setIntent(intent);
                            handleIntent(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    /**
     * Notification intent waiting for the map; managePendingIntent consumes and clears it.
     */
    private Intent mPendingIntent;

    /**
     * Search intents open the panel with a SearchFragment on top. Notification intents are
     * reported and parked, then processed now if the map is ready, otherwise by onMapReady. Other
     * actions are ignored.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            showLeftPanel();
            Fragment sf = SearchFragment.newInstance(query);
            putOverFragment(sf);
        } else if ("it.vallelia.action.notification".equals(intent.getAction())) {
            mPendingIntent = intent;
            sendPushNotif(intent);
            if (_mapready) {
                managePendingIntent();
            }
        }
    }

    /**
     * Undoes doPosition: hides the pin controls, shows the set button and clears the distance and
     * address labels. Needs positionMarker to be set, which holds while the remove button is
     * visible.
     */
    public void removePosition() {
        removePositionButton.setVisibility(View.INVISIBLE);
        pinPosition.setVisibility(View.INVISIBLE);
        positionButton.setVisibility(View.VISIBLE);
        distancePosition.setText("");
        positionMarker.remove();
        positionMarker = null;
        bottomText.setText("");
    }

    /**
     * Centers on the pin with ACT_PIN so the resulting fetch reports it; needs an existing pin.
     */
    public void clickPin() {
        currentAction = ACT_PIN;

        mMap.animateCamera(CameraUpdateFactory.newLatLng(positionMarker.getPosition()));
    }

    /**
     * Drops a pin at the map center with the configured reference icon, or the default marker when
     * none is found, and swaps the buttons. It then reverse-geocodes the point in the background
     * and shows the first result's formatted address in bottomText.
     */
    public void doPosition() {
        positionButton.setVisibility(View.INVISIBLE);
        pinPosition.setVisibility(View.VISIBLE);
        removePositionButton.setVisibility(View.VISIBLE);

        final LatLng pos = mMap.getCameraPosition().target;
        final MarkerOptions option = new MarkerOptions().position(pos).title("");
        final ConfigR c = RuntimeData.getConfig();
        Bitmap bmp = c.getIcona(c.reference_icona, false);
        if (bmp != null) {
            option.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        }
        positionMarker = mMap.addMarker(option);

        final TextView label = bottomText;

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String resp = null;
                try {
                    GecodeResult.GoogleGeoCodeResponse res = MapUtils.getResponseFromLocation(pos.latitude, pos.longitude);
                    // Only status "OK" with at least one result gives an address; otherwise, or on
                    // any exception, null is returned and the label ends up empty.
                    if (res != null && res.status.equals("OK") && res.results.length > 0) {
                        GecodeResult address = res.results[0];
                        resp = address.formatted_address;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return resp;
            }

            @Override
            protected void onPostExecute(final String address) {
                label.setText(address);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Distance in meters from p to the camera target.
     */
    public float distanceFromCenter(LatLng p) {
        return distanceBetweenPoints(p, mMap.getCameraPosition().target);
    }

    /**
     * Uses Location.distanceBetween, whose first result element is the distance in meters; static
     * so it needs no activity.
     */
    static public float distanceBetweenPoints(LatLng p1, LatLng p2) {
        float[] results = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results);
        return results[0];
    }

    /**
     * Switches the viewfinder image and shows or hides the submit and cancel buttons together.
     */
    public void setAddPoiStatus(boolean active) {
        if (active) {
            viewfinderImg.setImageResource(R.drawable.viewfinder_add);
            sendPoiButton.setVisibility(View.VISIBLE);
            cancelPoiButton.setVisibility(View.VISIBLE);
        } else {
            viewfinderImg.setImageResource(R.drawable.viewfinder);
            sendPoiButton.setVisibility(View.INVISIBLE);
            cancelPoiButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null action or notification id keeps the current value; a given id is sent with the next
     * POI fetch. The camera jumps without animation, which fires the camera-change listener and so
     * a refresh.
     */
    @Override
    public void gotoLocation(float zoom, double lat, double lon, String notif_id, String action, boolean closePhoneMenu) {
        if (action != null) {
            currentAction = action;
        }
        if (notif_id != null) {
            _notif_id = notif_id;
        }
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
        mMap.moveCamera(camera);

        if (closePhoneMenu)
            closeIfPhone();
    }

    /**
     * Drawn markers keyed by POI pun_id, so each POI has at most one marker; changed only on the
     * UI thread.
     */
    private HashMap<String, Marker> mMarkerMap = new HashMap<>();

    /**
     * Re-renders the icons only of POIs that have events, since their icon depends on the current
     * range and target mask; other markers keep theirs.
     */
    public void updateMapIcons() {
        for (Marker m : mMarkerMap.values()) {
            final Poi p = m.getData();
            if (p.pun_event.size() > 0) {
                m.setIcon(BitmapDescriptorFactory.fromBitmap(p.getIconForMap(true, getCurrentRangeEvento(), getCurrentTargetEventsMask())));
            }
        }
    }

    /**
     * Area and zoom the drawn markers were last computed for; separate from currentGetPoisArea,
     * which tracks what was fetched.
     */
    private MapAreaZoom currentMarkersArea = new MapAreaZoom();

    private AsyncTask<?, ?, ?> currentUpdateMarkersTask;

    /**
     * Counter only numbering passes in debug logs, so a start line can be paired with its end
     * line.
     */
    static int counterupdateMapPois = 0;

    /**
     * Redraws markers for the visible box from the POIs stored in PoiManager. The pass is skipped
     * when the last drawn area strictly covers the view at this zoom; fullupdate resets that area
     * first, as after new data or a range change. The area is updated before the task is queued.
     */
    public void updateMarkersOnMap(boolean fullupdate) {

        final int count = counterupdateMapPois++;

        Utils.DebugLog(">>> updateMapPois !! " + count);

        final float zoom = getCurrentMapZoom();
        final LatLngBounds bb = mMap.getProjection().getVisibleRegion().latLngBounds;


        if (fullupdate) {
            currentMarkersArea.blank();
        }

        if (currentMarkersArea.coversPositionStrict(bb, zoom, true)) {
            Utils.DebugLog("########## Skip updateMapPois ##########");
        } else {

            currentMarkersArea.update(bb, zoom, 0);

            // Passes run one at a time, in order, so an older pass (of another zoom) never removes
            // what a newer one has just put on the map.
            currentUpdateMarkersTask = new AsyncTask<Void, MarkerOptions, List<String>>() {

                @Override
                protected List<String> doInBackground(Void... params) {
                    // Runs off the UI thread; each option goes through publishProgress to
                    // onProgressUpdate, which touches the map on the UI thread.
                    final List<MarkerOptions> visibleMarkers = PoiManager.getVisibleMarkers(zoom, bb);
                    for (MarkerOptions option : visibleMarkers) {
                        publishProgress(option);
                    }
                    return PoiManager.getMarkerIdsToRemove(zoom, bb);
                }

                @Override
                protected void onProgressUpdate(MarkerOptions... markers) {
                    final MarkerOptions mopt = markers[0];

                    // An existing marker for the same POI is removed before adding, so new options
                    // such as a changed icon replace it instead of duplicating it.
                    String marker_id = ((Poi) mopt.getData()).pun_id;
                    if (mMarkerMap.containsKey(marker_id)) {
                        Marker m = mMarkerMap.get(marker_id);
                        m.remove();
                        mMarkerMap.remove(marker_id);
                    }
                    mMarkerMap.put(marker_id, mMap.addMarker(mopt));
                }

                @Override
                protected void onPostExecute(List<String> toRemove) {
                    // Removes the markers PoiManager reports as out of view, ignoring ids not on
                    // the map, then broadcasts that the map was updated.
                    if (toRemove != null) {
                        for (String marker_id : toRemove) {
                            if (mMarkerMap.containsKey(marker_id)) {
                                Marker m = mMarkerMap.get(marker_id);
                                m.remove();
                                mMarkerMap.remove(marker_id);
                            }
                        }
                    }
                    LocalBroadcastManager.getInstance(BabyMainActivity.this).sendBroadcast(new Intent("it.vallelia.updatedmap"));

                    Utils.DebugLog("<<< updateMapPois !! " + count);
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Shows a short connection-problem toast; the exception itself is not used.
     */
    protected void ManageConnectionError(Exception e) {
        Toast.makeText(this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
    }

    private AsyncTask<Void, Poi, Object> currentGetPoisTask;
    private MapAreaZoom currentGetPoisArea = new MapAreaZoom();
    /**
     * Action reported with the next fetch; set back to ACT_NAV after each successful request.
     */
    private String currentAction;
    /**
     * Notification id sent once with the next fetch; while set, it also forces that fetch past the
     * coverage checks.
     */
    private String _notif_id;

    /**
     * Fetches POIs for the visible box at the rounded zoom unless the last fetched area and action
     * already cover it. The check repeats in the background, because earlier queued fetches may
     * have covered the area meanwhile.
     */
    private void getPois() {
        final int zoom = getZoom();
        final LatLngBounds bb = mMap.getProjection().getVisibleRegion().latLngBounds;

        if (_notif_id == null) {
            if (currentGetPoisArea.coversPosition(bb, zoom, currentAction, true)) {
                return;
            }
        }

        setLoadingStatus(true);
        // The action is captured now, since currentAction may change before the serial task runs.
        final String actionRequest = currentAction;
        currentGetPoisTask = new AsyncTask<Void, Poi, Object>() {

            @Override
            protected Object doInBackground(Void... params) {

                Utils.DebugLog("########## STARTING getPois ##########");

                Object result = null;

                if (_notif_id != null || !currentGetPoisArea.coversPosition(bb, zoom, true)) {

                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("g_act", actionRequest);
                    if (_notif_id != null) {
                        parameters.put("notif_id", _notif_id);
                        // The notification id is sent once, then cleared.
                        _notif_id = null;
                    }
                    PoiResponse response;
                    try {
                        response = PoiResponse.get(zoom, bb, parameters);
                        result = response;
                        // A null response makes the task return null, so onPostExecute only hides
                        // the loading label.
                        currentAction = ACT_NAV;

                        if (result == null)
                            return null;

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception is returned as the result so onPostExecute can report it
                        // on the UI thread.
                        return e;
                    }

                    // Stores the new POIs in PoiManager, from which updateMarkersOnMap builds
                    // markers.
                    PoiManager.storePois(response.pois);
                } else {
                    Utils.DebugLog("########## Skip getPois ##########");
                }

                return result;
            }

            @Override
            protected void onPostExecute(final Object resp) {


                // A cancelled task changes nothing, but the loading label is still hidden.
                if (!isCancelled()) {
                    if (resp != null) {
                        if (resp instanceof PoiResponse) {

                            final PoiResponse response = (PoiResponse) resp;

                            // Remembers the area and action this response covered, redraws all
                            // markers, then applies ads, zoom and login from the response.
                            currentGetPoisArea.update(response.getCoveredArea());
                            currentGetPoisArea.action = actionRequest;

                            updateMarkersOnMap(true);

                            managePoiResponse(response);
                        } else if (resp instanceof Exception) {
                            ManageConnectionError((Exception) resp);
                        }
                    }
                }
                setLoadingStatus(false);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Shows the center coordinates and, when a pin exists, the distance to it. Below 5 m the
     * distance is blank: 3.2 m shows nothing, 1200 m shows niceDistanceString(1200).
     */
    public void updatePositionLabel() {
        coordsText.setText(StringUtil.niceString(mMap.getCameraPosition().target, true));

        if (positionMarker != null) {
            float dist = distanceFromCenter(positionMarker.getPosition());
            if (dist < 5) {
                distancePosition.setText("");
            } else {
                distancePosition.setText(StringUtil.niceDistanceString(dist));
            }
        }
    }

    /**
     * Ignores its argument, which may be null. Once the map is ready it posts on the tab host, 200
     * ms later, a refresh of tracking, labels, markers and fetch; each call posts its own refresh.
     */
    @Override
    public void onCameraChange(final CameraPosition cameraPosition) {
        if (_mapready) {
            mTabHost.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BabyApp.trackEvent(screenName(), "map_navigation", "map_center", getTrackPosition());
                    updatePositionLabel();
                    updateMarkersOnMap(false);
                    getPois();
                }
            }, 200);
        }
    }

    /**
     * Tracking label "position - zoom" with the effective zoom rounded; zoom 14.6 with booster 0
     * gives "<position> - 15".
     */
    public String getTrackPosition() {
        final LatLng pos = mMap.getCameraPosition().target;
        return getTrackPosition(pos, (int) Math.rint(getCurrentMapZoom()));
    }

    public String getTrackPosition(final LatLng pos) {
        return getTrackPosition(pos, (int) Math.rint(getCurrentMapZoom()));
    }

    public String getTrackPosition(final LatLng pos, int zoom) {
        return StringUtil.niceString(pos, false) + " - " + zoom;
    }

    LocationClient mLocationClient;
    /**
     * User-placed pin; null when none is set.
     */
    private Marker positionMarker = null;

    /**
     * Runs only with a map and loaded config, otherwise restarts from the splash screen. The order
     * matters: listeners first, then _mapready, the pending intent, the start position and the
     * configured start action.
     */
    public void onMapReady(final GoogleMap map) {
        if (map != null && RuntimeData.getApp() != null && RuntimeData.getConfig() != null) {
            mMap = map;

            // 50 dp in pixels, e.g. 100 px at density 2, kept free at the bottom of the map as
            // padding.
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    50,
                    getResources().getDisplayMetrics()
            );

            map.setPadding(0, 0, 0, px);

            final UiSettings settings = mMap.getUiSettings();
            settings.setCompassEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setZoomControlsEnabled(false);


            mMap.setMyLocationEnabled(true);
            mMap.setOnCameraChangeListener(this);
            mMap.setInfoWindowAdapter(new PoiInfoWindow(this));

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    final Poi poi = marker.getData();
                    BabyApp.trackEvent(screenName(), "map_events", "poi_tap", poi.getTrackId());
                    // Returning true for geocoded places consumes the tap, so the map neither
                    // centers nor opens an info window; other POIs get the default behavior.
                    return (poi instanceof GoogleGeoPoi);
                }
            });


            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

                @Override
                public boolean onMyLocationButtonClick() {
                    // track center my position
                    BabyApp.trackEvent(screenName(), "map_navigation", "gps", getTrackPosition());
                    // Returning false keeps the default centering on the user's location.
                    return false;
                }
            });

            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Poi poi = marker.getData();
                    if (!(poi instanceof GoogleGeoPoi)) {
                        BabyApp.trackEvent(screenName(), "map_events", "poi_callout", poi.getTrackId());
                        final String url = RuntimeData.getUrl("poidetail_url") + "&pos_id=" + poi.pun_id;
                        // A popup width of 0 opens the detail page in WebActivity; otherwise it
                        // opens in a dialog sized to the POI's width and height in dp.
                        if (poi.pun_popup_width == 0)
                            gotoURL(url);
                        else {
                            final WebView webview = new WebView(BabyMainActivity.this);
                            webview.setId(ViewIdGenerator.generateViewId());

                            WebSettings sett = webview.getSettings();
                            sett.setJavaScriptEnabled(true);

                            webview.getSettings().getPluginState();
                            webview.getSettings().setPluginState(WebSettings.PluginState.ON);

                            sett.setCacheMode(WebSettings.LOAD_DEFAULT);

                            String agent = sett.getUserAgentString();
                            // Appends " ValleLia_Android" to the WebView's user agent.
                            agent += " ValleLia_Android";
                            sett.setUserAgentString(agent);

                            webview.setWebViewClient(BabyWebViewClient.getInstance());

                            webview.loadUrl(url);


                            AlertDialog.Builder builder = new AlertDialog.Builder(BabyMainActivity.this);
                            mInfoWindowAlert = builder.setView(webview).create();
                            mInfoWindowAlert.show();
                            mInfoWindowAlert.getWindow().setLayout(ResourceHelper.dpToPx(poi.pun_popup_width), ResourceHelper.dpToPx(poi.pun_popup_height));
                        }
                    }
                }
            });

            // Set before the pending intent is handled, so refreshes started from there run.
            _mapready = true;

            // A gotoplace notification link positions the map itself; the configured start
            // position is used only otherwise.
            final boolean gotoloc = managePendingIntent();

            if (!gotoloc) {
                final ConfigR config = RuntimeData.getConfig();
                gotoLocation(config.zoom_start, config.lat_start, config.lon_start, null, ACT_START, false);
            }

            // Runs the configured start action once the map has its first position.
            manageStartingParams();

        } else {
            Log.e(TAG, "onMapReady, config problem ");
            resumeFromSplash();
        }
    }

    /**
     * Opens the panel on the news tab reset to its root; non-empty params push a NewsFragment
     * built from them on top.
     */
    @Override
    public void openNews(String params) {
        showLeftPanel();
        clearTabAndShow(TAB_NEWS);

        if (params != null && params.length() > 0) {
            pushFragment(TAB_NEWS, NewsFragment.newInstance(params), true, true);
        }
    }

    /**
     * Same pattern for the remote POIs tab.
     */
    @Override
    public void openPois(String params) {
        showLeftPanel();
        clearTabAndShow(TAB_POIS_REMOTI);

        if (params != null && params.length() > 0) {
            pushFragment(TAB_POIS_REMOTI, PoisRemoteFragment.newInstance(params), true, true);
        }
    }

    /**
     * Same pattern for the events tab.
     */
    @Override
    public void openEvents(String params) {
        showLeftPanel();
        clearTabAndShow(TAB_EVENTS);

        if (params != null && params.length() > 0) {
            pushFragment(TAB_EVENTS, EventsFragment.newInstance(params), true, true);
        }
    }

    /**
     * Same pattern for the offers tab.
     */
    @Override
    public void openOffers(String params) {
        showLeftPanel();
        clearTabAndShow(TAB_OFFERTE);

        if (params != null && params.length() > 0) {
            pushFragment(TAB_OFFERTE, OffersFragment.newInstance(params), true, true);
        }
    }

    /**
     * Runs the configured start action through ValleliaUriParser; a null or unknown action does
     * nothing, since the literal is compared first.
     */
    public void manageStartingParams() {
        String action = RuntimeData.getConfig().action_start;
        String params = RuntimeData.getConfig().action_params;

        if ("url".equals(action)) {
            ValleliaUriParser.openLink(this, params, null, true, null);
        } else if ("video".equals(action)) {
            ValleliaUriParser.openVideo(this, params);
        } else if ("news".equals(action)) {
            ValleliaUriParser.openNews(this, params);
        } else if ("pois".equals(action)) {
            ValleliaUriParser.openPois(this, params);
        } else if ("events".equals(action)) {
            ValleliaUriParser.openEvents(this, params);
        } else if ("offers".equals(action)) {
            ValleliaUriParser.openOffers(this, params);
        }


    }

    /**
     * Reports a push notification only when the intent has the gcm extra and a notif_id. It tracks
     * receipt and calls notif_url with that id on a background thread, logging the response body;
     * failures are only printed.
     */
    public void sendPushNotif(Intent intent) {
        if (intent != null && intent.hasExtra("gcm")) {
            final String notif_id = intent.getStringExtra("notif_id");
            if (notif_id != null) {
                BabyApp.trackEvent(screenName(), "notifications", "received", notif_id);

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("notif_id", "" + notif_id);
                final String notif_url = RuntimeData.getUrl("notif_url", parameters);

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            URL notifurl = new URL(notif_url);
                            URLConnection conn = notifurl.openConnection();
                            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                            try {
                                Utils.DebugLog(IOUtils.toString(in));
                            } finally {
                                in.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Consumes the parked notification intent once. Its "vallelia" link is tracked and handed to
     * ValleliaUriParser with the notification id as a parameter, and a missing id becomes empty.
     * Returns true only for gotoplace links.
     */
    public boolean managePendingIntent() {
        boolean gotoloc = false;
        if (mPendingIntent != null) {
            final Intent intent = mPendingIntent;
            mPendingIntent = null;
            final String url = intent.getStringExtra("vallelia");
            if (url != null) {
                String notif_id = intent.getStringExtra("notif_id");
                if (notif_id == null) notif_id = "";
                BabyApp.trackEvent(screenName(), "notifications", "received", notif_id);

                // The gotoplace link moves the camera, and this id goes with the fetch that move
                // causes.
                if (url.startsWith("vallelia://gotoplace")) {
                    _notif_id = notif_id;
                    gotoloc = true;
                }

                ValleliaUriParser.ManageBabyotUrl(url, this, "notif_id=" + notif_id, null);
            }
        }
        return gotoloc;
    }

    /**
     * Closes the POI popup dialog if it is showing.
     */
    @Override
    public void dimiss() {
        if (mInfoWindowAlert != null && mInfoWindowAlert.isShowing())
            mInfoWindowAlert.dismiss();
    }

    /**
     * Processes only items the superclass leaves unhandled. The four map types act as a radio
     * group: the chosen item is checked, the others unchecked, and the screen name, which includes
     * the type, is reported again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (!super.onOptionsItemSelected(item)) {
            int itemId = item.getItemId();
            if (itemId == R.id.map_terrain) {
                item_map_satellite.setChecked(false);
                item_map_standard.setChecked(false);
                item_map_hybrid.setChecked(false);
                item_map_terrain.setChecked(true);
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                trackScreen();
            } else if (itemId == R.id.map_standard) {
                item_map_terrain.setChecked(false);
                item_map_standard.setChecked(true);
                item_map_hybrid.setChecked(false);
                item_map_satellite.setChecked(false);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                trackScreen();
            } else if (itemId == R.id.map_satellite) {
                item_map_terrain.setChecked(false);
                item_map_standard.setChecked(false);
                item_map_hybrid.setChecked(false);
                item_map_satellite.setChecked(true);
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                trackScreen();
            } else if (itemId == R.id.map_hybrid) {
                item_map_terrain.setChecked(false);
                item_map_standard.setChecked(false);
                item_map_satellite.setChecked(false);
                item_map_hybrid.setChecked(true);
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                trackScreen();
            } else if (itemId == R.id.action_help) {
                BabyApp.trackEvent(screenName(), "menu", "help", "");
                gotoURL(RuntimeData.getUrl("help_url"));
            } else if (itemId == R.id.action_login) {
                BabyApp.trackEvent(screenName(), "menu", "login", "");
                showLogin();
            } else if (itemId == R.id.action_search && mSearchView == null) {
                if (isPhoneLayout) {
                    BabyApp.trackEvent(screenName(), "menu", "search_full", "");

                } else {
                    BabyApp.trackEvent(screenName(), "menu", "search", "");
                }
                onSearchRequested();
            } else {
                // Unknown items ask the superclass again and return its answer.
                ret = super.onOptionsItemSelected(item);
            }
        }
        return ret;
    }

    /**
     * Reports a share result to the login page in WebActivity; postid is added when present.
     */
    @Override
    public void notifyFbPublish(String req_id, String postid, String error, boolean doShowLogin) {

        HashMap<String, String> params = new HashMap<>();
        params.put("req_id", req_id);

        if (postid != null) {
            params.put("postid", "" + postid);
        }
        if (error != null) {
            // Only the fact of an error is sent, as the literal value "error"; the error text is
            // dropped.
            params.put("error", "error");
        }

        params.put("action", "fb_share_result");

        gotoURL(RuntimeData.getUrl("login_url", params));
    }

    /**
     * Sends the Facebook token to login_url as a form POST with profile fields when a profile
     * exists. permissions and expiration must not be null.
     */
    @Override
    protected void postFbToken(final String token,
                               final Date expiration,
                               final Set<String> permissions,
                               final boolean doShowLogin) {

        final Profile user = getFb_user();

        final List<NameValuePair> nameValuePairs = new ArrayList<>(2);

        if (user != null) {
            Map<String,String> m = new HashMap<>();

            m.put("fb_id",user.getId());
            m.put("fb_first_name", user.getFirstName());
            m.put("fb_last_name", user.getLastName());
            m.put("fb_link_uri", user.getLinkUri().toString());
            m.put("fb_middle_name",user.getMiddleName());
            m.put("fb_name",user.getName());
            for (Map.Entry<String,String> e : m.entrySet())
                nameValuePairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }

        for (String perm : permissions) {
            nameValuePairs.add(new BasicNameValuePair("fb_token_capab", perm));
        }

        // Expiration is sent in epoch milliseconds; each permission was added above as its own
        // fb_token_capab pair.
        nameValuePairs.add(new BasicNameValuePair("fb_token_exp", "" + expiration.getTime()));

        nameValuePairs.add(new BasicNameValuePair("fb_token", token));

        nameValuePairs.add(new BasicNameValuePair("action", "loginFB"));

        final String url = RuntimeData.getUrl("login_url");


        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final HttpClient httpclient = new DefaultHttpClient();
                    final HttpPost httppost = new HttpPost(url);
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // The response is not read; any exception is only printed, and onPostExecute
                    // still opens the login page when doShowLogin is set.
                    httpclient.execute(httppost);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void v) {
                if (doShowLogin) showLogin();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens login_url with action loggedFB plus the profile fields, loggedLocal when only the
     * server login is set, or an empty action otherwise.
     */
    @Override
    public void showLogin() {

        HashMap<String, String> params = new HashMap<>();
        String status = "";

        final Profile user = getFb_user();
        if (user != null) {
            params.put("fb_id", user.getId());
            params.put("fb_first_name", user.getFirstName());
            params.put("fb_last_name", user.getLastName());
            params.put("fb_link_uri", user.getLinkUri().toString());
            params.put("fb_middle_name", user.getMiddleName());
            params.put("fb_name", user.getName());
            status = "loggedFB";
        } else if (loggedin) {
            status = "loggedLocal";
        }

        params.put("action", status);

        gotoURL(RuntimeData.getUrl("login_url", params));
    }

    /**
     * Opens the URL with no ad key and no original link.
     */
    public void gotoURL(String url) {
        gotoURL(url, null, null);
    }

    /**
     * Opens the URL in WebActivity under REQUESTWEB so its result codes come back to
     * onActivityResult; ad key and original link are optional extras.
     */
    @Override
    public void gotoURL(String url, String adKey, Uri uri) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        if (adKey != null) {
            intent.putExtra("banner_key", adKey);
        }
        if (uri != null) {
            intent.putExtra("uri_original", uri.toString());
        }

        startActivityForResult(intent, REQUESTWEB);
    }

    @Override
    public void openExternalURL(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void doScanCode(String scan_return, String scan_type) {
        // As in WebActivity: without the camera permission only the request is made.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, WebActivity.MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            // Kept so onActivityResult can build the scan result URL.
            qrcode_return = scan_return;
            startActivityForResult(WebActivity.scanIntent(this, scan_return, scan_type), WebActivity.REQUEST_SCAN);
        }
    }

    private String qrcode_return;

    /**
     * Posts with no ad key.
     */
    public void postURL(String url, String encodedparams) {
        postURL(url, encodedparams, null);
    }

    /**
     * Like gotoURL, but asks WebActivity to POST the encoded parameters to the URL.
     */
    public void postURL(String url, String encodedparams, String adKey) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", url);
        if (adKey != null) {
            intent.putExtra("banner_key", adKey);
        }
        intent.putExtra("dopost", true);
        intent.putExtra("parameters", encodedparams);

        startActivityForResult(intent, REQUESTWEB);
    }

    /**
     * Runs after the location client connects; the last location is stored only when both location
     * permissions are granted.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        // Display the connection status
        if (RuntimeData.isDebug)
            Toast.makeText(this, "Connected", Toast.LENGTH_SHORT).show();

        // Read the last location if permitted, otherwise ask for the permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setCurrentLocation(mLocationClient.getLastLocation());
        } else {
            final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // Both location permissions must be granted; anything else, including an empty result,
            // shows a refusal toast and nothing is retried.
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "OK permission");
                } else {
                    Toast.makeText(this, R.string.permission_refused, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // 321 is the contacts request code used by addContact.
            case 321: {
                // The saved link is cleared before the check, so a refused request drops it.
                final Uri uriSaved = uriContactSaved;
                uriContactSaved = null;
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    ValleliaUriParser.addContact(this, uriSaved);
                }
                break;
            }
        }
    }


    /**
     * Stores each update; debug builds also show the coordinates in a toast.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (RuntimeData.isDebug) {
            final String msg = "Updated Location: " + Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        setCurrentLocation(location);
    }

    @Override
    public void onDisconnected() {
        if (RuntimeData.isDebug)
            Toast.makeText(this, "Disconnected. Please re-connect.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Without a resolution the failure is ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to
        // start a Google Play services activity that can resolve error.
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the current range when it is custom, otherwise a new custom range from
     * RangeEvento.createCustom.
     */
    @Override
    public RangeEvento getCustomRangeEvento() {
        return getCurrentRangeEvento().isCustom ? getCurrentRangeEvento() : RangeEvento.createCustom();
    }

    /**
     * The current range is kept in PoiManager.
     */
    @Override
    public RangeEvento getCurrentRangeEvento() {
        return PoiManager.getCurrentRangeEvento();
    }

    /**
     * Resets the range's bounds, then stores it in PoiManager. A different instance than a
     * non-null previous range sets ACT_EVENTO for the next fetch. Once the map is ready, icons and
     * all markers are redrawn; before that only the value is stored, as in onStart.
     */
    @Override
    public synchronized void setCurrentRangeEvento(RangeEvento currentRangeEvento) {
        currentRangeEvento.resetBounds();
        boolean newrange = getCurrentRangeEvento() != null && getCurrentRangeEvento() != currentRangeEvento;
        PoiManager.setCurrentRangeEvento(currentRangeEvento);
        if (_mapready) {
            if (newrange)
                currentAction = ACT_EVENTO;
            updateMapIcons();
            updateMarkersOnMap(true);
        }
    }

    @Override
    public int getCurrentTargetEventsMask() {
        return TargetEvento.getCurrentMask();
    }

    /**
     * Refreshes the target event selection in PoiManager and redraws as a range change does,
     * without changing the action.
     */
    @Override
    public void updatetCurrentTargetEvents() {
        PoiManager.updateCurrentTargetEvento();
        if (_mapready) {
            updateMapIcons();
            updateMarkersOnMap(true);
        }
    }

    /**
     * Forwards to publishStory.
     */
    @Override
    public void doFacebookShare(String req_id, String name,
                                String caption,
                                String description,
                                String link,
                                String picture) {

        publishStory(req_id, name, caption, description, link, picture);
    }

    /**
     * Needs a link with a non-empty fblike_objectID. Any style other than "flat", including none,
     * adds the custom like view to the main layout with the map container's id; "flat" does
     * nothing here.
     */
    @Override
    public void fb_like(Uri uri) {
        if (uri != null) {
            String fblike_objectID = uri.getQueryParameter("fblike_objectID");
            if (fblike_objectID != null && fblike_objectID.length() != 0) {
                String fblike_style = uri.getQueryParameter("fblike_style");

                if (!"flat".equals(fblike_style)) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    ViewGroup layout = (ViewGroup) findViewById(R.id.mainLayout);
                    int parentId = findViewById(R.id.mapbox).getId();

                    FbLikeCustomView.getFbLikeCustomView(inflater, uri, parentId, layout);
                }
            }
        }
    }

    /**
     * Adds the contact at once when both contacts permissions are held; otherwise it saves the
     * link and requests them with code 321, finishing in onRequestPermissionsResult.
     */
    @Override
    public void addContact(final Uri original_uri) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ValleliaUriParser.addContact(this, original_uri);
        } else {
            uriContactSaved = original_uri;
            final String[] permissions = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};
            ActivityCompat.requestPermissions(this, permissions, 321);
        }
    }
}
