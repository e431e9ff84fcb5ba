/*
 * Opens a destination in an external browser app when the web layer calls open with an action. The
 * destination comes from PublicAccessPolicy.destination, and the call is refused unless the
 * WebView is showing an https page on localhost. Browser packages are collected with this app
 * removed. The one that handles a plain web link by default is used when it is in that set;
 * otherwise a single browser is used directly, or a chooser lists them all. The call resolves with
 * opened true, or rejects with the code denied or unavailable.
 */
package com.cyredor.mobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Solo expone dos rutas públicas fijas: no navega el WebView y no recibe URLs
 * arbitrarias, evitando una superficie JavaScript → navegador externo.
 */
@CapacitorPlugin(name = "VoowinAccessLinks")
public final class VoowinAccessLinksPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        // The WebView's URL has to be read on the UI thread, so every check and the resolve or
        // reject of the call happen inside this block.
        getActivity().runOnUiThread(() -> {
            String top = getBridge().getWebView().getUrl();
            // A null URL becomes an empty string, which has no scheme, so the check below rejects
            // it.
            Uri topUri = Uri.parse(top == null ? "" : top);
            String action = call.getString("action", "");
            String destination = PublicAccessPolicy.destination("partner", action);
            if (!"https".equals(topUri.getScheme()) || !"localhost".equals(topUri.getHost())
                || destination == null) {
                call.reject("Acción no permitida", "denied");
                return;
            }
            try {
                Intent base = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);
                PackageManager packages = getContext().getPackageManager();
                Set<String> browsers = new LinkedHashSet<>();
                for (ResolveInfo candidate
                    : packages.queryIntentActivities(base, PackageManager.MATCH_DEFAULT_ONLY)) {
                    // Removing this app's own package keeps it out of every list of targets.
                    if (!getContext().getPackageName().equals(candidate.activityInfo.packageName))
                        browsers.add(candidate.activityInfo.packageName);
                }
                if (browsers.isEmpty()) {
                    call.reject("No hay navegador disponible", "unavailable");
                    return;
                }
                ResolveInfo resolved = packages.resolveActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-portal.example"))
                        .addCategory(Intent.CATEGORY_BROWSABLE),
                    PackageManager.MATCH_DEFAULT_ONLY
                );
                // If the default handler is not one of the collected browsers, as happens when the
                // system would ask the user, preferred stays null.
                String preferred = resolved != null && browsers.contains(resolved.activityInfo.packageName)
                    ? resolved.activityInfo.packageName : null;
                // Sin navegador predeterminado, se ofrece un selector con todos los navegadores.
                List<Intent> targeted = new ArrayList<>();
                for (String browser : browsers) {
                    targeted.add(new Intent(Intent.ACTION_VIEW, Uri.parse(destination))
                        .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(browser));
                }
                Intent external;
                if (preferred != null) {
                    external = new Intent(Intent.ACTION_VIEW, Uri.parse(destination))
                        .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(preferred);
                } else if (targeted.size() == 1) {
                    external = targeted.get(0);
                } else {
                    // With three browsers, the first intent is the main one and the other two go
                    // in EXTRA_INITIAL_INTENTS, so each browser is listed once.
                    external = Intent.createChooser(
                        targeted.remove(0), "Abrir página oficial NOVAPP"
                    );
                    external.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS, targeted.toArray(new Intent[0])
                    );
                }
                getActivity().startActivity(external);
                call.resolve(new JSObject().put("opened", true));
            } catch (Exception e) {
                call.reject("No pudimos abrir el navegador", "unavailable");
            }
        });
    }
}
