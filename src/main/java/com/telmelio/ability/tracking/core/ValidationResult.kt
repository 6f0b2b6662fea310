/*
 * Pairs a validation status with its error codes for one event record.
 */
package com.telmelio.ability.tracking.core

import com.telmelio.ability.tracking.protocol.TrackingErrorCode
import com.telmelio.ability.tracking.protocol.ValidationStatus

/** Outcome of validating an event record. */
data class ValidationResult(
    val status: ValidationStatus,
    val errorCodes: List<TrackingErrorCode>,
) {
    /**
     * A VALID status with any error code still counts as invalid.
     */
    val isValid: Boolean get() = status == ValidationStatus.VALID && errorCodes.isEmpty()
}
