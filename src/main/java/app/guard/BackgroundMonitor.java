package app.guard;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Класс BackgroundMonitor запускает набор проверок
 * при создании и регулярно по расписанию. Результаты отправляются через диспетчер отчетов.
 */
public final class BackgroundMonitor {

    static {
        // Both native libraries load once, when the class initialises. If either is missing,
        // UnsatisfiedLinkError is thrown before any instance exists.
        System.loadLibrary(StringDecoder.decode("11E02338AAB44C28"));
        System.loadLibrary(StringDecoder.xorDecode(StringDecoder.hexToBytes("12EA2C2CAAAE4B3D")));
    }

    /**
     * Static: a second monitor replaces this reference, while the earlier schedule keeps running.
     */
    public static ScheduledFuture<?> monitorTask;

    public final ReportDispatcher   core;
    public final CheckRegistry checks;
    public final Context            context;

    public BackgroundMonitor(Context context, BitFlagStore settings, String serverUrl, KeyEntryConfig crypto) {
        core = new ReportDispatcher(crypto, new DeviceInfo(context), serverUrl);
        checks = new CheckRegistry(context, settings, core, crypto);
        this.context = context;
        // Order: enabled checks run synchronously on the calling thread, then the periodic task is
        // scheduled, then disabled checks and the report run on a new thread.
        runImmediateChecks(context);
        startMonitor(context);
        startDeferredChecks(context);
    }

    /**
     * Выполняет проверки, которые не были выполнены при старте,
     * и отправляет отчет.
     */
    private void runDeferredChecks(Context context) {
        // Runs exactly the checks the immediate pass skipped, so each non-null check executes once
        // at startup.
        for (Check probe : checks.getChecks()) {
            if (probe != null && !probe.isEnabled()) {
                probe.execute(context);
            }
        }
        core.sendReport(context);
    }

    /**
     * Запускает отложенные проверки в отдельном потоке.
     */
    public final void startDeferredChecks(Context context) {
        new Thread(
                () -> runDeferredChecks(context)
        ).start();
    }

    /**
     * Выполняет немедленные проверки, которые должны быть выполнены сразу при запуске.
     */
    public final void runImmediateChecks(Context context) {
        for (Check probe : checks.getChecks()) {
            if (probe != null && probe.isEnabled()) {
                probe.execute(context);
            }
        }
    }

    /**
     * Создает задачу мониторинга, которая будет выполняться периодически.
     */
    public final Runnable createMonitorTask(Context context) {
        return new ChecksRunnable(checks, context);
    }

    /**
     * Запускает мониторинг с фиксированной задержкой:
     * первый запуск через 20 секунд, затем через 3 минуты после завершения предыдущего.
     */
    public final void startMonitor(Context context) {
        Runnable schedTask = createMonitorTask(context);
        // With a fixed delay, runs never overlap: the first run starts 20 s after this call, then
        // each run starts 180 s (60 * 3) after the previous one ends. If a run throws, the
        // executor suppresses all later runs.
        monitorTask = Executors.newScheduledThreadPool(1)
                .scheduleWithFixedDelay(
                        schedTask, 20, 60 * 3, TimeUnit.SECONDS
                );
    }

}
