/*
 * Sends each line of the file through one AppDriver in order, so the calls share one callback
 * numbering and the same plugin state. What is printed after a call is everything settle
 * collected, including listener events that the call set off.
 */
package elrevia.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and posts the calls of the file named by -Dcalls, one a line, printing each reply
 * that the bridge sends back to the page: mvn test -Dtest=RunCalls -Dcalls=examples/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {
    @Test
    public void run() throws Exception {
        AppDriver app = AppDriver.start();
        // The "calls" property is required. Without it, Paths.get receives null and throws before
        // any call is posted.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines are skipped and use up no callback id.
            if (!line.isBlank()) {
                System.out.println("> " + line);
                for (JSONObject reply : app.post(line)) {
                    System.out.println("< " + reply);
                }
            }
        }
    }
}
