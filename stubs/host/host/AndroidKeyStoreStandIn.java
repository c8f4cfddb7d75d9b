// A device stand-in for the Android keystore provider: the "AndroidKeyStore" JCA provider that a
// device has and Robolectric lacks, which androidx.security's MasterKeys and EncryptedSharedPreferences
// (through Tink's AndroidKeystoreKmsClient) use. Its KeyStore holds the entries in memory for the
// life of the process; its AES KeyGenerator takes a KeyGenParameterSpec and stores the key it makes
// under the spec's alias. The keys are plain AES keys, so the host's own AES/GCM cipher uses them.
package host;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {

  public static final String NAME = "AndroidKeyStore";

  private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();
  private static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "A device stand-in for the Android keystore provider");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesKeyGenerator.class.getName());
  }

  /**
   * Installs the provider once. Each Robolectric sandbox loads its own copy of this class (and of
   * KeyGenParameterSpec), so a copy installed from another sandbox is replaced by this one.
   */
  public static synchronized void install() {
    Provider installed = Security.getProvider(NAME);
    if (installed != null && installed.getClass() == AndroidKeyStoreStandIn.class) {
      return;
    }
    Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  private static void hold(String alias, KeyStore.Entry entry) {
    ENTRIES.put(alias, entry);
    CREATED.put(alias, new Date());
  }

  public static final class Store extends KeyStoreSpi {

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      if (entry instanceof KeyStore.SecretKeyEntry) {
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
      }
      if (entry instanceof KeyStore.PrivateKeyEntry) {
        return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
      }
      return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      return entry instanceof KeyStore.PrivateKeyEntry
          ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain()
          : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      if (entry instanceof KeyStore.TrustedCertificateEntry) {
        return ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
      }
      if (entry instanceof KeyStore.PrivateKeyEntry) {
        return ((KeyStore.PrivateKeyEntry) entry).getCertificate();
      }
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return CREATED.get(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      if (key instanceof SecretKey) {
        hold(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
      } else if (key instanceof PrivateKey) {
        hold(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
      } else {
        throw new KeyStoreException("Unsupported key: " + key);
      }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("Keys in encoded form are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      hold(alias, new KeyStore.TrustedCertificateEntry(cert));
    }

    @Override
    public void engineDeleteEntry(String alias) {
      ENTRIES.remove(alias);
      CREATED.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      return entry instanceof KeyStore.SecretKeyEntry || entry instanceof KeyStore.PrivateKeyEntry;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return ENTRIES.get(alias) instanceof KeyStore.TrustedCertificateEntry;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      for (String alias : ENTRIES.keySet()) {
        if (cert.equals(engineGetCertificate(alias))) {
          return alias;
        }
      }
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("The Android keystore cannot be written to a stream");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
      // The entries live in memory for the whole process, as a device's keystore outlives the app:
      // loading finds them there.
    }
  }

  public static final class AesKeyGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
      }
      spec = (KeyGenParameterSpec) params;
      this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec == null) {
        throw new IllegalStateException("Not initialised");
      }
      // A spec without a key size gets AES's default of 128 bits, as on a device.
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      hold(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
      return key;
    }
  }
}
