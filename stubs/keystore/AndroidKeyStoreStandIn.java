/*
 * Stand-in for the device's AndroidKeyStore provider, which Robolectric lacks: plain EC keys kept
 * in memory for the life of the process, serving only what KeyStoreManager calls.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.*;

public class AndroidKeyStoreStandIn extends Provider {
    // alias -> {KeyPair, KeyGenParameterSpec}; shared by every KeyStore object, as on a device
    private static final Map<String, Object[]> entries = new LinkedHashMap<String, Object[]>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    public static class Store extends KeyStoreSpi {
        /**
         * Ignores both arguments, whereas the device provider rejects a non-null stream.
         */
        public void engineLoad(InputStream stream, char[] password) {
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        public Key engineGetKey(String alias, char[] password) {
            Object[] entry = entries.get(alias);
            return entry == null ? null : ((KeyPair) entry[0]).getPrivate();
        }

        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        // Nothing calls the rest.
        public int engineSize() { return 0; }
        /**
         * Always false here, and engineSize always 0, whereas the device store reports its real
         * entries.
         */
        public boolean engineIsKeyEntry(String alias) { return false; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public void engineStore(OutputStream stream, char[] password) { }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        public void initialize(int keySize, SecureRandom random) {
        }

        /**
         * Keys made here are ordinary software keys with no user authentication enforced on use,
         * unlike the device provider, which keeps them inside the key store and enforces the
         * spec's authentication and biometric settings.
         */
        public KeyPair generateKeyPair() {
            try {
                // No provider named: Conscrypt, which Robolectric installs first, makes the pair.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair keyPair = generator.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new Object[] {keyPair, spec});
                return keyPair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Factory extends KeyFactorySpi {
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            for (Object[] entry : entries.values()) {
                if (((KeyPair) entry[0]).getPrivate().equals(key)) {
                    KeyGenParameterSpec spec = (KeyGenParameterSpec) entry[1];
                    return keySpec.cast(new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                            ((ECKey) key).getParams().getCurve().getField().getFieldSize(), null, null, null,
                            spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                            spec.getDigests(), spec.getBlockModes(), spec.isUserAuthenticationRequired(), 0, 0, false,
                            false, spec.isUnlockedDeviceRequired(), false, spec.isInvalidatedByBiometricEnrollment(),
                            false, KeyProperties.SECURITY_LEVEL_SOFTWARE, -1));
                }
            }
            throw new InvalidKeySpecException("Not a key of this key store");
        }

        protected PublicKey engineGeneratePublic(KeySpec keySpec) { return null; }
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) { return null; }
        protected Key engineTranslateKey(Key key) { return null; }
    }
}
