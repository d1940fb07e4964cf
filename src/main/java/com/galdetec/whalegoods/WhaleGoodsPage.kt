package com.galdetec.whalegoods

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdetec.apps.sdk.Product
import com.galdetec.apps.sdk.ProductStatus
import com.galdetec.apps.sdk.ReviewGate
import com.galdetec.apps.sdk.Shop
import com.galdetec.apps.sdk.ShopStatus
import com.galdetec.apps.sdk.ShopSubject
import com.galdetec.apps.sdk.WhaleGoodsContentPlanner
import com.galdetec.apps.sdk.WhaleGoodsGates
import kotlinx.coroutines.launch

/**
 * [WhaleGoodsPage] 的全屏容器（自带主题皮肤）。
 *
 * @param realNameStatus 当前登录用户的实名状态，个人开店据此判定。
 */
@Composable
fun WhaleGoodsContent(
    dark: Boolean = false,
    realNameStatus: String = "",
    gates: WhaleGoodsGates = WhaleGoodsGates.ALL_AUTO,
    onBack: () -> Unit = {},
) {
    WhaleTheme(dark = dark) {
        WhaleGoodsPage(realNameStatus = realNameStatus, gates = gates, onBack = onBack)
    }
}

/**
 * 鲸好物商家助手：开店（个人 / 企业）、结算账户、头图 → AI 草稿 → 上架、商品上下架、买家视角预览。
 */
@Composable
fun WhaleGoodsPage(
    realNameStatus: String = "",
    gates: WhaleGoodsGates = WhaleGoodsGates.ALL_AUTO,
    onBack: () -> Unit = {},
) {
    val colors = LocalWhaleColors.current
    val context = LocalContext.current
    val store = remember { WhaleGoodsStore.of(context) }
    val scope = rememberCoroutineScope()

    val shop = remember { mutableStateOf<Shop?>(null) }
    val products = remember { mutableStateOf<List<Product>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val statusLine = remember { mutableStateOf("") }
    val managing = remember { mutableStateOf(false) }
    val justOpened = remember { mutableStateOf(false) }
    val subject = remember { mutableStateOf(ShopSubject.PERSONAL) }
    val licenseImages = remember { mutableStateListOf<String>() }
    val accountName = remember { mutableStateOf("") }
    val accountBank = remember { mutableStateOf("") }
    val accountNo = remember { mutableStateOf("") }
    val heroPlan = remember { mutableStateOf<WhaleGoodsContentPlanner.Plan?>(null) }
    val heroTitle = remember { mutableStateOf("") }
    val heroPriceYuan = remember { mutableStateOf("") }
    val heroUri = remember { mutableStateOf<String?>(null) }
    val showPreview = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { reload(store, shop, products, loaded) }
    // 已存的结算账户回填到输入框
    LaunchedEffect(shop.value?.id) {
        shop.value?.settleAccount?.let {
            accountName.value = it.name
            accountBank.value = it.bank
            accountNo.value = it.no
        }
    }

    val licensePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(9),
    ) { uris ->
        if (uris.isNotEmpty()) {
            licenseImages.clear()
            licenseImages.addAll(uris.map { it.toString() })
        }
    }
    val heroPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // 草稿从图片文件名规划：标题、卖点、类目与建议价
        val plan = WhaleGoodsContentPlanner.plan(
            WhaleGoodsContentPlanner.Input(rawName = WhaleGoodsContentPlanner.rawNameFromPath(uri.path ?: uri.toString())),
        )
        heroUri.value = uri.toString()
        heroPlan.value = plan
        heroTitle.value = plan.title
        heroPriceYuan.value = yuan(plan.priceFen)
    }

    Column(modifier = Modifier.fillMaxSize().background(colors.cardBg)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("‹ 返回", color = colors.accent, fontSize = 15.sp, modifier = Modifier.clickable(onClick = onBack))
            Spacer(Modifier.width(12.dp))
            Text("鲸好物商家助手", color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (statusLine.value.isNotEmpty()) {
                Text(statusLine.value, color = colors.infoText, fontSize = 13.sp)
            }
            val current = shop.value
            when {
                !loaded.value -> Text("加载中…", color = colors.dim, fontSize = 13.sp)
                current == null -> {
                    Text("还没有店铺，选择开店主体：", color = colors.text, fontSize = 15.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedButton(onClick = PersonalSubjectAction { subject.value = it }) {
                            PersonalSubjectLabel(subject.value).run { invoke() }
                        }
                        OutlinedButton(onClick = BusinessSubjectAction { subject.value = it }) {
                            BusinessSubjectLabel(subject.value).run { invoke() }
                        }
                    }
                    if (subject.value == ShopSubject.BUSINESS) {
                        OutlinedButton(onClick = {
                            licensePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }) {
                            LicenseCountLabel(licenseImages.size).run { invoke() }
                        }
                    }
                    WhaleButton(onClick = {
                        scope.launch {
                            openShopAndReload(
                                realNameStatus, licenseImages, subject, store, gates, statusLine,
                                managing, justOpened, shop, products, loaded,
                            )
                        }
                    }) {
                        OneTapOpenLabel(gates.shop == ReviewGate.MANUAL).run { invoke() }
                    }
                }
                else -> {
                    ShopHeader(current)
                    if (justOpened.value) {
                        Text("店铺已开通：选一张头图，上架第一件商品", color = colors.success, fontSize = 13.sp)
                    }
                    SectionTitle("结算账户")
                    WhaleField(accountName, "账户名")
                    WhaleField(accountBank, "开户行")
                    WhaleField(accountNo, "账号")
                    WhaleButton(onClick = {
                        scope.launch {
                            saveAccountSettings(store, current, accountName, accountBank, accountNo, statusLine, shop, products, loaded)
                        }
                    }) { Text("保存结算账户") }

                    SectionTitle("上架商品")
                    OutlinedButton(onClick = {
                        heroPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) {
                        HeroPlanButtonText(heroPlan.value).run { invoke() }
                    }
                    heroPlan.value?.let { plan ->
                        Box(Modifier.width(160.dp)) { WhaleCover(heroUri.value) }
                        WhaleField(heroTitle, "标题")
                        WhaleField(heroPriceYuan, "价格（元）")
                        Text("卖点：${plan.sellingPoints.joinToString("；")}", color = colors.textSoft, fontSize = 12.sp)
                        Text("类目：${plan.categoryPath.joinToString(" / ")}", color = colors.textSoft, fontSize = 12.sp)
                        WhaleButton(onClick = {
                            scope.launch {
                                publishHeroProduct(
                                    heroPlan, heroPriceYuan, store, current, heroTitle, heroUri,
                                    statusLine, shop, products, loaded,
                                )
                            }
                        }) { Text("发布上架") }
                    }

                    SectionTitle("我的商品（${products.value.size}）")
                    val onToggleStatus: (Product) -> Unit = { product ->
                        scope.launch { toggleProductStatus(store, product, shop, products, loaded) }
                    }
                    for (product in products.value) {
                        MerchantProductRow(product, onToggleStatus)
                    }

                    OutlinedButton(onClick = { showPreview.value = !showPreview.value }) {
                        PreviewToggleLabel(showPreview.value).run { invoke() }
                    }
                    if (showPreview.value) {
                        Box(Modifier.fillMaxWidth().height(560.dp)) { WhaleGoodsUserPage() }
                    }
                }
            }
        }
    }
}

