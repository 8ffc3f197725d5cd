/*
 * Wraps the storage website in a WebView: the activity logs in by posting the form fields from its
 * Intent, then tracks page loads through a WebViewClient to run its own back history, swap between
 * the two storage frames, and show a loading GIF while a document opens in the embedded Google
 * Docs viewer. Most state is in static fields that the WebView callbacks, button handlers and
 * popup-menu listeners read and write. The callbacks work as a small state machine. onLoadResource
 * and onPageStarted set flags and buffers, and onPageFinished acts on them by reloading, hiding
 * the GIF or unlocking orientation. The overflow menu builds favourite lists from Favorite2
 * records on each open.
 */
package jalrebex.apps.chemstore;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * One activity drives the whole WebView session; its buttons call the public go* methods with
 * their View.
 */
public class Stoffkartoteket extends Activity {
    // region VARS

    public static final String DOMAIN = "https://www.hmsassist.com";
    /**
     * Back history used in place of the WebView's own list, which is cleared in onCreate; it is
     * filled from the client callbacks.
     */
    WebHistory stfkWebHistory;
    /**
     * Static so the anonymous client, menu listeners and WebHistory can all reach the same
     * WebView.
     */
    public static WebView wbwStoffkartotek;
    /**
     * Static, so it keeps its value across activity instances; onCreate skips clearing the WebView
     * while it is true and sets it back to false at its end.
     */
    public static boolean restoringFlag = false;
    /**
     * True from the login post (URL with skipdialog=true) until a frame.asp?init=c or init=e page
     * finishes; it keeps the GIF shown and blocks the gstatic completion branch in onPageFinished.
     */
    public static boolean loggingInFlag;
    /**
     * Lets onPageStarted take versionNumber from only the first matching URL.
     */
    public boolean first = true;
    public static String sFrameUrlArchive;
    public static String sFrameUrlLocations;
    /**
     * Last page seen in each frame, so goChemicals and goLocations can return to where the user
     * left that frame.
     */
    public static String sFrameUrlArchivePrevious;
    public static String sFrameUrlLocationsPrevious;
    public static String sCurrentArchive;
    /**
     * Path segment placed after DOMAIN in every built URL; onPageStarted overwrites it with the
     * segment the server actually uses.
     */
    public String versionNumber = "832";

    ImageView imgLdGif;
    /**
     * True while a document is loading; onPageFinished uses it to reload the viewer URL, and
     * onLoadResource uses it to keep the GIF visible.
     */
    public static boolean isPdfLoading = false;
    /**
     * Set when a gstatic.com resource loads, taken as the sign the viewer has come up; it stops
     * the reload loop.
     */
    public static boolean flagGstatic = false;
    /**
     * Latest Google Docs viewer URL, seen either as a page or as a resource; used for retries and
     * for document favourites.
     */
    static String urlGDocsBuffer = "";
    /**
     * URL of the last finished page; the add-favourite check uses it to tell whether a document is
     * on screen.
     */
    public static String urlPreviousOnFinished;
    /**
     * Written when a document URL starts or finishes; it is read only in the log line written when
     * no favourite is created.
     */
    static String urlLatestPdf;
    Bundle globalBundle;
    public static AlphaAnimation buttonClick;

    MenuInflater mifOverflow;
    MenuInflater mifFavorites;
    static PopupMenu ppmOverflow;
    static PopupMenu ppmFavorites;

    static View viewBuffer;

    public static WebView webViewBuffer;
    /**
     * Hand-off slots read by the field initialisers of the anonymous menu listeners, so each
     * listener keeps its own copy of the value current at its creation.
     */
    public static int bufferInt;
    public static String bufferString;
    /**
     * Kept as a field so delete listeners can index into the same list that built the menu.
     */
    ArrayList<Favorite2> globalFavBuffer;
    /**
     * Maximum number of times onPageFinished reloads the viewer URL before it stops showing the
     * document as loading.
     */
    private static final int PDF_LOAD_ATTEMPTS = 10;
    static int pdfLoadAttempts = 0;


    //endregion VARS

