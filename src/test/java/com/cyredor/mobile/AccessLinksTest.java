/*
 * Drives VoowinAccessLinks.open through AppHost and checks which link intent the app starts,
 * depending on which browser packages the steps install.
 */
package com.cyredor.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccessLinksTest extends HostCase {
    @Test
    public void opensPartnerPageInDefaultBrowser() throws Exception {
        // Of two installed browsers only the second is marked default, so the link opens straight
        // in that package.
        step("browser org.mozilla.firefox");
        step("browser com.android.chrome default");
        String out = call("VoowinAccessLinks", "open", "action", "register");
        assertTrue(out, out.contains("\"data\":{\"opened\":true}"));
        assertTrue(out, out.endsWith("started android.intent.action.VIEW "
            + "https://partner.app-portal.example/partner/login?mode=register in com.android.chrome"));
    }

    @Test
    public void offersChooserWithoutDefaultBrowser() throws Exception {
        step("browser org.mozilla.firefox");
        step("browser com.brave.browser");
        // With no default browser, the app offers a chooser that lists every installed browser.
        String out = call("VoowinAccessLinks", "open", "action", "recovery");
        String target = "android.intent.action.VIEW https://partner.app-portal.example/partner/recovery in ";
        assertTrue(out, out.contains("started chooser [") && out.contains(target + "org.mozilla.firefox")
            && out.contains(target + "com.brave.browser"));
    }

    @Test
    public void refusesOtherActionsAndReportsMissingBrowser() throws Exception {
        // Before any browser is installed, even an accepted action reports unavailable.
        assertTrue(call("VoowinAccessLinks", "open", "action", "register").contains("\"code\":\"unavailable\""));
        step("browser com.android.chrome default");
        // An action outside the accepted ones is denied and starts nothing, even with a default
        // browser present.
        String out = call("VoowinAccessLinks", "open", "action", "admin");
        assertTrue(out, out.contains("\"code\":\"denied\"") && !out.contains("started"));
    }
}
