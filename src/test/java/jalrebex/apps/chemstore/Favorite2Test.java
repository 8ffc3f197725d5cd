/*
 * Checks how Favorite2 derives a display name and a document flag from a page URL, and how
 * favourites are written to and read back from the register file. The @Before step launches Login
 * first so that Login.defaultPath exists, points favRegisterPath under it and makes lab1 the
 * current archive. Each favourite built afterwards records the archive that is current at that
 * moment as its siteID.
 */
package jalrebex.apps.chemstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Favorite2Test
{
    /**
     * Storage-page URL ending at the cStrName parameter; the tests append the encoded name that
     * Favorite2 is expected to decode.
     */
    static final String STORAGE = Stoffkartoteket.DOMAIN + "/840/content/StorageContent.asp?nStrId=7&nStrUp=5&cStrName=";

    // Login gives the files path; the register's path is set once per process from it
    @Before public void freshProcess()
    {
        LoginTest.launch();
        Favorite2.favRegisterPath = Login.defaultPath + "favRegister.txt";
        // The archive is static, so it is set here to keep one test's value from leaking into the
        // next.
        Stoffkartoteket.sCurrentArchive = "lab1";
    }

    @Test public void decodesEveryCodeOfTheTableAndNamesOtherPages()
    {
        String codes = "%3C%3E%3A%22%2F%5C%7C%3F%2A%E6%F8%E5%C6%D8%C5%25%26%B0%AE%99%3D%A0%20";
        Favorite2 fav = new Favorite2(STORAGE + codes + "x42", STORAGE + codes + "x42");
        // A storage page yields the decoded cStrName as its name and keeps isDoc false.
        assertEquals("<>:\" \\|?*Æøåæøå&°® =  X", fav.name);
        assertFalse(fav.isDoc);

        Favorite2 doc = new Favorite2("https://docs.google.com/gview?embedded=true&url=/appdocs/2024%20ACETON%25.pdf", "https://docs.google.com/gview?embedded=true&url=/appdocs/2024%20ACETON%25.pdf");
        // For a gview document URL the name comes from the file at the end: "2024%20ACETON%25.pdf"
        // is expected to become " Aceton", without the year digits, the percent sign or the
        // extension, and with only the first letter in capitals.
        assertEquals(" Aceton", doc.name);
        assertTrue(doc.isDoc);

        String search = Stoffkartoteket.DOMAIN + "/840/content/hent.asp?executequery=False";
        // A page with no cStrName and no document path gets the placeholder "Name Not Obtained".
        assertEquals("Name Not Obtained", new Favorite2(search, search).name);
    }

    @Test public void readsFavouritesBackFromTheRegister()
    {
        // The file is deleted first to show that reading a missing register yields an empty list
        // and creates the file.
        new File(Favorite2.favRegisterPath).delete();
        assertTrue(Favorite2.allFavoritesArrayList().isEmpty());
        assertTrue(new File(Favorite2.favRegisterPath).exists());

        // No save call follows: constructing a Favorite2 is itself what adds it to the register.
        new Favorite2(STORAGE + "Kj%F8leskap", STORAGE + "Kj%F8leskap");
        // Switching the archive between the two constructions shows that each entry keeps the
        // archive that was current when it was made.
        Stoffkartoteket.sCurrentArchive = "lab2";
        new Favorite2("https://docs.google.com/gview?embedded=true&url=/appdocs/aceton%20sds.pdf", "https://docs.google.com/gview?embedded=true&url=/appdocs/aceton%20sds.pdf");

        ArrayList<Favorite2> all = Favorite2.allFavoritesArrayList();
        assertEquals(2, all.size());
        assertEquals("Kjøleskap", all.get(0).name.trim());
        assertEquals("lab1", all.get(0).siteID);
        assertFalse(all.get(0).isDoc);
        // The URL comes back lowercased, and both name and URL are trimmed before they are
        // compared.
        assertEquals((STORAGE + "Kj%F8leskap").toLowerCase(), all.get(0).url.trim());
        assertEquals("Aceton Sds", all.get(1).name);
        assertEquals("lab2", all.get(1).siteID);
        assertTrue(all.get(1).isDoc);
    }
}
