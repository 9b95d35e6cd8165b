package pl.com.norveno.android.libs.commons.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import java.util.Stack;

/**
 * Helper class for managing screen orientation.
 */
public final class ScreenOrientationHelper
{
	private static final boolean DEBUG = false;

	private static final String TAG = ScreenOrientationHelper.class.getSimpleName();

	/**
	 * One stack serves all activities. Lock and unlock calls must pair up in LIFO order, and an
	 * unlock restores whatever the most recent lock saved, whichever activity that lock came from.
	 */
	private static final Stack<Lock> LOCK_STACK = new Stack<Lock>();

	public static class Lock
	{
		public final int previousOrientation;


		public Lock(int previousOrientation)
		{
			this.previousOrientation = previousOrientation;
		}
	}


	public static int getScreenOrientation(Activity activity)
	{
		int orientation = activity.getResources().getConfiguration().orientation;
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		// Rotations 0 and 90 map to the plain constants and 180 and 270 to the reversed ones, with
		// portrait or landscape taken from the current configuration.
		switch (rotation)
		{
			case Surface.ROTATION_0:
			case Surface.ROTATION_90:
			{
				if (orientation == Configuration.ORIENTATION_PORTRAIT)
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
			case Surface.ROTATION_180:
			case Surface.ROTATION_270:
			{
				if (orientation == Configuration.ORIENTATION_PORTRAIT)
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			}
			default:
				break;
		}

		// Reached when the configuration orientation is neither portrait nor landscape.
		throw new IllegalStateException(String.format("Unsupported orientation (%d) for rotation (%d)",
				orientation, rotation));
	}

	/**
	 * Locks screen orientation in given activity. The previous orientation is pushed on the stack.
	 * 
	 * @param activity activity to lock screen orientation for
	 */
	@SuppressLint("InlinedApi")
	public synchronized static void lockScreenOrientation(Activity activity)
	{
		// The requested orientation is read before setRequestedOrientation overwrites it, so
		// unlock can restore it.
		int prevOrientation = activity.getRequestedOrientation();
		int currOrientation = getScreenOrientation(activity);

		activity.setRequestedOrientation(currOrientation);

		Lock lock = new Lock(prevOrientation);

		LOCK_STACK.push(lock);
	}

	/**
	 * Restores screen orientation to the last info before {@link #lockScreenOrientation(Activity)} call.
	 * If locks stack is empty no action is performed.
	 * 
	 * @param activity activity to restore screen orientation for
	 * @see #lockScreenOrientation(Activity)
	 */
	public synchronized static void unlockScreenOrientation(Activity activity)
	{
		// An unlock without a matching lock is ignored.
		if (LOCK_STACK.isEmpty())
			return;

		Lock lock = LOCK_STACK.pop();
				
		activity.setRequestedOrientation(lock.previousOrientation);
	}
}
