/*
 * Launch screen that saves the device name and refreshes a cached ad description at most once a
 * day. After a three-second wait it routes to MainActivity or LoginActivity, depending on whether
 * a session ID is stored. Push extras from the launch intent are copied onto the MainActivity
 * intent, some under renamed keys. Right after starting the next screen, the cached ad is opened
 * in AdSplashActivity on top of it, and the splash finishes. Back presses are ignored meanwhile.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class Splash extends Activity {
	private final String CON_ADS_URL = "users/interstice";
	/**
	 * File in the external cache dir: downloadAndCacheJson writes it and showCachedAd reads it.
	 */
	private final String cacheJsonFileName = "cachedAdJson.json";
	/**
	 * 24 * 60 * 60 * 1000, the minimum gap between ad downloads.
	 */
	private final long DAY_IN_MILSECOND = 86400000;
	String pushType, postId;
	Context context;
	Activity activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		context = this;
		activity = this;
		String deviceName = getDeviceName();
		PreferenceManager.setDeviceName(deviceName,context);
		if (getIntent().getExtras() != null) {
			pushType = getIntent().getExtras().getString("type");
		}
		// Started before the wait, so the download runs during it. A file written before the wait
		// ends is shown in this launch; one written later is shown only in the next.
		updateAdDaily();
		mSplashThread = new Thread() {
			@Override
			public void run() {
				try {
					// A timed wait on the thread's own monitor, which nothing in this class
					// notifies. It lasts 3000 ms; an interrupt only cuts it short.
					synchronized (this) {
						// Waiting given time
						wait(3000);
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				if (PreferenceManager.getSessionID(Splash.this.getApplicationContext()) != null) {

					Intent intent = new Intent(activity, MainActivity.class);
					// Push extras are copied only when the launch intent carried a non-empty
					// "type".
					if (!TextUtils.isEmpty(pushType)) {
						String message;
						Bundle data = getIntent().getExtras();
						System.out.println("type " + data.get("type"));
						System.out.println("message " + data.get("message"));
						System.out.println("object_id " + data.get("object_id"));
						System.out.println("publication_id " + data.get("publication_id"));
						System.out.println("notification_id " + data.get("notification_id"));
						System.out.println("content " + data.get("content"));
						System.out.println("user " + data.get("user"));
						System.out.println("live " + data.get("live"));
						intent.putExtra("type", pushType);
						// object_id sets postId, and for the two publication types publication_id
						// overrides it. For example, group.publication.new with object_id 12 and
						// publication_id 34 gives postId 34.
						if (data.containsKey("object_id"))
							postId = data.getString("object_id");
						if (pushType.equalsIgnoreCase("lounge.publication.new") || pushType.equalsIgnoreCase("group.publication.new")) {
							if (data.containsKey("publication_id")) {
								postId = data.getString("publication_id");
							}
						}
						if (!TextUtils.isEmpty(postId))
							intent.putExtra("postId", postId);
						if (data.containsKey("message")) {
							message = data.getString("message");
							intent.putExtra("message", message);
						}
						if (data.containsKey("live")) {
							String liveId = data.getString("live");
							intent.putExtra("liveId", liveId);
						}
						if (data.containsKey("notification_id")) {
							String notification_id = data.getString("notification_id");
							try {
								// Only a numeric id is forwarded, as an int under notificationID.
								// A value such as "abc" throws NumberFormatException and the extra
								// is left out.
								int noti_Id = Integer.valueOf(notification_id);
								intent.putExtra("notificationID", noti_Id);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if (data.containsKey("content")) {
							String content = data.getString("content");
							intent.putExtra("content", content);
						}
						if (pushType.equalsIgnoreCase("user.friendship.confirmed")) {
							if (data.containsKey("user")) {
								String user = data.getString("user");
								intent.putExtra("userInfo", user);
							}
						}
					}

					// The ad activity is started after the target screen so it opens above it;
					// finish() then drops the splash.
					startActivity(intent);
					showCachedAd();
					finish();
				} else {
					startActivity(new Intent(activity, LoginActivity.class));
					showCachedAd();
					finish();
				}
			}
		};
		mSplashThread.start();

	}

	private Thread mSplashThread;

	/**
	 * The prefix check is case-sensitive. Brand "xy" with model "xy 5" gives "Xy 5", while model
	 * "Xy 5" gives "Xy Xy 5".
	 */
	public String getDeviceName() {
		String manufacturer = Build.BRAND;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	/**
	 * Returns "" for null or empty input. Otherwise only the first character is uppercased.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	/**
	 * Download and load into cache ad every 24 hours
	 */
	private void updateAdDaily() {
		// Offline launches skip the check and keep the stored date.
		if (InternetConnection.isConnected(this)) {
			long lastupdate = PreferenceUtils.getLong("AD_CACHE_DATE", 0, this);
			// With no stored date, the default 0 makes this true, so the first connected launch
			// always downloads. After that, a launch downloads only when more than 86400000 ms
			// have passed since the last successful save.
			if ((lastupdate + DAY_IN_MILSECOND) < System.currentTimeMillis()) {
				DownloadTask task = new DownloadTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			downloadAndCacheJson();
			return null;
		}
	}
	/**
	 * On HTTP 200 it prefetches the ad picture into the ImageLoader caches, writes the JSON and
	 * records the time. Any non-200 code or exception, such as a missing "url" field or a failed
	 * write, leaves AD_CACHE_DATE unchanged, so the next connected launch retries.
	 */
	private void downloadAndCacheJson() {
		try {
			WebResponse response = BaseWebService.getInstance().getWithoutSession(CON_ADS_URL);

			if (response.code == 200) {
				JSONObject jsonObject = new JSONObject(response.content);

				// Only this prefetch uses the base image URL; the cache file keeps the raw "url"
				// value.
				final String mSplashImageUrl = BaseWebService.getBaseImageUrl() + jsonObject.getString("url");
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.resetViewBeforeLoading(true)
						.cacheOnDisk(true)
						.considerExifParams(true)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				ImageLoader imageloader = ImageLoader.getInstance();
				if (!imageloader.isInited()) {
					imageloader.init(ImageLoaderConfiguration.createDefault(this));
				}
				// The empty listener makes this call only fill the caches. The JSON is saved right
				// after, without waiting for the image.
				imageloader.loadImage(mSplashImageUrl, options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
				FileUtils.writeStringToFile(new File(getExternalCacheDir(), cacheJsonFileName), jsonObject.toString());
				PreferenceUtils.saveLong("AD_CACHE_DATE", System.currentTimeMillis(), this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows the cached sponsor picture over the next screen.
	 */
	private void showCachedAd() {
		// Nothing is shown when no ad has been cached or the file can't be read or parsed.
		File cache = new File(getExternalCacheDir(), cacheJsonFileName);
		if (cache.exists()) {
			try {
				JSONObject ad = new JSONObject(readIn(new FileInputStream(cache)));
				Intent intent = new Intent(activity, AdSplashActivity.class);
				// optString and optInt turn missing fields into "" and 0.
				intent.putExtra("LINK", ad.optString("link"));
				intent.putExtra("URL", ad.optString("url"));
				intent.putExtra("DISPLAYTIME", ad.optInt("displaytime"));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Concatenates all lines, dropping their line breaks. On an IOException it returns what was
	 * read so far.
	 */
	private static String readIn(InputStream in) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader r = new BufferedReader(
					new InputStreamReader(in), 1000);
			String line;
			for (line = r.readLine(); line != null; line = r.readLine()) {
				sb.append(line);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Left empty so the back key does nothing during the splash.
	 */
	@Override
	public void onBackPressed() {
	}

}
