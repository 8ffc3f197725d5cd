/*
 * Keeps favorites as small files in the app's files directory, one per favorite, each holding a
 * lowercased URL, plus a register text file that lists the path of every such file on its own
 * line. The constructor taking two Strings works from a live URL. It derives a display name and a
 * site id, builds the file path from them and, unless the URL carries init=e or the path is
 * already listed, writes the file and appends it to the register. The constructor taking a String
 * and a Boolean rebuilds a favorite from a register line by reading that file back, and the static
 * loaders walk the register to do this for each line. Names are decoded through the paired
 * character tables, stripped of digits and percent signs, and word-capitalized.
 */
package jalrebex.apps.chemstore;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Favorite2
{


    /**
     * Full path of this favorite's file, built as defaultPath + name + "scura=" + siteID; the same
     * string is what the register stores as its line.
     */
    String filename;
    /**
     * True only when the URL was matched as a document link; location entries and unmatched URLs
     * keep the default false.
     */
    boolean isDoc;
    String url;
    /**
     * Archive id; for a loaded favorite it is the text after "scura=" in the lowercased path.
     */
    String siteID;
    String name;
    File favFile;
    /**
     * Evaluated once, when the class is first loaded, so Login.onCreate must already have set
     * Login.defaultPath or the path starts with "null".
     */
    static String favRegisterPath = Login.defaultPath+"favRegister.txt";
    public static File favRegister = new File(favRegisterPath);

    //decoded characters, matched by index with characterCode
    public static String[] character =          {"<",">",":",  "\"", " ",
            "\\",  "|",   "?",  "*",  "æ","ø",  "å",     "æ",  "ø",    "å",   "%", "&",  "°",  "®", " ", "=", " ", " "};
    /**
     * Lowercased because every URL is lowercased before lookup. The loops index both arrays with
     * character.length, so the two arrays must keep the same length and order. Each code is
     * replaced everywhere before the next one is tried.
     */
    public static String[] characterCode = ("%3C+%3E+%3A+%22+%2F+%5C+%7C+%3F" +
            "+%2A+%E6+%F8+%E5+%C6+%D8+%C5+%25+%26+%B0+%AE+%99+%3D+%A0+%20").toLowerCase().split("\\+");

    //-------------------------------------------------------------------------------------------------//
    public Favorite2(String filename , Boolean loadFlag)
    {
        // With a false flag the object is left empty and every field keeps its default.
        if(loadFlag)
        {
            this.filename = filename;
            // readFileToString ends each line with "\n", so the URL read back carries a trailing
            // newline.
            url = ReadWriter.readFileToString(this.filename);
            favFile = new File(this.filename);
            // Precondition: the path contains "scura=" in any case, otherwise indexing [1] throws.
            // Example: a path ending in "Acetonescura=main" gives siteID "main".
            siteID = filename.toLowerCase().split("scura=")[1];
            url = url.toLowerCase();

            // Location entries need both query parameters. The name is everything after
            // &cstrname=, so any later parameters stay in it until the cleanup below.
            if (url.contains("&cstrname=") && url.contains("nstrid="))
            {
                Log.d("fav","Location favorite created: "+url);

                name = (url.toLowerCase().split("&cstrname=")[1]);

                //extract code translation for fav naming
                for(int i = 0 ; i < character.length ; i++)
                {
                    name = name.replace(characterCode[i],character[i]);
                }

                isDoc = false;
            }

            else if(url.toLowerCase().contains("docs.google.com/gview?embedded=true&url=") &&
                    url.toLowerCase().contains("appdocs/"))
            {
                Log.d("fav","document favorite created: "+url);

                isDoc = true;

                // Name is the text between appdocs/ and the first dot. Example:
                // ".../appdocs/safety%20sheet.pdf" gives "safety sheet".
                name = (url.toLowerCase().split("appdocs/")[1].split("\\.")[0].replaceAll("%20"," "));

                //extract code translation for fav naming
                for(int i = 0 ; i < character.length ; i++)
                {
                    name = name.replace(characterCode[i],character[i]);
                }
            }

            else
            {
                name = "Name not obtained";
                Log.d("fav","Favorite name not aquired");
            }

            //clean name from numbers and other abnormities
            name = this.name.replaceAll("[0-9]","");
            name = this.name.replaceAll("%","");
            name = capitalizeString(name);

        }

    }

    //-------------------------------------------------------------------------------------------------//
    public Favorite2(String favUrl , String url)
    {
        Log.d("fav",character.length+"   charactercode ----->      "+characterCode.length);

        //get relevant names and url
        String urlLower = url.toLowerCase();
        // siteID comes from the archive currently open in Stoffkartoteket, not from the URL.
        siteID = Stoffkartoteket.sCurrentArchive.toLowerCase();


        // Here url only drives naming; favUrl is what gets written to the favorite's file.
        if (urlLower.contains("&cstrname=") && urlLower.contains("nstrid="))
        {
            name = (urlLower.split("&cstrname=")[1].replaceAll("%a0"," "));

            //extract code translation for fav naming
            for(int i = 0 ; i < character.length ; i++)
            {
                name = name.replace(characterCode[i],character[i]);
            }

            isDoc = false;
        }

        else if(urlLower.contains("appdocs/"))
        {
            isDoc = true;

            // Example: ".../appdocs/msds%20acetone.pdf" gives "msds%20acetone" before the table
            // loop decodes it.
            String tempName = urlLower.split("appdocs/")[1].split("\\.")[0];

            for(int i = 0 ; i < character.length ; i++)
            {
                 tempName = tempName.replace(characterCode[i],character[i]);
            }
            name = tempName;
        }

        else if(urlLower.contains("name=") && urlLower.contains("init=d"))
        {
            // Third form: a query-style name= value in which + stands for a space; isDoc stays
            // false.
            name = (urlLower.split("name=")[1].replaceAll("\\+"," "));
            //extract code translation for fav naming
            for(int i = 0 ; i < character.length ; i++)
            {
                name = name.replace(characterCode[i],character[i]);
            }

        }

        else
        {
            name = "Name not obtained";
        }

        //clean name from numbers and other abnormities
        name = name.replaceAll("[0-9]","");
        name = name.replaceAll("%","");
        name = capitalizeString(name);


        // Example: name "Acetone" with siteID "main" gives defaultPath + "Acetonescura=main",
        // which the loading constructor later splits on "scura=" to recover the id.
        this.filename = Login.defaultPath+name+"scura="+siteID;

        //If this file has not been registered before create and save object to register
        if(!urlLower.contains("init=e") && !isRegistered())
        {
            // Only reached for URLs without init=e whose path is not yet listed, so adding an
            // existing favorite again neither rewrites its file nor duplicates its register line.
            favFile = new File(this.filename);
            if(!favFile.canRead())
            {
                try { favFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
            }
            Log.d("fav","new fav created filename: "+this.filename+"  url:  "+urlLower);

            // The file holds favUrl lowercased, and the loading constructor reads it back as url.
            ReadWriter.WriteToFile(favUrl.toLowerCase(),this.filename);
            this.saveToRegister();
        }



    }

    //-------------------------------------------------------------------------------------------------//
    public boolean isRegistered()
    {
        // Matches whole register lines exactly, ignoring case; any failure, including a missing
        // register, reports false.
        try
        {

            BufferedReader r = new BufferedReader(new FileReader(favRegisterPath));
            String line = "";

            while((line = r.readLine()) != null)
            {
                if (line.toLowerCase().equals(this.filename.toLowerCase()))
                {
                    r.close();
                    return true;
                }
            }
            r.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("fav","isRegistered check failed Exception e");
        }
        return(false);
    }

    //-------------------------------------------------------------------------------------------------//

    public static void loadAllFromRegister()
    {

        //read through all filenames
        BufferedReader r = null;
        try
        {
            r = new BufferedReader(new FileReader(favRegisterPath));
        }
        catch (FileNotFoundException e)
        {
            // A missing register is created empty here.
            try { new File(favRegisterPath).createNewFile(); }catch(IOException d) { d.printStackTrace(); }
        }


        String line = "";

        try
        {
            while((line = r.readLine()) != null)
            {
                // Each line is rebuilt through the loading constructor; this method keeps none of
                // the resulting objects.
                new Favorite2(line,true);
            }
            r.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    //-------------------------------------------------------------------------------------------------//
    void saveToRegister()
    {
        BufferedReader r = null;
        String addLine = "";
        try
        {
            r = new BufferedReader(new FileReader(favRegisterPath));
        } catch (FileNotFoundException e)
        {
            try
            {
                new File(favRegisterPath).createNewFile();
                r = new BufferedReader(new FileReader(favRegisterPath));
            } catch (IOException d)
            {
                d.printStackTrace();
            }

        }
        try
        {
            String line = "";
            // Copies every line except those equal to this filename (ignoring case), then appends
            // filename, so the register holds a single entry for it, placed last. Example:
            // "a\nb\n" saved with filename a becomes "b\na\n".
            while ((line = r.readLine()) != null)
            {
                if (!line.toLowerCase().equals(this.filename.toLowerCase()))
                {
                    addLine = addLine + line + "\n";

                }
            }
            r.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

            // WriteToFile overwrites, so the rebuilt list replaces the whole register.
            ReadWriter.WriteToFile(addLine+filename+"\n",favRegisterPath);

    }

    //-------------------------------------------------------------------------------------------------//
    void deleteFromRegister()
    {
        File f;
        String newRegisterValue = "";
        //open favregister for read
        try
        {
            BufferedReader r = new BufferedReader(new FileReader(favRegisterPath));

            String line = "";

            while((line = r.readLine()) != null)
            {

                // Lines are compared on the part after "files/", so every line and this filename
                // must contain that segment, and paths that differ only before it count as equal.
                if(line.toLowerCase().split("files/")[1].equals(this.filename.toLowerCase().split("files/")[1]))
                {
                    f = new File(this.filename);
                    // The matching entry's file is deleted and its line is dropped; other lines
                    // are kept in order.
                    f.delete();
                }

                else
                {
                    newRegisterValue = newRegisterValue+line+"\n";
                }
            }
            r.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        ReadWriter.WriteToFile(newRegisterValue,favRegisterPath);
    }

    //-------------------------------------------------------------------------------------------------//
    public static ArrayList<Favorite2> allFavoritesArrayList()
    {
        ArrayList<Favorite2> returnList = new ArrayList<>();

        BufferedReader r = null;

        try {
            r = new BufferedReader(new FileReader(favRegisterPath));
        } catch (FileNotFoundException e)
        {

            try
            {
                Log.d("fav","favregister didn't exist creating now");
                new File(favRegisterPath).createNewFile();
                r = new BufferedReader(new FileReader(favRegisterPath));

            }catch(IOException d) { d.printStackTrace(); }


        }

        String line = "";
        int cntr = 0;
        try {
            while ((line = r.readLine()) != null)
            {
                // Entries come back in register order; cntr always equals the list size, so
                // add(cntr, ...) appends.
                returnList.add(cntr,new Favorite2(line, true));
                cntr++;
            }
            r.close();
        }
        catch (IOException e)
        {
            Log.d("fav", "failed to compile favArray");
        }

        return(returnList);
    }
    //--------------------------------------------------------------------------------------------------//
    public String capitalizeString(String string)
    {
        // Lowercases everything, then uppercases the first letter after each whitespace run;
        // non-letters before that letter don't end the search. Example: "2-BUTANOL acid" gives
        // "2-Butanol Acid".
        char[] chars = string.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++)
        {
            if (!found && Character.isLetter(chars[i]))
            {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (Character.isWhitespace(chars[i]) || chars[i]==' ')
            { // You can add other chars here
                found = false;
            }
        }
        return String.valueOf(chars);

    }
}
