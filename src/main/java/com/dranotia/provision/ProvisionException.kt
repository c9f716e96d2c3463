package com.dranotia.provision

/** Thrown by the decoder steps; converted to a [ProvisionResult.Failure] at the boundary. */
class ProvisionException(val error: ProvisionError) : Exception(error.name)
