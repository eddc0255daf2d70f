// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck), device attestation that
// is not rebuilt here: it keeps the installed provider factory, nothing more.
package com.google.firebase.appcheck

import com.google.firebase.Firebase

interface AppCheckProviderFactory

class FirebaseAppCheck internal constructor() {
    var installedProviderFactory: AppCheckProviderFactory? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        installedProviderFactory = factory
    }

    internal companion object {
        val instance = FirebaseAppCheck()
    }
}

val Firebase.appCheck: FirebaseAppCheck
    get() = FirebaseAppCheck.instance
