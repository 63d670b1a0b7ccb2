/*
 * Checks the credential store behind the bridge and the proof-of-possession signer. The first test
 * sets, partly clears and then fully clears credentials through the bridge and reads them back
 * through CompanionCredentials. It also scans the raw preferences file to see that the secrets are
 * not kept as plain text. The second test rebuilds the P-256 public key from the JWK given to the
 * page and verifies a PopSigner proof with it. The third test feeds hand-built DER signatures to
 * derToP1363.
 */
package ir.obdatec.capacitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

public class CredentialsTest extends AppTest {

    @Test
    public void pageCredentialsAreKeptEncrypted() throws Exception {
        launch();
        Context context = activity.getApplicationContext();
        // Before anything is set, the API and socket URLs read back as their built-in defaults.
        assertEquals("https://service.sample.example/api", CompanionCredentials.getApiUrl(context));
        assertEquals("https://service.sample.example", CompanionCredentials.getSocketUrl(context));
        assertFalse(CompanionCredentials.hasToken(context));

        call("setCompanionToken", "secret-token", "http://127.0.0.1:9/api", "http://127.0.0.1:9", "u1");
        assertEquals("secret-token", CompanionCredentials.getToken(context));
        assertEquals("http://127.0.0.1:9/api", CompanionCredentials.getApiUrl(context));
        assertEquals("http://127.0.0.1:9", CompanionCredentials.getSocketUrl(context));
        assertEquals("u1", CompanionCredentials.getUserId(context));
        // The whole preferences map is turned into one string, so a plain token or host in any key
        // or value would show up.
        String stored = context.getSharedPreferences("obdatec_companion_creds", Context.MODE_PRIVATE)
                .getAll().toString();
        assertFalse(stored.contains("secret-token"));
        assertFalse(stored.contains("127.0.0.1"));

        // An empty token with empty or null URLs removes the token but keeps the URLs stored
        // before, as the next asserts show.
        call("setCompanionToken", "", "", null, "u1");
        assertFalse(CompanionCredentials.hasToken(context));
        assertEquals("http://127.0.0.1:9/api", CompanionCredentials.getApiUrl(context));
        assertEquals("http://127.0.0.1:9", CompanionCredentials.getSocketUrl(context));

        // Clearing removes the token and the user id, and the API URL returns to its default.
        call("clearCompanionToken");
        assertNull(CompanionCredentials.getToken(context));
        assertNull(CompanionCredentials.getUserId(context));
        assertEquals("https://service.sample.example/api", CompanionCredentials.getApiUrl(context));
    }

    @Test
    public void proofsVerifyAgainstTheStablePublicKey() throws Exception {
        launch();
        String jwkJson = (String) call("getCompanionPublicKeyJwk");
        // Two calls return the same JWK, so the key pair stays the same from one call to the next.
        assertEquals(jwkJson, call("getCompanionPublicKeyJwk"));
        JSONObject jwk = new JSONObject(jwkJson);
        assertEquals("EC", jwk.getString("kty"));
        assertEquals("P-256", jwk.getString("crv"));
        byte[] x = Base64.getUrlDecoder().decode(jwk.getString("x"));
        byte[] y = Base64.getUrlDecoder().decode(jwk.getString("y"));
        // P-256 coordinates are 32 bytes each.
        assertEquals(32, x.length);
        assertEquals(32, y.length);

        long before = System.currentTimeMillis();
        // The proof is in JWS compact form, header.payload.signature, with each part
        // base64url-encoded.
        String[] proof = PopSigner.createProof().split("\\.");
        assertEquals(3, proof.length);
        JSONObject header = new JSONObject(decode(proof[0]));
        assertEquals("ES256", header.getString("alg"));
        assertEquals("obdatec-pop", header.getString("typ"));
        JSONObject payload = new JSONObject(decode(proof[1]));
        long iat = payload.getLong("iat");
        // iat is in milliseconds, and it must fall between the test's two clock reads.
        assertTrue(iat >= before && iat <= System.currentTimeMillis());
        // 32 lowercase hex characters, which is 16 bytes.
        assertTrue(payload.getString("jti").matches("[0-9a-f]{32}"));

        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        // new BigInteger(1, ...) reads each coordinate as unsigned big-endian, so a first byte of
        // 0x80 or more does not make it negative.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, x), new BigInteger(1, y)),
                params.getParameterSpec(ECParameterSpec.class)));
        byte[] signature = Base64.getUrlDecoder().decode(proof[2]);
        assertTrue(verify(key, proof[0] + "." + proof[1], signature));
        // Raising iat by one in the payload must break verification, which shows that the
        // signature covers the payload.
        String tampered = Base64.getUrlEncoder().withoutPadding().encodeToString(
                payload.put("iat", iat + 1).toString().getBytes(StandardCharsets.UTF_8));
        assertFalse(verify(key, proof[0] + "." + tampered, signature));
    }

    @Test
    public void derSignaturesBecomeFixedWidthRAndS() {
        // r has 33 bytes with a leading zero, which DER adds to keep a high-bit integer positive;
        // s has only 31 bytes. The fixed-width form drops r's zero byte and left-pads s with one
        // zero, so expected holds r[1..32] in bytes 0..31, a zero at byte 32 and s in bytes
        // 33..63.
        byte[] r = new byte[33];
        r[1] = (byte) 0x80;
        r[32] = 1;
        byte[] s = new byte[31];
        Arrays.fill(s, (byte) 7);
        byte[] expected = new byte[64];
        System.arraycopy(r, 1, expected, 0, 32);
        System.arraycopy(s, 0, expected, 33, 31);
        // 68 is the SEQUENCE content length, 2+33+2+31. The second call writes the same length in
        // long form (0x81, 68), which must give the same result.
        assertArrayEquals(expected, PopSigner.derToP1363(der(new byte[] {0x30, 68}, r, s), 32));
        assertArrayEquals(expected, PopSigner.derToP1363(der(new byte[] {0x30, (byte) 0x81, 68}, r, s), 32));
    }

    private static byte[] der(byte[] head, byte[] r, byte[] s) {
        byte[] out = new byte[head.length + 4 + r.length + s.length];
        System.arraycopy(head, 0, out, 0, head.length);
        int i = head.length;
        out[i++] = 0x02;
        out[i++] = (byte) r.length;
        System.arraycopy(r, 0, out, i, r.length);
        i += r.length;
        out[i++] = 0x02;
        out[i++] = (byte) s.length;
        System.arraycopy(s, 0, out, i, s.length);
        return out;
    }

    private static String decode(String part) {
        return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
    }

    private static boolean verify(PublicKey key, String signingInput, byte[] p1363) throws Exception {
        // This algorithm takes the signature as raw r||s rather than DER, the form PopSigner
        // produces.
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(signingInput.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(p1363);
    }
}
