/*
 * Hosts the main screen, where a bottom bar of four tabs (dashboard, map, services, options) shows
 * fragments taken from Cache through FragmentHelper. onCreate uses the stored api key to choose
 * between phone verification and the dashboard; when there is internet, it logs in again by key
 * and refreshes the stored device list. Each onResume registers a connectivity receiver, hands
 * itself to SMSListener and routes one kind of intent extra (theft, imei, getgpsresult,
 * setlanguage). onPause undoes these steps. currentTab and the shared Cache.exit flag drive back
 * navigation, where leaving from the dashboard takes two presses.
 */
package ir.selnora.selnora.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.orm.SugarRecord;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.ApplicationLoader;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.ConnectivityListener;
import ir.selnora.selnora.core.LocaleHelper;
import ir.selnora.selnora.core.MyFirebaseMessagingService;
import ir.selnora.selnora.core.SMSListener;
import ir.selnora.selnora.core.SMSProtocol;
import ir.selnora.selnora.core.SharedPreferenceHelper;
import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.core.Utility;
import ir.selnora.selnora.core.model.Device;
import ir.selnora.selnora.core.model.Verify;
import ir.selnora.selnora.ui.component.MyToast;
import ir.selnora.selnora.ui.component.MyTourGuide;
import ir.selnora.selnora.ui.fragment.DashboardFragment;
import ir.selnora.selnora.ui.fragment.MapFragment;
import ir.selnora.selnora.ui.fragment.PhoneVerifyFragment;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LaunchActivity extends AppCompatActivity {

    private ArrayList<View> tabs = new ArrayList<>();
    /**
     * Holds the view id of the selected tab, or -1 before any tab is chosen. onBackPressed treats
     * a negative value as "no tab yet" and goes straight to the home screen.
     */
    private int currentTab = -1;
    private LinearLayout tabLayout;

    /**
     * A new receiver is created in every onResume and unregistered in onPause, so each
     * registration is paired with exactly one unregistration.
     */
    private ConnectivityListener connectivityReceiver;

    //Layout to darken screen on progressing process
    private LinearLayout progressLayout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Must run before super.attachBaseContext so the wrapped context already carries the
        // stored language. A new process started here (a notification tap) has no context yet.
        if (Cache.context == null)
            Cache.context = newBase;
        // An empty default is passed when no language has been stored yet.
        Cache.setLanguage(SharedPreferenceHelper.getSharedPreferenceString("language", ""));
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }

    //Switches the dashboard to offline mode if it is shown
    public void goOffline() {


        // Only a DashboardFragment reacts; when any other fragment is current, the call does
        // nothing.
        Fragment mCurrentFragment = FragmentHelper.getInstance(this).getCurrentFragment();
        if (mCurrentFragment != null && mCurrentFragment instanceof DashboardFragment) {
            ((DashboardFragment) mCurrentFragment).goOffline();
        }
    }

    //Switches the dashboard to online mode if it is shown
    public void goOnline() {


        Fragment mCurrentFragment = FragmentHelper.getInstance(this).getCurrentFragment();

        if (mCurrentFragment != null && mCurrentFragment instanceof DashboardFragment) {
            ((DashboardFragment) mCurrentFragment).goOnline();

        }
    }

    public void hideProgressLayout() {
        // The null check makes calls made before onCreate assigns the overlay do nothing.
        if (progressLayout != null)
            progressLayout.setVisibility(View.INVISIBLE);
    }

    public void hideTabLayout() {

        // tabLayout is assigned in onCreate, so this must not be called before then.
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        // Fragments pushed on the back stack are popped first; the tab logic below runs only once
        // the stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            super.onBackPressed();
        else {
            // The first back press on the dashboard shows a toast and sets Cache.exit for 2000 ms.
            // A second press within that window finds the flag true and falls through to the home
            // intent. With no tab selected (currentTab -1, e.g. on the verification screen), back
            // goes home at once.
            if (!Cache.exit && currentTab >= 0) {
                // From any other tab, back returns to the dashboard instead of leaving.
                if (currentTab != R.id.dashboardTab) {
                    FragmentHelper.getInstance(this).add(Cache.getDashboardFragment());
                    this.onTabClicked(R.id.dashboardTab);
                } else {
                    MyToast.makeText(this, Utility.getTrans(R.string.tap_back), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Cache.exit = false;
                        }
                    }, 2000);
                    // The flag is set immediately after the reset is posted; the reset runs 2000
                    // ms later on the main thread and clears it again.
                    Cache.exit = true;
                }
            } else {

                // Launching the home screen sends the app to the background; the activity is not
                // finished.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // Cache.context switches from the base context set in attachBaseContext to the activity
        // itself.
        Cache.context = this;
        ApplicationLoader.init();
        // The check runs here only while the flag is false. The flag is set before the call, so
        // later onCreate calls in the same process skip it.
        if (!Cache.isGetFirstInet) {

            Cache.isGetFirstInet = true;
            ApplicationLoader.isInternetAvailable();
        }
        setContentView(R.layout.activity_launch);
        tabLayout = findViewById(R.id.linearLayout);

        // The tabs are added in the same order they appear in the bar.
        tabs.add(tabLayout.findViewById(R.id.dashboardTab));
        tabs.add(tabLayout.findViewById(R.id.mapTab));
        tabs.add(tabLayout.findViewById(R.id.servicesTab));
        tabs.add(tabLayout.findViewById(R.id.optionsTab));
        progressLayout = findViewById(R.id.progress_layout);
        // A "language" extra means the activity was restarted after a language change. Any other
        // extras (a notification, an SMS) take the usual start below and are routed in onResume.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("language") != null) {
            // A stored api key means the user has signed in. Without one, phone verification is
            // shown instead of the dashboard.
            if (SharedPreferenceHelper.getSharedPreferenceString("api_key", null) != null)
                FragmentHelper.getInstance(this).addToStack(Cache.getDashboardFragment());
            else
                FragmentHelper.getInstance(this).add(new PhoneVerifyFragment());
            MyToast.makeText(this, Utility.getTrans(R.string.change_language_success), Toast.LENGTH_LONG).show();
        } else {

            if (SharedPreferenceHelper.getSharedPreferenceString("api_key", null) == null)
                FragmentHelper.getInstance(this).add(new PhoneVerifyFragment());
            else {
                //load the stored device list
                Cache.devices = SugarRecord.listAll(Device.class);
                FragmentHelper.getInstance(this).addToStack(Cache.getDashboardFragment());

                // Without internet, the dashboard shows the devices loaded from the database and
                // no login call is made.
                if (Cache.isInternetAccess) {

                    try {

                        // The request sends the stored user id, the api key and the SDK level. Its
                        // callbacks handle a network failure and an HTTP response separately.
                        Cache.api.loginByKey(SharedPreferenceHelper.getSharedPreferenceString("user_id", null), SharedPreferenceHelper.getSharedPreferenceString("api_key", null), Build.VERSION.SDK_INT).enqueue(new Callback<Verify>() {
                            @Override
                            public void onFailure(Call<Verify> call, Throwable t) {
                                // On a network failure, the overlay is hidden and the dashboard is
                                // switched to offline mode.
                                hideProgressLayout();
                                goOffline();

                            }

                            //get devices
                            @Override
                            public void onResponse(Call<Verify> call, Response<Verify> response) {

                                // Only a 400 whose HTTP reason text equals INVALID_APIKEY sends
                                // the user back to verification. Other 400s and other status codes
                                // leave the screen unchanged.
                                if (response.code() == 400) {
                                    if (response.message().equals("INVALID_APIKEY"))
                                        FragmentHelper.getInstance(LaunchActivity.this).add(new PhoneVerifyFragment());
                                } else if (response.code() == 200) {

                                    // The user name and the agreement flag are stored for other
                                    // screens to read from preferences.
                                    SharedPreferenceHelper.setSharedPreferenceString("username", response.body().getName());
                                    SharedPreferenceHelper.setSharedPreferenceBoolean("needagreement", response.body().getNeedagreement());
                                    // Each returned device is also saved, so the next start
                                    // without internet loads it from the database; a device no
                                    // longer returned is dropped from it.
                                    Cache.devices = response.body().getDevices();
                                    //store new device list in DB
                                    SugarRecord.deleteAll(Device.class);
                                    for (Device d : response.body().getDevices())
                                        d.save();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions from building or enqueueing the call are only logged, which
                        // leaves the dashboard showing the database devices.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // onResume runs after this, so replacing the intent makes it route the new extras rather
        // than the ones the activity was started with.
        setIntent(intent);

    }

    @Override
    protected void onPause() {
        // These three steps undo what onResume sets up, so a paused activity is marked as having
        // no internet, with no socket and no receiver.
        Cache.isInternetAccess = false;
        SocketController.getInstance().closeSocket();
        unregisterReceiver(connectivityReceiver);
        super.onPause();
        // SMSListener loses its context while paused; onResume hands it the activity again.
        SMSListener.setContext(null);
    }

    @Override
    protected void onResume() {
        // The stored locale is applied again on every resume.
        LocaleHelper.setLocale(this);
        connectivityReceiver = new ConnectivityListener();
        // Connectivity broadcasts reach the receiver only between this call and onPause.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
        SMSListener.setContext(this);
        // At most one kind of extra is handled per resume, checked in the order theft, imei,
        // getgpsresult, setlanguage. Each is removed after handling so a later resume does not
        // repeat it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            //get theft notification
            if (extras.get("theft") != null) {
                String title = (String) extras.get("title");
                String message = (String) extras.get("message");
                Log.e("Theft", "Alert");
                // cancelAll below runs synchronously in this same onResume. Delaying the resend by
                // 5000 ms makes the theft notification appear after that cancel instead of being
                // wiped by it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyFirebaseMessagingService.sendNotification(LaunchActivity.this, message, title, true, "", "");
                    }
                }, 5000);
                this.getIntent().removeExtra("theft");
            } else if (extras.get("imei") != null) {//show dashboard for the given device
                final String imei = (String) extras.get("imei");
                // An empty imei leaves the stored default device unchanged.
                if (!imei.isEmpty())
                    SharedPreferenceHelper.setSharedPreferenceString("default_device_imei", imei);

                // If another tab is selected, the dashboard fragment is added and its tab is
                // selected. If the dashboard is already selected, the fragment is only pushed
                // again.
                if (currentTab != R.id.dashboardTab) {
                    FragmentHelper.getInstance(this).add(Cache.getDashboardFragment());
                    this.onTabClicked(R.id.dashboardTab);
                } else {
                    FragmentHelper.getInstance(this).addToStack(Cache.getDashboardFragment());
                }

                this.getIntent().removeExtra("imei");
            } else if (extras.get("getgpsresult") != null) {//get command response

                String json = extras.getString("getgpsresult");
                // The JSON goes through SMSProtocol.checkMessage and is then stored on the map
                // fragment before that fragment is shown.
                SMSProtocol.checkMessage(json);
                MapFragment fragment = Cache.getMapFragment();
                fragment.setGetGpsResult(json);

                if (currentTab != R.id.mapTab) {
                    FragmentHelper.getInstance(this).add(fragment);
                    this.onTabClicked(R.id.mapTab);
                } else {
                    // When the map tab is already selected, a click on the fragment's vehicle
                    // location tab shows the result. This needs the fragment's view to exist.
                    fragment.getView().findViewById(R.id.vehicleLocationTab).performClick();
                }
                this.getIntent().removeExtra("getgpsresult");
            } else if (extras.get("setlanguage") != null) {
                // Clicks the options tab just as a user tap would.
                tabLayout.findViewById(R.id.optionsTab).performClick();
                this.getIntent().removeExtra("setlanguage");
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Every notification from this app is dismissed on each resume.
        notificationManager.cancelAll();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Click handler for the tab views. It does nothing while the tour guide is active; otherwise
     * it clears the back stack, hides the keyboard, restyles the bar and shows the tab's fragment.
     */
    public void onTabClicked(View view) {

        if (!MyTourGuide.getInstance(this, false).isActive()) {
            try {
                // Any exception from popping is ignored, so the tab switch goes ahead anyway.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Clicking the selected tab again skips restyling but still pushes its fragment again
            // below.
            if (currentTab != view.getId()) {//restyle tabs only when switching to another tab

                //no previous tab is selected on first run
                if (currentTab > 0) {
                    // Each tab must be a ViewGroup with a TransitionDrawable background and a
                    // TextView as its second child; otherwise the casts here and below throw.
                    // currentTab > 0 skips this on the first selection, when it is -1.
                    View previousTab = this.findViewById(currentTab);
                    ((TransitionDrawable) previousTab.getBackground()).resetTransition();
                    ((TextView) ((ViewGroup) previousTab).getChildAt(1)).setTextColor(Color.parseColor("#5dff04"));
                }

                ((TransitionDrawable) view.getBackground()).startTransition(200);
                ((TextView) ((ViewGroup) view).getChildAt(1)).setTextColor(Color.WHITE);
            }

            // Only the four known tab ids map to fragments; any other view changes currentTab
            // without showing a fragment.
            if (view.getId() == R.id.dashboardTab)
                FragmentHelper.getInstance(this).addToStack(Cache.getDashboardFragment());
            else if (view.getId() == R.id.mapTab)
                FragmentHelper.getInstance(this).addToStack(Cache.getMapFragment());
            else if (view.getId() == R.id.servicesTab)
                FragmentHelper.getInstance(this).addToStack(Cache.getServicesFragment());
            else if (view.getId() == R.id.optionsTab)
                FragmentHelper.getInstance(this).addToStack(Cache.getOptionsFragment());


            // goOnline is called when leaving the dashboard, and it only acts if FragmentHelper
            // still reports the dashboard as current.
            currentTab = view.getId();
            if (currentTab != R.id.dashboardTab)
                goOnline();
        }
    }

    public void showProgressLayout() {
        if (progressLayout != null)
            progressLayout.setVisibility(View.VISIBLE);
    }

    public void showTabLayout() {
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Selects a tab from code, as onBackPressed and onResume do. Unlike the click handler, it
     * ignores the tour guide, does not catch errors from popping and adds no fragment, so callers
     * add the fragment first.
     */
    public void onTabClicked(int resId) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.findViewById(resId).getWindowToken(), 0);

        if (currentTab != resId) {//if click same tab we do nothing

            if (currentTab > 0) {
                // Reloading transition_tab_bg gives the old tab a new drawable in its start state,
                // which the later cast and startTransition calls rely on.
                this.findViewById(currentTab).setBackgroundResource(R.drawable.tab_background);
                this.findViewById(currentTab).setBackgroundResource(R.drawable.transition_tab_bg);
                ((TextView) ((ViewGroup) findViewById(currentTab)).getChildAt(1)).setTextColor(Color.parseColor("#5dff04"));

            }

            // currentTab is updated before the new tab is styled, so the goOnline check below sees
            // the new selection.
            currentTab = resId;

            View CurrentTab = this.findViewById(resId);
            ((TransitionDrawable) CurrentTab.getBackground()).startTransition(200);
            ((TextView) ((ViewGroup) CurrentTab).getChildAt(1)).setTextColor(Color.WHITE);
            if (currentTab != R.id.dashboardTab)
                goOnline();
        }
    }
}
