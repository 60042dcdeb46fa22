/*
 * Manages EC signing keys in an Android keystore that need user authentication to use. Callers
 * pass bare key names, and each method adds a fixed prefix before touching the keystore; list
 * removes it again. createKey makes a sign-only key on curve secp384r1, sign returns a Signature
 * already loaded with the private key and data, and deleteKey and getKey call hasKey first. Every
 * method returns a Result holding a success flag, an error string and a value.
 */
package com.privolia.bioauth;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.privolia.bioauth.result.Result;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * KeyGenParameterSpec and KeyInfo exist only from API 23; the annotation quiets lint but adds no
 * runtime check.
 */
@TargetApi(Build.VERSION_CODES.M)
public class KeyStoreManager {
    /**
     * Error text returned by deleteKey and getKey when hasKey finds no entry under the prefixed
     * alias.
     */
    private static final String ERROR_NONEXISTENT_KEY = "ERROR_NONEXISTENT_KEY";

    private KeyStore keyStore;
    private String provider;
    /**
     * Prepended to every caller key name, so name "login" is stored as this prefix followed by
     * "login".
     */
    static final String appPrefix = "com.rhoadsenergy.connect:";

    /**
     * load(null) must run before any alias, entry or key lookup on the keystore; every method
     * except createKey reads this loaded instance.
     */
    public KeyStoreManager(String provider) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        this.provider = provider;
        this.keyStore = KeyStore.getInstance(provider);
        keyStore.load(null);
    }

    private KeyGenParameterSpec getKeyGenParameterSpec(String keyName, JSONObject options) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // The key may only sign, and it is usable only after the user authenticates.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp384r1"))
                // "NONE" is needed for the NONEwithECDSA signature used in sign()
                .setDigests("NONE", "SHA-256")
                .setUserAuthenticationRequired(true);

        // setUnlockedDeviceRequired exists from API 28, so this guard keeps API 23 to 27 devices
        // working.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUnlockedDeviceRequired(true);
        }

        // setInvalidatedByBiometricEnrollment exists from API 24; with it set, enrolling a new
        // biometric makes the key unusable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }

        return builder.build();
    }

    public Result<KeyPair> createKey(String keyName) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, InvalidAlgorithmParameterException, NoSuchProviderException {
        // The generator comes from the same provider as the keystore, so the new pair is stored
        // there under the prefixed alias.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, provider);
        keyPairGenerator.initialize(getKeyGenParameterSpec(appPrefix + keyName, null));
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        return new Result<KeyPair>(true, "", keyPair);
    }

    public Result<Signature> sign(String keyName, byte[] bytesToSign) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, InvalidKeyException, SignatureException, UnrecoverableKeyException {
        // NONEwithECDSA signs the given bytes without hashing them first, so callers pass a digest
        // they computed.
        Signature signature = Signature.getInstance("NONEwithECDSA");
        // Because the key requires user authentication, initialization or the later sign() call
        // can fail until the user has authenticated.
        signature.initSign((PrivateKey) keyStore.getKey(appPrefix+keyName, null));
        signature.update(bytesToSign);

        // The data is already fed in, but no signature exists yet; the caller must call sign() on
        // the returned object.
        return new Result<Signature>(true, "", signature);
    }

    public Result<String[]> list() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, ConcurrentModificationException {
        Enumeration<String> aliases = keyStore.aliases();
        ArrayList<String> aliasesList = new ArrayList<String>();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Strip off the app prefix before adding
            if (alias.startsWith(appPrefix)) {
                alias = alias.substring(appPrefix.length());
            }
            aliasesList.add(alias);
        }

        return new Result<String[]>(true, "", aliasesList.toArray(new String[0]));
    }

    public Result<Boolean> hasKey(String keyName) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // Always reports success; the Boolean says whether the prefixed alias exists.
        return new Result<Boolean>(true, "", keyStore.containsAlias(appPrefix+keyName));
    }

    public Result<Boolean> deleteKey(String keyName) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        Result<Boolean> checkKey = hasKey(keyName);
        // Early return
        if (!checkKey.isSuccessful()) {
            return checkKey;
        }

        // Deleting a missing name returns a failed Result with ERROR_NONEXISTENT_KEY rather than
        // throwing.
        if (checkKey.getResult()) {
            keyStore.deleteEntry(appPrefix+keyName);
            return new Result<Boolean>(true, "", true);
        } else {
            return new Result<Boolean>(false, ERROR_NONEXISTENT_KEY, false);
        }
    }

    public Result<KeyInfo> getKey(String keyName) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, NoSuchProviderException, InvalidKeySpecException, ClassCastException {
        Result<Boolean> checkKey = hasKey(keyName);

        // Early return
        if (!checkKey.isSuccessful()) {
            return new Result<KeyInfo>(false, checkKey.getError(), null);
        }

        if (checkKey.getResult()) {
            PrivateKey privateKey = (PrivateKey)keyStore.getKey(appPrefix+keyName, null);
            // KeyInfo can only be read through a KeyFactory from the AndroidKeyStore provider,
            // whatever provider the constructor was given.
            KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
            // Returns the key's metadata, such as its authentication settings, and not its private
            // material.
            KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);

            return new Result<KeyInfo>(true, "", keyInfo);
        } else {
            return new Result<KeyInfo>(false, ERROR_NONEXISTENT_KEY, null);
        }
    }
}
