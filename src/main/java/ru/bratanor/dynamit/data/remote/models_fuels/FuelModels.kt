/*
 * Gson models for a station's column layout and its price list. findFuelById returns the first
 * price whose id matches, or null when none matches.
 */
package ru.bratanor.dynamit.data.remote.models_fuels

data class ColumnInfoBenzuber(
    val columnId: Int,
    val columnNumber: Int,
    val columnLocked: Boolean,
    val postpay: Boolean,
    val products: List<ProductBenzuber>
)

data class ProductBenzuber(val productId: String, val productName: String, val productPrice: Double)

data class FuelPriceFuelUp(val id: String, val price: String?)

fun List<FuelPriceFuelUp>.findFuelById(id: String) = firstOrNull { it.id == id }
