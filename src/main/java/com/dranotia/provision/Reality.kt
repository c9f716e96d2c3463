package com.dranotia.provision

/** Параметры REALITY/uTLS для vless-споки (→ секция `reality`). */
data class Reality(
    val publicKey: String,             // REALITY public_key сервера
    val shortId: String,
    val serverName: String,            // SNI-маска
    val fingerprint: String,           // uTLS отпечаток (по умолчанию "chrome")
)
