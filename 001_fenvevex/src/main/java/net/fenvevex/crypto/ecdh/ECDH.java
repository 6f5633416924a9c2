/*
 * Elliptic-curve Diffie-Hellman through Bouncy Castle: the key pair kept as public.key and
 * private.key in a folder, the public key carried as Base64, and the shared session key.
 */
package net.fenvevex.crypto.ecdh;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Static helpers with no shared state: createKeys makes a pair, saveKeyPair and loadKeyPair keep
 * it on disk, genPublicKeyB64 and convertB64toPub carry the public half as text, and genSessionKey
 * combines one's own pair with the peer's public key.
 */
public class ECDH {

    static {
        // The provider is added only when absent, so loading the class twice adds no second
        // instance; the getInstance calls below look the provider up by name and would fail if it
        // were not registered.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static KeyPair createKeys() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDH", BouncyCastleProvider.PROVIDER_NAME);
        // Both ends must use the same named curve, or doPhase in genSessionKey rejects the peer's
        // key.
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        return kpg.generateKeyPair();
    }

    public static void saveKeyPair(String path, KeyPair pair) throws IOException {
        // getEncoded gives X.509 form for the public key and PKCS#8 form for the private key, the
        // two specs loadKeyPair decodes; the folder must already exist, and existing files are
        // overwritten.
        Files.write(Paths.get(path, "public.key"), pair.getPublic().getEncoded());
        Files.write(Paths.get(path, "private.key"), pair.getPrivate().getEncoded());
    }

    public static KeyPair loadKeyPair(String path, String algorithm)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The algorithm name must match the stored keys, as "ECDH" does for keys from createKeys.
        KeyFactory kf = KeyFactory.getInstance(algorithm, new BouncyCastleProvider());
        byte[] pub = Files.readAllBytes(Paths.get(path, "public.key"));
        byte[] priv = Files.readAllBytes(Paths.get(path, "private.key"));
        return new KeyPair(kf.generatePublic(new X509EncodedKeySpec(pub)),
                kf.generatePrivate(new PKCS8EncodedKeySpec(priv)));
    }

    public static String genPublicKeyB64(KeyPair pair) throws IOException {
        // Same X.509 bytes as public.key, so convertB64toPub on this text rebuilds an equal key.
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    public static PublicKey convertB64toPub(String b64) throws GeneralSecurityException {
        KeyFactory kf = KeyFactory.getInstance("ECDH", BouncyCastleProvider.PROVIDER_NAME);
        return kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    /**
     * One phase with lastPhase true finishes a two-party agreement; each side using its own
     * private key and the other's public key gets the same 32 bytes on the secp256r1 curve.
     */
    public static byte[] genSessionKey(KeyPair mine, PublicKey his) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH", BouncyCastleProvider.PROVIDER_NAME);
        ka.init(mine.getPrivate());
        ka.doPhase(his, true);
        return ka.generateSecret();
    }
}
