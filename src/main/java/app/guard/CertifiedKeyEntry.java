/*
 * Manages a key-pair entry whose private key and certificate are built from two Base64 constants
 * rather than generated. generateKeyPair decodes them into a KeyPair using the key label as the
 * KeyFactory algorithm, and createSelfSignedCertificate signs a certificate over the public key
 * with the private key. createEntry stores both as a PrivateKeyEntry protected by an
 * encryption-required KeyStoreParameter. A boolean in SharedPreferences, keyed per alias, is set
 * by deleteKey and cleared by createKey. While it is set, containsKeyEntry reports true and
 * loadEntry turns a -7778 failure into the invalidated error.
 */
package app.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyStoreParameter;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CertifiedKeyEntry extends BaseKeyStoreKey {
    /**
     * Consumed by loadPrivateKey as Base64 (NO_WRAP) PKCS#8 bytes; a value that fails to parse
     * surfaces as ErrorCodeException -4443.
     */
    public static final String privateKeyData = StringDecoder.decode("2CC6061B8E9676069199E0AFBA125399109E2B48424C62711F779D1247601033C95C7877D4C1BCF6433D3AA54D187D9001A090FC97DA848B84669D32878C9AA69E304D71836846FDC4D7507C067C070E48224FCF37FD1EEABFA6E281E9C1CB202F61E5C132BAC0FDEF88258C7821FAAB241314A2E876606329095A9056FF35A6D8725DFD8D44A510DA05EB4101409539FB58E0AA29D57F930262415D0342078346FD768E8464E6914B8B019C83F6882BC5BD0794A70139CF26E8170E2787056EFE3344D1379B7C6C1771F8ECD8A2A690A003A155AA7695E6CEDB6BD732A338673798CD25172139CDBFBF091557AD8205E93182BB61706748965EF725753B6DEECDC8FF34DC7D8B937A321F120D032DBB34ECE9F003482C7E65FF6957688F740C2AA3DE1C46DDE670CF9FA8AD1A3B4D4EB25BE1D627B6008EC87D6839CE1A3E68813978D6741F10A1FF1903DE4027E62FCF513F0701A7C209F5FB51F3580CC3D61EE4E14D4F8ED525031E69287BDAD7725EBA69BC56E673F24E64E092B6E002959CE299696B90710E0F829D541381B7C31FF6785B69F71A0C0D0E87ECB46BFA0F8C57688BC2559C444AA4CAAF9C8FE80549EC62722E31ED2168F0814722D98162992AAB8574D8468D8E59570F");

    /**
     * Consumed by loadPublicKey as Base64 X.509 key bytes; if it does not match privateKeyData,
     * the certificate verify in createSelfSignedCertificate fails with -8884.
     */
    public static final String publicKeyData = StringDecoder.unwrap(StringDecoder.unpack("2CC9382E9C96660E9BB2FBA890035BA639A4074D396A1311178DAA3C8DE711BC20C60D0DB1B47215AA878EA881057CDA49B32A7E4E5A396337B68E3B94C436B717EB2C1292904B33B5E8EE8A8E2D13A24FB9167B1C7F3D337482DB20B2D1688F56F91B6BB5816F0B9FECD6B590447CA70DB125371A741F16058DAE0A9FF766C3"));
    public final Context context;
    public final KeyParams keyParams;
    public final SharedPreferences prefs;

    public CertifiedKeyEntry(KeyParams keyParams, KeyStore keyStore, Context context, SharedPreferences prefs) {
        super(keyParams, keyStore);
        // Only this one label is accepted, because both key loaders pass the label to
        // KeyFactory.getInstance as the algorithm name.
        if (!StringDecoder.decode("33DC0E").equals(keyParams.getKeyLabel()))
            throw new IllegalArgumentException(keyParams.getKeyLabel() + StringDecoder.decode("41EE233EB7B55630B8B081888B5556870CD5317A0B4B3D27309F8F6BB8C929DE05FA2234A1E75421A9FDCE8FD814488158C47A"));
        this.context = context;
        this.keyParams = keyParams;
        this.prefs = prefs;
    }

    public final PrivateKey loadPrivateKey() throws ErrorCodeException {
        try {
            byte[] privateKeyBytes = Base64.decode(privateKeyData, Base64.NO_WRAP);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(keyParams.getKeyLabel());
            return keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            throw new ErrorCodeException(-4443, StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B5F37262188822AB2CF21970FE86F32BDBE"));
        }
    }

    public final PublicKey loadPublicKey() throws ErrorCodeException {
        try {
            byte[] publicKeyBytes = Base64.decode(publicKeyData, Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(keyParams.getKeyLabel());
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            throw new ErrorCodeException(-4443, StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B5F37262188822AB2CF21970FE86F32BDBE"));
        }
    }

    /**
     * A fixed prefix plus the alias, so each alias gets its own flag in the shared preferences.
     */
    public final String prefKey() {
        return StringDecoder.decode("05FA2234A1E8") + keyParams.getKeyAlias();
    }

    public final boolean isKeyFlagged() {
        // Defaults to false when no flag has been written for this alias yet.
        return prefs.getBoolean(prefKey(), false);
    }

    @Override
    public void createKey() throws KeyOperationException {
        super.createKey();
        // The flag is cleared only after super.createKey returns; if creation throws, the flag
        // keeps its previous value.
        storeFlag(false);
    }

    @Override
    public void deleteKey() throws KeyOperationException {
        super.deleteKey();
        // Set only after the base deletion succeeds, so a failed delete leaves the flag as it was.
        storeFlag(true);
    }

    @Override
    public Key toKey(KeyStore.Entry entry) {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
        return privateKeyEntry.getPrivateKey();
    }

    @Override
    public KeyStore.Entry createEntry(Date startDate) throws KeyOperationException {
        KeyStore.Entry entry;
        try {
            entry = createPrivateKeyEntry(startDate);
        } catch (ErrorCodeException e) {
            // Key decoding or certificate failures are rewrapped as KeyOperationException -7775
            // with the original exception as cause.
            throw new KeyOperationException(-7775, StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B582030258E8225B986309B18AF2A37ACB546"), e);
        }
        return entry;
    }

    @Override
    public KeyStore.ProtectionParameter createProtectionParameter(Date startDate) {
        // setEncryptionRequired(true) asks the platform keystore to keep the entry encrypted at
        // rest; startDate is not used for this parameter.
        return new KeyStoreParameter.Builder(context).setEncryptionRequired(true).build();
    }

    @Override
    public void initCipher(Key key) throws InvalidKeyException, NoSuchAlgorithmException {
        Signature signature = Signature.getInstance(StringDecoder.decode("2CCB7A2EB1B35716839C"));
        // The private key is only bound to a Signature for signing and nothing is signed, so this
        // confirms the stored key is usable for that algorithm.
        signature.initSign((PrivateKey) key);
    }

    @Override
    public boolean containsKeyEntry() throws KeyStoreException {
        // A set flag makes this report true even after deleteKey removed the keystore entry;
        // loadEntry then maps the base -7778 error to the invalidated error.
        return isKeyFlagged() || super.containsKeyEntry();
    }

    @Override
    public Class<? extends KeyStore.Entry> getEntryClass() {
        return KeyStore.PrivateKeyEntry.class;
    }

    @Override
    public KeyStore.Entry loadEntry() throws KeyOperationException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore.Entry entry;
        try {
            entry = super.loadEntry();
        } catch (KeyOperationException ex) {
            // Any other error code, or -7778 with the flag clear, is rethrown unchanged.
            if (ex.getErrorCode() == -7778 && isKeyFlagged()) throw createInvalidatedError();
            throw ex;
        }
        return entry;
    }

    public final void storeFlag(boolean state) {
        // apply() writes to disk asynchronously but updates the in-memory SharedPreferences at
        // once, so isKeyFlagged sees the new value immediately in this process.
        prefs.edit().putBoolean(prefKey(), state).apply();
    }

    public final Certificate createCertificate(KeyPair keyPair, Date startDate) throws ErrorCodeException {
        return createSelfSignedCertificate(keyPair, startDate);
    }

    public final KeyStore.Entry createPrivateKeyEntry(Date startDate) throws ErrorCodeException {
        KeyPair keyPair = generateKeyPair();
        Certificate certificate = createCertificate(keyPair, startDate);
        // The certificate chain holds only the single self-signed certificate.
        return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new Certificate[]{certificate});
    }

    public final KeyPair generateKeyPair() throws ErrorCodeException {
        // Each call decodes the same constants again, so every entry this class creates carries
        // the same key pair.
        PrivateKey privateKey = loadPrivateKey();
        PublicKey publicKey = loadPublicKey();
        return new KeyPair(publicKey, privateKey);
    }

    // Builds a self-signed certificate for the key pair and checks it before returning it.
    public static X509Certificate createSelfSignedCertificate(KeyPair keyPair, Date startDate) throws ErrorCodeException {
        X500NameBuilder x500NameBuilder = new X500NameBuilder(BCStyle.INSTANCE);

        // Common name, organization and organizational unit are fixed strings, so every
        // certificate carries the same distinguished name.
        x500NameBuilder.addRDN(BCStyle.CN, StringDecoder.decode("2FE0213C"));
        x500NameBuilder.addRDN(BCStyle.O, StringDecoder.unwrap(StringDecoder.unpack("2FE0213C")));
        x500NameBuilder.addRDN(BCStyle.OU, StringDecoder.unwrap(StringDecoder.unpack("2FE0213C")));

        // The span is 1009152000000 ms, which is 1009152000000 / 86400000 = 11680 days, i.e. 32
        // years of 365 days after startDate.
        Date endDate = new Date(startDate.getTime() + 1009152000000L);
        // BigInteger(128, Random) yields a non-negative value from 0 to 2^128 - 1, seeded here
        // from the current millisecond time.
        BigInteger serialNumber = new BigInteger(128, new Random(new Date().getTime()));

        // The same X500 name is used as both issuer and subject, which makes the certificate
        // self-issued.
        X509v3CertificateBuilder v3CertificateBuilder = new JcaX509v3CertificateBuilder(x500NameBuilder.build(),
                serialNumber, startDate, endDate, x500NameBuilder.build(), keyPair.getPublic());

        try {
            ContentSigner contentSigner = new JcaContentSignerBuilder(StringDecoder.unwrap(StringDecoder.unpack("32C70E6BEDF1682DA4B5F3B2B930568B0A8C327B12543C"))).build(keyPair.getPrivate());
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(v3CertificateBuilder.build(contentSigner));
            cert.checkValidity(startDate);
            // Verifying with the certificate's own public key fails unless the signing private key
            // and the embedded public key form a matching pair.
            cert.verify(cert.getPublicKey());
            return cert;
        } catch (OperatorCreationException | SignatureException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | InvalidKeyException e) {
            // Builder, signing, validity and verification failures all collapse into
            // ErrorCodeException -8884 with the cause attached.
            throw new ErrorCodeException(-8884, StringDecoder.unwrap(StringDecoder.unpack("24FD3D36AAE7482CB9B1C4C19B075D890C9C2C685B48373922D79822B9C83E9A41EC2A2BACAE592DB3BCD584D6")), e);
        }
    }
}
