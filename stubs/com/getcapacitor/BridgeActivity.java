// Stand-in for Capacitor's Android runtime, which no registry serves: shows the Bridge's WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Capacitor, this registers no plugins and reads no config.
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }
}
