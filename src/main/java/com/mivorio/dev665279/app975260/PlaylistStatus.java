/*
 * Names each stage of loading, expanding and saving a playlist, each with its success, error or
 * cancelled outcome, plus UNKNOWN.
 */
package com.mivorio.dev665279.app975260;

/**
 * State of a station's PlaylistManager, kept in its SharedPreferences under STATUS.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
