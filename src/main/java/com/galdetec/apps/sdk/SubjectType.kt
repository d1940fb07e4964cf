package com.galdetec.apps.sdk

/** 主体类型。 */
enum class SubjectType { PERSON, COMPANY }
