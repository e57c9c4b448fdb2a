// Stand-in for the host app's immutable byte string, which no registry serves.
package com.google.protobuf

class l_2(bytes: ByteArray) {
    private val bytes = bytes.copyOf()
}
