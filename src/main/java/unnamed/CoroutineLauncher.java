package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relay helpers: the sealed box (AES-256-GCM, random 12-byte nonce, the info string as associated
 * data, laid out nonce || ciphertext || tag), typed frames, and starting jobs on a scope.
 */
public final class CoroutineLauncher {
    private static final int NONCE = 12;
    private static final int TAG_BITS = 128;

    private CoroutineLauncher() {
    }

    public static byte[] seal(byte[] key, String info, byte[] plain) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] nonce = new byte[NONCE];
        // A fresh random nonce for every box; a nonce must never repeat under one GCM key.
        RelayClient.random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // AES-256 needs a 32-byte key; other lengths give another AES size or fail.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        // The info is authenticated but not sent; open must be given the same info or it fails.
        cipher.updateAAD(info.getBytes(StandardCharsets.UTF_8));
        byte[] body = cipher.doFinal(plain);
        // Layout: 12-byte nonce, then ciphertext with the 16-byte tag appended. A 10-byte plain
        // gives 38 bytes.
        byte[] out = new byte[NONCE + body.length];
        System.arraycopy(nonce, 0, out, 0, NONCE);
        System.arraycopy(body, 0, out, NONCE, body.length);
        return out;
    }

    /** The plain bytes, or null when the box is short, forged, or sealed under another key or info. */
    public static byte[] open(byte[] key, String info, byte[] sealed) {
        // 28 bytes, nonce plus tag, is the smallest box: one sealed from empty plain bytes.
        if (key == null || sealed == null || sealed.length < NONCE + TAG_BITS / 8) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, sealed, 0, NONCE));
            cipher.updateAAD(info.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(sealed, NONCE, sealed.length - NONCE);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** Standard Base64; text that is not Base64 gives no bytes, so nothing opens from it. */
    public static byte[] decodeBase64(String text) {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            // An empty array is shorter than any box, so open returns null for it.
            return new byte[0];
        }
    }

    /** A relay frame: a copy of payload with "type" set. */
    public static JSONObject wrap(String type, JSONObject payload) throws JSONException {
        JSONObject frame = new JSONObject();
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String name = keys.next();
            // Values are shared with payload, not deep-copied.
            frame.put(name, payload.get(name));
        }
        // type is put last, so a "type" already in payload is overwritten.
        return frame.put("type", type);
    }

    /**
     * Starts block (a two-argument suspend function taking the scope) on scope. Bit 1 of mask, or
     * a null context, means no extra context; the job starts at once.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Job launch(kotlinx.coroutines.CoroutineScope scope, CoroutineContext context, Function2 block, int mask) {
        // Example: mask 1 drops the given context even when it is not null.
        CoroutineContext extra = (mask & 1) != 0 || context == null ? EmptyCoroutineContext.INSTANCE : context;
        // DEFAULT schedules the job at once on the scope's dispatcher.
        return BuildersKt.launch(scope, extra, CoroutineStart.DEFAULT, block);
    }
}
