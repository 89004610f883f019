// Stand-in for gomobile's go.Seq, from the binding of the V2Ray core, which no registry serves.
package go;

public abstract class Seq {
    private static Object context;

    public static void setContext(Object context) {
        Seq.context = context;
    }
}
