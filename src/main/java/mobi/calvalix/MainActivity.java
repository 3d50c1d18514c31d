/*
 * Home screen of the app. Three buttons open ShowActivity with a type, and two links open the
 * browser. On every onStart it asks the API, in MAIN mode with the last seen new id from
 * preferences, for a count that is drawn on screen. The base class fetches the response and calls
 * processApiResponse on a worker thread to parse it; onApiSuccess then places the number with a
 * margin chosen by how many digits it has. onCreate also sets up the Universal Image Loader
 * singleton, which onDestroy releases. When Play Services is available and no stored GCM id
 * matches the current app version, onCreate also starts a background GCM registration that reports
 * the id to the server.
 */
package mobi.calvalix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;

import mobi.calvalix.api.ApiObject;
import mobi.calvalix.api.ApiParameters;
import mobi.calvalix.api.ApiResponse;
import mobi.calvalix.components.Preferences;
import mobi.calvalix.components.Typefaces;

import org.json.JSONException;

public class MainActivity extends InternetActivity {

    // GCM sender id
    private final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Const identifying the dialog for GooglePlayServicesUtil.getErrorDialog()
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Default shared preferences: the last new id, the GCM registration id, and the app version
     * that id was registered under.
     */
    private SharedPreferences prefs;
    /**
     * Assigned only when the Play Services check passes; GcmRegister is started only in that same
     * branch, so it always sees it set.
     */
    private GoogleCloudMessaging gcm;

    private LinearLayout      content;
    private TextView          number;
    private Button            buttonNew;
    private Button            buttonBest;
    private Button            buttonLiked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Must follow setContentView, because it looks up the overlay views in activity_main.
        initInternetActivity();

        content     = (LinearLayout)  findViewById(R.id.activity_main_content);
        number      = (TextView)      findViewById(R.id.activity_main_number);
        buttonNew   = (Button)        findViewById(R.id.activity_main_new);
        buttonBest  = (Button)        findViewById(R.id.activity_main_best);
        buttonLiked = (Button)        findViewById(R.id.activity_main_liked);
        TextView site      = (TextView)      findViewById(R.id.activity_main_site);
        TextView vk        = (TextView)      findViewById(R.id.activity_main_vk);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Typeface numberFont = Typefaces.get(getApplicationContext(), "allages");
        number.setTypeface(numberFont);

