/*
 * Renders a product detail screen from a Product: a scrollable area holding the cover, price and
 * sold count, title, tag chips and labelled info rows, above a fixed full-width buy button. The
 * caller supplies the sold count and its text template, and two callbacks: onSubmit fires from the
 * button and onBack from the system back gesture. The private InfoLine lays out each label/value
 * row. The private detailTags picks which chip texts to show.
 */
package com.galdetec.whalegoods

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdetec.apps.sdk.Product

/**
 * Product detail — cover + price block + tags + info rows
 * — with a Buy button sitting at the bottom.
 */
@Composable
fun WhaleProductDetailPage(
    product: Product,
    soldCount: Int,
    soldCountTemplate: String,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    // The theme colors come from a composition local, so every block below follows whichever
    // WhaleColors the caller provides.
    val colors = LocalWhaleColors.current
    // While this page is in composition, system back presses go to onBack instead of the default
    // back behavior.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the scroll area all the height left over after the bottom bar. That
        // keeps the buy button pinned, and the weight also bounds the height that verticalScroll
        // needs.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // An empty image list passes null to WhaleCover.
            WhaleCover(product.images.firstOrNull())
            Column(modifier = Modifier.padding(14.dp)) {
                // Price block: big ¥ price + sold count.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = "¥${yuan(product.effectivePriceFen)}",
                        color = colors.danger,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The weighted spacer pushes the sold-count text to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    // Every "{n}" in the template is replaced, so a template of "{n} sold" with
                    // soldCount 12 shows "12 sold". A template without "{n}" is shown unchanged.
                    Text(
                        text = soldCountTemplate.replace("{n}", soldCount.toString()),
                        color = colors.dim, fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = product.title,
                    color = colors.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 24.sp,
                )
                Spacer(Modifier.height(10.dp))

                // Tag chips: product tags, or the first category as fallback.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // detailTags always returns at least one entry and at most three, so this row
                    // is never empty.
                    detailTags(product).forEach { tag ->
                        Box(Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(colors.surfaceAlt)
                            .padding(horizontal = 6.dp, vertical = 3.dp)
                        ) {
                            Text(tag, color = colors.dim, fontSize = 11.sp)
                        }
                    }
                }

                // The divider and info rows appear only when there is a category path or at least
                // one selling point.
                if (product.sellingPoints.isNotEmpty() || product.categoryPath.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.outline))
                    Spacer(Modifier.height(14.dp))

                    if (product.categoryPath.isNotEmpty()) {
                        // The category path is joined with " / ", so ["A", "B"] shows as "A / B".
                        InfoLine("分类", product.categoryPath.joinToString(" / "))
                        Spacer(Modifier.height(8.dp))
                    }
                    // Each selling point gets its own labelled row, in list order.
                    product.sellingPoints.forEach { sp ->
                        InfoLine("卖点", sp)
                        Spacer(Modifier.height(8.dp))
                    }
                }

                // The guide script sits outside the divider condition above, so it can appear even
                // when no divider was drawn.
                val guide = product.guideScript
                // A null, empty or whitespace-only guide script is skipped.
                if (!guide.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    InfoLine("介绍", guide)
                }

                Spacer(Modifier.height(24.dp))
            }
        }

        // Bottom Buy button (full-width pill).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.cardBg)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Button(
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.danger,
                    contentColor = colors.onAccent,
                ),
                contentPadding = PaddingValues(0.dp),
            ) { Text("立即购买", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * Draws one row with a fixed 48dp label column, so all values start at the same x position. The
 * value text takes the remaining width.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    val colors = LocalWhaleColors.current
    Row(verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            modifier = Modifier.width(48.dp),
            color = colors.dim,
            fontSize = 13.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = colors.textSoft,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Tags are used first: blank ones are dropped and at most three are kept, so [" ", "x", "y", "z",
 * "w"] gives ["x", "y", "z"]. Kept tags are not trimmed. If no non-blank tag remains, the first
 * category, trimmed, is used, so " Toys " gives ["Toys"]. If that is also missing or blank, the
 * fixed single default tag is returned.
 */
private fun detailTags(product: Product): List<String> =
    product.tags.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.take(3)
        ?: product.categoryPath.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }?.let { listOf(it) }
        ?: listOf("商品")
