package com.google.mlkit.genai.speechrecognition

/** A suspend lambda that does nothing. */
internal val UnitSuspendLambda: suspend () -> Unit = {}
