/*
 * Abstract ContentProvider base holding a Boolean per thread, null on each thread until set.
 */
package com.mivorio.dev665279.app975260;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
