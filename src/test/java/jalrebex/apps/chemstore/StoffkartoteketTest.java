/*
 * Tests the register screen, Stoffkartoteket, by calling its WebViewClient callbacks directly in
 * the order a real page load would fire them: started, resource, finished. A test opens the
 * register from the intent Login starts, signs in by reporting the frame page, then browses, adds
 * or opens favourites through the overflow menu, steps back, loads documents or rotates. Several
 * register fields are static, so @Before resets them and helper fields are refreshed through
 * shown() whenever the activity is rebuilt. Only callbacks run; no network traffic is involved.
 */
package jalrebex.apps.chemstore;

import static jalrebex.apps.chemstore.LoginTest.posted;
import static jalrebex.apps.chemstore.LoginTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginTest.PostingWebView.class)
public class StoffkartoteketTest
{
    static final String CONTENT = Stoffkartoteket.DOMAIN + "/840/content/";
    static final String HOME = Stoffkartoteket.DOMAIN + "/832/content/StorageView.asp?nStrID=&app=1";
    static final String LAB = CONTENT + "StorageContent.asp?nStrId=7&nStrUp=5&cStrName=Lab";
    static final String SHELF = CONTENT + "StorageContent.asp?nStrId=9&nStrUp=7&cStrName=Shelf";
    /**
     * The test expects this page's name to read "Kjøleskap A", without the trailing digit.
     */
    static final String FRIDGE = CONTENT + "StorageContent.asp?nStrId=12&nStrUp=5&cStrName=Kj%F8leskap%20A2";
    static final String SDS = "https://docs.google.com/gview?embedded=true&url=" + Stoffkartoteket.DOMAIN + "/appdocs/Aceton%20SDS.pdf";

    /**
     * These refer to the current activity; after a configuration change they must be reread
     * through shown(), or they point at the old instance.
     */
    ActivityController<Stoffkartoteket> controller;
    Stoffkartoteket register;
    WebView web;
    WebViewClient client;

    // each test is a fresh start of the app, so the static state starts as in a new process
    @Before public void freshProcess()
    {
        // Static fields keep their values across tests in the same JVM, so they are reset to the
        // values of a new process.
        Stoffkartoteket.isPdfLoading = false;
        Stoffkartoteket.flagGstatic = false;
        Stoffkartoteket.loggingInFlag = false;
        Stoffkartoteket.pdfLoadAttempts = 0;
    }

    // Login passes the user on in its intent, as the program does
    Stoffkartoteket open(Intent intent)
    {
        controller = Robolectric.buildActivity(Stoffkartoteket.class, intent).setup();
        return shown();
    }

    Stoffkartoteket shown()
    {
        register = controller.get();
        web = register.findViewById(R.id.webViewStoffkartotek);
        // The client is taken from the shadow so the tests can fire page events themselves.
        client = shadowOf(web).getWebViewClient();
        return register;
    }

    Stoffkartoteket openDemo()
    {
        Login login = LoginTest.launch();
        tap(login.getWindow().getDecorView(), "Demo");
        // The intent Login started carries the demo user into the register.
        return open(shadowOf(login).getNextStartedActivity());
    }

    String loaded()
    {
        return shadowOf(web).getLastLoadedUrl();
    }

    // the WebView follows a link: its URL changes and it reports the page's events
    void visit(String url)
    {
        // loadUrl only records the URL; the three callbacks then report the page's events in the
        // order a real load fires them.
        web.loadUrl(url);
        client.onPageStarted(web, url, null);
        client.onLoadResource(web, url);
        client.onPageFinished(web, url);
    }

