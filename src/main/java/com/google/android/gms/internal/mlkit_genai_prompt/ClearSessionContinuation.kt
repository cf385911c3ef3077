package com.google.android.gms.internal.mlkit_genai_prompt
