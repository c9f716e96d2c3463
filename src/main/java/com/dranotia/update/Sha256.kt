/*
 * Checks a file against an expected SHA-256 by hashing all of its bytes and comparing the
 * two-digit lowercase hex with the expected string, ignoring case.
 */
package com.dranotia.update

import java.io.File
import java.security.MessageDigest

object Sha256 {
    /** True when [file]'s SHA-256 equals [expectedHex] (any case); an empty expected value never matches. */
    fun matches(file: File, expectedHex: String): Boolean {
        if (expectedHex.isEmpty()) return false
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
        return digest.joinToString("") { "%02x".format(it) }.equals(expectedHex, ignoreCase = true)
    }
}