    // region LIFECYCLE
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.activity_stoffkartoteket);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_stoffkartoteket);
        }
        // recreate() rebuilds the activity, so the WebView and history go through
        // onSaveInstanceState and onRestoreInstanceState below.
        recreate();
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView state plus the custom history under the two keys that
        // onRestoreInstanceState reads back.
        wbwStoffkartotek.saveState(outState);

        outState.putInt("historyPos" ,stfkWebHistory.position);
        outState.putStringArrayList("historyArrayList", stfkWebHistory.urlsHistory);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        wbwStoffkartotek.restoreState(savedInstanceState);

        // Marks the restore in the static flag that onCreate checks before it clears the WebView.
        restoringFlag = true;

        // The restored list replaces the one onCreate seeded, and position then points one past
        // the page to show again.
        stfkWebHistory.setUrlsHistory(savedInstanceState.getStringArrayList("historyArrayList"));
        stfkWebHistory.setPosition( savedInstanceState.getInt("historyPos"));

        // nothing to reload before the first page is recorded
        if (stfkWebHistory.position < 1){
            return;
        }
        // A restored viewer page needs isPdfLoading so that onPageFinished keeps reloading it
        // until gstatic content arrives.
        if (stfkWebHistory.urlsHistory.get(stfkWebHistory.position-1).contains("docs.google.com/gview?embedded=true&url=")){
            // Checks for gDocs urls, handles progessbar flag and loading
            Stoffkartoteket.isPdfLoading=true;
        }
        // Reloads the current entry, which is the one at position-1. For example, with position 3
        // this loads urlsHistory[2].
        wbwStoffkartotek.loadUrl(this.stfkWebHistory.urlsHistory.get(this.stfkWebHistory.position-1));
    }

    @Override
    public void onBackPressed() {
        // shows toast with "log out" message if pressed and only home page remaining in history.
        if (stfkWebHistory.position==2){
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast,findViewById(R.id.custom_toast_container));
            TextView text = layout.findViewById(R.id.toastText);
            text.setText("Press back again to log out");
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM, 0, 175);
            toast.setView(layout);
            toast.show();
        }
        // Below 2 there is no earlier page to load, so back closes the activity; otherwise
        // WebHistory.goBack steps back.
        if (stfkWebHistory.position<2){
            finish();
        } else{
            stfkWebHistory.goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //region webClientSettings
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stoffkartoteket);
        // Kept in a field but not read anywhere in this class.
        globalBundle = savedInstanceState;

        final Intent intent = getIntent();
        // region vars setup
        sFrameUrlArchive = DOMAIN + "/" + versionNumber + "/content/StorageContent.asp?nStrId=&nStrUp=&cStrName=&app=1";
        sFrameUrlLocations = DOMAIN + "/"+ versionNumber + "/content/StorageView.asp?nStrID=&app=1";
        sFrameUrlArchivePrevious = DOMAIN + "/" + versionNumber + "/content/StorageContent.asp?nStrId=&nStrUp=&cStrName=&app=1";
        sFrameUrlLocationsPrevious = DOMAIN + "/"+ versionNumber + "/content/StorageView.asp?nStrID=&app=1";
        sCurrentArchive = "ndemo";
        urlPreviousOnFinished = DOMAIN + "/" + versionNumber + "/content/StorageView.asp?nStrID=&app=1";

        buttonClick = new AlphaAnimation(1F, 0.8F);

        // Rendering GIF animation
        imgLdGif = findViewById(R.id.imgLoadingCircle);
        // Alpha 0 hides the GIF until a login or document load sets it to 255.
        imgLdGif.setImageAlpha(0);
        Glide
                .with(imgLdGif.getContext())
                .asGif()
                .load(R.raw.pdf_load_gif)
                .into(imgLdGif);
        // end region vars setup

        // popupmenu for overflow
        ppmOverflow = new PopupMenu(this, findViewById(R.id.btnOverflow));
        mifOverflow = ppmOverflow.getMenuInflater();

        // popupmenu for loading favorites
        ppmFavorites = new PopupMenu(this, findViewById(R.id.btnOverflow));
        mifFavorites = ppmFavorites.getMenuInflater();

        // Setup of webclient and WebView
        wbwStoffkartotek = findViewById(R.id.webViewStoffkartotek);

        // A fresh start wipes WebView history, form data and cache, so no earlier session's pages
        // remain.
        if (!restoringFlag) {
            wbwStoffkartotek.clearHistory();
            wbwStoffkartotek.clearFormData();
            wbwStoffkartotek.clearCache(true);
        }

        // The home StorageView URL is put at index 0 without moving position. The first
        // incrementAndSave then finds no entry at position-1, and its catch block inserts the page
        // at index 0 and sets position to 1.
        stfkWebHistory = new WebHistory();
        stfkWebHistory.add(0,DOMAIN + "/" + versionNumber + "/content/StorageView.asp?nStrID=&app=1");


        // Setup of webviewclient to handle events while navigating
        WebViewClient webviewClient = new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (first && url.toLowerCase().contains("/content/") && url.toLowerCase().contains("hmsassist.com/")){
                    versionNumber = url.toLowerCase().split("/content/")[0].split("hmsassist.com/")[1];
                    first = false;
                }

                // Pulls the site name from the lowercased URL. For example, ...?site=Ndemo&x=1
                // gives ndemo after splitting at site= and then at &.
                if (url.toLowerCase().contains("site=")){
                    sCurrentArchive = (url.toLowerCase().split("site=")[1]).toLowerCase();

                    try {
                        sCurrentArchive = sCurrentArchive.split("&")[0];
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.d("fav", "sCurrentarchive have some issues collecting site name" + "" + "   " + sCurrentArchive);
                    }
                    Log.d("fav", "Current archive set to: "+ sCurrentArchive);

                }
                // Logging in
                if (url.toLowerCase().contains("skipdialog=true")){
                    // This might trigger to start the longer loading sequence...
                    imgLdGif.setImageAlpha(255);
                    loggingInFlag=true;

                }
                if (url.toLowerCase().contains("site=")){
                    sCurrentArchive = (url.toLowerCase().split("site=")[1]).toLowerCase();

                    try {
                        sCurrentArchive = sCurrentArchive.split("&")[0];
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.d("fav", "sCurrentarchive have some issues collecting site name" + "" + "   " + sCurrentArchive);
                    }
                    Log.d("fav", "Current archive set to: "+ sCurrentArchive);

                }



                //Storing last url with "init=d", as well as url for pdf view
                if(url.toLowerCase().contains("init=d") || url.toLowerCase().contains("txtreportformat=pdf")){
                    urlLatestPdf = url;
                }

                // Catches the viewer URL when it loads as a top-level page.
                if (url.toLowerCase().contains("docs.google.com/gview?embedded=true&url=")){
                    urlGDocsBuffer = url;

                }



                // Only plain navigation is recorded here. Frame pages are recorded from
                // onLoadResource, viewer and report pages from onPageFinished, and login, event
                // and going-back loads are skipped.
                if (!url.toLowerCase().contains("&event=1") && !stfkWebHistory.goingBackFlag && !url.toLowerCase().contains("storageview.asp") && !url.toLowerCase().contains("storagecontent.asp") && !url.toLowerCase().contains("docs.google.com/gview?embedded=true&url=") && !url.toLowerCase().contains("init=d") && !url.toLowerCase().contains("init=e") && !url.toLowerCase().contains("init=c") && !url.toLowerCase().contains("&skipdialog=true") && !url.toLowerCase().contains("txtreportformat=pdf")){
                    stfkWebHistory.incrementAndSave(url);
                } else{
                    Log.d("stfkh", "pagefinished, not saved to history");
                    // Any skipped load also clears goingBackFlag, so one back step suppresses one
                    // recording.
                    stfkWebHistory.goingBackFlag = false;
                }
                // Every logged URL passes through maskPassword.
                Log.d("res12", "Started: " + maskPassword(url));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                Log.d("res12", "onPageCommit: " + maskPassword(url));
                super.onPageCommitVisible(view, url);
            }

            public void onPageFinished(final WebView view, final String url) {

                // Fixing google

                if(url.toLowerCase().contains("docs.google.com/gview?embedded=true&url=") || url.toLowerCase().contains("init=d") || url.toLowerCase().contains("txtreportformat")){
                    stfkWebHistory.incrementAndSave(urlGDocsBuffer);
                }

                // A finished frame.asp?init=c or init=e page ends the login: it opens the
                // locations frame and hides the GIF.
                if(url.toLowerCase().contains("frame.asp?init=c") || url.toLowerCase().contains("frame.asp?init=e")){
                    goLocations(view);
                    imgLdGif.setImageAlpha(0);
                    loggingInFlag=false;
                }

                if(url.toLowerCase().contains("init=d")) {
                    urlLatestPdf = url;
                }

                // Restoring here
                if ((url.toLowerCase().contains("event=") || url.toLowerCase().contains("docs.google.com/gview?embedded=true&url=") || url.toLowerCase().contains("init=d") || url.toLowerCase().contains("txtreportformat=pdf"))&& isPdfLoading && !flagGstatic){
                    if (pdfLoadAttempts < PDF_LOAD_ATTEMPTS) {
                        pdfLoadAttempts++;
                        Log.d("res12", "WBW get url: " + wbwStoffkartotek.getUrl());
                        wbwStoffkartotek.loadUrl(urlGDocsBuffer);
                    } else {
                        // the viewer never came up, stop reloading
                        isPdfLoading = false;
                        pdfLoadAttempts = 0;
                        imgLdGif.setImageAlpha(0);
                        OrientationUtils.unlockOrientation(Stoffkartoteket.this);
                    }

                } else if (flagGstatic && !loggingInFlag) {
                    isPdfLoading = false;
                    flagGstatic=false;
                    OrientationUtils.unlockOrientation(Stoffkartoteket.this);

                }


                Log.d("res12", "Finished: " + maskPassword(url));
                // Read by the add-favourite check in goOverflow.
                urlPreviousOnFinished = url;
                super.onPageFinished(view, url);

            }

            public void onLoadResource(WebView view, String url) {
                Log.d("res12", "resource: " + maskPassword(url));
                super.onLoadResource(view, url);

                // The viewer is often loaded inside a page, so its URL also arrives as a resource.
                if( url.toLowerCase().contains("docs.google.com/gview?embedded=true&url=")) {
                    urlGDocsBuffer = url;
                }

                // load pdf gif.
                if ((url.toLowerCase().contains("event=") || url.toLowerCase().contains("txtreportformat=pdf")) && !isPdfLoading && !flagGstatic) {
                    isPdfLoading = true;
                    OrientationUtils.lockOrientation(Stoffkartoteket.this);
                    imgLdGif.setImageAlpha(255);
                }

                // gstatic content means the viewer has rendered. Loading stops here, but
                // orientation stays locked until onPageFinished or the drive resource releases it.
                if (url.toLowerCase().contains("gstatic.com")) {
                    flagGstatic = true;
                    isPdfLoading = false;
                    pdfLoadAttempts = 0;

                    imgLdGif.setImageAlpha(0);


                }

                // A Drive API resource also marks the document as loaded, and it is the one path
                // here that clears both flags and unlocks at once.
                if (url.toLowerCase().contains("googleapis.com/drive/v2internal")){
                    isPdfLoading = false;
                    flagGstatic=false;
                    pdfLoadAttempts = 0;
                    OrientationUtils.unlockOrientation(Stoffkartoteket.this);

                }

                // keep image on as long pdf is loading.
                if (isPdfLoading || loggingInFlag){
                    imgLdGif.setImageAlpha(255);

                } else{
                    imgLdGif.setImageAlpha(0);
                }

                // Frame pages load as resources, so they are recorded here, and each frame's last
                // page is kept for the frame buttons.
                if (url.toLowerCase().contains("storageview.asp") && !stfkWebHistory.goingBackFlag){
                    stfkWebHistory.incrementAndSave(url);
                    sFrameUrlLocationsPrevious = url;
                }

                if (url.toLowerCase().contains("storagecontent.asp") && !stfkWebHistory.goingBackFlag){
                    stfkWebHistory.incrementAndSave(url);
                    sFrameUrlArchivePrevious = url;
                }
            }


        };
        wbwStoffkartotek.setWebViewClient(webviewClient);

        // Configure the WebView settings.
        wbwStoffkartotek.getSettings().setJavaScriptEnabled(true);
        wbwStoffkartotek.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wbwStoffkartotek.getSettings().setBuiltInZoomControls(true);
        wbwStoffkartotek.getSettings().setDisplayZoomControls(false);
        wbwStoffkartotek.getSettings().setAllowContentAccess(true);
        wbwStoffkartotek.getSettings().setAllowFileAccess(true);
        wbwStoffkartotek.getSettings().setAllowFileAccessFromFileURLs(true);
        wbwStoffkartotek.getSettings().setAllowUniversalAccessFromFileURLs(true);
        wbwStoffkartotek.getSettings().setLoadsImagesAutomatically(true);
        wbwStoffkartotek.getSettings().setAppCacheEnabled(true);

        // Configure client to use when opening URLs.
        wbwStoffkartotek.setWebChromeClient(new WebChromeClient(){
        });

        // Load SourceDocs, posting already defined parameter to log into ChemStore, so the password stays out of the url

        wbwStoffkartotek.postUrl("https://www.hmsassist.com/asp/HMS-abonnent%20login.asp?app=1&skipdialog=true", ("txtLoginName=" + Uri.encode(intent.getStringExtra("INPUT_USER")) + "&txtLoginPassword=" + Uri.encode(intent.getStringExtra("INPUT_PASS"))).getBytes());

        // Cleared so that a later onCreate without a restore clears the WebView again.
        restoringFlag=false;

        //endregion webClientSettings
    }

    // endregion LIFECYCLE

    // region HELPERS

    // Masks the login password before a URL is written to the log
    private static String maskPassword(String url){
        // The regex is case-insensitive and keeps the key. For example, a?txtLoginPassword=abc&x=1
        // becomes a?txtLoginPassword=***&x=1.
        if (url == null){
            return null;
        }
        return url.replaceAll("(?i)(txtLoginPassword=)[^&]*", "$1***");
    }

    public void goChemicals(View v){
        // Saves whichever frame is showing before switching. The contains check is case-sensitive,
        // unlike the lowercased checks in the client.
        if (wbwStoffkartotek.getUrl().contains("StorageView.asp")){
            sFrameUrlLocationsPrevious = wbwStoffkartotek.getUrl();
        }
        if (wbwStoffkartotek.getUrl().contains("StorageContent.asp")){
            sFrameUrlArchivePrevious = wbwStoffkartotek.getUrl();
        }
        wbwStoffkartotek.loadUrl(sFrameUrlArchivePrevious);
    }

    public void goLocations(View v){
        // Mirror of goChemicals. onPageFinished calls it with the WebView as the View argument,
        // which is not used.
        if (wbwStoffkartotek.getUrl().contains("StorageContent.asp")){

            sFrameUrlArchivePrevious = wbwStoffkartotek.getUrl();
        }
        if (wbwStoffkartotek.getUrl().contains("StorageView.asp")){
            sFrameUrlLocationsPrevious = wbwStoffkartotek.getUrl();
        }
        wbwStoffkartotek.loadUrl(sFrameUrlLocationsPrevious);
    }

    public void goSearch(View v){
        // Uses the versionNumber learned in onPageStarted.
        wbwStoffkartotek.loadUrl("https://www.hmsassist.com/" + versionNumber + "/content/hent.asp?executequery=False&laststore=");
    }

    public void goOverflow(View v){

        // popupmenu for overflow
        ppmOverflow = new PopupMenu(this, v);
        viewBuffer = v;

        // The menu item ids do not match the variable names. externalSearch opens favourites,
        // favorittLoc deletes them and testPdf adds one.
        mifOverflow.inflate(R.menu.stoffkaroteket_overflow, ppmOverflow.getMenu());

        MenuItem openFavoriteItem = ppmOverflow.getMenu().findItem(R.id.externalSearch);
        MenuItem deleteFavoriteItem =  ppmOverflow.getMenu().findItem(R.id.favorittLoc);
        MenuItem addFavoriteItem =  ppmOverflow.getMenu().findItem(R.id.testPdf);
        MenuItem helpItem =  ppmOverflow.getMenu().findItem(R.id.help);

        openFavoriteItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The favourites popup is rebuilt on each open, so it reflects Favorite2 records
                // added or removed since the last open.
                ppmFavorites.getMenu().clear();
                ArrayList<Favorite2> favList = Favorite2.allFavoritesArrayList();

                // Menu indices match the order items are added: the bold document header is item 0
                // and each favourite increments rowCount.
                ppmFavorites.getMenu().add(5,0,5,getResources().getString(R.string.stoffkartotek_overflow_favoritter_titledoc));
                SpannableString docString = new SpannableString(ppmFavorites.getMenu().getItem(0).getTitle());
                docString.setSpan(new StyleSpan(Typeface.BOLD),0, docString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ppmFavorites.getMenu().getItem(0).setTitle(docString);
                int rowCount = 1;

                //adds favorites to pop up
                for(int j = 0 ; j < favList.size(); j++) {

                    Favorite2 bufferFav = favList.get(j);
                    bufferString = bufferFav.url;

                    // Only favourites whose siteID equals the current lowercased site name are
                    // listed.
                    if (bufferFav.isDoc && bufferFav.siteID.equals(sCurrentArchive)) {

                        ppmFavorites.getMenu().add(5, rowCount, 5, bufferFav.name).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            // The field initialiser copies bufferString as it is now, so each item
                            // keeps its own URL after the loop moves on.
                            String url = bufferString;
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Setting isPdfLoading first makes onPageFinished retry the
                                // viewer. The javascript: load blanks the current page before the
                                // favourite opens.
                                isPdfLoading=true;
                                wbwStoffkartotek.loadUrl("javascript:document.open();document.close();");
                                wbwStoffkartotek.loadUrl(url);
                                return true;
                            }
                        });
                        rowCount++;
                    }
                }

                // rowCount now equals the number of items already added, so getItem(rowCount) is
                // this header. For example, two document favourites give a header at index 3.
                ppmFavorites.getMenu().add(5,rowCount,5,getResources().getString(R.string.stoffkartotek_overflow_favoritter_titleloc));
                docString = new SpannableString(ppmFavorites.getMenu().getItem(rowCount).getTitle());
                docString.setSpan(new StyleSpan(Typeface.BOLD),0, docString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ppmFavorites.getMenu().getItem(rowCount).setTitle(docString);
                rowCount++;
                for(int j = 0 ; j < favList.size(); j++) {

                    Favorite2 bufferFav = favList.get(j);
                    bufferString = bufferFav.url;

                    // Same pass for location favourites, with the same site filter.
                    if (!bufferFav.isDoc && bufferFav.siteID.equals(sCurrentArchive)) {

                        ppmFavorites.getMenu().add(5, rowCount, 5, bufferFav.name).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            String url = bufferString;
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                wbwStoffkartotek.loadUrl(url);
                                return true;
                            }
                        });
                        rowCount++;
                    }
                }
                ppmFavorites.show();
                return true;
            }
        });


        // Saves the current page as a favourite when it is a storage content page or a viewed
        // document.
        addFavoriteItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                try{

                    // Accepted when the WebView shows StorageContent, when the last finished page
                    // was the viewer, or when the last finished page was frame.asp?init=d while
                    // the buffer holds a viewer URL.
                    if (wbwStoffkartotek.getUrl().toLowerCase().contains("storagecontent.asp")
                            || urlPreviousOnFinished.toLowerCase().contains("docs.google.com/gview?embedded=true&url=")
                            || (urlPreviousOnFinished.toLowerCase().contains("frame.asp?init=d") && urlGDocsBuffer.toLowerCase().contains("docs.google.com/gview?embedded=true&url="))) {
                        Favorite2 newFav;

                        if (wbwStoffkartotek.getUrl().toLowerCase().contains("storagecontent.asp")) {

                            String stoffUrl = wbwStoffkartotek.getUrl();
                            newFav = new Favorite2(stoffUrl,stoffUrl);
                            LayoutInflater inflater = getLayoutInflater();
                            View layout = inflater.inflate(R.layout.custom_toast,findViewById(R.id.custom_toast_container));

                            TextView text = layout.findViewById(R.id.toastText);
                            text.setText( getResources().getString(R.string.toast_newfav) + " " + newFav.name);

                            Toast toast = new Toast(getApplicationContext());
                            toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM, 0, 175);
                            toast.setView(layout);
                            toast.show();


                        } else {

                            // For documents, the buffered viewer URL is saved instead of the
                            // WebView's URL.
                            newFav = new Favorite2(urlGDocsBuffer, urlGDocsBuffer);

                            LayoutInflater inflater = getLayoutInflater();
                            View layout = inflater.inflate(R.layout.custom_toast,findViewById(R.id.custom_toast_container));

                            TextView text = layout.findViewById(R.id.toastText);
                            text.setText( getResources().getString(R.string.toast_newfav) + " " + newFav.name);

                            Toast toast = new Toast(getApplicationContext());
                            toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM, 0, 175);
                            toast.setView(layout);
                            toast.show();

                        }


                        Log.d("fav", "Fav created from:  ");

                    } else {
                        Log.d("fav", "fav not created     prev..." + urlPreviousOnFinished +"   urlLaststpdf " + urlLatestPdf);

                    }

                } catch (Exception e){
                    // Any exception here is only printed, and the click is still reported as
                    // handled.
                    e.printStackTrace();
                }
                return true;
            }
        });

        deleteFavoriteItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {


                // Builds the delete menu using the same header and index layout as the open menu,
                // but it lists every favourite with no site filter.
                ppmFavorites.getMenu().clear();
                globalFavBuffer = Favorite2.allFavoritesArrayList();

                ppmFavorites.getMenu().add(5,0,5,getResources().getString(R.string.stoffkartotek_overflow_favoritter_titledoc));
                SpannableString docString = new SpannableString(ppmFavorites.getMenu().getItem(0).getTitle());
                docString.setSpan(new StyleSpan(Typeface.BOLD),0, docString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ppmFavorites.getMenu().getItem(0).setTitle(docString);
                int rowCount = 1;

                //adds favorites to pop up

                for(int j = 0 ; j < globalFavBuffer.size(); j++) {

                    if(globalFavBuffer.get(j).isDoc) {

                        bufferInt = j;
                        ppmFavorites.getMenu().add(5, rowCount, 5, globalFavBuffer.get(j).name).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            // Copies bufferInt now, so each item deletes the entry at its own
                            // index in globalFavBuffer.
                            public int favIndex = bufferInt;
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // Deleting does not rebuild this popup; the next open lists from
                                // Favorite2 again.
                                globalFavBuffer.get(favIndex).deleteFromRegister();
                                LayoutInflater inflater = getLayoutInflater();
                                View layout = inflater.inflate(R.layout.custom_toast,findViewById(R.id.custom_toast_container));

                                TextView text = layout.findViewById(R.id.toastText);
                                text.setText("Slettet favoritt: " + globalFavBuffer.get(favIndex).name);

                                Toast toast = new Toast(getApplicationContext());
                                toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM, 0, 175);
                                toast.setView(layout);
                                toast.show();

                                return true;
                            }
                        });
                        rowCount++;
                    }
                }


                ppmFavorites.getMenu().add(5,rowCount,5,getResources().getString(R.string.stoffkartotek_overflow_favoritter_titleloc));
                docString = new SpannableString(ppmFavorites.getMenu().getItem(rowCount).getTitle());
                docString.setSpan(new StyleSpan(Typeface.BOLD),0, docString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ppmFavorites.getMenu().getItem(rowCount).setTitle(docString);
                rowCount++;
                for(int j = 0 ; j < globalFavBuffer.size(); j++) {
                    if(!globalFavBuffer.get(j).isDoc) {

                        bufferInt = j;
                        ppmFavorites.getMenu().add(5, rowCount, 5, globalFavBuffer.get(j).name).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public int favIndex = bufferInt;
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                globalFavBuffer.get(favIndex).deleteFromRegister();

                                LayoutInflater inflater = getLayoutInflater();
                                View layout = inflater.inflate(R.layout.custom_toast,findViewById(R.id.custom_toast_container));

                                TextView text = layout.findViewById(R.id.toastText);
                                text.setText("Slettet favoritt: " + globalFavBuffer.get(favIndex).name);

                                Toast toast = new Toast(getApplicationContext());
                                toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM, 0, 175);
                                toast.setView(layout);
                                toast.show();

                                return true;
                            }
                        });
                        rowCount++;
                    }
                }
                ppmFavorites.show();





                return true;
            }
        });

        // Opens the help page through a browser chooser instead of the WebView.
        helpItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                browseIntent.setData(Uri.parse("https://www.vendor.example/products/help/"));
                Intent chooser = Intent.createChooser(browseIntent, "Velg browser for å åpne hjelp");
                startActivity(chooser);

                return true;
            }
        });

        ppmOverflow.show();


    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the options menu enabled; this method adds no items.
        return true;
    }

    public static void pageCommitDelay(){

    }
    public void goBackHistory(View v){
        // goBack itself ignores calls when position is below 2.
        if (stfkWebHistory.position>=0){
            stfkWebHistory.goBack();
        }
    }

    /**
     * Holds URLs with position as the count of live entries; the current page is
     * urlsHistory[position-1].
     */
    public class WebHistory{
        int position = 0;
        ArrayList<String> urlsHistory = new ArrayList<>();
        public boolean goingBackFlag = false;

        WebHistory(){}

        /**
         * Inserts at position rather than appending, so entries above position are pushed up. A
         * URL is skipped when it contains the previous entry (case-insensitive) or contains blank.
         */
        public void incrementAndSave( String url){
            try{
                if(!goingBackFlag) {
                    // With position 0, get(-1) throws, and the catch block records the URL as the
                    // first entry.
                    if ((!url.toLowerCase().contains(stfkWebHistory.urlsHistory.get(position-1).toLowerCase())) && (!url.toLowerCase().contains("blank")) ) {
                        urlsHistory.add(position, url);
                        Log.d("stfkh", "Added to history @" + position + "  URL:  " + url);
                        Log.d("res12", "Added to history @" + position + "  URL:  " + url);
                        position++;
                    }
                }

            } catch (Exception e){
                // The fallback also covers a null url, which throws in toLowerCase.
                if(!goingBackFlag) {
                urlsHistory.add(position,url);
                Log.d("stfkh", "Added to history @" + position + "  URL:  " + url);
                Log.d("res12", "Added to history @" + position + "  URL:  " + url);
                position++;
                }
            }
        }

        /**
         * Drops position by two and loads the entry now at position. If that load is recorded
         * again by incrementAndSave, position rises by one, giving a net step of one page. For
         * example, from 3 it drops to 1, loads urlsHistory[1], then returns to 2.
         */
        public void goBack(){
            if(stfkWebHistory.position>=2){
                goingBackFlag = true;
                position--;
                position--;
                wbwStoffkartotek.loadUrl(urlsHistory.get(position));
                try {
                    // Blocks the calling thread for 50 ms before the flag is cleared.
                    SystemClock.sleep(50);


                }catch (Exception e){
                    e.printStackTrace();
                }
                goingBackFlag = false;
            }
        }

        /**
         * Inserts without changing position, so it only seeds entries.
         */
        public void add (int pos, String url){
            urlsHistory.add(pos, url);
            Log.d("stfkh", "Added to history @" + position + "  URL:  " + url);
            Log.d("res12", "Added to history @" + position + "  URL:  " + url);
        }

        /**
         * Used by restore; the list and position must be set together so position-1 indexes the
         * current page.
         */
        public void setPosition(int position) {
            this.position = position;
        }

        public void setUrlsHistory(ArrayList<String> urlsHistory) {
            this.urlsHistory = urlsHistory;
        }
    }
    /**
     * Ends every activity in the task and then stops the process with System.exit.
     */
    public void  quit(){
        finish();
        finishAffinity();
        System.exit(0);
    }
    // endregion HELPERS





}