    void signIn()
    {
        // The first event reports the login page itself; the frame.asp page with site=Lab1 is what
        // the test expects to complete sign-in, load HOME and make "lab1" the current archive.
        client.onPageStarted(web, loaded(), null);
        client.onPageStarted(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=c&site=Lab1", null);
        client.onPageFinished(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=c&site=Lab1");
    }

    // the register's frames load the home page, then two storage pages
    void openAndBrowse()
    {
        openDemo();
        signIn();
        // Only resource events are reported here, and they alone build the history: after these
        // three, the position is 3.
        client.onLoadResource(web, HOME);
        client.onLoadResource(web, LAB);
        client.onLoadResource(web, SHELF);
    }

    // the favourite register's path is set once per process, from the path Login gives
    Stoffkartoteket openForFavourites()
    {
        openDemo();
        // The path can be set only after openDemo, because defaultPath comes from the Login it
        // launches.
        Favorite2.favRegisterPath = Login.defaultPath + "favRegister.txt";
        signIn();
        return register;
    }

    void overflow(int item)
    {
        tap(register.getWindow().getDecorView(), "Menu");
        // performIdentifierAction runs the item as a tap would; in these tests testPdf adds the
        // shown page as a favourite, externalSearch lists favourites to open and favorittLoc lists
        // them to delete.
        Stoffkartoteket.ppmOverflow.getMenu().performIdentifierAction(item, 0);
    }

    String toast()
    {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString().trim();
    }

    List<String> favourites()
    {
        List<String> titles = new ArrayList<>();
        Menu menu = Stoffkartoteket.ppmFavorites.getMenu();
        // Titles are trimmed and include the section headings as well as the favourites.
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString().trim());
        return titles;
    }

    void tapFavourite(String name)
    {
        Menu menu = Stoffkartoteket.ppmFavorites.getMenu();
        // The position of the name picks the item; an absent name gives -1 and getItem throws,
        // failing the test.
        menu.performIdentifierAction(menu.getItem(favourites().indexOf(name)).getItemId(), 0);
    }

    List<String> registerLines() throws Exception
    {
        return Files.readAllLines(Paths.get(Favorite2.favRegisterPath));
    }

    // Shelf in archive lab2, then Kjøleskap A and Aceton Sds in lab1, the current archive
    void addFavouritesInTwoArchives()
    {
        // A frame.asp event with site=Lab2 switches the current archive first, so Shelf is stored
        // under lab2.
        client.onPageStarted(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=d&site=Lab2", null);
        visit(SHELF);
        overflow(R.id.testPdf);
        client.onPageStarted(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=d&site=Lab1", null);
        visit(FRIDGE);
        overflow(R.id.testPdf);
        visit(SDS);
        overflow(R.id.testPdf);
    }

    @Test public void addsLocationAndDocumentFavouritesOnce() throws Exception
    {
        openForFavourites();
        visit(FRIDGE);
        overflow(R.id.testPdf);
        assertEquals("New favourite: Kjøleskap A", toast());
        // Adding the same page a second time must not add a second entry, as the two register
        // lines below show.
        overflow(R.id.testPdf);
        visit(SDS);
        overflow(R.id.testPdf);
        assertEquals("New favourite: Aceton Sds", toast());

        // Each favourite is its own file, named defaultPath + name + "scura=" + archive and
        // holding the lowercased URL; the register lists those file paths in the order they were
        // added.
        String fridge = Login.defaultPath + "Kjøleskap Ascura=lab1";
        assertEquals(FRIDGE.toLowerCase(), ReadWriter.readFileToStringNoLineShift(fridge));
        assertEquals(SDS.toLowerCase(), ReadWriter.readFileToStringNoLineShift(Login.defaultPath + "Aceton Sdsscura=lab1"));
        assertEquals(List.of(fridge, Login.defaultPath + "Aceton Sdsscura=lab1"), registerLines());

        int toasts = ShadowToast.shownToastCount();
        // HOME is neither a storage page nor a document, so adding it shows no toast and leaves
        // the register at two lines.
        visit(HOME);
        overflow(R.id.testPdf);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(2, registerLines().size());
    }

    @Test public void opensFavouritesOfTheCurrentArchive()
    {
        openForFavourites();
        addFavouritesInTwoArchives();
        visit(HOME);

        overflow(R.id.externalSearch);
        // Only lab1 favourites are offered, grouped under Documents and then Locations, so Shelf
        // from lab2 is left out.
        assertEquals(List.of("Documents", "Aceton Sds", "Locations", "Kjøleskap A"), favourites());
        for (int heading : new int[] {0, 2})
        {
            Spanned title = (Spanned) Stoffkartoteket.ppmFavorites.getMenu().getItem(heading).getTitle();
            // Both headings carry a bold StyleSpan, which sets them apart from the favourites.
            assertEquals(Typeface.BOLD, title.getSpans(0, title.length(), StyleSpan.class)[0].getStyle());
        }
        tapFavourite("Kjøleskap A");
        // Opening a favourite loads the URL stored in its file, in lowercase.
        assertEquals(FRIDGE.toLowerCase(), loaded().trim());
    }

    @Test public void deletesTheTappedFavouriteOnly() throws Exception
    {
        openForFavourites();
        addFavouritesInTwoArchives();

        overflow(R.id.favorittLoc);
        // The delete list spans every archive, so Shelf from lab2 appears as well.
        assertEquals(List.of("Documents", "Aceton Sds", "Locations", "Shelf", "Kjøleskap A"), favourites());
        tapFavourite("Kjøleskap A");

        assertEquals("Slettet favoritt: Kjøleskap A", toast());
        assertFalse(new File(Login.defaultPath + "Kjøleskap Ascura=lab1").exists());
        // Deleting removes the file and its register line; the other lines keep their order.
        assertEquals(List.of(Login.defaultPath + "Shelfscura=lab2", Login.defaultPath + "Aceton Sdsscura=lab1"), registerLines());
        assertTrue(new File(Login.defaultPath + "Aceton Sdsscura=lab1").exists());
    }

    @Test public void signsInWithTheUserFromLogin() throws Exception
    {
        Login login = LoginTest.launch();
        LoginTest.type(login, "ola nordmann", "p&ss");
        tap(login.getWindow().getDecorView(), "Login");
        WebView check = login.findViewById(R.id.wbwLoginChk);
        shadowOf(check).getWebViewClient().onPageFinished(check, shadowOf(check).getLastLoadedUrl());
        open(shadowOf(login).getNextStartedActivity());

        assertEquals(Stoffkartoteket.DOMAIN + "/asp/HMS-abonnent%20login.asp?app=1&skipdialog=true", loaded());
        // Here a space is sent as "%20", unlike the "+" of Login's check form.
        assertEquals("txtLoginName=ola%20nordmann&txtLoginPassword=p%26ss", posted(web));
        client.onPageStarted(web, loaded(), null);
        // An alpha of 255 means the loading image is shown; 0 means it is hidden.
        assertEquals(255, register.imgLdGif.getImageAlpha());
        // The GIF is decoded off the main thread, so the test polls up to 100 times 50 ms, about 5
        // s, idling the main looper so the result gets delivered.
        for (int i = 0; i < 100 && !(register.imgLdGif.getDrawable() instanceof GifDrawable); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(register.imgLdGif.getDrawable() instanceof GifDrawable);

        client.onPageStarted(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=c&site=Lab1", null);
        client.onPageFinished(web, Stoffkartoteket.DOMAIN + "/asp/frame.asp?init=c&site=Lab1");
        // Finishing the frame page loads HOME, hides the loading image and sets the archive from
        // site=Lab1.
        assertEquals(HOME, loaded());
        assertEquals(0, register.imgLdGif.getImageAlpha());
        assertEquals("lab1", Stoffkartoteket.sCurrentArchive);

        client.onPageStarted(web, CONTENT + "StorageView.asp?nStrID=&app=1", null);
        client.onPageStarted(web, Stoffkartoteket.DOMAIN + "/850/content/StorageView.asp?nStrID=&app=1", null);
        // The number is taken from the first StorageView page, 840, and is expected to stay after
        // an 850 page starts.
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
        // Chemicals reloads the last StorageContent page, Locations the last StorageView page, and
        // Search loads hent.asp with an empty laststore.
        assertEquals(LAB, loaded());
        tap(register.getWindow().getDecorView(), "Locations");
        assertEquals(shelves, loaded());
        tap(register.getWindow().getDecorView(), "Search");
        assertEquals(CONTENT + "hent.asp?executequery=False&laststore=", loaded());
    }

    @Test public void backStepsThroughHistoryThenWarnsAndCloses()
    {
        openAndBrowse();

        tap(register.getWindow().getDecorView(), "Back");
        assertEquals(LAB, loaded());
        // The load is reported so the history sees LAB as the shown page again.
        client.onLoadResource(web, LAB);

        register.onBackPressed();
        // At the first history entry, system back warns and reloads HOME instead of leaving; only
        // the next press finishes the activity.
        assertEquals("Press back again to log out", toast());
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
        // Robolectric's default configuration is portrait, so locking the orientation keeps
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, register.getRequestedOrientation());

        // Loading the viewer script hides the loading image, and finishing the gview page releases
        // the orientation.
        client.onLoadResource(web, "https://www.gstatic.com/docs/viewer.js");
        assertEquals(0, register.imgLdGif.getImageAlpha());
        client.onPageFinished(web, "https://docs.google.com/gview?embedded=true&url=x");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, register.getRequestedOrientation());

        client.onLoadResource(web, CONTENT + "report.asp?txtReportFormat=pdf");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, register.getRequestedOrientation());
        // Loading this resource is expected to end the report load, so the orientation is released
        // and the loading image stays hidden.
        client.onLoadResource(web, "https://content.googleapis.com/drive/v2internal/files");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, register.getRequestedOrientation());
        assertEquals(0, register.imgLdGif.getImageAlpha());

        // a viewer that never comes up is reloaded ten times, then given up
        client.onLoadResource(web, CONTENT + "document.asp?id=4&event=1");
        client.onPageStarted(web, SDS, null);
        for (int i = 0; i < 10; i++)
        {
            // Blanking the view before each finish lets the loaded URL show whether the register
            // reloaded the document.
            web.loadUrl("about:blank");
            client.onPageFinished(web, SDS);
            assertEquals(SDS, loaded());
        }
        // The eleventh empty finish is not reloaded: the view stays blank, the loading flag clears
        // and the orientation is released.
        web.loadUrl("about:blank");
        client.onPageFinished(web, SDS);
        assertEquals("about:blank", loaded());
        assertFalse(Stoffkartoteket.isPdfLoading);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, register.getRequestedOrientation());
        assertEquals(0, register.imgLdGif.getImageAlpha());
    }