        Typeface buttonFont = Typefaces.get(getApplicationContext(), "graffiti");
        buttonNew.setTypeface(buttonFont);
        buttonBest.setTypeface(buttonFont);
        buttonLiked.setTypeface(buttonFont);

        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShowActivity(ShowActivity.TYPE_NEW);
            }
        });

        buttonBest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShowActivity(ShowActivity.TYPE_BEST);
            }
        });

        buttonLiked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startShowActivity(ShowActivity.TYPE_LIKED);
            }
        });

        site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBrowserActivity("http://" + getResources().getString(R.string.activity_main_site));
            }
        });

        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBrowserActivity("http://" + getResources().getString(R.string.activity_main_vk));
            }
        });

        initUIL();

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            String gcmRegistrationId = getGcmRegistrationId();

            // An empty stored id also triggers registration, as does a stale one, for which
            // getGcmRegistrationId returns null.
            if (gcmRegistrationId == null || gcmRegistrationId.isEmpty()) {
                new GcmRegister().execute();
            }
        }
    }

    private void startShowActivity(int showType) {
        Intent intent = new Intent(this, ShowActivity.class);
        // showType is one of ShowActivity's TYPE_ constants, passed as an int extra under
        // SHOW_TYPE.
        intent.putExtra(ShowActivity.SHOW_TYPE, showType);
        startActivity(intent);
    }

    private void startBrowserActivity(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException exp) {
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible, so the count is refreshed every time.
        // The id is null until one has been stored.
        ApiParameters apiParameters = new ApiParameters(
                ApiObject.Mod.MAIN,
                prefs.getString(Preferences.LAST_NEW_ID_KEY, null)
        );

        makeApiRequest(apiParameters);

        // Sends a "Main" screen-view hit on each start.
        Tracker googleTracker = ((OneMPApplication) getApplication()).getTracker(OneMPApplication.TrackerName.G_TRACKER);
        googleTracker.setScreenName("Main");
        googleTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        // Release UIL
        if (ImageLoader.getInstance().isInited()) {
            // Released before super.onDestroy. A new instance of this activity initializes the
            // loader again in its onCreate.
            ImageLoader.getInstance().destroy();
        }

        super.onDestroy();
    }

    @Override
    protected ApiResponse processApiResponse(ApiObject.Mod mod, String responseString) throws JSONException {
        ApiResponse apiResponse = null;

        // Only MAIN mode builds a response. Any other mode returns null, which the base class
        // shows as server down.
        if (mod == ApiObject.Mod.MAIN) {
            apiResponse = new ApiResponse(mod);
            apiResponse.setNewNumber(ApiResponse.parseNewNumber(responseString));
        }

        return apiResponse;
    }

    @Override
    protected void onApiStart() {
        // Hides the content before the base class shows the spinner.
        content.setVisibility(View.GONE);
        super.onApiStart();
    }

    @Override
    protected void onApiSuccess(ApiResponse apiResponse) {
        int newNumber;

        content.setVisibility(View.VISIBLE);

        newNumber = apiResponse.getNewNumber();

        // A count of zero or less clears the text instead of showing a number.
        if (apiResponse != null && newNumber > 0) {
            int marginTop   = getResources().getDimensionPixelSize(R.dimen.activity_main_number_marginTop);
            int marginRight = 0;

            // The right margin depends on the digit count. For example, 42 fails < 10 and passes <
            // 100, so it takes the 2-digit margin; every value of 1000 or more shares the 4-digit
            // margin.
            if (newNumber < 10) {
                marginRight = getResources().getDimensionPixelSize(R.dimen.activity_main_number_marginRight_1_digit);
            } else if (newNumber < 100) {
                marginRight = getResources().getDimensionPixelSize(R.dimen.activity_main_number_marginRight_2_digits);
            } else if (newNumber < 1000) {
                marginRight = getResources().getDimensionPixelSize(R.dimen.activity_main_number_marginRight_3_digits);
            } else {
                marginRight = getResources().getDimensionPixelSize(R.dimen.activity_main_number_marginRight_4_digits);
            }

            // Edits the view's existing RelativeLayout params object in place; the cast needs
            // number's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) number.getLayoutParams();
            lp.setMargins(0, marginTop, marginRight, 0);
            number.setText(String.valueOf(newNumber));
        } else {
            number.setText("");
        }

        // Lets the base class hide the status overlay.
        super.onApiSuccess(apiResponse);
    }

    private void initUIL() {
        // Images skip the memory cache but are cached on disk, downsampled by powers of two,
        // decoded as ARGB_8888 and faded in over 300 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // Disk cache file names are MD5 hashes of the image URIs. LIFO order loads the most
        // recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns false whenever Play Services is not usable. For a recoverable error it first shows
     * the system dialog, tagged with the request code. The caller skips GCM setup either way.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the stored id only if it was registered under the current versionCode. For example,
     * stored version 5 with current version 6 gives null, which forces registration again.
     */
    private String getGcmRegistrationId() {
        String gcmRegistrationId = prefs.getString(Preferences.GCM_REGISTRATION_ID_KEY, null);
        if (gcmRegistrationId != null) {
            int registeredVersion = prefs.getInt(Preferences.REGISTERED_VERSION_KEY, Integer.MIN_VALUE);
            int currentVersion = getAppVersion();
            if (registeredVersion != currentVersion) {
                gcmRegistrationId = null;
            }
        }

        return gcmRegistrationId;
    }

    /**
     * Returns versionCode, or Integer.MIN_VALUE when the package lookup fails; callers treat that
     * value as unknown.
     */
    private int getAppVersion() {
        int appVersion = Integer.MIN_VALUE;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException exp) {
            return appVersion;
        }

        return appVersion;
    }

    /**
     * Runs registration on a worker thread, because gcm.register blocks on the network. It reads
     * and writes the activity's prefs.
     */
    private class GcmRegister extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String gcmRegistrationId = gcm.register(SENDER_ID);
                // Read before the editor overwrites it, so the server can be told which id is
                // being replaced.
                String oldRegistrationId = prefs.getString(Preferences.GCM_REGISTRATION_ID_KEY, null);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(Preferences.GCM_REGISTRATION_ID_KEY, gcmRegistrationId);
                int appVersion = getAppVersion();
                // The version is written only when known. An unknown version leaves any previously
                // stored one in place.
                if (appVersion != Integer.MIN_VALUE) {
                    prefsEditor.putInt(Preferences.REGISTERED_VERSION_KEY, appVersion);
                }

                // Send the GCM registration id to the server, with the old one if it changed
                ApiParameters apiParameters = new ApiParameters(ApiObject.Mod.GCM, gcmRegistrationId);
                // The old id is attached only when one existed and differs from the new one;
                // setExtra gets EXTRA_OLD_REG_ID with the old id appended.
                if (oldRegistrationId != null && !oldRegistrationId.equals(gcmRegistrationId)) {
                    apiParameters.setExtra(ApiParameters.EXTRA_OLD_REG_ID + oldRegistrationId);
                }

                // The body is never read; a non-null stream alone counts as the server having
                // accepted the id.
                InputStream responseStream = ApiResponse.getInputStream(apiParameters.getUrl());

                if (responseStream != null) {
                    responseStream.close();
                    // Saved only once the server has it. commit writes synchronously, which suits
                    // this background thread.
                    prefsEditor.commit();
                }
            } catch (Exception exp) {
                // Failures are only logged. If register or the server call failed, nothing was
                // saved and the next launch tries again.
                exp.printStackTrace();
            }

            return null;
        }

    }

}
