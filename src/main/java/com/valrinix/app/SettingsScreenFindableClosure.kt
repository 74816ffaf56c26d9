/*
 * Passes the chosen flag to Engine.setFindable and shows a short toast only when that call returns
 * a message; the scope argument goes unused.
 */
package com.valrinix.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenFindableClosure(
    private val v: Boolean,
    private val ctx: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Engine.setFindable(v)?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
    }
}
