/*
 * Lists the four states a Product can be in; a new Product defaults to DRAFT.
 */
package com.galdetec.apps.sdk

enum class ProductStatus {
    DRAFT, LISTED, OFF_SHELF, ARCHIVED
}
