/*
 * Stand-in for go.Seq, the gomobile runtime of the Xray core binding (no registry serves it). The
 * real runtime hands the application context to Go code; the Java stand-in core needs none.
 */
package go;

import android.content.Context;

public final class Seq {
    private Seq() {}

    public static void setContext(Context value) {
    }
}
