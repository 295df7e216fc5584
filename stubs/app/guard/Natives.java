package app.guard;

/**
 * Stand-in for the native detection module that NativeChecks calls: it is not rebuilt here, and
 * every probe answers that nothing was found.
 */
public final class Natives {

    public static final Natives a = new Natives();

    public boolean h() {
        return false;
    }

    public boolean k() {
        return false;
    }

    public boolean l() {
        return false;
    }
}
