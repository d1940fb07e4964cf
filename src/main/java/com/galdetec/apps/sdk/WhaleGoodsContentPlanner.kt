/*
 * Turns a raw product name plus optional category, price, image-count and hint inputs into a
 * listing plan with a title, selling points, tags, a one-entry category path, a price in fen,
 * description lines and a main-image plan. plan resolves the category first, and every later step
 * is keyed on it. The title feeds the description, and the selling points feed both the
 * description and the image overlay text. Only read-only lookup tables are shared, so calls need
 * no particular order.
 */
package com.galdetec.apps.sdk

/**
 * 商品内容规划：根据原始名称和提示，生成标题、卖点、标签、类目、定价和详情。
 * 入口是纯函数 [plan]。
 */
object WhaleGoodsContentPlanner {

    data class Input(
        val rawName: String,
        val categoryHint: String = "",
        val priceHintFen: Int? = null,
        val imageCount: Int = 1,
        val hints: List<String> = emptyList(),
    )

    data class Plan(
        val title: String,
        val sellingPoints: List<String>,
        val tags: List<String>,
        val categoryPath: List<String>,
        val priceFen: Int,
        val description: List<String>,
        val mainImage: MainImagePlan,
    )

    /** 主图方案：宽高比、叠加文字（第一条卖点）和图片顺序。 */
    data class MainImagePlan(
        val aspectRatio: Float = 1f,
        val overlayText: String,
        /** 可用图序号顺序；首张为主图。 */
        val order: List<Int>,
    )

    /**
     * Default prices in fen per category, used when no price hint is given; for example, 3900 is
     * shown as ¥39.00.
     */
    private val defaultPriceByCategory = mapOf(
        "食品生鲜" to 3900,
        "零食饮料" to 1990,
        "家居日用" to 2900,
        "美妆个护" to 5900,
        "服饰鞋包" to 8900,
        "数码配件" to 4900,
        "母婴玩具" to 3900,
        "健康养生" to 6900,
        "办公文具" to 1500,
        "宠物用品" to 2900,
    )

    /**
     * Three template selling points per category; a category missing here gets genericSelling
     * instead.
     */
    private val sellingTemplates = mapOf(
        "食品生鲜" to listOf("产地直发，新鲜看得见", "独立包装，运输不易损", "开袋即食，省时省力"),
        "零食饮料" to listOf("口感扎实，回购率高", "独立小包，随手分享", "配料干净，成分透明"),
        "家居日用" to listOf("日常高频使用，性价比高", "细节做工到位，耐用好打理", "尺寸标准，放心下单"),
        "美妆个护" to listOf("温和配方，肤感清爽", "日常通勤可用，不挑场合", "小包装试用，不浪费"),
        "服饰鞋包" to listOf("版型正，上身不挑身材", "面料舒适，四季可穿", "尺码齐全，按需选择"),
        "数码配件" to listOf("兼容性广，即插即用", "用料扎实，接口稳固", "小巧便携，随身可带"),
        "母婴玩具" to listOf("材质安心，边角圆润", "玩法简单，上手就懂", "收纳方便，不占地方"),
        "健康养生" to listOf("日常调理，循序渐进", "冲泡即饮，方便坚持", "成分清楚，来源可查"),
        "办公文具" to listOf("书写顺滑，久用不累", "纸张厚实，不易洇墨", "办公家用两相宜"),
        "宠物用品" to listOf("适口性好，易接受", "易清洁，打理省心", "耐用材质，减少更换"),
    )

    private val genericSelling = listOf("精选好物，日常必备", "发货及时，售后有保障", "支持七天无理由")

    fun plan(input: Input): Plan {
        val category = resolveCategory(input.categoryHint, input.rawName)
        val title = toCompliantTitle(input.rawName, category)
        val sellingPoints = buildSellingPoints(category, input.hints)
        val tags = buildTags(input.rawName, category)
        val priceFen = resolvePrice(category, input.priceHintFen)
        val description = buildDescription(title, category, sellingPoints, priceFen)
        // buildSellingPoints always returns at least three items, so first() cannot fail. The
        // image count is clamped before building the order, so an in-range count of 4 gives order
        // [0, 1, 2, 3].
        return Plan(
            title = title,
            sellingPoints = sellingPoints,
            tags = tags,
            categoryPath = listOf(category),
            priceFen = priceFen,
            description = description,
            mainImage = MainImagePlan(
                aspectRatio = 1f,
                overlayText = sellingPoints.first(),
                order = (0 until input.imageCount.coerceIn(WhaleGoodsRules.IMAGES_MIN, WhaleGoodsRules.IMAGES_MAX)).toList(),
            ),
        )
    }

