/*
 * Starts MainActivity under Robolectric for the files named by the open or share system property
 * and prints what its page receives. The first path goes into the launch intent and each later one
 * arrives through newIntent. After each, the main looper is idled, then every script the shadowed
 * WebView recorded is printed and cleared, along with any toast that is new since the previous
 * path.
 */
package com.zenlenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app: mvn -q test -Dtest=Launch [-Dopen=FILE[:FILE...] | -Dshare=FILE[:FILE...]]. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.Page.class)
public class Launch {
    /** Records each script run in the WebView and answers for the page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so it keeps scripts from every WebView and every test until a caller clears it.
         */
        static final List<String> scripts = new ArrayList<>();
        /**
         * Handed to every callback; any other text, such as "false", keeps the readiness poll from
         * succeeding.
         */
        static String answer = "true";

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The callback runs at once, inside this call, not later on the looper.
            if (callback != null) callback.onReceiveValue(answer);
        }

        /** The base64 text that a chunk's script pushes (JSONObject.quote writes '/' as "\/"). */
        static String chunk(String push) {
            // Index 28 is just past "window.__sharedChunks.push(" (27 characters) and its opening
            // quote, and the last 3 characters are the closing quote, parenthesis and semicolon,
            // so push("SVNP"); gives SVNP.
            return push.substring(28, push.length() - 3).replace("\\/", "/");
        }

        static WebView of(Activity activity) {
            // The WebView is the first child of the content frame, where the activity's
            // setContentView puts it.
            return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        }
    }

    @Test
    public void run() {
        // open wins when both are set, and it also decides whether every intent is a view or a
        // send.
        String open = System.getProperty("open"), files = open != null ? open : System.getProperty("share");
        // Unset or empty gives no paths, so the app starts with a null intent and only the page
        // URL is printed.
        String[] paths = files == null || files.isEmpty() ? new String[0] : files.split(":");
        ActivityController<MainActivity> app = start(paths.length == 0 ? null : intent(paths[0], open != null));
        System.out.println("page: " + shadowOf(Page.of(app.get())).getLastLoadedUrl());
        // toasts holds the count after the previous file, so a toast is printed only if this file
        // raised a new one.
        for (int i = 0, toasts = 0; i < paths.length; i++) {
            if (i > 0) app.newIntent(intent(paths[i], open != null));
            idle();
            for (String script : Page.scripts) {
                // Chunk pushes can run to hundreds of thousands of characters, so only their
                // length is printed.
                System.out.println("js: " + (script.startsWith("window.__sharedChunks.push(")
                        ? "window.__sharedChunks.push(<" + Page.chunk(script).length() + " chars>);" : script));
            }
            Page.scripts.clear();
            if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
        }
    }

    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return app;
    }

    static void idle() {
        // Runs queued and delayed main-thread tasks within a simulated minute, such as the
        // readiness retries and the delayed finish after exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    static Intent intent(String path, boolean open) {
        // The file is not read here, so a missing path fails only later, inside the activity.
        Uri uri = Uri.fromFile(new File(path).getAbsoluteFile());
        return open ? new Intent(Intent.ACTION_VIEW, uri)
                : new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
    }
}
