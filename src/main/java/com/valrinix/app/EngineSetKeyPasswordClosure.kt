package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** رمز کلید را می‌گیرد و بکاپ کلید را بارگذاری می‌کند؛ در خطا متن خطا برمی‌گردد. */
internal class EngineSetKeyPasswordClosure(
    private val keyPass: String,
    private val accountPass: String,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        try {
            // Requires Engine.identity to be set; a null identity throws, and that exception is
            // also turned into text by Engine.keyErr.
            Engine.uploadBackup(Engine.identity!!, keyPass, accountPass)
        } catch (e: Exception) { return Engine.keyErr(e) }
        // Only clears the step if it is still SET_PASSWORD, leaving any other pending key step
        // untouched.
        if (Engine.keyStep.value == KeyStep.SET_PASSWORD) Engine.keyStep.value = null
        Engine.keyBackedUp.value = true
        return null
    }
}
