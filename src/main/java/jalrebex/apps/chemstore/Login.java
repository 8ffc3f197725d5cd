/*
 * Login screen activity that sets the app-wide files path, applies a saved language choice,
 * prefills remembered credentials and checks a login by posting the form to a hidden WebView. The
 * outcome is read from the WebView callbacks: a finished page whose URL contains the login URL
 * counts as success and opens Stoffkartoteket with the credentials, while loading a login.css
 * resource counts as failure. The static loginAttempt lets only the first of these act per
 * attempt. Language buttons store a locale code in lang.txt and recreate the activity when it
 * differs from the active locale. onCreate must run before other classes read defaultPath.
 */
package jalrebex.apps.chemstore;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;


public class Login extends AppCompatActivity
{
    TextView lblSuccess;
    CheckBox cbRemember;
    /**
     * 0 while an attempt awaits its outcome, 1 once success or failure has been handled; login()
     * sets it back to 0.
     */
    static int loginAttempt;

    EditText txtPassword, txtUsername;

    /**
     * Static so other classes can read them. defaultPath is the files directory with a trailing
     * slash and is the prefix of every stored file path.
     */
    public static String inputUser,inputPass,defaultPath;

    File fPass,fUser;

    String sPassPath,sUserPath,langFilePath,urlLogin;

    public String preferedLocale, currentLocale;

    /**
     * Application context kept static for use outside this activity.
     */
    public static Context localeUtilsContext;

    /**
     * loggingInFlag blocks a second post while one is in progress. langIsSettingFlag records that
     * a locale change started the current recreate.
     */
    public static boolean langIsSettingFlag,loggingInFlag;

    /**
     * The Bundle onCreate received, passed on to updateLang by the language buttons.
     */
    public Bundle globalBundle;

    WebView wbwLoginChk;


