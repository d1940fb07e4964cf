/*
 * Converts the shop, settlement account, product, SKU and order models to org.json objects and
 * back, so they can be stored or sent as JSON text. Each type has a toJson writer and a JSONObject
 * reader that use the same key names. Nested values such as SKUs, the settlement account and
 * product stats go through their own converters or inline objects. The readers never fail on
 * missing keys; they fall back to empty strings, zeros, nulls or default enum constants instead.
 */
package com.galdetec.whalegoods

import com.galdetec.apps.sdk.ClosedBy
import com.galdetec.apps.sdk.Order
import com.galdetec.apps.sdk.OrderStatus
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.ProductStats
import com.galdetec.apps.sdk.ProductStatus
import com.galdetec.apps.sdk.SettleAccount
import com.galdetec.apps.sdk.Shop
import com.galdetec.apps.sdk.ShopStatus
import com.galdetec.apps.sdk.Sku
import com.galdetec.apps.sdk.SubjectType

import org.json.JSONArray
import org.json.JSONObject

// ── 序列化 / 反序列化 ────────────────────────────────────────────────

fun Shop.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("heroName", heroName)
    // Enums are written by their constant name so the reader can rebuild them with valueOf; a
    // stored name that is no longer a constant makes the reader use its default.
    put("subjectType", subjectType.name)
    put("licenseNo", licenseNo)
    // Absent optional values are written as JSONObject.NULL, so the key is still present; the
    // readers turn NULL back into null with optJSONObject, isNull or a check for the text "null".
    put("settleAccount", settleAccount?.toJson() ?: JSONObject.NULL)
    put("displayName", displayName)
    put("category", category)
    put("intro", intro ?: JSONObject.NULL)
    put("status", status.name)
}

/**
 * optString returns "" for absent keys, so missing text fields become empty strings. Any
 * subjectType or status text that is not a constant name falls back to PERSON or CREATED. A NULL
 * intro comes back from optString as the text "null", which is why that text is rejected along
 * with the empty string.
 */
fun JSONObject.toShop(): Shop = Shop(
    id = optString("id"),
    heroName = optString("heroName"),
    subjectType = runCatching { SubjectType.valueOf(optString("subjectType")) }.getOrDefault(SubjectType.PERSON),
    licenseNo = optString("licenseNo"),
    settleAccount = optJSONObject("settleAccount")?.toSettleAccount(),
    displayName = optString("displayName"),
    category = optString("category"),
    intro = optString("intro").takeIf { it.isNotEmpty() && it != "null" },
    status = runCatching { ShopStatus.valueOf(optString("status")) }.getOrDefault(ShopStatus.CREATED),
)

fun SettleAccount.toJson(): JSONObject = JSONObject().apply {
    put("name", name); put("bank", bank); put("no", no)
}

fun JSONObject.toSettleAccount(): SettleAccount = SettleAccount(
    name = optString("name"),
    bank = optString("bank"),
    no = optString("no"),
)

fun Product.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("shopId", shopId)
    put("title", title)
    // The reader drops empty entries from these lists, so an empty string in images,
    // sellingPoints, tags or categoryPath does not survive a round trip.
    put("images", JSONArray(images))
    put("sellingPoints", JSONArray(sellingPoints))
    put("tags", JSONArray(tags))
    put("categoryPath", JSONArray(categoryPath))
    // The reader checks isNull, which is true for both a missing key and NULL, before it calls
    // optInt. This keeps a stored 0 as 0 instead of turning it into null.
    put("priceFen", priceFen ?: JSONObject.NULL)
    put("stock", stock ?: JSONObject.NULL)
    put("skus", JSONArray(skus.map { it.toJson() }))
    put("guideScript", guideScript ?: JSONObject.NULL)
    put("stats", JSONObject().apply {
        put("sales", stats.sales)
        put("views", stats.views)
        put("conversion", stats.conversion)
    })
    put("status", status.name)
    put("createdAt", createdAt)
    put("updatedAt", updatedAt)
}

