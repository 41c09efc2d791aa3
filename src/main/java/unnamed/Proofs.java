package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/** Ed25519 proofs with raw keys: a 32-byte private seed and a 32-byte public key. */
public final class Proofs {
    private Proofs() {
    }

    public static byte[] publicKey(byte[] privateKey) {
        // Reads a 32-byte seed from offset 0 of privateKey.
        return new Ed25519PrivateKeyParameters(privateKey, 0).generatePublicKey().getEncoded();
    }

    public static byte[] sign(byte[] privateKey, byte[] message) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(privateKey, 0));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    /** False for a wrong signature and for a malformed key or signature. */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        // Sizes are checked first, so a wrong length gives false instead of an exception from the
        // parameter constructors.
        if (publicKey == null || publicKey.length != Ed25519PublicKeyParameters.KEY_SIZE
                || signature == null || signature.length != Ed25519PrivateKeyParameters.SIGNATURE_SIZE) {
            return false;
        }
        try {
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
            verifier.update(message, 0, message.length);
            return verifier.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The signed bytes: UTF-8 of label, signer id, audience id and counter, each followed by a NUL,
     * then extra.
     */
    public static byte[] message(String label, String signerId, String audienceId, long counter, byte[] extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The counter is written as decimal text. For example, ("key", "a", "b", 0) gives the
        // bytes of key, a, b and 0, each followed by a NUL.
        byte[] head = (label + '\0' + signerId + '\0' + audienceId + '\0' + counter + '\0')
                .getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        // extra must not be null; callers pass an empty array for none.
        out.write(extra, 0, extra.length);
        return out.toByteArray();
    }
}
