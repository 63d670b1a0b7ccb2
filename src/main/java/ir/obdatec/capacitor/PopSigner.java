/*
 * Keeps one P-256 signing key under a fixed alias in the Android Keystore and uses it to build
 * compact JWS-style tokens. getPublicKeyJwkJson exports the public half as a JWK. createProof
 * signs a header and a payload with the current time and a random id. Both call ensureKey first,
 * so the key is generated on first use and reused afterwards. The signature the Keystore returns
 * in DER form is converted to the fixed-width r||s layout that ES256 tokens carry.
 */
package ir.obdatec.capacitor;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.UUID;

import org.json.JSONObject;

/**
 * ES256 key pair in the Android Keystore used to sign Obdatec proof-of-possession tokens.
 */
public final class PopSigner {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "obdatec_companion_ec";
    /**
     * P-256 coordinates and signature halves are 32 bytes each, so a JWK coordinate is 32 bytes
     * and a signature is 64.
     */
    private static final int COORD_LEN = 32;

    private PopSigner() {}

    /**
     * Synchronized so that two concurrent first calls cannot both generate a key. The
     * AndroidKeyStore must be loaded with null before aliases can be queried.
     */
    public static synchronized void ensureKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return;

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                KEYSTORE
        );
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    public static String getPublicKeyJwkJson() throws Exception {
        ensureKey();
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        PublicKey pub = ks.getCertificate(ALIAS).getPublicKey();
        if (!(pub instanceof ECPublicKey)) throw new IllegalStateException("Companion key is not EC");
        ECPublicKey ec = (ECPublicKey) pub;
        ECPoint w = ec.getW();
        // toFixed is needed because BigInteger bytes can carry an extra sign byte or be shorter
        // than 32.
        String x = base64Url(toFixed(w.getAffineX(), COORD_LEN));
        String y = base64Url(toFixed(w.getAffineY(), COORD_LEN));
        JSONObject jwk = new JSONObject();
        jwk.put("kty", "EC");
        jwk.put("crv", "P-256");
        jwk.put("x", x);
        jwk.put("y", y);
        return jwk.toString();
    }

    public static String createProof() throws Exception {
        ensureKey();
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        PrivateKey priv = (PrivateKey) ks.getKey(ALIAS, null);
        if (priv == null) throw new IllegalStateException("Companion private key missing");

        JSONObject header = new JSONObject();
        header.put("alg", "ES256");
        header.put("typ", "obdatec-pop");

        JSONObject payload = new JSONObject();
        // iat is in milliseconds since the epoch.
        payload.put("iat", System.currentTimeMillis());
        // Gives a 32-character hex id for each proof.
        payload.put("jti", UUID.randomUUID().toString().replace("-", ""));

        String h = base64Url(header.toString().getBytes(StandardCharsets.UTF_8));
        String p = base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        String signingInput = h + "." + p;

        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(priv);
        sig.update(signingInput.getBytes(StandardCharsets.UTF_8));
        byte[] derSig = sig.sign();
        // Java's ECDSA signature is DER-encoded, while the token needs raw r followed by s.
        byte[] jose = derToP1363(derSig, COORD_LEN);
        return signingInput + "." + base64Url(jose);
    }

    /**
     * Example with len 32: a 33-byte array starting with a 0x00 sign byte keeps its last 32 bytes,
     * and a 31-byte array is copied after one zero byte. An array of exactly 32 bytes is returned
     * as is.
     */
    private static byte[] toFixed(BigInteger n, int len) {
        byte[] raw = n.toByteArray();
        byte[] out = new byte[len];
        if (raw.length == len) return raw;
        if (raw.length > len) {
            System.arraycopy(raw, raw.length - len, out, 0, len);
            return out;
        }
        System.arraycopy(raw, 0, out, len - raw.length, raw.length);
        return out;
    }

    /** DER ECDSA (SEQUENCE of r,s INTEGER) → JOSE IEEE P1363 (r||s fixed-width). */
    static byte[] derToP1363(byte[] der, int coordLen) {
        // Only single-byte lengths are read for r and s. The sequence length is skipped in either
        // form, for example 30 45 skips one byte and 30 81 46 skips two.
        int i = 0;
        if (der[i++] != 0x30) throw new IllegalArgumentException("Invalid DER signature");
        if ((der[i] & 0x80) != 0) {
            int n = der[i++] & 0x7f;
            i += n;
        } else {
            i++;
        }
        if (der[i++] != 0x02) throw new IllegalArgumentException("Invalid DER r");
        int rLen = der[i++] & 0xff;
        byte[] r = new byte[rLen];
        // A typical 71-byte input is 30 45 02 21 00 <32 bytes r> 02 20 <32 bytes s>, where r has a
        // leading zero.
        System.arraycopy(der, i, r, 0, rLen);
        i += rLen;
        if (der[i++] != 0x02) throw new IllegalArgumentException("Invalid DER s");
        int sLen = der[i++] & 0xff;
        byte[] s = new byte[sLen];
        System.arraycopy(der, i, s, 0, sLen);

        byte[] out = new byte[coordLen * 2];
        copyTrimmed(r, out, 0, coordLen);
        copyTrimmed(s, out, coordLen, coordLen);
        return out;
    }

    /**
     * Right-aligns src within coordLen bytes of dst. A longer src keeps its low-order bytes, and a
     * shorter one leaves the zero bytes of the fresh array in front.
     */
    private static void copyTrimmed(byte[] src, byte[] dst, int dstOff, int coordLen) {
        int start = 0;
        int len = src.length;
        if (len > coordLen) {
            start = len - coordLen;
            len = coordLen;
        }
        System.arraycopy(src, start, dst, dstOff + (coordLen - len), len);
    }

    /**
     * URL-safe alphabet with no line breaks and no '=' padding, as base64url in JWS and JWK
     * requires.
     */
    private static String base64Url(byte[] data) {
        return Base64.encodeToString(
                data,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
        );
    }
}
