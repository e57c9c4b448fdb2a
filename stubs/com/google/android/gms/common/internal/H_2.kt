// Stand-in for the host app's precondition helper, which no registry serves.
package com.google.android.gms.common.internal

object H_2 {
    @JvmStatic fun <T> h(reference: T?): T = reference ?: throw NullPointerException("null reference")
}
