/*
 * Exercises the ReadWriter helpers: writing and reading small text files, with and without
 * newlines, and reading a page over HTTP into one string. The URL test runs against a local
 * HttpServer with a delayed response, plus a malformed address that must yield an empty string
 * without any exception escaping on another thread.
 */
package jalrebex.apps.chemstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReadWriterTest
{
    @Test public void missingFileIsCreatedEmptyThenReadBackWithAndWithoutLineShift()
    {
        String path = RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/note.txt";
        // Reading a file that does not exist returns "" and leaves an empty file behind.
        assertEquals("", ReadWriter.readFileToString(path));
        assertTrue(new File(path).exists());

        ReadWriter.WriteToFile("no_NB", path);
        // readFileToString ends every line with "\n"; the NoLineShift variant joins the lines with
        // nothing, so "en_US\nno_NB" reads back as "en_USno_NB".
        assertEquals("no_NB\n", ReadWriter.readFileToString(path));
        assertEquals("no_NB", ReadWriter.readFileToStringNoLineShift(path));

        // The second write replaces the first; nothing is appended.
        ReadWriter.WriteToFile("en_US\nno_NB", path);
        assertEquals("en_US\nno_NB\n", ReadWriter.readFileToString(path));
        assertEquals("en_USno_NB", ReadWriter.readFileToStringNoLineShift(path));
    }

    @Test public void readsTheFirstLinesOfASlowPageAndNothingFromABadAddress() throws Exception
    {
        Throwable[] died = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped only for this call, so an exception thrown from another
        // thread during the call is caught in died[0] rather than lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died[0] = e);
        assertEquals("", ReadWriter.toStringFromUrl("no address"));
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(died[0]);

        // Port 0 lets the system pick a free port on localhost.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            // The 800 ms delay shows the call waits for a slow response instead of returning early
            // with nothing.
            try { Thread.sleep(800); } catch (InterruptedException e) { throw new RuntimeException(e); }
            byte[] body = "first\nsecond\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        try
        {
            // Both lines arrive joined with no separator: "first\nsecond\n" gives "firstsecond".
            assertEquals("firstsecond", ReadWriter.toStringFromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/page"));
        }
        finally
        {
            // stop(0) in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
