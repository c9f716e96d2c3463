package com.dranotia.provision

/**
 * Параметры VLESS-подключения; flow и reality необязательны.
 */
data class Vless(
    val server: String,
    val uuid: String,
    val flow: String?,
    val reality: Reality?
)
