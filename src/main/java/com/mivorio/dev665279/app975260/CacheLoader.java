package com.mivorio.dev665279.app975260;

/**
 * A screen's pending cache load; the screens only hold and clear a reference to it.
 */
public class CacheLoader {
}
