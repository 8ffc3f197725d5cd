package jalrebex.apps.chemstore;

import static org.junit.Assert.assertEquals;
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
        assertEquals("", ReadWriter.readFileToString(path));
        assertTrue(new File(path).exists());

        ReadWriter.WriteToFile("no_NB", path);
        assertEquals("no_NB\n", ReadWriter.readFileToString(path));
        assertEquals("no_NB", ReadWriter.readFileToStringNoLineShift(path));
    }

    @Test public void readsTheFirstLinesOfAPage() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = "first\nsecond\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        try
        {
            assertEquals("firstsecond", ReadWriter.toStringFromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/page"));
        }
        finally
        {
            server.stop(0);
        }
    }
}
