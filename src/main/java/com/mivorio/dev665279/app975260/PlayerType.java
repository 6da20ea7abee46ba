package com.mivorio.dev665279.app975260;

/**
 * How AudioService plays a screen's items; the screens pass its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
