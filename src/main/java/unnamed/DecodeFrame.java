/*
 * Keeps the locals of a suspended exchange that belongs to a pairing state; resume stores the
 * delivered result and re-enters that exchange with this frame.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONException;

public final class DecodeFrame extends ContinuationFrame {
    public RelayClient client;
    public String keyword;
    public String token;
    public Cursor cursor;
    public int index;
    public Object result;
    public int bits;
    public final PairingState owner;

    public DecodeFrame(final PairingState owner, final ContinuationFrame continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object resume(final Object result) throws IOException, JSONException {
        this.result = result;
        // Sets only the sign bit of bits and keeps the lower bits, before exchange reads this
        // frame.
        this.bits |= Integer.MIN_VALUE;
        return owner.exchange(null, null, null, this);
    }
}
