/*
 * Holds one process-wide UserRepository built from Settings. The companion object also keeps the
 * current user in a shared static field that any caller can read or replace.
 */
package com.prinetec.mercuryscales.utils

import com.prinetec.mercuryscales.data.Settings
import com.prinetec.mercuryscales.model.user.User

class UserRepository(
    private val settings: Settings
) {
    companion object {
        @Volatile
        private var INSTANCE: UserRepository? = null
        const val TAG = "UserRepository"
        var currentUser: User? = null

        fun getInstance(settings: Settings): UserRepository =
                INSTANCE ?: synchronized(UserRepository::class) {
                    INSTANCE ?: UserRepository(settings).also { INSTANCE = it }

                }
    }

}
