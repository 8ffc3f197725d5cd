/*
 * Pins an activity to the orientation it is in now and later releases it again, for callers that
 * need the screen not to turn while something is loading. Each call overwrites the activity's
 * requested orientation, so a lock is expected to be followed by an unlock.
 */
package jalrebex.apps.chemstore;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class OrientationUtils
{
    //-------------------------------------------------------------------------------------------------//
    // keeps the screen in the orientation it has now
    public static void lockOrientation(Activity activity)
    {
        // Only a landscape configuration keeps landscape; portrait, square or undefined all fall
        // to the else branch and lock to portrait.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    //-------------------------------------------------------------------------------------------------//
    // lets the screen turn again
    public static void unlockOrientation(Activity activity)
    {
        // UNSPECIFIED hands the choice back to the system, so the screen follows the sensor or
        // user settings again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
