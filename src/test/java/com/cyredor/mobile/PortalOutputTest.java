/*
 * Sends portalMessage calls to VoowinNativeSession for downloads, voice and printing, then answers
 * the system screens those calls open. Download chunks are numbered from 0, and a transfer must be
 * started again after a chunk or an end is refused.
 */
package com.cyredor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortalOutputTest extends HostCase {
    static final String ID = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";

    String portal(Object... message) throws Exception {
        return call("VoowinNativeSession", "portalMessage", message);
    }

    String start(String mime) throws Exception {
        // Every test transfer declares ten bytes of text under one fixed id.
        return portal("type", "download-start", "id", ID, "name", "nota.txt", "mime", mime, "size", 10);
    }

    String chunk(int index, String value) throws Exception {
        return portal("type", "download-chunk", "id", ID, "index", index, "value", value);
    }

    @Test
    public void exportsDictatesAndPrints() throws Exception {
        start("text/plain");
        chunk(0, "aG9sYSA=");
        chunk(1, "bXVuZG8=");
        // Ending a complete transfer opens the create-document screen with the declared type and
        // name.
        assertTrue(portal("type", "download-end", "id", ID).endsWith("started android.intent.action.CREATE_DOCUMENT type text/plain title nota.txt"));
        // Picking a target writes the joined chunks there and confirms with a toast.
        assertEquals("toast Documento guardado en la ubicación elegida.\nwrote content://docs/nota.txt 10 bytes: hola mundo",
            step("result ok content://docs/nota.txt"));
        assertTrue(portal("type", "voice").endsWith("started android.speech.action.RECOGNIZE_SPEECH"));
        assertEquals("page <- window.__voowinVoiceResult?.(\"hola\")", step("result ok hola"));
        assertTrue(portal("type", "print").contains("\"success\":true"));
        // The print job is still open, so no other output starts.
        assertFalse(portal("type", "voice").contains("started"));
    }

    @Test
    public void rejectsBrokenTransfersAndLeavesNoneOpen() throws Exception {
        // A type outside the accepted ones is refused.
        assertTrue(start("application/x-msdownload").contains("\"code\":\"invalid\""));
        start("text/plain");
        // Chunks must come in order, so a first chunk with index 1 is refused.
        assertTrue(chunk(1, "aG9sYSA=").contains("\"code\":\"invalid\""));
        // The refused chunk drops the transfer, so even index 0 is then refused.
        assertTrue(chunk(0, "aG9sYSA=").contains("\"code\":\"invalid\""));
        start("text/plain");
        chunk(0, "aG9sYSA=");
        // Ending after only the first chunk is refused.
        assertTrue(portal("type", "download-end", "id", ID).contains("\"code\":\"invalid\""));
        start("text/plain");
        chunk(0, "aG9sYSA=");
        chunk(1, "bXVuZG8=");
        portal("type", "download-end", "id", ID);
        // Cancelling the picker writes nothing and leaves no effect.
        assertEquals("", step("result cancel"));
        // A new start succeeds, so the cancel closed the earlier transfer.
        assertTrue(start("text/plain").contains("\"success\":true"));
    }
}
