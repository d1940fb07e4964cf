/*
 * Row text for business licenses: zero shows the upload prompt, and any other count, including a
 * negative one, is shown as given.
 */
package com.galdetec.whalegoods

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LicenseCountLabel(val licenseCount: Int) {
    @Composable
    operator fun RowScope.invoke() { Text(if (licenseCount == 0) "上传营业执照" else "已选 $licenseCount 张营业执照") }
}
