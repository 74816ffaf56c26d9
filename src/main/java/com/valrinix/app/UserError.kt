package com.valrinix.app

/** خطاهای قابل‌نمایش برای کاربر */
class UserError(msg: String) : Exception(msg)
