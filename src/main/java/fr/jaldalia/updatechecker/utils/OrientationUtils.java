package fr.jaldalia.updatechecker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationUtils
{
	private OrientationUtils()
	{}

	/**
	 * Lock display in landscape mode.
	 * 
	 * @param activity
	 */
	public static void lockOrientationLandscape(Activity activity)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Lock display in portrait mode.
	 * 
	 * @param activity
	 */
	public static void lockOrientationPortrait(Activity activity)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	};

	/**
	 * @param activity
	 *          the activity to lock in current orientation mode
	 */
	public static void lockOrientation(Activity activity)
	{
		// The configuration gives portrait versus landscape, and the display rotation tells
		// whether the device is turned past 90 degrees. Together they pick one of four fixed
		// orientations.
		int orientation = activity.getResources().getConfiguration().orientation;
		int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		if (Build.VERSION.SDK_INT < 9)
		{}

		// Rotations 0 and 90 map to the normal orientations and 180 and 270 to the reverse ones.
		// Any orientation value other than portrait or landscape leaves the requested orientation
		// unchanged.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
		{
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{ // current orientation is portrait
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{ // current orientation is landscape
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
		{
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{ // current orientation is portrait
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{ // current orientation is landscape
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}

	/**
	 * This restores the manifest value rather than forcing unspecified, so an activity declared as
	 * fixed stays fixed after unlocking.
	 */
	public static void unlockOrientation(Activity activity)
	{
		// Get the orientation from the manifest
		activity.setRequestedOrientation(getManifestOrientation(activity));
	}

	/**
	 * @return the screen orientation declared in the manifest, or unspecified if it can't be read
	 */
	private static int getManifestOrientation(Activity activity)
	{
		ActivityInfo activityInfo;
		// This stays unspecified when the lookup throws NameNotFoundException, which lets the
		// system choose again.
		int result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		try
		{
			activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			result = activityInfo.screenOrientation;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return result;
	}
}
