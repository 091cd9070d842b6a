/*
 * Checks how MainActivity hands a viewed or shared file to its page: it polls until the page
 * reports ready, sets the file name, pushes base64 chunks, then asks the page to assemble them,
 * and shows a toast instead when the file cannot be read. Content URIs are served by a local
 * provider plus the shadow resolver's stream suppliers, and back and exit behaviour is driven
 * through the page's AndroidBack interface.
 */
package com.zenlenia.app;

import static com.zenlenia.app.Launch.idle;
import static com.zenlenia.app.Launch.intent;
import static com.zenlenia.app.Launch.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zenlenia.app.Launch.Page;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {
    /**
     * READY is the poll the activity repeats until the page answers true; DONE is the last script
     * of every successful send.
     */
    private static final String READY = "window.__openSharedReady===true", DONE = "window.__assembleShared();";
    /**
     * The same static list Page fills, so it must be cleared before each test.
     */
    private final List<String> sent = Page.scripts;

    /** Names a file by its URI's "name"; opens none, and refuses "denied". */
    public static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one row holding the URI's name parameter; a URI without one, like
         * dir/, gives null.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{uri.getQueryParameter("name")});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Only /denied throws; any other path gets null, so a URI with no registered stream
            // has nothing to read.
            if (uri.getPath().equals("/denied")) throw new SecurityException();
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        sent.clear();
        // One test sets answer to false, and the static value would otherwise leak into later
        // tests.
        Page.answer = "true";
        Robolectric.setupContentProvider(Provider.class, "files");
    }

    private static Intent view(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/" + path));
    }

    /** The resolver serves TEXT as the stream of content://files/PATH. */
    private static Intent open(String path, String text) {
        Intent intent = view(path);
        // The shadow resolver returns this stream for this exact URI, so such files are read
        // without the provider's openFile.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(intent.getData(), () -> new ByteArrayInputStream(text.getBytes()));
        return intent;
    }

    private static String named(String name) {
        return "window.__sharedName=\"" + name + "\";window.__sharedChunks=[];";
    }

    /** Calls the AndroidBack object that the activity gave its page. */
    private static void call(MainActivity app, String method, Object... args) throws Exception {
        Object page = shadowOf(Page.of(app)).getJavascriptInterface("AndroidBack");
        // Invokes every public method of that name, so an overloaded name would be called once per
        // overload with the same arguments.
        for (Method m : page.getClass().getMethods()) {
            if (m.getName().equals(method)) m.invoke(page, args);
        }
    }

    @Test
    public void startLoadsThePageAndSendsNothing() {
        MainActivity app = start(null).get();
        assertEquals("file:///android_asset/public/index.html", shadowOf(Page.of(app)).getLastLoadedUrl());
        assertEquals(List.of(), sent);
    }

    @Test
    public void openSendsTheNameThenTheChunksThenAssembles() {
        // 13 characters times 50,000 is 650,000 bytes, or 866,668 base64 characters: a first chunk
        // of 716,800 (700 times 1024) and a second of 149,868.
        String data = "ISO-10303-21;".repeat(50_000);
        start(open("1?name=part.stp", data));
        String first = Page.chunk(sent.get(2));
        // Five scripts: one ready poll answered true, the name, two chunks, then assemble.
        assertEquals(List.of(5, READY, named("part.stp"), 716_800, DONE),
                List.of(sent.size(), sent.get(0), sent.get(1), first.length(), sent.get(4)));
        // 716,800 is a multiple of 4, so the first chunk ends on a whole base64 group and the
        // joined chunks decode back to the data.
        assertEquals(data, new String(Base64.getDecoder().decode(first + Page.chunk(sent.get(3)))));
    }

    @Test
    public void shareNamesTheFileByItsLastPathSegment() throws Exception {
        // The name comes from the file path; the three bytes of ISO give one four-character chunk.
        start(intent(Files.writeString(Files.createTempDirectory("share").resolve("gear.stp"), "ISO").toString(), false));
        assertEquals(List.of(READY, named("gear.stp"), "window.__sharedChunks.push(\"SVNP\");", DONE), sent);
    }

    @Test
    public void aFileOpenedWhileRunningReplacesTheFirstAndANamelessOneIsModelStp() {
        ActivityController<MainActivity> app = start(open("a?name=a.stp", "first"));
        sent.clear();
        // dir/ carries no name parameter, so the provider's query yields a null name.
        app.newIntent(open("dir/", "second"));
        idle();
        // Six bytes make one eight-character chunk, the name falls back to model.stp, and nothing
        // of the first file is sent again.
        assertEquals(List.of(READY, named("model.stp"), "window.__sharedChunks.push(\"c2Vjb25k\");", DONE), sent);
    }

    @Test
    public void anUnreadableFileToastsWhyAndAPageNeverReadyIsLeftAfterAHundredPolls() {
        // No stream supplier and a null openFile give one toast.
        start(view("none"));
        assertEquals("无法读取该文件（系统未授予读取权限）", ShadowToast.getTextOfLatestToast());
        // The provider's SecurityException gives a different toast.
        start(view("denied"));
        assertEquals("无法读取该文件：缺少读取权限", ShadowToast.getTextOfLatestToast());
        // A missing file's toast carries the exception message with its path.
        start(intent("/missing.stp", true));
        assertEquals("打开文件失败：/missing.stp (No such file or directory)", ShadowToast.getTextOfLatestToast());
        // None of the three failures polled the page or sent anything.
        assertEquals(List.of(), sent);
        Page.answer = "false";
        start(open("late", "x"));
        // One poll plus a hundred retries, all answered false, and then no name, chunks or
        // assemble.
        assertEquals(Collections.nCopies(101, READY), sent);
    }

    @Test
    public void backGoesToThePageWhileItAsksToStayElseTheAppCloses() throws Exception {
        MainActivity app = start(null).get();
        call(app, "setBackStay", true);
        app.onBackPressed();
        // With stay on, back goes to the page's own handler and the activity stays open.
        assertEquals(List.of("window.__doBack && window.__doBack()"), sent);
        assertFalse(app.isFinishing());
        call(app, "setBackStay", false);
        app.onBackPressed();
        assertTrue(app.isFinishing());

        MainActivity other = start(null).get();
        call(other, "exit");
        // exit does not finish at once; finishing happens only once the looper runs, so it is
        // posted.
        assertFalse(other.isFinishing());
        idle();
        assertTrue(other.isFinishing());
    }
}
