/*
 * Shows one month as a Monday-first grid, with a list under it of the selected day's calendar
 * items and of the tasks without a due date. The month and selected day are the only state held
 * here. The month keys the query for that month's items, which are grouped by local date into
 * byDay. The grid reads byDay to draw each cell's dots, and the selected day picks its list from
 * the same map. Tapping a cell changes only the selected day. The arrows and the today button
 * change both values together, so the selected day always falls inside the shown month. Scheduling
 * an unscheduled task sends the selected day's start, marked all-day, to the view model.
 */
package cn.teltefen.skuld.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.repo.TaskRepository.CalendarItem
import cn.teltefen.skuld.ui.AppViewModel
import cn.teltefen.skuld.ui.theme.SkuldTheme
import cn.teltefen.skuld.ui.theme.priorityColor
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 月历：按周一起排的月格，每天标出当天的条目（到期任务、重复任务的每次出现、已完成的出现）；
 * 上个月 / 下个月 / 今天；点某天列出当天条目，点条目打开任务；未排期任务可"排到这天"（全天）。
 */
@Composable
fun CalendarScreen(vm: AppViewModel, onOpenTask: (String) -> Unit, onBack: () -> Unit) {
    val colors = SkuldTheme.colors
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    // Plain remember, so the shown month and day last across recompositions but go back to today
    // once the screen leaves the composition.
    var month by remember { mutableStateOf(YearMonth.from(today)) }
    var selected by remember { mutableStateOf(today) }

    // Both ends are inclusive: from the month's first midnight to the last millisecond before the
    // next month's.
    val items by remember(month) {
        // The range is worked out in the device zone, so a month's items are those whose instant
        // falls on its local days.
        val monthStart = month.atDay(1).atStartOfDay(zone).toInstant()
        // For a 30-day month this is one millisecond before midnight on day 1 of the next month,
        // so an item exactly at that midnight belongs to the next month only.
        val monthEnd = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().minusMillis(1)
        // Keyed on month, so a new flow is built only when the month changes, not on every
        // recomposition.
        vm.calendarItems(monthStart, monthEnd)
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    val unscheduled by vm.unscheduledTasks.collectAsStateWithLifecycle()
    // groupBy keeps each day's items in the order the flow gave them, and that order is used both
    // for the dots and for the day list.
    val byDay = remember(items) { items.groupBy { it.at.atZone(zone).toLocalDate() } }
    // A day with no items gets an empty list, which shows the "no tasks" text below.
    val dayItems = byDay[selected].orEmpty()

    // Moving a month keeps the selected day of month, clamped to the new month's length.
    fun showMonth(target: YearMonth) {
        month = target
        // For example, going from the 31st into a 30-day month selects the 30th, and going into a
        // 28-day February selects the 28th.
        selected = target.atDay(minOf(selected.dayOfMonth, target.lengthOfMonth()))
    }

    Scaffold(
        topBar = {
            // The month switcher stays above the list, so it is there however far the list scrolls.
            Column {
                // The today button reads the clock again when tapped, instead of reusing `today`
                // from the last composition.
                TopAppBar(
                    title = { Text("日历") },
                    navigationIcon = {
                        IconButton(onClick = onBack, content = ComposableSingletonsCalendarScreen.backIcon)
                    },
                    actions = {
                        TextButton(
                            onClick = {
                                val now = LocalDate.now(zone)
                                month = YearMonth.from(now)
                                selected = now
                            },
                            content = ComposableSingletonsCalendarScreen.todayText,
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = colors.surface,
                        titleContentColor = colors.ink,
                        navigationIconContentColor = colors.ink,
                        actionIconContentColor = colors.accent,
                    ),
                )
                Row(
                    Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both arrows go through showMonth, so the selected day is clamped into the
                    // new month.
                    IconButton(onClick = { showMonth(month.minusMonths(1)) }, content = ComposableSingletonsCalendarScreen.previousMonthIcon)
                    Text(
                        "${month.year}年${month.monthValue}月",
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        color = colors.ink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    IconButton(onClick = { showMonth(month.plusMonths(1)) }, content = ComposableSingletonsCalendarScreen.nextMonthIcon)
                }
            }
        },
        containerColor = colors.surface,
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // Tapping a cell changes only the selected day; the month and its items stay as they
            // are.
            item { MonthGrid(month, selected, today, byDay) { selected = it } }

            item { Section(dayTitle(selected)) }
            if (dayItems.isEmpty()) {
                item {
                    Text(
                        "这天没有任务",
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                        color = colors.inkDim,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // Each occurrence of a repeating task opens the same task, because every row
                // passes item.task.id.
                items(dayItems) { item -> ItemRow(item) { onOpenTask(item.task.id) } }
            }

            if (unscheduled.isNotEmpty()) {
                item { Section("未排期") }
                // Keyed by task id, prefixed so the key stays distinct among this list's string
                // keys.
                items(unscheduled, key = { "unscheduled-${it.id}" }) { task ->
                    UnscheduledRow(task) {
                        // The task is placed at the selected day's local midnight and marked
                        // all-day.
                        vm.setDue(task, selected.atStartOfDay(zone).toInstant(), true)
                    }
                }
            }
            item(content = ComposableSingletonsCalendarScreen.spacer)
        }
    }
}

/**
 * Index 0 is Monday, which matches DayOfWeek.value minus one, as used by dayTitle and the grid
 * header.
 */
private val WEEKDAYS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * A Sunday has dayOfWeek.value 7, which gives index 6, the last label.
 */
private fun dayTitle(day: LocalDate): String =
    "${day.monthValue}月${day.dayOfMonth}日 ${WEEKDAYS[day.dayOfWeek.value - 1]}"

/** Weeks start on Monday; cells outside the month stay empty. */
@Composable
private fun MonthGrid(
    month: YearMonth,
    selected: LocalDate,
    today: LocalDate,
    byDay: Map<LocalDate, List<CalendarItem>>,
    onSelect: (LocalDate) -> Unit,
) {
    val colors = SkuldTheme.colors
    // The number of empty cells before day 1: 0 when the month starts on a Monday, 6 when it
    // starts on a Sunday.
    val lead = month.atDay(1).dayOfWeek.value - 1
    val length = month.lengthOfMonth()
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            WEEKDAYS.forEach {
                Text(
                    it,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    color = colors.inkDim,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // This is the ceiling of (lead + length) / 7. For example, lead 6 and length 31 give 43 /
        // 7 = 6 rows, and lead 0 and length 28 give 34 / 7 = 4 rows.
        for (week in 0 until (lead + length + 6) / 7) {
            Row(Modifier.fillMaxWidth()) {
                for (column in 0 until 7) {
                    // With lead 2, column 0 of week 0 gives 0 and stays empty, and column 2 gives
                    // day 1.
                    val dayOfMonth = week * 7 + column - lead + 1
                    if (dayOfMonth in 1..length) {
                        val date = month.atDay(dayOfMonth)
                        DayCell(
                            date = date,
                            items = byDay[date].orEmpty(),
                            isSelected = date == selected,
                            isToday = date == today,
                            onClick = { onSelect(date) },
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        // The blank cell takes the same weight as a day cell, so every column
                        // keeps its width.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/** The day number with one dot per item (at most three): accent for open ones, dim for done ones. */
@Composable
private fun DayCell(
    date: LocalDate,
    items: List<CalendarItem>,
    isSelected: Boolean,
    isToday: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = SkuldTheme.colors
    // The fifth component of CalendarItem is the done flag, as also read in ItemRow.
    val doneCount = items.count { (_, _, _, _, done) -> done }
    Column(
        modifier
            .height(48.dp)
            .padding(2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) colors.accent.copy(alpha = 0.16f) else Color.Transparent)
            .clickable(onClick = onClick)
            .semantics {
                if (items.isNotEmpty()) {
                    // Only days with items get a description, for example "3 项，1 项已完成" for three
                    // items with one done. The spoken count covers every item, even those past the
                    // third dot.
                    contentDescription = if (doneCount > 0) "${items.size} 项，${doneCount} 项已完成" else "${items.size} 项"
                }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            date.dayOfMonth.toString(),
            color = if (isToday) colors.accent else colors.ink,
            fontWeight = if (isToday) FontWeight.Bold else null,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(3.dp))
        Row(Modifier.height(5.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // The first three items in list order get a dot; any further items have no dot.
            items.take(3).forEach { (_, _, _, _, done) ->
                Box(Modifier.size(5.dp).background(if (done) colors.inkDim else colors.accent, CircleShape))
            }
        }
    }
}

@Composable
private fun ItemRow(item: CalendarItem, onClick: () -> Unit) {
    val colors = SkuldTheme.colors
    // The components used are the task (second), the item's instant (third) and the done flag
    // (fifth).
    val (_, task, at, _, done) = item
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (done) {
            Icon(Icons.Filled.CheckCircle, "已完成", Modifier.size(18.dp), tint = colors.inkDim)
        } else {
            // The outer 18 dp box matches the check icon's size, so titles line up whether a row
            // is done or open.
            Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(14.dp).border(1.5.dp, priorityColor(task.priority), CircleShape))
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(
            task.title,
            modifier = Modifier.weight(1f),
            color = if (done) colors.inkDim else colors.ink,
            textDecoration = if (done) TextDecoration.LineThrough else null,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The repeat mark depends only on the task having a non-empty rule, not on the item being
        // a repeat occurrence.
        if (task.rrule.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Outlined.Repeat, "重复", Modifier.size(13.dp), tint = colors.inkDim)
        }
        Spacer(Modifier.width(8.dp))
        // An all-day task shows "全天". Otherwise the item's own instant is shown in the device
        // zone, so each occurrence shows its own time.
        Text(
            if (task.isAllDay) "全天" else TIME.format(at.atZone(ZoneId.systemDefault())),
            color = colors.inkDim,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun UnscheduledRow(task: TaskEntity, onSchedule: () -> Unit) {
    val colors = SkuldTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            task.title,
            modifier = Modifier.weight(1f),
            color = colors.ink,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The button's action comes from the caller, which sets the due date to the selected day.
        TextButton(onClick = onSchedule, content = ComposableSingletonsCalendarScreen.scheduleThisDayText)
    }
}

/** A section heading as in the settings screen. */
@Composable
private fun Section(title: String) {
    val colors = SkuldTheme.colors
    // The heading sits in its own padded Column because the LazyColumn gives each item no spacing.
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 4.dp)) {
        Text(title, color = colors.inkDim, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(4.dp))
        HorizontalDivider(color = colors.line)
    }
}
