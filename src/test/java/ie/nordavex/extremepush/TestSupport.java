/*
 * Shared helpers for the Robolectric tests. message builds a bare Message, and posted reads what
 * the shadow NotificationManager holds for an id. image serves generated PNGs from a local HTTP
 * server, and await pumps the main looper so download callbacks can run.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ie.nordavex.extremepush.api.model.Message;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/** Messages, posted notifications and an image server on 127.0.0.1 for the tests. */
public class TestSupport {

    /**
     * Started lazily once and shared by every test in the JVM.
     */
    private static HttpServer server;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Message message(String id, String title, String text) {
        Message message = new Message();
        message.id = id;
        message.title = title;
        message.text = text;
        return message;
    }

    public static Notification posted(int id) {
        // Null when nothing is posted under the id, which tests use to check cancellation or a
        // skipped post.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The URL of a PNG of the given size; "page" answers a web page, any other path 404. */
    public static synchronized String image(String size) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free loopback port, read back below when the URL is
            // built.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                Matcher m = Pattern.compile("/(\\d+)x(\\d+)\\.png").matcher(path);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Example: /64x48.png gives a blank 64-by-48 RGB PNG. /page.png gives HTML with
                // status 200, so the download succeeds but decoding fails. /missing.png gets an
                // empty body.
                if (m.matches())
                    ImageIO.write(new BufferedImage(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), BufferedImage.TYPE_INT_RGB), "png", body);
                else if (path.equals("/page.png"))
                    body.write("<html>Not an image</html>".getBytes());
                // Length -1 sends no body, so an empty body becomes a 404 with nothing to read.
                exchange.sendResponseHeaders(body.size() > 0 ? 200 : 404, body.size() > 0 ? body.size() : -1);
                exchange.getResponseBody().write(body.toByteArray());
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + size + ".png";
    }

    /** Runs the main looper until the downloads' results have arrived. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Each idle of the main looper runs the
        // queued onPostExecute callbacks.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }
}