    @Test public void helpOpensABrowserChooser()
    {
        openDemo();
        overflow(R.id.help);

        Intent chooser = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The help chooser wraps a VIEW intent for the help page.
        Intent browse = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://www.vendor.example/products/help/", browse.getDataString());
    }

    Stoffkartoteket turn(String orientation)
    {
        RuntimeEnvironment.setQualifiers(orientation);
        // The new qualifiers make the controller rebuild the activity, and idle() runs what the
        // rebuild posts.
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    @Test public void rotationKeepsHistoryAndReloadsTheShownPage()
    {
        openDemo();
        // A turn straight after opening, with nothing browsed, leaves the history at position 0.
        assertEquals(0, turn("+land").stfkWebHistory.position);

        Stoffkartoteket before = register;
        openAndBrowse();
        Stoffkartoteket turned = turn("+port");
        assertTrue(turned != before);
        // The three resource loads of openAndBrowse survive the rebuild: the position is 3, SHELF
        // sits at index 2, and the static WebView shows SHELF again.
        assertEquals(3, turned.stfkWebHistory.position);
        assertEquals(SHELF, turned.stfkWebHistory.urlsHistory.get(2));
        assertEquals(SHELF, shadowOf(Stoffkartoteket.wbwStoffkartotek).getLastLoadedUrl());
    }
}
