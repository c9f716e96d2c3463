package com.dranotia.provision

/** In-memory provisioning state (parsed from meta.json + the PEM files). */
data class Provisioning(
    val version: Int,
    val id: String,
    val sub: String,
    val certPem: String,
    val keyPem: String,
    val spokes: List<Spoke>,
    val expEpoch: Long,
)
