package top.gartenor.app.update

/** 更新节奏的纯规则：时间都是毫秒时间戳。 */
object ZgUpdatePolicy {
    const val AUTO_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
    const val SNOOZE_MS = 24 * 60 * 60 * 1000L
    const val MAX_SNOOZES = 3

    /** 距上次自动检查满一个间隔才再查。 */
    fun isAutoCheckDue(now: Long, lastCheckAt: Long): Boolean = now - lastCheckAt >= AUTO_CHECK_INTERVAL_MS

    /** 稍后提醒到期才再弹；同一版本稍后满 [MAX_SNOOZES] 次后不再自动弹。 */
    fun shouldAutoPrompt(now: Long, snoozeUntil: Long, snoozeCount: Int): Boolean =
        snoozeCount < MAX_SNOOZES && now >= snoozeUntil

    /** 已安装版本低于发布的最低版本时强制更新。 */
    fun isForced(versionCode: Long, minVersionCode: Long, current: Long): Boolean =
        versionCode > current && current < minVersionCode

    fun nextSnoozeUntil(now: Long): Long = now + SNOOZE_MS
}
