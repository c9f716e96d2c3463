package com.dranotia.provision

/** The single result a provisioning code decodes to: a valid [Provisioning], or one typed error. */
sealed interface ProvisionResult {
    /**
     * Only the decoded result or the error category is kept; no exception detail reaches callers.
     */
    data class Success(val provisioning: Provisioning) : ProvisionResult
    data class Failure(val error: ProvisionError) : ProvisionResult
}
