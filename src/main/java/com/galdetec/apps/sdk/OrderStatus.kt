/*
 * Plain enum listing the states an Order's status field can take.
 */
package com.galdetec.apps.sdk

enum class OrderStatus { CREATED, PAID, SHIPPED, COMPLETED, CLOSED }
