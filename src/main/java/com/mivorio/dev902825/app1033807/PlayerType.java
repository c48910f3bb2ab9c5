/*
 * Reordering or adding constants changes the ordinals carried by the intents.
 */
package com.mivorio.dev902825.app1033807;

/**
 * How the player gets its audio. The ordinal is the PLAYER_TYPE extra of the audio intents.
 */
public enum PlayerType {
    STREAM
}
