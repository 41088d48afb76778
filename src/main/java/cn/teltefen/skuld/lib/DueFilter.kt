package cn.teltefen.skuld.lib

/** 按到期日筛选的选项。 */
enum class DueFilter {
    ANY,      // 不限
    OVERDUE,  // 已逾期
    TODAY,    // 今天
    /**
     * Same label as Bucket.THIS_WEEK.
     */
    WEEK,     // 最近七天
    NONE      // 没日期
}
