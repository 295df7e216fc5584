package app.guard;

import android.annotation.SuppressLint;
import android.security.KeyChain;

/**
 * Проверка поддержки аппаратной привязки ключей в Android KeyChain.
 */
public class KeyChainChecker implements ThrowingCheck {

    /** Обертка над вызовом KeyChain. */
    public final KeyChainProbe keyChain;

    /** Конструктор по умолчанию с новым KeyChainProbe. */
    public KeyChainChecker() {
        // The default constructor builds a real probe. The second constructor lets tests pass a
        // stubbed KeyChainProbe.
        this(new KeyChainProbe());
    }

    /**
     * Конструктор для внедрения зависимости.
     *
     * @param keyChain probe KeyChain для проверки поддержки алгоритма
     */
    public KeyChainChecker(KeyChainProbe keyChain) {
        this.keyChain = keyChain;
    }

    /**
     * Проверяет, привязан ли алгоритм ключа к аппаратному хранилищу.
     *
     * @return {@code true} если привязан, иначе {@code false}
     */
    @Override
    public boolean check() {
        // The result comes straight from KeyChain.isBoundKeyAlgorithm for the name in
        // KeyChainProbe, and nothing is cached.
        return keyChain.isBoundAlgorithmSupported();
    }

    public static class KeyChainProbe {
        /**
         * Вызов системного API {@link KeyChain#isBoundKeyAlgorithm(String)}.
         *
         * @return {@code true}, если ключи алгоритма привязаны к устройству
         */
        @SuppressLint("WrongConstant")
        public boolean isBoundAlgorithmSupported() {
            return KeyChain.isBoundKeyAlgorithm(StringDecoder.decode("33DC0E"));
        }
    }
}
