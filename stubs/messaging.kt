// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), whose token comes from
// Google's push service: here the token is a random id made once per run.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val messaging = FirebaseMessaging()
        @JvmStatic fun getInstance() = messaging
    }
}
