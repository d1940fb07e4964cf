/*
 * Row text for the personal-shop option: a filled dot when subject equals PERSONAL, and a hollow
 * dot for every other subject.
 */
package com.galdetec.whalegoods

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galdetec.apps.sdk.ShopSubject

internal class PersonalSubjectLabel(val subject: ShopSubject) {
    @Composable
    operator fun RowScope.invoke() { Text(if (subject == ShopSubject.PERSONAL) "● 个人开店" else "○ 个人开店") }
}