fun Sku.toJson(): JSONObject = JSONObject().apply {
    // SKU price and stock are plain ints, and the reader's optInt turns a missing or non-numeric
    // value into 0.
    put("id", id); put("spec", spec); put("priceFen", priceFen); put("stock", stock)
}

fun JSONObject.toSku(): Sku = Sku(
    id = optString("id"),
    spec = optString("spec"),
    priceFen = optInt("priceFen"),
    stock = optInt("stock"),
)

/**
 * Every "skus" element must be an object, because getJSONObject throws JSONException otherwise. A
 * missing "skus" array gives an empty list, and an unknown status becomes DRAFT.
 */
fun JSONObject.toProduct(): Product {
    // s is null when "stats" is absent or is not an object, and then sales, views and conversion
    // all default to zero.
    val s = optJSONObject("stats")
    return Product(
        id = optString("id"),
        shopId = optString("shopId"),
        title = optString("title"),
        images = optJSONArray("images").toStringList(),
        sellingPoints = optJSONArray("sellingPoints").toStringList(),
        tags = optJSONArray("tags").toStringList(),
        categoryPath = optJSONArray("categoryPath").toStringList(),
        priceFen = if (isNull("priceFen")) null else optInt("priceFen"),
        stock = if (isNull("stock")) null else optInt("stock"),
        skus = optJSONArray("skus")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it).toSku() }
        } ?: emptyList(),
        guideScript = optString("guideScript").takeIf { it.isNotEmpty() && it != "null" },
        stats = ProductStats(
            sales = s?.optInt("sales") ?: 0,
            views = s?.optInt("views") ?: 0,
            conversion = s?.optDouble("conversion") ?: 0.0,
        ),
        status = runCatching { ProductStatus.valueOf(optString("status")) }.getOrDefault(ProductStatus.DRAFT),
        createdAt = optLong("createdAt"),
        updatedAt = optLong("updatedAt"),
    )
}

fun Order.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("shopId", shopId)
    put("itemId", itemId)
    put("skuId", skuId ?: JSONObject.NULL)
    put("buyerId", buyerId)
    put("qty", qty)
    put("unitPriceFen", unitPriceFen)
    put("amountFen", amountFen)
    put("status", status.name)
    put("closedBy", closedBy?.name ?: JSONObject.NULL)
    put("createdAt", createdAt)
    put("paidAt", paidAt ?: JSONObject.NULL)
    put("shippedAt", shippedAt ?: JSONObject.NULL)
    put("completedAt", completedAt ?: JSONObject.NULL)
    put("closedAt", closedAt ?: JSONObject.NULL)
}

/**
 * paidAt through closedAt use isNull, so both an absent key and NULL read as null, while createdAt
 * falls back to 0 through optLong.
 */
fun JSONObject.toOrder(): Order = Order(
    id = optString("id"),
    shopId = optString("shopId"),
    itemId = optString("itemId"),
    skuId = optString("skuId").takeIf { it.isNotEmpty() && it != "null" },
    buyerId = optString("buyerId"),
    qty = optInt("qty"),
    unitPriceFen = optInt("unitPriceFen"),
    amountFen = optInt("amountFen"),
    status = runCatching { OrderStatus.valueOf(optString("status")) }.getOrDefault(OrderStatus.CREATED),
    closedBy = optString("closedBy").takeIf { it.isNotEmpty() && it != "null" }?.let {
        // Unlike status, a closedBy name that is not a constant yields null instead of a default
        // constant.
        runCatching { ClosedBy.valueOf(it) }.getOrNull()
    },
    createdAt = optLong("createdAt"),
    paidAt = if (isNull("paidAt")) null else optLong("paidAt"),
    shippedAt = if (isNull("shippedAt")) null else optLong("shippedAt"),
    completedAt = if (isNull("completedAt")) null else optLong("completedAt"),
    closedAt = if (isNull("closedAt")) null else optLong("closedAt"),
)

/**
 * optJSONArray gives null for a missing or non-array value, hence the nullable receiver. optString
 * turns non-string elements into text before empty ones are removed, so ["a", "", 5] becomes ["a",
 * "5"].
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
}
