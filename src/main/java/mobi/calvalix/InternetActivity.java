/*
 * An abstract activity base that runs one API request at a time off the main thread and drives a
 * status overlay (spinner, message, refresh button) while it does. Subclasses call
 * initInternetActivity after their layout is set, then makeApiRequest. The parameters are kept so
 * that the refresh button can repeat the last request. The background task reads the response into
 * a string and hands it to the subclass's processApiResponse. A null result from that step becomes
 * a SERVER_DOWN error on the UI thread, while a missing connection is reported as NO_INTERNET
 * before any task starts.
 */
package mobi.calvalix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mobi.calvalix.api.ApiObject;
import mobi.calvalix.api.ApiParameters;
import mobi.calvalix.api.ApiResponse;

import org.json.JSONException;

public abstract class InternetActivity extends FragmentActivity {

    enum ErrorType {
        NO_INTERNET,
        SERVER_DOWN
    }

    /**
     * Overlay container: onApiStart and the error path show it, and onApiSuccess hides it.
     */
    private LinearLayout  layout;
    private ProgressBar   progress;
    private TextView      info;
    private Button        refresh;

    private ApiParameters apiParameters;

    /**
     * Call this after setContentView with a layout that has these ids; otherwise findViewById
     * returns null and the later visibility calls throw.
     */
    public void initInternetActivity() {
        layout   = (LinearLayout) findViewById(R.id.activity_internet_layout);
        progress = (ProgressBar) findViewById(R.id.activity_internet_progress);
        info     = (TextView)    findViewById(R.id.activity_internet_info);
        refresh  = (Button)      findViewById(R.id.activity_internet_refresh);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is visible only after onApiError, so by then apiParameters holds the
                // request that failed, and this retries it.
                makeApiRequest(apiParameters);
            }
        });
    }

    /**
     * Shows a fixed empty-content message with no spinner and no refresh; false hides the whole
     * overlay.
     */
    protected void setEmptyView(boolean visible) {
        if (visible) {
            layout.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.GONE);
            info.setText(R.string.activity_internet_info_emptyView);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    public void makeApiRequest(ApiParameters apiParameters) {
        // onApiStart runs before the connectivity check so that the overlay is already laid out
        // when NO_INTERNET immediately swaps the spinner for the message.
        onApiStart();

        // Stored before the check, so refresh can also retry a request that never left because
        // there was no connection.
        this.apiParameters = apiParameters;

        if (isInternetOn()) {
            new ApiRequest().execute(apiParameters);
        } else {
            onApiError(ErrorType.NO_INTERNET);
        }
    }

    public boolean isInternetOn() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, hence the null test
        // before isConnected.
        NetworkInfo network= cm.getActiveNetworkInfo();

        return network != null && network.isConnected();
    }

    /**
     * Called from doInBackground on a worker thread, so implementations must not touch views.
     * Returning null or throwing both end up as SERVER_DOWN.
     */
    protected abstract ApiResponse processApiResponse(ApiObject.Mod mod, String responseString) throws JSONException;

    protected void onApiStart() {
        layout.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        info.setVisibility(View.GONE);
        refresh.setVisibility(View.GONE);
    }

    /**
     * The layout stays visible from onApiStart; only its children are switched here.
     */
    protected void onApiError(ErrorType errorType) {
        progress.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        refresh.setVisibility(View.VISIBLE);

        switch (errorType) {
            case NO_INTERNET:
                info.setText(R.string.activity_internet_info_noInternet);
                break;
            case SERVER_DOWN:
                info.setText(R.string.activity_internet_info_serverDown);
                break;
        }
    }

    /**
     * Overrides should call this so the overlay is hidden once content is ready.
     */
    protected void onApiSuccess(ApiResponse apiResponse) {
        layout.setVisibility(View.GONE);
    }


    /**
     * Non-static inner class, so it can call the activity's processApiResponse and the onApi
     * callbacks directly.
     */
    public class ApiRequest extends AsyncTask<ApiParameters, Integer, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(ApiParameters... params) {
            ApiResponse apiResponse = null;
            InputStream responseStream = null;

            try {
                // A null stream leaves apiResponse null, which onPostExecute reports as
                // SERVER_DOWN.
                responseStream = ApiResponse.getInputStream(params[0].getUrl());

                if (responseStream != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuilder responseStringBuffer = new StringBuilder();
                    String inputLine;

                    // readLine drops line terminators, so the body reaches processApiResponse as
                    // one concatenated line.
                    while((inputLine = br.readLine()) != null ) {
                        responseStringBuffer.append(inputLine);
                    }
                    br.close();

                    apiResponse = processApiResponse(params[0].getMod(), responseStringBuffer.toString());
                }
            } catch (Exception exp) {
                // Catches IO, JSON and runtime errors from the subclass alike; each one leaves the
                // result null.
                exp.printStackTrace();
            } finally {
                try {
                    // Covers the case where reading threw before br.close. Closing an already
                    // closed stream has no effect.
                    if (responseStream != null) {
                        responseStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return apiResponse;
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so the callbacks can update views.
            if (result != null) {
                onApiSuccess(result);
            } else {
                onApiError(ErrorType.SERVER_DOWN);
            }
        }

    }

}
