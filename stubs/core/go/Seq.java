/*
 * Stand-in for go.Seq, the gomobile runtime of the Xray core binding (no registry serves it). It
 * only keeps the application context that the real runtime hands to Go code.
 */
package go;

import android.content.Context;

public final class Seq {
    private static volatile Context context;

    private Seq() {}

    public static void setContext(Context value) {
        context = value;
    }
}
