package com.dranotia.provision

/** Один спок = один канал: `masque` (MASQUE) и/или `vless` (VLESS-REALITY);
 *  null — блока нет. */
data class Spoke(
    val name: String,                  // имя канала
    val masque: Masque?,
    val vless: Vless?,
)