    //-----------------------------------------------------------------------------------------------------//
    @Override   public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig);

        // Both orientations inflate the same layout. The new views lack the flag highlight set in
        // code, so setSelectedFlag runs again.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setContentView(R.layout.frmlogin);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setContentView(R.layout.frmlogin);
        }

        setSelectedFlag();

    }

    //-----------------------------------------------------------------------------------------------------//
    @Override protected void onSaveInstanceState(Bundle outState)
    {
        // Stored so the value can be read back after recreate() or a configuration change.
        outState.putBoolean("langIsSettingFlag",langIsSettingFlag);
        super.onSaveInstanceState(outState);
    }

    //-----------------------------------------------------------------------------------------------------//
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState);

        try
        {
            langIsSettingFlag = savedInstanceState.getBoolean("langIsSettingFlag");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    //-----------------------------------------------------------------------------------------------------//
    public void setLocale()
    {
        // preferedLocale must have the form "language_COUNTRY". Example: "no_NB" gives
        // Locale("no","NB"); a value without "_" throws here.
        Locale locale = new Locale(preferedLocale.split("_")[0],preferedLocale.split("_")[1]);
        Resources resources = getResources();

        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        resources.updateConfiguration(conf,dm);


    }
    //-----------------------------------------------------------------------------------------------------//
    void updateLang(Bundle savedInstanceState)
    {

        // Example: a system locale of "en_US" with "no_NB" stored differs, so the locale is
        // applied and the activity recreated. In the new onCreate the configuration reports
        // "no_NB", the strings match and the flag is cleared, which ends the cycle. An empty
        // stored preference keeps the system locale.
        if(!currentLocale.toLowerCase().equals(preferedLocale.toLowerCase()) && preferedLocale != "")
        {

            Locale locale = new Locale(preferedLocale.split("_")[0],preferedLocale.split("_")[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            config.locale = locale;

            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            invalidateOptionsMenu();
            langIsSettingFlag = true;

            setLocale();
            // recreate() rebuilds the activity, so onCreate runs again with the updated resources.
            recreate();
        }
        else
        {
            langIsSettingFlag = false;
        }
    }



    //-----------------------------------------------------------------------------------------------------//
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localeUtilsContext = this.getApplicationContext();


        // Must be set before Favorite2 or any other code builds paths from defaultPath.
        defaultPath = getFilesDir().getPath()+"/";
        langFilePath = defaultPath+"lang.txt";

        //get current locale
        currentLocale = getResources().getConfiguration().locale.toString();
        // Reading without line breaks lets the value compare and split cleanly; "en_US" followed
        // by a newline on disk reads as "en_US".
        preferedLocale = ReadWriter.readFileToStringNoLineShift(langFilePath);

        Log.d("locale","Current locale: "+getResources().getConfiguration().locale.toString());
        Log.d("locale","prefered locale: "+ReadWriter.readFileToString(langFilePath));


        try
        {
            // On a first launch savedInstanceState is null. The call throws and is caught, and the
            // static flag keeps its previous value.
            langIsSettingFlag = savedInstanceState.getBoolean("langIsSettingFlag");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //if languages are not set the right way reset language and reopen activity
        updateLang(savedInstanceState);



        // The layout is set only after updateLang, which may already have called recreate().
        setContentView(R.layout.frmlogin);
        setSelectedFlag();

        globalBundle = savedInstanceState;
        loggingInFlag = false;
        //------------------------------------------------------------------------------------------//


        //Get path of files dir. create fileobjects accordingly
        sPassPath = getFilesDir().getPath().toString()+"/fPass.txt";
        sUserPath = getFilesDir().getPath().toString()+"/fUser.txt";
        fPass = new File(sPassPath);
        fUser = new File(sUserPath);


        //set layout links
        txtPassword = findViewById(R.id.txtPassword);
        txtUsername = findViewById(R.id.txtUsername);
        lblSuccess = findViewById(R.id.lblLoginSuccess);
        cbRemember = findViewById(R.id.cbRemember);

        try
        {
            // Ensures both credential files exist before they are read; createNewFile leaves
            // existing files untouched.
            fPass.createNewFile();
            fUser.createNewFile();

        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Both files must hold text for the fields to be prefilled and the box checked. login()
        // empties them when the box is unchecked.
        if(ReadWriter.readFileToString(sPassPath) != "" && ReadWriter.readFileToString(sUserPath) != "")
        {
            txtPassword.setText(ReadWriter.readFileToStringNoLineShift(sPassPath));
            txtUsername.setText(ReadWriter.readFileToStringNoLineShift(sUserPath));
            cbRemember.setChecked(true);
        }
        else
        {
            cbRemember.setChecked(false);

        }

        //------------------------------------------------------------------------------------------//

        wbwLoginChk = findViewById(R.id.wbwLoginChk);

        // only the part of a url before its query is logged
        wbwLoginChk.setWebViewClient(new WebViewClient()
        {
            @Override public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Log.d("loginres","onfinished: "+url.split("\\?")[0]);

                // Success is when a finished page's URL contains the posted login URL, ignoring
                // case. The loginAttempt check lets only one outcome be handled per attempt.
                if(url.toLowerCase().contains(urlLogin.toLowerCase()) && loginAttempt == 0)
                {
                    loginAttempt = 1;
                    loginSuccess();
                }
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                Log.d("loginres","onStarted: "+url.split("\\?")[0]);
            }

            @Override public void onLoadResource(WebView view, String url)
            {
                super.onLoadResource(view, url);
                Log.d("loginres","onLoad: "+url.split("\\?")[0]);
                // Loading login.css is treated as a failed login; it competes with onPageFinished
                // through loginAttempt.
                if(url.toLowerCase().contains("login.css") && loginAttempt == 0)
                {
                    loginAttempt = 1;
                    loginFailed();
                }
            }
        });
    }


    //----------------------------------------------------------------------------------------------------//
    public void setSelectedFlag()
    {
        Resources res = getResources();

        FrameLayout btnEN = findViewById(R.id.frameBtnEN);
        FrameLayout btnNB = findViewById(R.id.frameBtnNB);

        // Only "en_us" and "no_nb" are handled; any other value, including empty, leaves both
        // flags as they were.
        switch(preferedLocale.toLowerCase())
        {
            case "en_us":
                btnEN.setForeground(res.getDrawable(R.drawable.outline_flags_selected));
                btnNB.setForeground(res.getDrawable(R.drawable.outline_flags_unselected));
                break;

            case "no_nb":
                btnEN.setForeground(res.getDrawable(R.drawable.outline_flags_unselected));
                btnNB.setForeground(res.getDrawable(R.drawable.outline_flags_selected));
                break;
        }
    }

    //----------------------------------------------------------------------------------------------------//
    void loginFailed()
    {
        lblSuccess.setTextColor(Color.RED);
        lblSuccess.setText("Wrong user login");
        lblSuccess.setTextSize(16);
        ImageView imgLockedUnlocked = findViewById(R.id.imgLocked);
        imgLockedUnlocked.setImageResource(R.drawable.lockedsecurity);

        // Clearing the flag lets the next login() post again.
        loggingInFlag = false;
    }

    //----------------------------------------------------------------------------------------------------//
    void loginSuccess()
    {
        ImageView imgLockedUnlocked = findViewById(R.id.imgLocked);
        imgLockedUnlocked.setImageDrawable(getResources().getDrawable(R.drawable.unlockedsecurity));

        lblSuccess.setTextColor(Color.GREEN);
        lblSuccess.setTextSize(16);

        lblSuccess.setText("Login successful");
        // Pauses the calling thread for 50 ms before switching activity.
        SystemClock.sleep(50);
        Intent startIntent = new Intent(Login.this, Stoffkartoteket.class);
        // Stoffkartoteket receives the credentials read in login() through these extras.
        startIntent.putExtra("INPUT_USER",inputUser);
        startIntent.putExtra("INPUT_PASS",inputPass);
        startActivity(startIntent);

        loggingInFlag = false;

    }

    //----------------------------------------------------------------------------------------------------//
    public void login(View view)
    {

        // Resetting loginAttempt re-arms the WebView callbacks for this attempt, and the clear
        // calls drop state from earlier loads.
        loginAttempt = 0;
        wbwLoginChk.clearHistory();
        wbwLoginChk.clearFormData();
        wbwLoginChk.clearCache(true);

        inputUser = txtUsername.getText().toString();
        inputPass = txtPassword.getText().toString();

        // loggingInFlag stops repeated taps from posting again until a success or failure handler
        // clears it.
        if(inputPass != null && inputUser != null && ! loggingInFlag)
        {
            loggingInFlag = true;

            //encode the credentials so special characters can't alter the posted form
            String encodedUser = inputUser, encodedPass = inputPass;
            try
            {
                // Example: the user name "a&b" becomes "a%26b", so the body keeps exactly two
                // fields. If encoding throws, the raw values are posted.
                encodedUser = URLEncoder.encode(inputUser, "UTF-8");
                encodedPass = URLEncoder.encode(inputPass, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            urlLogin = "https://www.login-portal.example/asp/subscriber%20login.asp?app=1&skipdialog=true";
            // Sent as an HTTP POST. The callbacks compare loaded URLs against urlLogin, so it is
            // set before posting.
            wbwLoginChk.postUrl(urlLogin, ("txtLoginName="+encodedUser+"&txtLoginPassword="+encodedPass).getBytes());

            if(cbRemember.isChecked())
            {
                // WriteToFile overwrites, so each attempt replaces the remembered values; the
                // unchecked case writes empty strings.
                ReadWriter.WriteToFile(inputUser,fUser.getAbsolutePath());
                ReadWriter.WriteToFile(inputPass,fPass.getAbsolutePath());
            }
            else
            {
                ReadWriter.WriteToFile("",fUser.getAbsolutePath());
                ReadWriter.WriteToFile("",fPass.getAbsolutePath());
            }
        }
    }

    //----------------------------------------------------------------------------------------------------//
    public void goDemo(View view)
    {
        Intent goDemoIntent = new Intent (Login.this, Stoffkartoteket.class);
        // Starts Stoffkartoteket directly with fixed demo credentials and skips the web check.
        goDemoIntent.putExtra("INPUT_USER","demo");
        goDemoIntent.putExtra("INPUT_PASS","<DEMO_PASSWORD>");
        startActivity(goDemoIntent);
    }
    //----------------------------------------------------------------------------------------------------//
    public void onCheckBoxClicked(View view)
    {

    }

    //----------------------------------------------------------------------------------------------------//
    public void langNB(View view)
    {
        // The choice is stored first so the recreated activity reads it from lang.txt in onCreate.
        ReadWriter.WriteToFile("no_NB",langFilePath);
        preferedLocale = "no_NB";
        updateLang(globalBundle);

    }
    //----------------------------------------------------------------------------------------------------//
    public void langEN(View view)
    {
        ReadWriter.WriteToFile("en_US",langFilePath);
        preferedLocale = "en_US";
        updateLang(globalBundle);

    }

}
