/*
 * Drives the Login screen the way a user would: typing into fields, tapping views found by their
 * visible words, and standing in for the login-check WebView by calling its client callbacks
 * directly. PostingWebView replaces Robolectric's WebView shadow so that a post records its url
 * and form, and posted() reads that form back. launch() builds a fresh Login each time, so files
 * an earlier launch wrote, such as lang.txt or remembered credentials, act like a restart of the
 * app. The helpers tap, find, type and resId are static because StoffkartoteketTest reuses them.
 */
package jalrebex.apps.chemstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * The shadow applies to every WebView that these tests create, including the login check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTest.PostingWebView.class)
public class LoginTest
{
    // Robolectric's WebView drops a post; this one loads its url and keeps the form it sent
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView
    {
        /**
         * Null until postUrl runs; each post overwrites it, so it holds only the latest form.
         */
        String form;

        @Implementation protected void postUrl(String url, byte[] postData)
        {
            // Loading the url first makes getLastLoadedUrl report the post target, and the body is
            // decoded as UTF-8 so tests can compare it as text.
            loadUrl(url);
            form = new String(postData, StandardCharsets.UTF_8);
        }
    }

    static String posted(View web)
    {
        // The cast only holds under @Config(shadows = PostingWebView.class), which both test
        // classes declare.
        return ((PostingWebView) Shadow.extract(web)).form;
    }

