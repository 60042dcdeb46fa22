/*
 * Runs KeyStoreManager under Robolectric against an in-memory provider registered as
 * AndroidKeyStore, checking every outcome through the Result wrapper. Each test creates keys
 * through the manager, then checks their presence, signing, listing, deletion or the KeyInfo read
 * back. setUp registers the provider before building the manager, so the manager's lookups of that
 * store name find it.
 */
package com.privolia.bioauth;

import static org.junit.Assert.*;

import android.security.keystore.KeyInfo;

import com.privolia.bioauth.result.Result;

import java.security.*;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.List;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Keys outlive a test within one run, so each test names its own.
@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {
    private KeyStoreManager manager;

    @Before
    public void setUp() throws Exception {
        Security.addProvider(new AndroidKeyStoreStandIn());
        manager = new KeyStoreManager("AndroidKeyStore");
    }

    @Test
    public void createKey() throws Exception {
        assertFalse(manager.hasKey("create").getResult());
        KeyPair keyPair = manager.createKey("create").getResult();
        // The public key's curve field is 384 bits wide, so the manager generates keys on a
        // 384-bit curve.
        assertEquals(384, ((ECPublicKey) keyPair.getPublic()).getParams().getCurve().getField().getFieldSize());
        assertTrue(manager.hasKey("create").getResult());
    }

    @Test
    public void sign() throws Exception {
        KeyPair keyPair = manager.createKey("sign").getResult();
        // The test hashes the data itself and verifies with NONEwithECDSA, which does not hash
        // again, so this passes only if the manager signs the 32 digest bytes as given.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3});
        byte[] signed = manager.sign("sign", digest).getResult().sign();

        Signature verifier = Signature.getInstance("NONEwithECDSA");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(digest);
        assertTrue(verifier.verify(signed));
    }

    @Test
    public void list() throws Exception {
        manager.createKey("listFirst");
        manager.createKey("listSecond");
        List<String> names = Arrays.asList(manager.list().getResult());
        // Containment rather than equality, since keys made by other tests remain in the shared
        // store.
        assertTrue(names.contains("listFirst") && names.contains("listSecond"));
    }

    @Test
    public void deleteKey() throws Exception {
        manager.createKey("delete");
        assertTrue(manager.deleteKey("delete").getResult());
        assertFalse(manager.hasKey("delete").getResult());

        // A second delete of the same alias reports failure through the Result with an error code
        // instead of throwing.
        Result<Boolean> again = manager.deleteKey("delete");
        assertFalse(again.isSuccessful());
        assertEquals("ERROR_NONEXISTENT_KEY", again.getError());
    }

    @Test
    public void getKey() throws Exception {
        manager.createKey("read");
        KeyInfo keyInfo = manager.getKey("read").getResult();
        // The stored alias carries appPrefix before the name the caller passed, while callers keep
        // using the bare name.
        assertEquals(KeyStoreManager.appPrefix + "read", keyInfo.getKeystoreAlias());
        assertTrue(keyInfo.isUserAuthenticationRequired() && keyInfo.isInvalidatedByBiometricEnrollment());
        assertArrayEquals(new String[] {"NONE", "SHA-256"}, keyInfo.getDigests());

        Result<KeyInfo> missing = manager.getKey("missing");
        assertFalse(missing.isSuccessful());
        assertEquals("ERROR_NONEXISTENT_KEY", missing.getError());
    }
}
