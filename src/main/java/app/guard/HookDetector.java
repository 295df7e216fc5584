/*
 * Gathers several environment and process probes into one ProbeResult, which runChecks hands to
 * applyStatus. evaluateEnvironment builds the environment verdict from the installed-package scan,
 * the three native checks and the external dex load. It builds the process verdict from the
 * stack-trace probe, the dex native-method scan and the memory-map scan. Each probe returns the
 * DETECTED or the NOT_DETECTED array itself, and the callers compare those by reference. A probe
 * that returned an equal copy would therefore not be matched. Findings go to record, through
 * logDetection and logException, under the key constants below.
 */
package app.guard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class HookDetector extends BaseStatusReporter {

    public static final String logKey = StringDecoder.decode("02E72A3AB3944B25B3B6F59399165D");
    public static final String processMapsKey = StringDecoder.xorDecode(StringDecoder.hexToBytes("05EA3B3CBBB36C2CB1AFC485B717529B399B26451A4921192B9B8F2EBAEF35B304E2202BA1"));
    public static final String dexScanKey = StringDecoder.xorDecode(StringDecoder.hexToBytes("02E72A3AB3895E30B9ABC4AC9D0150871C86"));
    public static final String environmentKey = StringDecoder.xorDecode(StringDecoder.hexToBytes("02E72A3AB3814D25BDB8D68E8A1E4B"));
    public static final String stackFrameKey = StringDecoder.xorDecode(StringDecoder.hexToBytes("08FC1729B7B45A2086B8D392911A56A90E942B631A593E30"));
    public static final String dexPath = StringDecoder.xorDecode(StringDecoder.hexToBytes("4EFC362AACA2526BB6AFC08C9D02579A13DA1A7F144837310688822FB9C3759400FD"));
    public static final String fileReadKey = StringDecoder.xorDecode(StringDecoder.hexToBytes("02E3202ABD944B36B5BCCC"));
    public static final String nativeScanKey = StringDecoder.xorDecode(StringDecoder.hexToBytes("14E12238ABAC6C30A2B4CF86"));
    public static final String TAG = HookDetector.class.getSimpleName();
    /**
     * Key for decryptBytes: input byte i is combined with key byte i % 32, so the array length
     * sets the cycle.
     */
    public static final byte[] XOR_KEY = new byte[32];
    /**
     * DETECTED and NOT_DETECTED are the only status values the probes return, and callers test
     * them by identity. Their lengths, 4 and 5, also feed the arithmetic in shouldSkipScan and
     * probeStackTraces.
     */
    public static final byte[] DETECTED = {-125, 123, -101, 11};
    public static final byte[] NOT_DETECTED = {-79, 72, -126, 29, -32};
    /**
     * Encoded names, turned into strings by decryptToString at each use. packageNameA and
     * packageNameB are matched against installed package names, and packageNameB is also searched
     * for in memory-map entries.
     */
    public static final byte[] packageNameA = {-77, 108, -64, 60, -22, 113, 4, -126, -94, 4, 87, -58, 19, -56, -14, -24, 15, -108, -31, -19, -93, -63, -92, 29, -54, -71, -54, 41, -31, 119, 34, -48};
    public static final byte[] packageNameB = {-76, 102, -125, 96, -10, 114, 7, -34, -86, 1, 29, -57, 9, -61, -27, -78, 5, -123, -6, -5};
    public static final byte[] classNameA = {-76, 102, -125, 96, -28, 125, 22, -34, -84, 3, 87, -102, 21, -49, -30, -93, 5, -118, -17, -14, -24, -54, -7, 90, -2, -77, -39, 39, -7, 126, 14, -52, -66, 125};
    public static final byte[] classNameB = {-76, 102, -125, 96, -10, 114, 7, -34, -86, 1, 29, -57, 9, -61, -27, -78, 5, -123, -6, -5, -24, -24, -39, 80, -106};
    public static final byte[] methodNameB = {-66, 103, -104, 33, -18, 118, 22};
    public static final byte[] classNameC = {-77, 108, -64, 60, -22, 113, 4, -126, -94, 4, 87, -58, 19, -56, -14, -24, 15, -108, -31, -19, -93, -63, -92, 44, -44, -91, -51, 45, -23, 89, 53, -53, -77, 110, -117};
    public static final byte[] targetMethodName = {-70, 104, -121, 32};
    public static final byte[] hookMethodName = {-65, 104, -128, 42, -23, 118, 58, -61, -84, 1, 86, -48, 49, -60, -30, -82, 24, -128};
    /**
     * Decoded and searched for as a substring of each memory-map entry in scanMapsForHooks.
     */
    public static final byte[] identifierMarker = {-103, 30, -118, 98, -108, 34, 104, -6, -125, 7, 107, -5, 86, -11, -101, -86};
    /**
     * markerD to markerO, twelve arrays, decode to the method names that scanClassesForNatives
     * skips when it looks for native methods.
     */
    public static final byte[] markerD = {-74};
    public static final byte[] markerE = {-75};
    public static final byte[] markerF = {-76};
    public static final byte[] markerG = {-77};
    public static final byte[] markerH = {-78};
    public static final byte[] markerI = {-79};
    public static final byte[] markerJ = {-80};
    public static final byte[] markerK = {-65};
    public static final byte[] markerL = {-66};
    public static final byte[] markerM = {-67};
    public static final byte[] markerN = {-89, 107, -123, 42, -29, 33};
    public static final byte[] markerO = {-83};

    public HookDetector(ReportDispatcher reporter, BitFlagStore reportManager, ReportSink logger) {
        super(reporter, reportManager, logger);
    }

    /**
     * Reports this check as disabled; execute and runChecks do not consult it, so calling them
     * still runs every probe.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void execute(Context context) {
        runChecks(context);
    }

    /**
     * Walks every installed application and compares its package name with the two decoded names.
     * A match on either logs under environmentKey with its own message and leads to DETECTED; with
     * no match the result stays NOT_DETECTED.
     */
    public final byte[] scanInstalledPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        byte[] status = NOT_DETECTED;
        boolean shouldContinue = true;
        // The two decoded names are read by index in the equality tests below, and the whole list
        // is used by the contains test of the loop.
        List<String> blockedPackages = new ArrayList<>(2);
        blockedPackages.add(decryptToString(packageNameA));
        blockedPackages.add(decryptToString(packageNameB));


        for (ApplicationInfo installedPackage : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (installedPackage.packageName.equals(blockedPackages.get(0))) {

                logDetection(environmentKey, StringDecoder.xorDecode(StringDecoder.hexToBytes("39FF202ABDA31F22BFA8CF85D81A56C80C9D272F084221212197")));

                shouldContinue = false;
            }
            if (installedPackage.packageName.equals(blockedPackages.get(1))) {
                logDetection(environmentKey, StringDecoder.xorDecode(StringDecoder.hexToBytes("32FA2D2AACB55E30B5FDC78E8D1B5CC8179B627B135E72263D899F2EB3")));
                shouldContinue = false;
            }
            // Spins until the random draw or the flag lets it mark the package as detected
            while (blockedPackages.contains(installedPackage.packageName)) {
                // The loop is only entered after one of the equality tests above has set
                // shouldContinue to false, so the branch hangs on shouldSkipScan. nextInt(5)
                // yields 0 to 4 and the loop repeats only on 0. Once the branch is taken, status
                // becomes DETECTED and shouldContinue flips back to true.
                if (shouldSkipScan(shouldContinue) || shouldContinue) {
                    status = DETECTED;
                    shouldContinue = !shouldContinue;
                    break;
                }
            }
        }
        return status;
    }

    /**
     * True only when allowScan is false and nextInt(NOT_DETECTED.length) is non-zero; with a
     * length of 5 that is four draws in five.
     */
    public final boolean shouldSkipScan(boolean allowScan) {
        return new Random().nextInt(NOT_DETECTED.length) > 0 && !allowScan;
    }

    /**
     * Runs only if a file exists at dexPath. It loads that file with a DexClassLoader that writes
     * optimized output into a private app directory and uses the system class loader as parent. It
     * then looks up classNameC and a declared method with no parameters and invokes it with a null
     * receiver. A non-null return is logged with its toString and gives DETECTED. Any Exception,
     * such as a missing class or method, is logged under stackFrameKey and leaves NOT_DETECTED.
     */
    public final byte[] loadDexHook(Context context) {
        byte[] status = NOT_DETECTED;

        try {
            File evilDex = new File(dexPath);
            if (evilDex.exists()) {
                File outputDir = context.getDir(StringDecoder.decode("05EA37"), Context.MODE_PRIVATE);
                DexClassLoader classLoader = new DexClassLoader(evilDex.getPath(), outputDir.getPath(), null, ClassLoader.getSystemClassLoader());
                Class<?> loadedClass = classLoader.loadClass(decryptToString(classNameC));
                Method targetMethod = loadedClass.getDeclaredMethod(StringDecoder.decode("06EA3B01A8A84C21B48BC4938B1C5786"));
                // Lifts the access check so that a non-public method can be invoked.
                if (!targetMethod.isAccessible()) {
                    targetMethod.setAccessible(true);
                }
                if (targetMethod.invoke(null) != null) {
                    logDetection(stackFrameKey, StringDecoder.decode("27E03A37BCE76734BFAEC485D8035D9A0B9C2D615B") + targetMethod.invoke(null).toString());
                    status = DETECTED;
                }
            }
        } catch (Exception stackTraceException) {
            logException(stackFrameKey, stackTraceException);
        }
        return status;
    }

    /**
     * Loads each class whose name has the decoded prefix and reports every declared native method
     * whose name is not in the ignore list. Each hit logs the canonical class name and the method
     * name and sets DETECTED.
     */
    public final byte[] scanClassesForNatives(Set<String> classNames) {
        byte[] status = NOT_DETECTED;
        final List<String> ignoredMethods = Arrays.asList(decryptToString(markerD), decryptToString(markerN), decryptToString(markerF), decryptToString(markerE), decryptToString(markerH), decryptToString(markerG), decryptToString(markerI), decryptToString(markerJ), decryptToString(markerK), decryptToString(markerL), decryptToString(markerM), decryptToString(markerO));

        for (String className : classNames) {
            // Class.forName with one argument also runs the static initializers of each class it
            // loads.
            if (className.startsWith(StringDecoder.decode("02E02277B9AF5A25B4B4D5849B5B4C891486276C244837363188823FA7"))) {
                try {
                    Class<?> clazz = Class.forName(className);
                    for (Method method : clazz.getDeclaredMethods()) {
                        if (!ignoredMethods.contains(method.getName()) && Modifier.isNative(method.getModifiers())) {
                            logDetection(dexScanKey, StringDecoder.xorDecode(StringDecoder.hexToBytes("2FEE3B30AEA21F22A5B3C295911A56C81E9A37611F0172")) + clazz.getCanonicalName() + StringDecoder.xorDecode(StringDecoder.hexToBytes("4CB1")) + method.getName());
                            status = DETECTED;
                        }
                    }
                } catch (ClassNotFoundException | NoClassDefFoundError exception) {
                    // A class that cannot be found or linked is recorded with its message and
                    // skipped, so a single failure does not stop the scan.
                    record(dexScanKey, exception.getMessage());
                }
            }
        }
        return status;
    }

    public final byte[] probeStackTraces() {
        byte[] status = NOT_DETECTED;
        // With DETECTED of length 4 and NOT_DETECTED of length 5, each index works out to 4 + 1 -
        // 5 * 4 = -15. The read throws ArrayIndexOutOfBoundsException and control reaches the
        // catch block with a fresh stack trace of the current call chain.
        try {
            // The index is always out of bounds, so the stack trace of the exception is inspected
            status = new byte[]{status[DETECTED.length + 1 - status.length * DETECTED.length], status[DETECTED.length + 1 - status.length * DETECTED.length], status[DETECTED.length + 1 - status.length * DETECTED.length]};
        } catch (Exception stackTraceException) {
            // level counts the frames whose class equals classNameA. suppressAtDepth reacts only
            // when the count reaches exactly 2, so the second such frame marks the result.
            int level = 0;
            for (StackTraceElement stackTraceElement : stackTraceException.getStackTrace()) {
                if (stackTraceElement.getClassName().equals(decryptToString(classNameA))) {
                    level++;
                    status = suppressAtDepth(status, level);
                }
                // Every frame is also tested against three class and method pairs. Each helper
                // returns either the status it was given or DETECTED, so once set, DETECTED is
                // never cleared.
                status = suppressFrame(status, stackTraceElement);
                status = suppressTargetClassFrame(status, stackTraceElement);
                status = suppressHookFrame(status, stackTraceElement);
            }
        }
        return status;
    }

    /**
     * Sets DETECTED only when interceptionCount is exactly 2; counts of 1 or 3 return the status
     * unchanged.
     */
    public final byte[] suppressAtDepth(byte[] status, int interceptionCount) {
        if (interceptionCount == 2) {
            logDetection(logKey, StringDecoder.xorDecode(StringDecoder.hexToBytes("32FA2D2AACB55E30B5FDC892D8145B9C118327")));
            status = DETECTED;
        }
        return status;
    }

    public final byte[] suppressFrame(byte[] status, StackTraceElement stackTraceElement) {
        // Both the class name and the method name must match exactly; a match on the class alone
        // is ignored.
        if (stackTraceElement.getClassName().equals(decryptToString(classNameB)) && stackTraceElement.getMethodName().equals(decryptToString(methodNameB))) {

            logDetection(logKey, StringDecoder.xorDecode(StringDecoder.hexToBytes("09E02032BDA31F31A3B4CF86D8264D8A0B81306E0F5E")));

            status = DETECTED;
        }
        return status;
    }

    public final byte[] suppressTargetClassFrame(byte[] status, StackTraceElement stackTraceElement) {
        // Matches classNameC, the class that loadDexHook loads, together with targetMethodName.
        if (stackTraceElement.getClassName().equals(decryptToString(classNameC)) && stackTraceElement.getMethodName().equals(decryptToString(targetMethodName))) {
            logDetection(logKey, StringDecoder.xorDecode(StringDecoder.hexToBytes("39FF202ABDA31F2DA3FDC0828C1C4E8D")));
            status = DETECTED;
        }

        return status;
    }

    public final byte[] suppressHookFrame(byte[] status, StackTraceElement stackTraceElement) {
        // Same class as suppressTargetClassFrame, but paired with hookMethodName, so a trace can
        // trigger both helpers.
        if (stackTraceElement.getClassName().equals(decryptToString(classNameC)) && stackTraceElement.getMethodName().equals(decryptToString(hookMethodName))) {
            logDetection(logKey, StringDecoder.xorDecode(StringDecoder.hexToBytes("09E02032BDA31F31A3B4CF86D82D48870B9026")));
            status = DETECTED;
        }
        return status;
    }

    /**
     * Reads a per-process file whose path is built around the current pid and keeps the last field
     * of each line that ends in one of two suffixes. It passes the distinct values to
     * scanMapsForHooks. Any exception is logged under processMapsKey and gives NOT_DETECTED. The
     * finally block closes the reader on every path, including the early return.
     */
    public final byte[] readProcessEntries() {
        BufferedReader processReader = null;
        try {
            processReader = new BufferedReader(new FileReader(StringDecoder.decode("4EFF3D36BBE8") + android.os.Process.myPid() + StringDecoder.decode("4EE22E29AB")));
            Set<String> mapEntries = new HashSet<>();
            String line;

            while ((line = processReader.readLine()) != null) {
                if (line.endsWith(StringDecoder.decode("4FFC20")) || line.endsWith(StringDecoder.decode("4FE52E2B"))) {
                    // lastIndexOf finds the final space. For "a b c" it is 3, so substring(4)
                    // keeps "c". A line without a space gives -1 + 1 = 0 and keeps the whole line.
                    mapEntries.add(line.substring(line.lastIndexOf(' ') + 1));
                }
            }
            return scanMapsForHooks(mapEntries);
        } catch (Exception processException) {
            logException(processMapsKey, processException);
        } finally {
            closeQuietly(processReader);
        }
        return NOT_DETECTED;
    }

    /**
     * Each entry is tested for both substrings independently, so one entry can log twice. Each hit
     * logs the full entry text.
     */
    public final byte[] scanMapsForHooks(Set<String> mapEntries) {
        byte[] detected = NOT_DETECTED;
        String targetFramework = decryptToString(packageNameB);
        String targetIdentifier = decryptToString(identifierMarker);

        for (String entry : mapEntries) {
            if (targetFramework != null && entry.contains(targetFramework)) {
                logDetection(processMapsKey, StringDecoder.xorDecode(StringDecoder.hexToBytes("32FA2D2AACB55E30B5FDD28999075D8C589A20651E58267522959E25BA9C7B")) + entry);
                detected = DETECTED;
            }
            if (targetIdentifier != null && entry.contains(targetIdentifier)) {
                logDetection(processMapsKey, StringDecoder.xorDecode(StringDecoder.hexToBytes("39FF202ABDA31F0E918F81")) + entry);
                detected = DETECTED;
            }
        }
        return detected;
    }

    public final String decryptToString(byte[] encryptedBytes) {
        byte[] decodedName = decryptBytes(encryptedBytes);
        return new String(decodedName, StandardCharsets.UTF_8);
    }

    /**
     * Output has the input's length. Key bytes repeat every 32 bytes, so in the 34-byte
     * classNameA, byte 33 uses key byte 33 % 32 = 1.
     */
    public final byte[] decryptBytes(byte[] encryptedBytes) {
        byte[] decodedBytes = new byte[encryptedBytes.length];
        int index = 0;
        while (index < encryptedBytes.length) {
            decodedBytes[index] = (byte) (encryptedBytes[index] ^ XOR_KEY[index % XOR_KEY.length]);
            index++;
        }
        return decodedBytes;
    }

    /**
     * Returns NOT_DETECTED at once on API level 26 (Android O) and above. Otherwise it finds the
     * installed application whose processName equals this app's package name, then scans its dex
     * class names, and it stops at the first match. If no application matches, the result stays
     * NOT_DETECTED.
     */
    public final byte[] findProcessDex(Context context) {
        byte[] result = NOT_DETECTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return result;
        }
        for (ApplicationInfo processInfo : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (processInfo.processName.equals(context.getPackageName())) {
                result = scanClassesForNatives(collectDexEntries(processInfo));
                break;
            }
        }
        return result;
    }

    /**
     * Opens the APK at sourceDir as a DexFile and adds every class name it lists to a set. An
     * IOException from opening or closing is logged, and the set is returned as filled so far,
     * which is empty when the open fails.
     */
    public final Set<String> collectDexEntries(ApplicationInfo appInfo) {
        Set<String> classNames = new HashSet<>();
        try {
            DexFile dexFile = new DexFile(appInfo.sourceDir);
            Enumeration<String> dexEntries = dexFile.entries();
            while (dexEntries.hasMoreElements()) {
                classNames.add(dexEntries.nextElement());
            }
            dexFile.close();
        } catch (IOException ioException) {
            logException(dexScanKey, ioException);
        }
        return classNames;
    }

    /**
     * A null resource is ignored. A failure in close is logged under fileReadKey and not rethrown,
     * so the finally block in readProcessEntries cannot replace that method's return value.
     */
    public final void closeQuietly(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException ioException) {
                logException(fileReadKey, ioException);
            }
        }
    }

    /**
     * Falls back to the exception's simple class name, so a null message never reaches record.
     */
    public final void logException(String message, Exception exception) {
        String errorMessage = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();

        record(message, errorMessage);
    }

    public final void logDetection(String message, String detail) {
        record(message, detail);
    }

    /**
     * Passes on the answer of a NativeChecks method. When that answer is true, it records a fixed
     * message under its own key. checkFlaggedFileC and checkFlaggedFileA follow the same pattern
     * with their own native method and key.
     */
    public final boolean checkFlaggedFileB() {
        if (NativeChecks.isNativeCheckTwo()) {
            record(StringDecoder.decode("08FC092BB1A35E14A2B2C2848B06718628872D6C"), StringDecoder.xorDecode(StringDecoder.hexToBytes("15FD3A3C")));
            return true;
        }
        return false;
    }

    public final boolean checkFlaggedFileC() {
        if (NativeChecks.isNativeCheckThree()) {
            record(StringDecoder.decode("08FC092BB1A35E17B5AFD7848A39519B0C902C66155C"), StringDecoder.xorDecode(StringDecoder.hexToBytes("15FD3A3C")));
            return true;
        }
        return false;
    }

    public final boolean checkFlaggedFileA() {
        if (NativeChecks.isNativeCheckOne()) {
            record(StringDecoder.decode("00FD2A1FAAAE5B259CB4C3939907518D0BB1277B1E58263020"), StringDecoder.xorDecode(StringDecoder.hexToBytes("15FD3A3C")));
            return true;
        }
        return false;
    }

    /**
     * The non-short-circuit | and |= make every probe run and log even after an earlier one has
     * found something. The ProbeResult receives negated verdicts: its first argument is true when
     * no environment probe hit, its second is true when neither the process probes nor the maps
     * probe hit, and its third is always true.
     */
    private ProbeResult evaluateEnvironment(Context context) {
        // Identity test: any return other than the NOT_DETECTED instance counts as a hit.
        boolean env = (NOT_DETECTED != scanInstalledPackages(context)) |
                checkFlaggedFileB() |
                checkFlaggedFileC() |
                checkFlaggedFileA();

        env |= loadDexHook(context) == DETECTED;
        boolean process = probeStackTraces() == DETECTED;
        process |= findProcessDex(context) == DETECTED;
        boolean maps = readProcessEntries() == DETECTED;

        return new ProbeResult(!env, !(process | maps), true);
    }

    /**
     * Defers the probes through the inherited check and passes its outcome to the superclass's
     * applyStatus.
     */
    public void runChecks(Context context) {
        super.applyStatus(check(() -> evaluateEnvironment(context)));
    }
}
