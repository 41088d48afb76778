/*
 * Integer codes stored in task and project-group fields, plus preset lists pairing reminder minute
 * offsets and RRULE strings with their display labels.
 */
package cn.teltefen.skuld.data.model

/** Task.kind */
const val KIND_TASK = 0

/** Task.status */
const val STATUS_ACTIVE = 0
const val STATUS_DONE = 1

/** Task.priority */
const val PRIORITY_NONE = 0
const val PRIORITY_LOW = 1
/**
 * Priority codes skip values (0, 1, 3, 5), so compare them by order, not by step.
 */
const val PRIORITY_MEDIUM = 3
const val PRIORITY_HIGH = 5

/** Task.recur_basis */
const val REPEAT_FROM_DUE = 0
/**
 * Recurrence basis: count from the due time (0) or from completion (1).
 */
const val REPEAT_FROM_COMPLETION = 1

/** ProjectGroup.view_mode：0 = 列表。 */
const val VIEW_MODE_LIST = 0

/**
 * 提醒预设：(相对到期时间的分钟偏移, 展示名)。0 = 到期时，负数 = 提前。
 */
val REMINDER_PRESETS: List<Pair<Int, String>> = listOf(
    0 to "到期时",
    -5 to "提前 5 分钟",
    -30 to "提前 30 分钟",
    -60 to "提前 1 小时",
    -1440 to "提前 1 天",
)

/**
 * 重复预设：(RRULE 规则串, 展示名)。空串 = 不重复。
 */
val PRESET_RULES: List<Pair<String, String>> = listOf(
    "" to "不重复",
    "FREQ=DAILY" to "每天",
    "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR" to "每个工作日",
    "FREQ=WEEKLY" to "每周",
    "FREQ=WEEKLY;INTERVAL=2" to "每两周",
    "FREQ=MONTHLY" to "每月",
    "FREQ=YEARLY" to "每年",
)
