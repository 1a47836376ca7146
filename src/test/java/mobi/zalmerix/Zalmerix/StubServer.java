package mobi.zalmerix.Zalmerix;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Starts the stand-in server of stubs/server once per test run, on a free port, and points the
 * app's URL settings at it.
 */
public final class StubServer {
    private static String sBaseUrl;

    private StubServer() {
    }

    public static synchronized String start() throws Exception {
        if (sBaseUrl == null) {
            final Process process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            if (line == null || !line.startsWith("stub server listening on port ")) {
                throw new IllegalStateException("stub server did not start: " + line);
            }
            sBaseUrl = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
            // The server's own messages go on to the test output, so its pipe never fills.
            Thread drain = new Thread(() -> out.lines().forEach(l -> System.err.println("stub server: " + l)));
            drain.setDaemon(true);
            drain.start();
            System.setProperty("zalmerix.api.url", sBaseUrl + "/v2");
            System.setProperty("zalmerix.api.http.url", sBaseUrl + "/v2");
            System.setProperty("zalmerix.web.url", sBaseUrl);
            System.setProperty("youtube.api.url", sBaseUrl + "/youtube/v3");
            System.setProperty("telbevio.beacon.url", sBaseUrl + "/beacon/");
        }
        return sBaseUrl;
    }

    /** The server's whole state, as /_stub/state shows it. */
    public static JSONObject state() throws Exception {
        try (InputStream in = new URL(start() + "/_stub/state").openStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }
}
