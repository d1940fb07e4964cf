/*
 * Immutable shop record holding subject, license and optional settlement account; status starts as
 * CREATED.
 */
package com.galdetec.apps.sdk

data class Shop(
    val id: String,
    val heroName: String,
    val subjectType: SubjectType,
    val licenseNo: String,
    val settleAccount: SettleAccount?,
    val displayName: String,
    val category: String,
    val intro: String? = null,
    val status: ShopStatus = ShopStatus.CREATED,
)
