package mobi.calvalix;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import mobi.calvalix.api.ApiObject;
import mobi.calvalix.api.ApiParameters;
import mobi.calvalix.api.ApiResponse;
import mobi.calvalix.components.MPDialog;
import mobi.calvalix.components.MPItem;
import mobi.calvalix.components.MPPagerAdapter;
import mobi.calvalix.components.MPViewPager;
import mobi.calvalix.components.Preferences;
import mobi.calvalix.components.SharePanel;
import mobi.calvalix.db.DatabaseManager;

import org.json.JSONException;

/**
 * Pager of MPItems in one of three modes (new, best, liked); NEW and BEST page through the API,
 * while LIKED is filled from the local database.
 */
public class ShowActivity extends InternetActivity implements DatabaseManager.DBQueryListener, MPDialog.MPDialogListener {
	public static final String SHOW_TYPE = "mobi.calvalix.ShowActivity.key_ShowType";

	public static final int TYPE_NEW = 1;
	public static final int TYPE_BEST = 31;
	public static final int TYPE_LIKED = 511;

	/**
	 * Google Analytics tracking events
	 */
	private enum Track {
		VIEW, LIKE, SAVE
	}

	private AdView ad;
	private TextView like;
	private Button save;
	private SharePanel share;
	private MPViewPager pager;
	private MPPagerAdapter pagerAdapter;
	private SharedPreferences prefs;
	private DatabaseManager dbManager;
	private ArrayList<MPItem> mpItems;
	private boolean showMore = false, requestLock = false;
	private int requestId = 0, showType;
	private Tracker gTracker;

