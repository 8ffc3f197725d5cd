/*
 * start() builds the launcher activity, and print() walks its decor view depth first, writing one
 * line for each visible TextView, including buttons and edit fields. Nothing is asserted, so the
 * test passes unless resolving or starting the activity throws, and its only output is the printed
 * tree.
 */
package jalrebex.apps.chemstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: does the phone's part. Resolves the MAIN/LAUNCHER activity from the manifest,
// starts it under Robolectric and prints the screen it shows. Run: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no activity declares MAIN/LAUNCHER; the next
        // line would then throw and the run fails.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so its layout is built
        // before it is printed.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    static void print(View view, String indent)
    {
        // The return comes before the recursion, so an INVISIBLE or GONE group hides its whole
        // subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            // The hint is added in brackets only when one is set; an empty field with hint "User"
            // prints as "EditText:  [User]".
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup)
        {
            // The same indent is passed to every child, so all lines share one indent and the
            // depth of the tree is not shown.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
