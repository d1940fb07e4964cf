package com.galdetec.apps.sdk

// 结算账号
data class SettleAccount(val name: String, val bank: String, val no: String)
