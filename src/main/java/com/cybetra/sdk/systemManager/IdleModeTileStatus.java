/*
 * Maps each outcome to an int code: 0 for success, -1 for failure and -2 for not supported.
 */
package com.cybetra.sdk.systemManager;

/**
 * Result of System.setIdleModeTileEnabled.
 */
public enum IdleModeTileStatus {
    NOT_SUPPORTED(-2),
    SUCCESS(0),
    FAILURE(-1);

    private final int value;

    IdleModeTileStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
