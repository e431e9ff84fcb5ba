/*
 * Hosts the app inside a Capacitor bridge activity: it marks the window secure so its content is
 * kept out of screenshots and screen recordings, then registers the native plugins.
 */
package com.cyredor.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        registerPlugin(VoowinNativePushPlugin.class);
        registerPlugin(VoowinAccessLinksPlugin.class);
        try {
            // Loaded by name so that builds without this class still start, with the lookup
            // failure ignored.
            registerPlugin(Class.forName("com.cyredor.mobile.VoowinSandboxNetwork")
                .asSubclass(Plugin.class));
        } catch (ClassNotFoundException ignored) {
            // Optional plugin; not present in every build.
        }
        // Plugins are registered before this call, which builds the bridge that uses them.
        super.onCreate(savedInstanceState);
    }
}
