package com.galdetec.whalegoods

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 方形封面：[imageUrl] 是 content:// / file:// uri 或本地路径时显示该图；
 * 没有图或读不出来时显示一块带「暂无图片」字样的占位。
 */
@Composable
fun WhaleCover(imageUrl: String?) {
    val context = LocalContext.current
    val bitmap by produceState<ImageBitmap?>(null, imageUrl) {
        value = imageUrl?.let { withContext(Dispatchers.IO) { decodeCover(context, it) } }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(LocalWhaleColors.current.surfaceAlt),
        contentAlignment = Alignment.Center,
    ) {
        val image = bitmap
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = "商品图",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text("暂无图片", color = LocalWhaleColors.current.dim, fontSize = 12.sp)
        }
    }
}

private fun decodeCover(context: Context, source: String): ImageBitmap? = runCatching {
    val bitmap = if (source.startsWith("content:") || source.startsWith("file:")) {
        context.contentResolver.openInputStream(Uri.parse(source))?.use { BitmapFactory.decodeStream(it) }
    } else {
        BitmapFactory.decodeFile(source)
    }
    bitmap?.asImageBitmap()
}.getOrNull()
