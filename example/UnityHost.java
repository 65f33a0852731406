// Plays Unity's part, as the host that loads this plug-in is not rebuilt. Under Robolectric it builds an
// Activity, sets UnityPlayer.currentActivity, creates MainActivity and makes the calls of an input file, one a line:
// the public method's name, then each argument after a tab. The main looper runs after each call.
// Run: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalrovan.googleplay.MainActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        // Prints Android log output to the console among the call lines.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity plugin = new MainActivity();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // The -1 limit keeps trailing empty fields, so a line ending in a tab passes an empty
            // last argument; a blank line yields the name "", which matches no method.
            String[] words = line.split("\t", -1);
            System.out.println("Unity -> " + String.join(" ", words));
            Method call = null;
            // Matches on name and argument count only; among overloads alike in both, the last in
            // getMethods order wins.
            for (Method method : MainActivity.class.getMethods()) {
                if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                    call = method;
                }
            }
            if (call == null) {
                System.out.println("No such call: " + line);
                continue;
            }
            Object[] args = new Object[words.length - 1];
            for (int i = 0; i < args.length; i++) {
                // Only boxed Boolean parameters are converted, true just for "true" in any case;
                // other arguments stay strings.
                args[i] = call.getParameterTypes()[i] == Boolean.class ? Boolean.valueOf(words[i + 1]) : words[i + 1];
            }
            // Counted before the call because the latest toast text may belong to an earlier call.
            int toasts = ShadowToast.shownToastCount();
            call.invoke(plugin, args);
            // Runs what the call queued on the main thread before the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
