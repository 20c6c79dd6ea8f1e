/*
 * Eleven save triggers. Any stored ordinal depends on this declaration order.
 */
package alnoria.safesync;

/**
 * プレイヤーデータ保存の契機。
 */
enum SaveReason {
    QUIT,
    AUTOSAVE,
    DEATH,
    WORLD_CHANGE,
    SHUTDOWN,
    FENCE,
    LOCAL,
    RESTORE,
    REPLACED,
    IMPORT,
    LINK
}
