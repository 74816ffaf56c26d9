package com.valrinix.app

import java.security.PrivateKey

/** هویت: کلید خصوصی و کلید عمومی (Base64). */
class Identity(val priv: PrivateKey, val pubB64: String)