    fun resolveCategory(hint: String, rawName: String): String {
        val direct = hint.trim()
        // A hint is used only if the catalogue knows it; otherwise the category is inferred from
        // keywords in the name.
        if (direct.isNotEmpty() && WhaleGoodsCatalogue.isKnown(direct)) return direct
        val lower = rawName.lowercase()
        val rules = listOf(
            "食品生鲜" to listOf("水果", "生鲜", "蔬菜", "肉"),
            "零食饮料" to listOf("零食", "坚果", "饼干", "饮料", "茶", "咖啡"),
            "家居日用" to listOf("家居", "收纳", "清洁", "厨房", "日用"),
            "美妆个护" to listOf("美妆", "面霜", "口红", "洗发", "护肤"),
            "服饰鞋包" to listOf("衣", "裤", "鞋", "包", "袜", "帽"),
            "数码配件" to listOf("数据线", "充电", "耳机", "支架", "数码"),
            "母婴玩具" to listOf("婴儿", "宝宝", "儿童", "玩具"),
            "健康养生" to listOf("养生", "保健", "艾灸", "按摩"),
            "办公文具" to listOf("笔", "本子", "文具", "打印"),
            "宠物用品" to listOf("猫", "狗", "宠物"),
        )
        // Rules are checked in list order and the first match wins, so "儿童袜子" hits "袜" under 服饰鞋包
        // before "儿童" under 母婴玩具 is tried.
        for ((category, keywords) in rules) {
            if (keywords.any { lower.contains(it) }) return category
        }
        // With no keyword match, the first catalogue category is the default.
        return WhaleGoodsCatalogue.categories.first()
    }

    /**
     * 标题清洗：去除符号类和未分配字符（表情/乱码），合并空白，限长 30。
     * 清洗后为空时用类目兜底。
     */
    fun toCompliantTitle(rawName: String, category: String): String {
        // Removes other-symbol and unassigned code points, then collapses each whitespace run into
        // a single space.
        val sanitized = rawName
            .replace(Regex("[\\p{So}\\p{Cn}]"), "")   // 去除 emoji/未分配字符
            .replace(Regex("\\s+"), " ")
            .trim()
        // For category 食品生鲜 the fallback title is "食品生鲜优选好物".
        val fallback = "${category}优选好物"
        val base = sanitized.ifEmpty { fallback }
        // The length limit is applied after sanitizing, so removed symbols do not count toward
        // TITLE_MAX_CHARS.
        return if (base.length > WhaleGoodsRules.TITLE_MAX_CHARS) base.take(WhaleGoodsRules.TITLE_MAX_CHARS) else base
    }

    /**
     * 从路径里去除文件系统噪声（目录、查询参数、扩展名），生成一个稳定的候选标题。
     */
    fun rawNameFromPath(path: String): String {
        // For "/img/red_apple-box.jpg?v=2" this yields "red_apple-box", which the next line turns
        // into "red apple box". A name with no dot is kept whole.
        val fileName = path.substringAfterLast('/').substringBefore('?').substringBeforeLast('.')
        return fileName.replace('_', ' ').replace('-', ' ').trim().ifBlank { "精选好物" }
    }

    private fun buildSellingPoints(category: String, hints: List<String>): List<String> {
        val base = sellingTemplates[category] ?: genericSelling
        val cleaned = hints.map { it.trim() }.filter { it.isNotEmpty() }
        // Hints come before templates, so they win the five slots; duplicates are dropped. Two
        // hints plus three templates give exactly five items.
        val combined = (cleaned + base).distinct().take(5)
        return if (combined.size < 3) (combined + genericSelling).distinct().take(3) else combined
    }

    private fun buildTags(rawName: String, category: String): List<String> {
        // Splits on whitespace, ASCII or full-width commas, 、 and slashes, and keeps pieces of 2–8
        // characters. "有机 苹果/5斤" gives 有机, 苹果 and 5斤.
        val extras = rawName.split(Regex("[\\s,，、/]+")).map { it.trim() }
            .filter { it.length in 2..8 }
        // The category is always the first tag, and at most six tags are returned.
        return (listOf(category) + extras).distinct().take(6)
    }

    private fun resolvePrice(category: String, hint: Int?): Int {
        // A hint overrides the category default even if it is out of range. The result is then
        // clamped to the price limits.
        val resolved = hint ?: defaultPriceByCategory[category] ?: 1990
        return resolved.coerceIn(WhaleGoodsRules.PRICE_MIN_FEN, WhaleGoodsRules.PRICE_MAX_FEN)
    }

    private fun buildDescription(
        title: String,
        category: String,
        sellingPoints: List<String>,
        priceFen: Int,
    ): List<String> {
        // Converts fen to yuan with two decimals, so 1990 becomes "19.90".
        val yuan = "%.2f".format(priceFen / 100.0)
        return listOf(
            "【商品】$title",
            "【类目】$category",
            "【卖点】${sellingPoints.joinToString("；")}",
            "【价格】¥$yuan",
            "【发货】下单后 48 小时内发出，节假日顺延",
            "【售后】支持七天无理由，收到货有问题先联系客服",
        )
    }
}
