package jalrebex.apps.chemstore;

import static jalrebex.apps.chemstore.LoginTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoffkartoteketTest
{
    static final String CONTENT = Stoffkartoteket.DOMAIN + "/840/content/";
    static final String HOME = Stoffkartoteket.DOMAIN + "/832/content/StorageView.asp?nStrID=&app=1";
    static final String LAB = CONTENT + "StorageContent.asp?nStrId=7&nStrUp=5&cStrName=Lab";
    static final String SHELF = CONTENT + "StorageContent.asp?nStrId=9&nStrUp=7&cStrName=Shelf";

    ActivityController<Stoffkartoteket> controller;
    Stoffkartoteket register;
    WebView web;
    WebViewClient client;

    // each test is a fresh start of the app, so the static state starts as in a new process
    @Before public void freshProcess()
    {
        Stoffkartoteket.isPdfLoading = false;
        Stoffkartoteket.flagGstatic = false;
        Stoffkartoteket.loggingInFlag = false;
    }

    // Login passes the user on in its intent, as the program does
    Stoffkartoteket open(Intent intent)
    {
        controller = Robolectric.buildActivity(Stoffkartoteket.class, intent).setup();
        register = controller.get();
        web = register.findViewById(R.id.webViewStoffkartotek);
        client = shadowOf(web).getWebViewClient();
        return register;
    }

    Stoffkartoteket openDemo()
    {
        Login login = LoginTest.launch();
        tap(login.getWindow().getDecorView(), "Demo");
        return open(shadowOf(login).getNextStartedActivity());
    }

    String loaded()
    {
        return shadowOf(web).getLastLoadedUrl();
    }

    // the WebView follows a link: its URL changes and it reports the page's events
    void visit(String url)
    {
        web.loadUrl(url);
        client.onPageStarted(web, url, null);
        client.onLoadResource(web, url);
        client.onPageFinished(web, url);
    }

    void signIn()
    {
        client.onPageStarted(web, loaded(), null);
        client.onPageStarted(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=c&site=Lab1", null);
        client.onPageFinished(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=c&site=Lab1");
    }

    @Test public void signsInWithTheUserFromLogin() throws Exception
    {
        Login login = LoginTest.launch();
        LoginTest.type(login, "ola nordmann", "p&ss");
        tap(login.getWindow().getDecorView(), "Login");
        WebView check = login.findViewById(R.id.wbwLoginChk);
        shadowOf(check).getWebViewClient().onPageFinished(check, shadowOf(check).getLastLoadedUrl());
        open(shadowOf(login).getNextStartedActivity());

        assertTrue(loaded(), loaded().contains("txtLoginName=ola%20nordmann&txtLoginPassword=p%26ss&skipdialog=true"));
        client.onPageStarted(web, loaded(), null);
        assertEquals(255, register.imgLdGif.getImageAlpha());
        for (int i = 0; i < 100 && !(register.imgLdGif.getDrawable() instanceof GifDrawable); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(register.imgLdGif.getDrawable() instanceof GifDrawable);

        client.onPageStarted(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=c&site=Lab1", null);
        client.onPageFinished(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=c&site=Lab1");
        assertEquals(HOME, loaded());
        assertEquals(0, register.imgLdGif.getImageAlpha());
        assertEquals("lab1", Stoffkartoteket.sCurrentArchive);

        client.onPageStarted(web, CONTENT + "StorageView.asp?nStrID=&app=1", null);
        client.onPageStarted(web, Stoffkartoteket.DOMAIN + "/850/content/StorageView.asp?nStrID=&app=1", null);
        assertEquals("840", register.versionNumber);
    }

    @Test public void buttonsLoadTheLastShownPages()
    {
        openDemo();
        signIn();
        String shelves = CONTENT + "StorageView.asp?nStrID=5&app=1";
        visit(LAB);
        visit(shelves);

        tap(register.getWindow().getDecorView(), "Chemicals");
        assertEquals(LAB, loaded());
        tap(register.getWindow().getDecorView(), "Locations");
        assertEquals(shelves, loaded());
        tap(register.getWindow().getDecorView(), "Search");
        assertEquals(CONTENT + "hent.asp?executequery=False&laststore=", loaded());
    }

    @Test public void backStepsThroughHistoryThenWarnsAndCloses()
    {
        openDemo();
        signIn();
        client.onLoadResource(web, HOME);
        client.onLoadResource(web, LAB);
        client.onLoadResource(web, SHELF);

        tap(register.getWindow().getDecorView(), "Back");
        assertEquals(LAB, loaded());
        client.onLoadResource(web, LAB);

        register.onBackPressed();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastText);
        assertEquals("Press back again to log out", toast.getText().toString());
        assertEquals(HOME, loaded());
        client.onLoadResource(web, HOME);

        register.onBackPressed();
        assertTrue(register.isFinishing());
    }

    @Test public void documentLoadingShowsGifAndLocksOrientation()
    {
        openDemo();
        client.onLoadResource(web, CONTENT + "document.asp?id=3&event=1");
        assertEquals(255, register.imgLdGif.getImageAlpha());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, register.getRequestedOrientation());

        client.onLoadResource(web, "https://www.gstatic.com/docs/viewer.js");
        assertEquals(0, register.imgLdGif.getImageAlpha());
        client.onPageFinished(web, "https://docs.google.com/gview?embedded=true&url=x");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, register.getRequestedOrientation());

        client.onLoadResource(web, CONTENT + "report.asp?txtReportFormat=pdf");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, register.getRequestedOrientation());
        client.onLoadResource(web, "https://clients6.google.com/drive/v2internal/files");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, register.getRequestedOrientation());
        client.onLoadResource(web, "https://content.googleapis.com/drive/v2internal/files");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, register.getRequestedOrientation());
        assertEquals(0, register.imgLdGif.getImageAlpha());
    }

    @Test public void helpOpensABrowserChooser()
    {
        openDemo();
        tap(register.getWindow().getDecorView(), "Menu");
        Stoffkartoteket.ppmSearchOptions.getMenu().performIdentifierAction(R.id.help, 0);

        Intent chooser = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent browse = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://www.vendor.example/products/help/", browse.getDataString());
    }

    @Test public void rotationKeepsHistoryAndReloadsTheShownPage()
    {
        openDemo();
        signIn();
        client.onLoadResource(web, HOME);
        client.onLoadResource(web, LAB);
        client.onLoadResource(web, SHELF);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();

        Stoffkartoteket turned = controller.get();
        assertTrue(turned != register);
        assertEquals(3, turned.stfkWebHistory.position);
        assertEquals(SHELF, turned.stfkWebHistory.urlsHistory.get(2));
        assertEquals(SHELF, shadowOf(Stoffkartoteket.wbwStoffkartotek).getLastLoadedUrl());
    }
}