	/**
	 * Dismiss the MPDialog, if shown, before stopping.
	 */
	@Override
	protected void onStop() {
		DialogFragment d = (DialogFragment) getSupportFragmentManager().findFragmentByTag(MPDialog.TAG);
		if (d != null) {
			d.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show);
		initInternetActivity();

		// A missing extra falls back to the NEW listing.
		showType = getIntent().getIntExtra(SHOW_TYPE, TYPE_NEW);
		ad = (AdView) findViewById(R.id.activity_show_ad);
		like = (TextView) findViewById(R.id.activity_show_like);
		save = (Button) findViewById(R.id.activity_show_save);
		share = (SharePanel) findViewById(R.id.activity_show_share);
		pager = (MPViewPager) findViewById(R.id.activity_show_pager);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		dbManager = new DatabaseManager(getApplicationContext());
		dbManager.setDBQueryListener(this);

		// Pager UI initialize
		mpItems = new ArrayList<MPItem>(30);
		pagerAdapter = new MPPagerAdapter(getSupportFragmentManager(), mpItems);
		pager.setAdapter(pagerAdapter);
		pager.setPageTransformer(true, new DepthPageTransformer());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateMpItems();
				updateButtons(position);

				// GoogleAnalytics:
				if (gTracker != null) {
					gTrackerTrack(Track.VIEW);
				}
			}
		});
		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = pager.getCurrentItem();
				MPItem mpItem = mpItems.get(position);
				if (mpItem.isLiked()) {
					mpItem.unlike();
					mpItem.setLiked(false);
					dbManager.setLike(false, mpItem);
					makeApiRequest(new ApiParameters(ApiObject.Mod.UNLIKE, mpItem.getId()));
				} else {
					mpItem.like();
					mpItem.setLiked(true);
					dbManager.setLike(true, mpItem);
					makeApiRequest(new ApiParameters(ApiObject.Mod.LIKE, mpItem.getId()));
				}
				updateButtons(position);

				// GoogleAnalytics:
				if (gTracker != null) {
					gTrackerTrack(Track.LIKE);
				}
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = pager.getCurrentItem();
				new SaveMPItem().execute(mpItems.get(position));

				// GoogleAnalytics:
				if (gTracker != null) {
					gTrackerTrack(Track.SAVE);
				}
			}
		});
		ad.setAdListener(adListener);
		requestShow(showType);

		// GoogleAnalytics - Start tracking (note that not tracking TYPE_LIKED view) :
		if (showType != TYPE_LIKED) {
			// The tracker is only created here, so it stays null for LIKED and every caller must
			// check it before tracking.
			gTracker = ((OneMPApplication) getApplication()).getTracker(OneMPApplication.TrackerName.G_TRACKER);
			if (showType == TYPE_BEST) {
				gTracker.setScreenName("Best");
			} else {
				gTracker.setScreenName("New");
			}
			gTrackerTrack(Track.VIEW);
		}
	}

	/**
	 * Send an event to Google Analytics
	 * 
	 * @param track
	 *            Tracking event
	 */
	private void gTrackerTrack(Track track) {
		// Also guards the case where onWatchNew switches a LIKED screen to NEW while the tracker
		// is still null.
		if (showType == TYPE_NEW || showType == TYPE_BEST) { // Do not track TYPE_LIKED view either
			switch (track) {
				case VIEW:
					gTracker.send(new HitBuilders.AppViewBuilder().build());
					break;
				case LIKE:
					gTracker.send(new HitBuilders.EventBuilder().setCategory("ButtonClick").setAction("Like").build());
					break;
				case SAVE:
					gTracker.send(new HitBuilders.EventBuilder().setCategory("ButtonClick").setAction("Save").build());
					break;
			}
		}
	}

	@Override
	protected void onPause() {
		if (ad != null)
			ad.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clear the image disk cache
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().clearDiskCache();

		if (ad != null)
			ad.destroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		showDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showAd();
	}

	/**
	 * Because super is not called, no view or fragment state is restored, so onCreate always
	 * starts with an empty list and a fresh request.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is intentionally not saved
	}

	/**
	 * Show AdMob advert below this Activity's pager if it has not been opened
	 * in the last AD_EXPIRY_PERIOD
	 */
	private void showAd() {
		Long adTime = prefs.getLong(Preferences.AD_TIME_KEY, 0L);
		Long nowTime = System.currentTimeMillis();

		// Impose AD_EXPIRY_PERIOD between consecutive opening up of an advert
		if (nowTime > adTime + Preferences.AD_EXPIRY_PERIOD && ad != null) {
			if (ad.getVisibility() == View.GONE) {
				AdRequest adRequest = new AdRequest.Builder().build();
				ad.loadAd(adRequest);
			}
			ad.resume();
		}
	}

	/**
	 * Ask the API how many new items were published since the stored
	 * lastNewId; the answer is shown in a dialog.
	 */
	private void showDialog() {
		Long dialogTime = prefs.getLong(Preferences.DIALOG_TIME_KEY, 0L);
		Long nowTime = System.currentTimeMillis();

		// Impose DIALOG_EXPIRY_PERIOD between showing the user the number of new items
		if (requestId > 0 && nowTime > dialogTime + Preferences.DIALOG_EXPIRY_PERIOD) {
			// There must have been at least one successful fetch of items
			// in this Activity
			ApiParameters apiParameters = new ApiParameters(ApiObject.Mod.MAIN, prefs.getString(Preferences.LAST_NEW_ID_KEY, null));
			makeApiRequest(apiParameters);
		}
	}

	/**
	 * Retrieve the MPItem shown in the ViewPager's current position
	 * 
	 * @return The corresponding MPItem
	 */
	public MPItem getCurrentMpItem() {
		if (pager != null && mpItems != null) {
			return mpItems.get(pager.getCurrentItem());
		}

		return null;
	}

	/*
	 * ===========================================================
	 * Activity logic methods
	 * ===========================================================
	 */

	/**
	 * Request more MPItems if the current position is 2 away from the last
	 * MPItem in mpItems, using the last MPItem's id as a position reference
	 */
	public void updateMpItems() {
		// If current position is 2 items away from the last cached MPItem,
		// request more from the API
		if (showType != TYPE_LIKED) {
			// With 30 items cached, reaching position 28 triggers the next page; requestLock stops
			// a second request while one is in flight.
			if (mpItems != null && pager.getCurrentItem() >= mpItems.size() - 2 && !requestLock)
				requestShow(showType);
		}
	}

	/**
	 * Show or hide buttons depending on whether data is available or not in the
	 * current position.
	 * 
	 * @param position
	 *            MPItem position in mpItems
	 */
	public void updateButtons(int position) {
		if (position == pager.getCurrentItem()) {
			// Null means the page is still loading, and both branches then leave visibility
			// unchanged.
			Boolean loadStatus = pagerAdapter.getMpFragment(position).getLoadSuccess();
			if (loadStatus == Boolean.TRUE) {
				like.setVisibility(View.VISIBLE);
				// Save and share are only touched while the panel is open, so a closed panel stays
				// closed.
				if (showMore && save.getVisibility() != View.VISIBLE) {
					save.setVisibility(View.VISIBLE);
					share.setVisibility(View.VISIBLE);
				}
			} else if (loadStatus == Boolean.FALSE) {
				like.setVisibility(View.GONE);
				if (showMore && save.getVisibility() != View.GONE) {
					save.setVisibility(View.GONE);
					share.setVisibility(View.GONE);
				}
			}

			// The liked listing shows no like count, only the on or off state.
			if (showType == TYPE_LIKED) {
				like.setText("");
				if (mpItems.get(position).isLiked()) {
					like.setBackgroundResource(R.drawable.activity_show_like_implicit_on);
					like.setTextColor(0xFF9988FF);
				} else {
					like.setBackgroundResource(R.drawable.activity_show_like_implicit_off);
					like.setTextColor(0xFF555555);
				}
			} else {
				like.setText(String.valueOf(mpItems.get(position).getLikes()));
				if (mpItems.get(position).isLiked()) {
					like.setBackgroundResource(R.drawable.activity_show_like_explicit_on);
					like.setTextColor(0xFF9988FF);
				} else {
					like.setBackgroundResource(R.drawable.activity_show_like_explicit_off);
					like.setTextColor(0xFF555555);
				}
			}
		}
	}

	/**
	 * Show or hide Save-Share panel.
	 */
	public void toggleMore() {
		showMore = !showMore;
		if (showMore) {
			// Slides from one full width to the left into place over 500 ms.
			Animation slideIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
			slideIn.setInterpolator(new DecelerateInterpolator());
			slideIn.setDuration(500);
			save.startAnimation(slideIn);
			save.setVisibility(View.VISIBLE);
			share.show();
		} else {
			Animation slideOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, -1.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
			slideOut.setInterpolator(new DecelerateInterpolator());
			slideOut.setDuration(500);
			save.startAnimation(slideOut);
			save.setVisibility(View.GONE);
			share.hide();
		}
	}

	/*
	 * Request more data via the API and fill the mpItems ArrayList
	 */

	private void requestShow(int showType) {
		// Cleared by onApiSuccess for NEW and BEST and by onApiError; onLikedItems does not clear
		// it.
		requestLock = true;
		switch (showType) {
		case TYPE_NEW:
			// mpItems availability check and request if available
			String lastId = (mpItems.size() != 0) ? mpItems.get(mpItems.size() - 1).getId() : null;
			makeApiRequest(new ApiParameters(ApiObject.Mod.NEW, lastId));
			break;
		case TYPE_BEST:
			// mpItems availability check and request if available
			lastId = (mpItems.size() != 0) ? mpItems.get(mpItems.size() - 1).getId() : null;
			makeApiRequest(new ApiParameters(ApiObject.Mod.BEST, lastId));
			break;
		case TYPE_LIKED:
			dbManager.makeLikedQuery();
			break;
		}
	}

	@Override
	protected void onApiStart() {
		// The base loading UI is only for the empty first load, so later page fetches run silently
		// behind the pager.
		if (mpItems == null || mpItems.size() == 0)
			super.onApiStart();
	}

	@Override
	protected void onApiError(ErrorType errorType) {
		// The lock is released even on error so the next swipe near the end can retry.
		requestLock = false;
		if (mpItems == null || mpItems.size() == 0)
			super.onApiError(errorType);
	}

	@Override
	protected ApiResponse processApiResponse(ApiObject.Mod mod, String responseString) throws JSONException {
		ApiResponse apiResponse = new ApiResponse(mod);
		if (mod == ApiObject.Mod.NEW || mod == ApiObject.Mod.BEST) {
			// This local list shadows the field; the field is only updated in onApiSuccess.
			ArrayList<MPItem> mpItems = ApiResponse.parseMpItems(responseString);
			// Modify mpItems when necessary (there are liked items in the lot)
			HashSet<String> likeIds = dbManager.getLikeIds(mpItems);

			// Set liked items only if the check has succeeded
			if (likeIds != null) {
				for (MPItem mpItem : mpItems) {
					if (likeIds.contains(mpItem.getId())) {
						mpItem.setLiked(true);
					}
				}
			}
			apiResponse.setMpItems(mpItems);
		} else if (mod == ApiObject.Mod.MAIN)
			apiResponse.setNewNumber(ApiResponse.parseNewNumber(responseString));
		return apiResponse;
	}

	@Override
	protected void onApiSuccess(ApiResponse apiResponse) {
		// Must run before the new items are added, because the check relies on the list still
		// being empty.
		if (mpItems == null || mpItems.size() == 0)
			super.onApiSuccess(apiResponse);

		if (apiResponse.getMod() == ApiObject.Mod.NEW || apiResponse.getMod() == ApiObject.Mod.BEST) {
			if (mpItems == null) {
				mpItems = apiResponse.getMpItems();
			} else {
				mpItems.addAll(apiResponse.getMpItems());
			}

			pagerAdapter.notifyDataSetChanged();
			// Counts successful fetches; showDialog needs it above 0 and the first-fetch block
			// below needs it to equal 1.
			requestId++;
			requestLock = false;
		} else if (apiResponse.getMod() == ApiObject.Mod.MAIN && apiResponse.getNewNumber() > 0) {
			DialogFragment d = MPDialog.newInstance(apiResponse.getNewNumber());
			d.show(getSupportFragmentManager(), MPDialog.TAG);

			// Store current timestamp to avoid excessive POPUP demands to user
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong(Preferences.DIALOG_TIME_KEY, System.currentTimeMillis());
			// commit writes synchronously, so the timestamp is stored before the next onStart
			// reads it.
			prefsEditor.commit();
		}

		// After the first NEW fetch, store the newest item id and report it
		// along with the GCM registration ID, if there is one
		if (apiResponse.getMod() == ApiObject.Mod.NEW && requestId == 1 && mpItems != null && mpItems.size() > 0) {
			// Position 0 of the first NEW page is the newest item, which later MAIN requests
			// compare against.
			String lastNewId = mpItems.get(0).getId();
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(Preferences.LAST_NEW_ID_KEY, lastNewId);
			prefsEditor.commit();

			String gcmRegistrationId = prefs.getString(Preferences.GCM_REGISTRATION_ID_KEY, null);
			if (gcmRegistrationId != null) {
				ApiParameters apiParameters = new ApiParameters(ApiObject.Mod.GCM, gcmRegistrationId);
				apiParameters.setExtra(ApiParameters.EXTRA_LAST_NEW_ID + lastNewId);
				// Fire-and-forget: the response is ignored and failures are swallowed.
				new SilentApiRequest().execute(apiParameters.getUrl());
			}
		}
	}

	/*
	 * Database related methods
	 */

	@Override
	public void onLikedItems(ArrayList<MPItem> mpItems) {
		// An empty result shows the empty view and leaves requestId at 0, so showDialog never
		// fires for this screen.
		if (mpItems == null || mpItems.size() == 0) {
			setEmptyView(true);
		} else {
			this.mpItems.addAll(mpItems);
			pagerAdapter.notifyDataSetChanged();
			requestId++;
		}
	}

	/*
	 * Reload the pager with NEW items from the start
	 */
	@Override
	public void onWatchNew() {
		// Clear the image disk cache
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().clearDiskCache();

		// Reset items and adapter
		pager.setAdapter(null);
		// Reset so the next NEW response counts as the first one and stores LastNewId again.
		requestId = 0;
		mpItems.clear();
		pagerAdapter.clearFragments();
		pagerAdapter.notifyDataSetChanged();
		// Setting the adapter again returns the pager to position 0 on the emptied list.
		pager.setAdapter(pagerAdapter);
		// A screen opened as LIKED keeps a null tracker after this switch, so NEW views here go
		// untracked.
		showType = TYPE_NEW;
		requestShow(showType);
	}

	/*
	 * ===========================================================
	 * Inner classes
	 * ===========================================================
	 */

	/*
	 * Support class to save an MPItem's image to the public pictures directory
	 */

	private class SaveMPItem extends AsyncTask<MPItem, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(MPItem... params) {
			Boolean result = Boolean.TRUE;
			FileOutputStream out = null;

			// Check that the SDCARD can be written to
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				result = Boolean.FALSE;
			} else {
				MPItem mpItem = params[0];

				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/gallery.example");
				// The file is named after the item id, so saving the same item again overwrites
				// it.
				File file = new File(dir, mpItem.getId() + ".jpg");

				// Path to save image
				if (!dir.isDirectory())
					dir.mkdirs();

				try {
					// A failed load leaves bmp null and is reported as a failed save before the file
					// is opened, so an earlier copy stays whole.
					Bitmap bmp = ImageLoader.getInstance().loadImageSync(mpItem.getUrl());
					if (bmp == null)
						return Boolean.FALSE;
					out = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
					// Scanning adds the file to the media store so gallery apps list it without a
					// rescan.
					MediaScannerConnection.scanFile(getApplicationContext(), new String[] { file.toString() }, new String[] { "image/jpeg" }, null);
				} catch (Exception e) {
					e.printStackTrace();
					result = Boolean.FALSE;
				} finally {
					// A failure on close is ignored; result already reflects whether the write
					// succeeded.
					try {
						if (out != null)
							out.close();
					} catch (Throwable ignore) {
						// Nothing to do in here
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// result is always one of the Boolean constants, so the identity comparison holds.
			if (result == Boolean.TRUE) {
				Toast.makeText(getApplicationContext(), R.string.activity_show_saveSuccess, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.activity_show_saveFail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	 * Support class to make the API perform GCM-related requests
	 */

	private class SilentApiRequest extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				// The request is sent only for its side effect; the stream is opened and closed
				// unread.
				InputStream is = ApiResponse.getInputStream(params[0]);
				if (is != null)
					is.close();
			} catch (Exception e) {
			}

			return null;
		}
	}

	/*
	 * Support class to provide with depth transform on page swipe
	 */

	@SuppressLint("NewApi")
	private class DepthPageTransformer implements ViewPager.PageTransformer {
		/**
		 * A page entering from the right starts at half size.
		 */
		private static final float MIN_SCALE = 0.5f;

		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			// Position is the page offset from the current page: 0 is centered, -1 one page left,
			// 1 one page right.
			if (position < -1) { // Page off-screen to the left
				view.setAlpha(0f);
			} else if (position <= 0) { // Page one step to the left or current
										// one
				view.setAlpha(1f);
				view.setTranslationX(0f);
				view.setScaleX(1f);
				view.setScaleY(1f);
			} else if (position <= 1) { // Page one step to the right of the
										// current one
				view.setAlpha(1 - position);
				// Translation cancels the swipe so the right-hand page stays in place and fades
				// and shrinks behind the current one; at position 0.5 it gets alpha 0.5, scale
				// 0.75 and an offset of half the page width.
				view.setTranslationX(pageWidth * -1 * position);
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
			} else { // Page off-screen to the right, set completely
						// transparent
				view.setAlpha(0f);
			}
		}
	}

	/*
	 * Support listener to process the AD actions
	 */

	private AdListener adListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			if (ad != null && ad.getVisibility() == View.GONE) {
				// On advert load show view if not already visible
				ad.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAdOpened() {
			// Store current timestamp so the advert waits AD_EXPIRY_PERIOD
			// before being shown again
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong(Preferences.AD_TIME_KEY, System.currentTimeMillis());
			prefsEditor.commit();

			// Hiding the view makes showAd request a new ad once AD_EXPIRY_PERIOD has passed.
			ad.setVisibility(View.GONE);
		}
	};
}
