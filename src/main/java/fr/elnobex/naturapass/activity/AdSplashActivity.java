/*
 * Full-screen ad screen that shows one remote image and either closes itself after a delay or
 * sends the user to a link. The launching Intent supplies the link, the image path (appended to
 * BaseWebService's base image URL) and a display time in seconds. A Timer closes the screen when
 * that time is at least three seconds. The close button finishes the screen, and tapping the image
 * opens the link in a viewing app. onStop cancels the timer and onDestroy cancels its task.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash Screen activity
 */
public final class AdSplashActivity extends Activity {
	/* Datas */
	private Timer mTimer = null;
	private TimerTask mTimerTask = new TimerTask() {
		// The Timer calls this on its own background thread, so finishing is posted to the UI
		// thread.
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					goToNextActivity();
				}
			});
		}
	};

	private String mSplashLink = "";
	private String mSplashImageUrl = "";
	private int mDelayTime = 5;

	/**
	 * Initialize Activity.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ad_splash_activity);

		Intent i = getIntent();
		if (i != null) {
			mSplashLink = i.getStringExtra("LINK");
			mSplashImageUrl = BaseWebService.getBaseImageUrl()
					+ i.getStringExtra("URL");
			// A missing DISPLAYTIME extra gives 0, which replaces the field's default of 5.
			mDelayTime = i.getIntExtra("DISPLAYTIME", 0);
		}

		int delayTimeInMilisecond = mDelayTime * 1000;

		// Example: DISPLAYTIME 5 gives 5000 ms and schedules the close; DISPLAYTIME 2 gives 2000
		// ms, so no timer is made and the screen stays until the user closes it.
		if (delayTimeInMilisecond >= 3000) {
			mTimer = new Timer();
			mTimer.schedule(mTimerTask, delayTimeInMilisecond);
		}

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		ImageView imageView = (ImageView) findViewById(R.id.adImage);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAdPage();
			}
		});

		// Create default options which will be used for every
		// displayImage(...) call if no options will be passed to this method
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).resetViewBeforeLoading(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageLoader imageloader = ImageLoader.getInstance();
		// The splash can display before the Application's loader setup is in place, so the default
		// configuration is applied only when none has been.
		if (!imageloader.isInited()) {
			imageloader.init(ImageLoaderConfiguration.createDefault(this));
		}

		imageloader.displayImage(mSplashImageUrl, imageView,
				options);
	}

	/**
	 * Close the splash screen.
	 */

	private void goToNextActivity() {
		finish();
	}

	private void showAdPage() {
		// With no link, tapping the image does nothing and the screen stays open.
		if (mSplashLink != null && mSplashLink.length() > 0) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mSplashLink)));
			finish();
		}
	}

	@Override
	protected void onStop() {
		// mTimer is null when the delay was under three seconds.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		super.onDestroy();
	}

}
