/*
 * Maps table names in the sync protocol to enum values and back, through each entry's wire string.
 */
package cn.teltefen.skuld.data.model

/**
 * 同步协议里被引用的表。
 *
 * [fromWire] 把协议里的表名映射回枚举值。
 */
enum class SyncTable(val wire: String) {
    PROJECT_GROUPS("project_groups"),
    PROJECTS("projects"),
    TAGS("tags"),
    TASKS("tasks"),
    CHECKLIST_ITEMS("checklist_items"),
    TASK_TAGS("task_tags"),
    COMPLETIONS("completions"),
    REMINDERS("reminders");

    companion object {
        private val byWire = entries.associateBy { it.wire }

        /**
         * An unknown name returns null rather than throwing.
         */
        fun fromWire(name: String): SyncTable? = byWire[name]
    }
}
