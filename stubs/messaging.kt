// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), whose token comes from
// Google's push service: here this install's token is a random id made once.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val messaging by lazy { FirebaseMessaging() }
        @JvmStatic fun getInstance() = messaging
    }
}