@Composable
private fun ShopHeader(shop: Shop) {
    val colors = LocalWhaleColors.current
    val status = when (shop.status) {
        ShopStatus.ACTIVE -> "营业中"
        ShopStatus.CREATED -> "待审核"
        ShopStatus.REJECTED -> "已驳回"
        ShopStatus.SUSPENDED -> "已暂停"
        ShopStatus.CLOSED -> "已关闭"
    }
    Text("${shop.displayName} · $status", color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(6.dp))
    Text(text, color = LocalWhaleColors.current.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun WhaleField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun WhaleButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val colors = LocalWhaleColors.current
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
        content = content,
    )
}

@Composable
private fun MerchantProductRow(product: Product, onToggleStatus: (Product) -> Unit) {
    val colors = LocalWhaleColors.current
    val status = when (product.status) {
        ProductStatus.LISTED -> "在售"
        ProductStatus.OFF_SHELF -> "已下架"
        ProductStatus.DRAFT -> "草稿"
        ProductStatus.ARCHIVED -> "已归档"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surfaceAlt),
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(product.title, color = colors.text, fontSize = 14.sp, maxLines = 1)
                Text(
                    "¥${yuan(product.effectivePriceFen)} · 库存 ${product.effectiveStock} · $status",
                    color = colors.dim,
                    fontSize = 12.sp,
                )
            }
            OutlinedButton(onClick = ToggleStatusAction(onToggleStatus, product)) {
                ToggleStatusLabel(product).run { invoke() }
            }
        }
    }
}
