package com.sylarel.evillaughsounds;

/**
 * The playlist manager's status, stored by name in its shared preferences and sent with its
 * broadcasts. UNKNOWN means nothing was stored yet.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
