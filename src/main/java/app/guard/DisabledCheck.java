/*
 * A check whose isEnabled always answers false and whose execute has an empty body, so running it
 * changes no state; it only keeps the dispatcher, through its base class, and the given context.
 */
package app.guard;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Проверка, которая ничего не выполняет.
 *
 * @see BaseCheck
 */
public final class DisabledCheck extends BaseCheck {

    public static final String KEY_ACTIVATION = StringDecoder.decode("0EF92A2BB4A646");

    public static final String KEY_LIMITATION = StringDecoder.xorDecode(StringDecoder.hexToBytes("00E12B2BB7AE5B6AA0B8D38C91064B81179B6C5C2268061009A5AA079BF40FA136C6011D9790"));
    public Set<String> seenKeys = new HashSet<>();

    public final Context appContext;

    /**
     * Инициализация проверки.
     *
     * @param core диспетчер отчетов
     * @param appContext контекст приложения
     */
    public DisabledCheck(ReportDispatcher core, Context appContext) {
        super(core);
        this.appContext = appContext;
    }

    @Override
    public boolean isEnabled() {
        // Fixed answer: no setter or field changes it.
        return false;
    }

    @Override
    public void execute(Context context) {
    }

}
