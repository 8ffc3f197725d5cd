/*
 * Static helpers for text files in app storage and for reading a web page. Both file readers
 * create the file when it is missing and then return an empty string; they differ only in whether
 * "\n" follows each line. WriteToFile replaces a file's whole content. toStringFromUrl fetches up
 * to 15 lines of a URL on a worker thread and blocks until that thread ends.
 */
package jalrebex.apps.chemstore;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;



public class ReadWriter extends Thread
{

    /**
     * Shared between toStringFromUrl and its worker thread. Because the method is static,
     * synchronized and joins its worker, a second call waits instead of overwriting these values.
     */
    public static String sUrlTarget;
    public static String line,sReturnString;
    static URL url;


    public static String readFileToString (String sPath)
    {

        String sFile = "";
        try
        {

            BufferedReader br = new BufferedReader(new FileReader(sPath));

            String sFileLine = "";

            while((sFileLine = br.readLine()) != null)
            {
                // Example: a file holding "a", a newline, then "b" yields "a\nb\n"; a newline is
                // added after the last line even when the file has none.
                sFile = sFile + sFileLine + "\n";
            }

            br.close();
        }

        catch (FileNotFoundException e)
        {
            // The missing file is created empty and "" is returned.
            File f = new File(sPath);
            try
            {
                f.createNewFile();

                System.out.println("File not found, creating file for you...");
                System.out.println("Created File @:" + f.getPath().toString() + "/" + sPath);

            } catch (IOException ex)
            {
                ex.printStackTrace();
            }


        }


        catch (IOException e)
        {
            e.printStackTrace();
        }

        return sFile;
    }

    // ---------------------------------------------------------------------------------------------------//
    public static void WriteToFile(String sText , String sPath)
    {

        File f = new File(sPath);

                if(!f.canRead())
                {
                    try { f.createNewFile(); }
                    catch (IOException e) { e.printStackTrace(); }
                }


        SystemClock.sleep(10);

        try
        {
            // FileWriter without append mode truncates, so afterwards the file holds only sText.
            FileWriter fw = new FileWriter(sPath);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(sText);
            bw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    // ---------------------------------------------------------------------------------------------------//
    public static synchronized String	toStringFromUrl(String sUrltarget){ sUrlTarget = sUrltarget; sReturnString = "";

        url = null;
        // The network read runs on its own thread because Android rejects network access on the
        // main thread.
        Thread threadWebRead = new Thread() {
            public void run() {

                try
                {
                    url = new URL(sUrlTarget);

                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    // A malformed URL ends the thread early, so the method returns "".
                    return;
                }

                BufferedReader reader = null;
                try
                {
                    reader = new BufferedReader(new InputStreamReader(url.openStream()));

                } catch (IOException e)
                {
                    e.printStackTrace();
                }


                line = null;
                // Reads at most 15 lines joined without separators, so a 20-line page yields only
                // its first 15. After the end of the stream readLine returns null and nothing more
                // is added. If the stream never opened, each readLine throws a
                // NullPointerException, which is caught, and the result stays empty.
                for (int i = 0; i < 15 ; i++)
                {
                    try
                    {
                        line = reader.readLine();
                        if (line != null)
                        {
                            sReturnString = sReturnString + line;
                        }

                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch(NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }
                try { reader.close(); } catch (IOException | NullPointerException e) { e.printStackTrace(); }
            }
        };
        threadWebRead.start();

        // wait for the reader thread to fetch the first lines
        try
        {
            // join returns only when run() has ended, so sReturnString is complete when returned;
            // the caller is blocked for the whole download.
            threadWebRead.join();
        }catch(Exception e){e.printStackTrace();}





        return sReturnString;
    }

    // ---------------------------------------------------------------------------------------------------//
    public static String readFileToStringNoLineShift (String sPath)
    {

        String sFile = "";
        try
        {

            BufferedReader br = new BufferedReader(new FileReader(sPath));

            String sFileLine = "";

            while((sFileLine = br.readLine()) != null)
            {
                // Example: "en_US" followed by a newline reads as "en_US", and "a" and "b" on two
                // lines give "ab".
                sFile = sFile + sFileLine;
            }

            br.close();
        }

        catch (FileNotFoundException e)
        {
            File f = new File(sPath);
            try
            {
                f.createNewFile();

                System.out.println("File not found, creating file for you...");
                System.out.println("Created File @:" + f.getPath().toString() + "/" + sPath);

            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }


        catch (IOException e)
        {
            e.printStackTrace();
        }

        return sFile;
    }



}
