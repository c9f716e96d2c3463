package com.dranotia.provision

/** MASQUE server as `host:port`, plus its obfs password (may be empty). */
data class Masque(val server: String, val obfsPassword: String)
