package com.galdetec.apps.sdk

/** 商品规格（SKU）。 */
data class Sku(val id: String, val spec: String, val priceFen: Int, val stock: Int)
