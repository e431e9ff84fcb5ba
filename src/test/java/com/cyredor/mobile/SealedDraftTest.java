/*
 * Seals and opens a draft with VoowinNativeSession after enrolling and unlocking the partner slot,
 * each confirmed by a fingerprint step. $sealed carries the sealed text from the seal response
 * into the open calls.
 */
package com.cyredor.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SealedDraftTest extends HostCase {
    static final String DRAFT_OWNER = "partner:" + OWNER;

    String draft(String method, String owner, String key, String value) throws Exception {
        return call("VoowinNativeSession", method, "slot", "partner", "owner", owner, key, value);
    }

    @Test
    public void sealsAndOpensDraftUnderUnlockedSession() throws Exception {
        call("VoowinNativeSession", "enroll", "slot", "partner", "value", SessionVaultTest.session("refresh-0123456789"));
        step("finger ok");
        call("VoowinNativeSession", "unlock", "slot", "partner");
        step("finger ok");
        assertTrue(draft("sealDraft", DRAFT_OWNER, "value", "Pedido 7: revisar").contains("\"sealed\":"));
        assertTrue(draft("openDraft", DRAFT_OWNER, "sealed", "$sealed").contains("\"data\":{\"value\":\"Pedido 7: revisar\"}"));
        // A draft sealed for one owner does not open for another.
        assertTrue(draft("openDraft", "partner:7f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b", "sealed", "$sealed").contains("\"success\":false"));
        // Dropping the first character of the owner id makes it malformed.
        assertTrue(draft("sealDraft", "partner:" + OWNER.substring(1), "value", "x").contains("\"code\":\"draft_owner\""));
        // Text that is not a sealed draft is refused by format.
        assertTrue(draft("openDraft", DRAFT_OWNER, "sealed", "AQID").contains("\"code\":\"draft_format\""));
        call("VoowinNativeSession", "lock");
        // After lock, sealing needs the session again.
        assertTrue(draft("sealDraft", DRAFT_OWNER, "value", "x").contains("\"code\":\"locked\""));
    }
}
