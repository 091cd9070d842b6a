/*
 * Takes a file opened or shared into the app through a VIEW or SEND intent, reads all of its bytes
 * and passes them to the Capacitor web page by injecting base64 chunks into JavaScript globals.
 * handleIntent runs at creation and on every new intent. It resolves a Uri, a display name and the
 * bytes, and then scheduleInject waits until the WebView exists and window.__openSharedReady is
 * true. A separate AndroidBack interface, registered in onResume, lets the page set mBackStay.
 * When it is set, onBackPressed hands the back key to window.__doBack instead of the default
 * handling.
 */
package com.zenlenia.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "STPShare";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A 1 MB file becomes 1398104 base64 characters, so it is injected as 2 chunks.
     */
    private static final int CHUNK_CHARS = 700 * 1024; // base64 chars per injected chunk

    // 网页 ⇄ 系统返回键协调（网页通过 AndroidBack.setBackStay 控制，返回时调用 window.__doBack）
    private volatile boolean mBackStay = false;

    private class BackBridge {
        @JavascriptInterface public void setBackStay(boolean v) { mBackStay = v; }
        /**
         * JavaScript interface calls do not arrive on the UI thread, so finish is posted to the
         * main looper.
         */
        @JavascriptInterface public void exit() { mainHandler.post(() -> finish()); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updating the stored intent makes later getIntent calls return this intent rather than
        // the one that launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            Object extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A SEND intent whose stream extra is missing or is not a Uri leaves uri null, and the
            // intent is ignored.
            if (extra instanceof Uri) uri = (Uri) extra;
        }
        if (uri == null) return;

        try {
            String name = getDisplayName(uri);
            if (name == null || name.isEmpty()) name = "model.stp";
            byte[] data = readUri(uri);
            // Null means the resolver returned no stream and the Uri has no usable file path.
            if (data == null) {
                toastOnUi("无法读取该文件（系统未授予读取权限）");
                return;
            }
            scheduleInject(name, data);
        } catch (SecurityException se) {
            Log.e(TAG, "permission denied", se);
            toastOnUi("无法读取该文件：缺少读取权限");
        } catch (Exception e) {
            Log.e(TAG, "handle shared file failed", e);
            toastOnUi("打开文件失败：" + e.getMessage());
        }
    }

    // 先通过 ContentResolver 读取；失败时对 file scheme 直接读文件
    private byte[] readUri(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in != null) return toBytes(in);
        } catch (SecurityException se) {
            // Only a null stream reaches the file-scheme fallback below. A SecurityException, like
            // any other exception here, propagates to handleIntent, which shows the matching
            // toast.
            throw se;
        }
        // file scheme 直接读
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            try (InputStream in = new FileInputStream(uri.getPath())) { return toBytes(in); }
        }
        return null;
    }

    private byte[] toBytes(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private String getDisplayName(Uri uri) {
        String result = null;
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) result = c.getString(idx);
            }
        } catch (Exception e) {
            // ignore
        }
        // If the query gives no name, the last path segment is used, so "/docs/part.stp" yields
        // "part.stp". A path ending in a slash yields "", which handleIntent replaces with
        // "model.stp".
        if (result == null && uri.getPath() != null) {
            int slash = uri.getPath().lastIndexOf('/');
            if (slash >= 0) result = uri.getPath().substring(slash + 1);
        }
        return result;
    }

    private void toastOnUi(String msg) {
        mainHandler.post(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show());
    }

    /**
     * 等待网页就绪（轮询 window.__openSharedReady），就绪后把文件以 base64 分块注入，
     * 再调用 window.__assembleShared()。网页未就绪会重试，但有次数上限。
     */
    private void scheduleInject(String name, byte[] data) {
        final String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        // Ceiling division. An empty file gives total 0, so only the name reset and
        // __assembleShared run.
        final int total = (b64.length() + CHUNK_CHARS - 1) / CHUNK_CHARS;
        // quote produces an escaped JSON string literal that is also valid JavaScript.
        final String jsName = JSONObject.quote(name);

        Runnable poll = new Runnable() {
            // One counter serves both retry paths, so there are at most 101 polls about 300 ms
            // apart before it gives up without a message.
            int tries = 0;
            @Override public void run() {
                if (bridge == null || bridge.getWebView() == null) {
                    if (tries++ < 100) mainHandler.postDelayed(this, 300);
                    return;
                }
                bridge.getWebView().evaluateJavascript("window.__openSharedReady===true", value -> {
                    // The callback receives the result as JSON text, so a boolean true arrives as
                    // the string "true".
                    if ("true".equals(value)) {
                        injectAll();
                    } else {
                        if (tries++ < 100) mainHandler.postDelayed(this, 300);
                    }
                });
            }
            void injectAll() {
                // Resets the chunk array so chunks left over from an earlier share are not mixed
                // into this one.
                bridge.getWebView().evaluateJavascript("window.__sharedName=" + jsName + ";window.__sharedChunks=[];", null);
                for (int i = 0; i < total; i++) {
                    int s = i * CHUNK_CHARS, e = Math.min(b64.length(), s + CHUNK_CHARS);
                    String piece = b64.substring(s, e);
                    bridge.getWebView().evaluateJavascript("window.__sharedChunks.push(" + JSONObject.quote(piece) + ");", null);
                }
                bridge.getWebView().evaluateJavascript("window.__assembleShared();", null);
            }
        };
        mainHandler.postDelayed(poll, 400);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 挂上返回桥接：AndroidBack.setBackStay(bool)；AndroidBack.exit()
        if (bridge != null && bridge.getWebView() != null) {
            // The interface is registered on every resume once the WebView exists.
            bridge.getWebView().addJavascriptInterface(new BackBridge(), "AndroidBack");
        }
    }

    // 系统返回键：网页要求停留时交给网页返回上一级，否则走默认处理
    @Override
    public void onBackPressed() {
        if (mBackStay && bridge != null && bridge.getWebView() != null) {
            // The && guard makes this a no-op when the page defines no __doBack. Because mBackStay
            // is still set, the activity stays open in that case.
            bridge.getWebView().evaluateJavascript("window.__doBack && window.__doBack()", null);
        } else {
            super.onBackPressed();
        }
    }
}
