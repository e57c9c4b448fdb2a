// Stand-in for the host app's database handle: its context, database id and persistence key.
package com.google.firebase.firestore

import android.content.Context

class FirebaseFirestore(
        @JvmField val context: Context,
        @JvmField val databaseId: String,
        @JvmField val persistenceKey: String
)