    static Login launch()
    {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    // taps the view that shows these words, as a finger would
    static void tap(View root, String words)
    {
        // Fails with a message when no view shows the words or when performClick returns false
        // because no click listener is set.
        View view = find(root, words);
        assertTrue("no view shows " + words, view != null && view.performClick());
    }

    /**
     * Searches depth first and returns the first view in child order whose whole text equals the
     * words, case included; a label that is not clickable yields its parent, unchecked, so a tap
     * on text inside a clickable frame reaches the frame.
     */
    static View find(View view, String words)
    {
        if (view instanceof TextView && words.equals(((TextView) view).getText().toString()))
        {
            return view.isClickable() ? view : (View) view.getParent();
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }

    static int resId(Drawable drawable)
    {
        // Gives the resource id the drawable was inflated from, so tests compare it with
        // R.drawable constants.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Login login, String user, String pass)
    {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(pass);
    }

    static int lockImage(Login login)
    {
        return resId(((ImageView) login.findViewById(R.id.imgLocked)).getDrawable());
    }

    @Test public void opensWithStoredLanguageFlagSelected()
    {
        Login first = launch();
        // The first launch is there only to provide the files path; the second launch then reads
        // en_US on start.
        ReadWriter.WriteToFile("en_US", first.getFilesDir().getPath() + "/lang.txt");

        Login login = launch();
        View screen = login.getWindow().getDecorView();
        for (String words : new String[] {"EN", "NB", "Remember me", "Login", "Demo"})
        {
            assertTrue(words, find(screen, words).isShown());
        }
        assertTrue(login.findViewById(R.id.txtUsername).isShown());
        assertTrue(login.findViewById(R.id.txtPassword).isShown());
        // The selected language shows as the foreground drawable of its flag frame.
        assertEquals(R.drawable.outline_flags_selected, resId(login.findViewById(R.id.frameBtnEN).getForeground()));
        assertEquals(R.drawable.outline_flags_unselected, resId(login.findViewById(R.id.frameBtnNB).getForeground()));
    }

    @Test public void logsInWithEncodedUserAndStartsRegister()
    {
        Login login = launch();
        // The space and the ampersand check how the credentials are encoded.
        type(login, "ola nordmann", "p&ss word");
        tap(login.getWindow().getDecorView(), "Login");
        WebView check = login.findViewById(R.id.wbwLoginChk);
        String url = shadowOf(check).getLastLoadedUrl();
        assertEquals("https://www.login-portal.example/asp/subscriber%20login.asp?app=1&skipdialog=true", url);
        // The form encodes a space as "+" and "&" as "%26"; the register's own sign-in form uses
        // "%20" for a space instead.
        assertEquals("txtLoginName=ola+nordmann&txtLoginPassword=p%26ss+word", posted(check));

        // Finishing the check page without any failing resource load counts as a successful login.
        shadowOf(check).getWebViewClient().onPageFinished(check, url);

        assertEquals("Login successful", login.lblSuccess.getText().toString());
        assertEquals(R.drawable.unlockedsecurity, lockImage(login));
        // getNextStartedActivity pops the intent; the credentials are passed on as typed, not
        // encoded.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(Stoffkartoteket.class.getName(), started.getComponent().getClassName());
        assertEquals("ola nordmann", started.getStringExtra("INPUT_USER"));
        assertEquals("p&ss word", started.getStringExtra("INPUT_PASS"));
    }

    @Test public void wrongLoginShowsLockedAndSecondTapWaits()
    {
        Login login = launch();
        type(login, "ola", "wrong");
        tap(login.getWindow().getDecorView(), "Login");
        WebView check = login.findViewById(R.id.wbwLoginChk);
        // The first form is kept so the second tap can be shown to post nothing new.
        String form = posted(check);

        // a second tap while logging in does nothing
        type(login, "ola", "other");
        tap(login.getWindow().getDecorView(), "Login");
        // A second post would have replaced the form with one holding "other", so an unchanged
        // form means the tap was ignored.
        assertEquals(form, posted(check));

        // Loading this stylesheet during the check is what the test expects to be taken as a
        // rejected login.
        shadowOf(check).getWebViewClient().onLoadResource(check, "https://www.login-portal.example/css/login.css");

        assertEquals("Wrong user login", login.lblSuccess.getText().toString());
        assertEquals(Color.RED, login.lblSuccess.getCurrentTextColor());
        assertEquals(R.drawable.lockedsecurity, lockImage(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test public void rememberMeFillsTheNextLaunchUntilUnchecked()
    {
        Login login = launch();
        type(login, "ola", "secret");
        // performClick toggles the box, here from unchecked to checked.
        login.cbRemember.performClick();
        tap(login.getWindow().getDecorView(), "Login");

        // The next launch reads the stored credentials back into the fields.
        Login next = launch();
        assertEquals("ola", next.txtUsername.getText().toString());
        assertEquals("secret", next.txtPassword.getText().toString());
        assertTrue(next.cbRemember.isChecked());

        // Unchecking and logging in again clears what was stored, as the third launch shows.
        next.cbRemember.performClick();
        tap(next.getWindow().getDecorView(), "Login");

        Login last = launch();
        assertEquals("", last.txtUsername.getText().toString());
        assertEquals("", last.txtPassword.getText().toString());
        assertFalse(last.cbRemember.isChecked());
    }

    @Test public void demoStartsRegisterWithDemoUser()
    {
        Login login = launch();
        tap(login.getWindow().getDecorView(), "Demo");

        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(Stoffkartoteket.class.getName(), started.getComponent().getClassName());
        assertEquals("demo", started.getStringExtra("INPUT_USER"));
    }

    @Test public void languageSwitchIsShownAndKept()
    {
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        controller.get().findViewById(R.id.frameBtnNB).performClick();
        // idle() runs whatever the click posted to the main looper, and the activity is then
        // fetched again from the controller instead of the instance that was clicked.
        shadowOf(Looper.getMainLooper()).idle();

        Login login = controller.get();
        // lang.txt is read without line shift because each stored line is returned with a trailing
        // newline otherwise.
        assertEquals("no_NB", ReadWriter.readFileToStringNoLineShift(login.getFilesDir().getPath() + "/lang.txt"));
        assertTrue(find(login.getWindow().getDecorView(), "Logg inn").isShown());
        assertEquals(R.drawable.outline_flags_selected, resId(login.findViewById(R.id.frameBtnNB).getForeground()));

        // A fresh launch still shows Norwegian, so the choice outlasts a restart.
        Login next = launch();
        assertTrue(find(next.getWindow().getDecorView(), "Logg inn").isShown());

        controller = Robolectric.buildActivity(Login.class).setup();
        controller.get().findViewById(R.id.frameBtnEN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(controller.get().getWindow().getDecorView(), "Login").isShown());
        assertEquals(R.drawable.outline_flags_selected, resId(controller.get().findViewById(R.id.frameBtnEN).getForeground()));
    }
}
