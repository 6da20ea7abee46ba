package com.mivorio.dev665279.app975260;

/**
 * The download cache as a source of cached files; implemented by AudioCacheService, whose public
 * methods are its interface.
 */
public interface AudioCacheSource
{
}
