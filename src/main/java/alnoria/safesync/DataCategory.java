/*
 * Twelve categories whose declaration order matters, because isBasic compares ordinals.
 */
package alnoria.safesync;

import java.util.Locale;

/**
 * プレイヤーデータの保存・復元対象。
 * <p>
 * isBasic は最初から EXPERIENCE までの 5 種。
 */
enum DataCategory {
    INVENTORY,
    ENDER_CHEST,
    HEALTH,
    HUNGER,
    EXPERIENCE,
    POTION_EFFECTS,
    GAME_MODE,
    FLIGHT,
    STATISTICS,
    ADVANCEMENTS,
    LOCATION,
    PERSISTENT_DATA;

    /**
     * Moving a constant across EXPERIENCE in the declaration changes whether it counts as basic.
     */
    boolean isBasic() {
        return ordinal() <= EXPERIENCE.ordinal();
    }

    /** 小文字ハイフン区切りのキー名。 */
    String configKey() {
        // Example: POTION_EFFECTS gives potion-effects.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

}
