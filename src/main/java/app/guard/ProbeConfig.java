package app.guard;

/**
 * Класс конфигурации для хранения идентификаторов, псевдонимов и меток.
 */
public class ProbeConfig {

    public final String name;

    public final String[] aliases;
    public final String   alias;
    public final String[] primaryNames;
    public final String[] extras;
    public final String   label;
    public final String   primary;

    /**
     * Конструктор класса ProbeConfig.
     *
     * @param name базовый идентификатор
     * @param primaryNames массив основных имен; при null используется только базовый идентификатор
     * @param aliases массив дополнительных имен
     * @param extras массив дополнительных значений; при null используется пустой массив
     * @param alias основное имя псевдонима
     * @param label метка
     */
    public ProbeConfig(String name, String[] primaryNames, String[] aliases, String[] extras, String alias, String label) {
        this.name = name;
        // aliases and alias are stored as given and may be null. Only primaryNames and extras get
        // defaults.
        this.aliases = aliases;
        this.alias = alias;
        // A null primaryNames becomes {name}. An empty array is kept as given, and primary then
        // falls back to name.
        this.primaryNames = primaryNames == null ? new String[]{name} : primaryNames;
        // A null extras becomes an empty array, so callers can iterate without a null check.
        this.extras = extras == null ? new String[0] : extras;
        this.label = label;
        // primary is fixed at construction. Later edits to primaryNames[0] through the returned
        // array do not update it.
        this.primary = this.primaryNames.length > 0 ? this.primaryNames[0] : name;
    }

    /**
     * Возвращает массив псевдонимов.
     *
     * @return массив дополнительных имен.
     */
    public String[] getAliases() {
        // Getters return the stored arrays themselves, not copies, so changes to their elements
        // show through this object.
        return aliases;
    }

    /**
     * Возвращает массив основных имен.
     *
     * @return массив основных имен.
     */
    public String[] getPrimaryNames() {
        return primaryNames;
    }

    /**
     * Возвращает массив дополнительных значений.
     *
     * @return массив дополнительных значений.
     */
    public String[] getExtras() {
        return extras;
    }

    /**
     * Возвращает метку.
     *
     * @return метка.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Возвращает базовый идентификатор.
     *
     * @return базовый идентификатор.
     */
    public String getName() {
        return name;
    }

    /**
     * Возвращает первое из основных имен или базовый идентификатор.
     *
     * @return первичное имя.
     */
    public String getPrimary() {
        return primary;
    }

    /**
     * Возвращает основной псевдоним.
     *
     * @return основной псевдоним.
     */
    public String getAlias() {
        return alias;
    }
}
