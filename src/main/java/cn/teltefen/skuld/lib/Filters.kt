/*
 * Bundles status, project and due-date choices into one value; copy() with changed fields produces
 * a new filter set.
 */
package cn.teltefen.skuld.lib

/**
 * 当前生效的筛选条件。[isDefault] 表示未设置任何筛选（状态为 ACTIVE、不限项目、不限到期）。
 */
data class Filters(
    val status: StatusFilter = StatusFilter.ACTIVE,
    val projectId: String? = null, // null = 不限
    val due: DueFilter = DueFilter.ANY
) {
    val isDefault: Boolean
        get() = status == StatusFilter.ACTIVE && projectId == null && due == DueFilter.ANY
}
