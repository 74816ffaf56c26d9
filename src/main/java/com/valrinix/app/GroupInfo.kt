package com.valrinix.app

/** اطلاعات یک گروه. */
data class GroupInfo(val key: String, val name: String, val members: List<String>)
