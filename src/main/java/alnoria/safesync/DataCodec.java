/*
 * Contract for turning one category of a player's data into bytes and back.
 */
package alnoria.safesync;

import org.bukkit.entity.Player;

/**
 * カテゴリ単位の保存データ encode/decode。
 */
interface DataCodec {

    byte[] encode(Player player);

    void decode(Player player, byte[] data);

}
