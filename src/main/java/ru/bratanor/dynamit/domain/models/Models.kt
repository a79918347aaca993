package ru.bratanor.dynamit.domain.models

/**
 * Ids and numbers are strings here, though the remote model has them as Int.
 */
data class ColumnInfoDomain(
    val columnId: String,
    val columnNumber: String,
    val locked: Boolean,
    val postpay: Boolean,
    val fuels: List<FuelInfoDomain>
)

// The price is written again when prices come, and may be missing
data class FuelInfoDomain(val id: String, val name: String, var price: String?)
