package app.guard;

/**
 * <p>NativeChecks class delegates detection methods to the native security module.</p>
 */
public final class NativeChecks {

    public static final NativeChecks INSTANCE = new NativeChecks();

    /**
     * Each call delegates directly to Natives.a, and its result is not cached.
     */
    public static final boolean isNativeCheckOne() {
        return Natives.a.h();
    }

    public static final boolean isNativeCheckTwo() {
        return Natives.a.k();
    }

    public static final boolean isNativeCheckThree() {
        return Natives.a.l();
    }
}
