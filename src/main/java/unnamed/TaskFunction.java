/*
 * Puts two two-argument behaviours behind one function and chooses between them by kind. Kind 0
 * posts a request and its bytes to the captured activity's UI thread, and any other kind searches
 * a character sequence for the captured characters.
 */
package unnamed;

import dalvanor.halleluja.design.MainActivity;

import kotlin.Unit;
import kotlin.text.StringsKt;

public final class TaskFunction implements SuspendFunction {
    public final byte kind;
    public final Object target;

    public TaskFunction(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        byte b = this.kind;
        Object captured = this.target;
        switch (b) {
            case 0:
                Request request = (Request) first;
                byte[] data = (byte[]) second;
                MainActivity mainActivity = (MainActivity) captured;
                request.getClass();
                data.getClass();
                mainActivity.runOnUiThread(new PostTask(mainActivity, request, data, (byte) 2));
                return Unit.INSTANCE;
            default:
                char[] chars = (char[]) captured;
                CharSequence charSequence = (CharSequence) first;
                int intValue = ((Integer) second).intValue();
                charSequence.getClass();
                // The search starts at the given index and is case-sensitive; for example, chars
                // {',', ';'} in "a;b" from 0 gives 1.
                int index = StringsKt.indexOfAny(charSequence, chars, intValue, false);
                // A miss returns null instead of a pair, so callers must handle both results.
                if (index < 0) {
                    return null;
                }
                return new Response(Integer.valueOf(index), 1);
        }
    }
}
