package cn.teltefen.skuld.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class SkuldDatabase_Impl : SkuldDatabase() {
  private val _taskDao: Lazy<TaskDao> = lazy {
    TaskDao_Impl(this)
  }

  private val _projectDao: Lazy<ProjectDao> = lazy {
    ProjectDao_Impl(this)
  }

  private val _projectGroupDao: Lazy<ProjectGroupDao> = lazy {
    ProjectGroupDao_Impl(this)
  }

  private val _tagDao: Lazy<TagDao> = lazy {
    TagDao_Impl(this)
  }

  private val _checklistItemDao: Lazy<ChecklistItemDao> = lazy {
    ChecklistItemDao_Impl(this)
  }

  private val _taskTagDao: Lazy<TaskTagDao> = lazy {
    TaskTagDao_Impl(this)
  }

  private val _completionDao: Lazy<CompletionDao> = lazy {
    CompletionDao_Impl(this)
  }

  private val _reminderDao: Lazy<ReminderDao> = lazy {
    ReminderDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  private val _metaDao: Lazy<MetaDao> = lazy {
    MetaDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "f046ee6d1418eef248ce8682ef0dbb59", "4cce4f3d6ad418ea79b34e3853e21f88") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `project_groups` (`id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `name` TEXT NOT NULL, `sortKey` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `projects` (`id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, `groupId` TEXT, `viewMode` INTEGER NOT NULL, `sortKey` TEXT NOT NULL, `isInbox` INTEGER NOT NULL, `archivedAt` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tags` (`id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, `parentId` TEXT, `sortKey` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tags_name` ON `tags` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `projectId` TEXT, `parentId` TEXT, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `status` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `startAt` TEXT, `dueAt` TEXT, `isAllDay` INTEGER NOT NULL, `timeZone` TEXT NOT NULL, `rrule` TEXT NOT NULL, `repeatFrom` INTEGER NOT NULL, `completedAt` TEXT, `sortKey` TEXT NOT NULL, `kind` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tasks_projectId` ON `tasks` (`projectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tasks_parentId` ON `tasks` (`parentId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tasks_status` ON `tasks` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tasks_dueAt` ON `tasks` (`dueAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `checklist_items` (`id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `taskId` TEXT, `title` TEXT NOT NULL, `checked` INTEGER NOT NULL, `sortKey` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_checklist_items_taskId` ON `checklist_items` (`taskId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `task_tags` (`id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `taskId` TEXT NOT NULL, `tagId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_task_tags_taskId` ON `task_tags` (`taskId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_task_tags_tagId` ON `task_tags` (`tagId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `completions` (`id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `taskId` TEXT NOT NULL, `occurrenceAt` TEXT NOT NULL, `completedAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_completions_taskId` ON `completions` (`taskId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_completions_taskId_occurrenceAt` ON `completions` (`taskId`, `occurrenceAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`id` TEXT NOT NULL, `seq` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `taskId` TEXT NOT NULL, `offsetMinutes` INTEGER, `absoluteAt` TEXT, `lastFiredFor` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_reminders_taskId` ON `reminders` (`taskId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tableName` TEXT NOT NULL, `rowId` TEXT NOT NULL, `op` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `fields` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_tableName_rowId` ON `outbox` (`tableName`, `rowId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meta` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f046ee6d1418eef248ce8682ef0dbb59')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `project_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `projects`")
        connection.execSQL("DROP TABLE IF EXISTS `tags`")
        connection.execSQL("DROP TABLE IF EXISTS `tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `checklist_items`")
        connection.execSQL("DROP TABLE IF EXISTS `task_tags`")
        connection.execSQL("DROP TABLE IF EXISTS `completions`")
        connection.execSQL("DROP TABLE IF EXISTS `reminders`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `meta`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsProjectGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProjectGroups.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectGroups.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectGroups.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjectGroups.put("sortKey", TableInfo.Column("sortKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProjectGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjectGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProjectGroups: TableInfo = TableInfo("project_groups", _columnsProjectGroups, _foreignKeysProjectGroups, _indicesProjectGroups)
        val _existingProjectGroups: TableInfo = read(connection, "project_groups")
        if (!_infoProjectGroups.equals(_existingProjectGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |project_groups(cn.teltefen.skuld.data.db.ProjectGroupEntity).
              | Expected:
              |${_infoProjectGroups}
              | Found:
              |${_existingProjectGroups}
              """.trimMargin())
        }
        val _columnsProjects: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProjects.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("color", TableInfo.Column("color", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("viewMode", TableInfo.Column("viewMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("sortKey", TableInfo.Column("sortKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("isInbox", TableInfo.Column("isInbox", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("archivedAt", TableInfo.Column("archivedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjects: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProjects: TableInfo = TableInfo("projects", _columnsProjects, _foreignKeysProjects, _indicesProjects)
        val _existingProjects: TableInfo = read(connection, "projects")
        if (!_infoProjects.equals(_existingProjects)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |projects(cn.teltefen.skuld.data.db.ProjectEntity).
              | Expected:
              |${_infoProjects}
              | Found:
              |${_existingProjects}
              """.trimMargin())
        }
        val _columnsTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTags.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTags.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTags.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTags.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTags.put("color", TableInfo.Column("color", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTags.put("parentId", TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTags.put("sortKey", TableInfo.Column("sortKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTags: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTags.add(TableInfo.Index("index_tags_name", false, listOf("name"), listOf("ASC")))
        val _infoTags: TableInfo = TableInfo("tags", _columnsTags, _foreignKeysTags, _indicesTags)
        val _existingTags: TableInfo = read(connection, "tags")
        if (!_infoTags.equals(_existingTags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tags(cn.teltefen.skuld.data.db.TagEntity).
              | Expected:
              |${_infoTags}
              | Found:
              |${_existingTags}
              """.trimMargin())
        }
        val _columnsTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("projectId", TableInfo.Column("projectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("parentId", TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("status", TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("startAt", TableInfo.Column("startAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("dueAt", TableInfo.Column("dueAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("isAllDay", TableInfo.Column("isAllDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("timeZone", TableInfo.Column("timeZone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("rrule", TableInfo.Column("rrule", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("repeatFrom", TableInfo.Column("repeatFrom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("completedAt", TableInfo.Column("completedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("sortKey", TableInfo.Column("sortKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("kind", TableInfo.Column("kind", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTasks.add(TableInfo.Index("index_tasks_projectId", false, listOf("projectId"), listOf("ASC")))
        _indicesTasks.add(TableInfo.Index("index_tasks_parentId", false, listOf("parentId"), listOf("ASC")))
        _indicesTasks.add(TableInfo.Index("index_tasks_status", false, listOf("status"), listOf("ASC")))
        _indicesTasks.add(TableInfo.Index("index_tasks_dueAt", false, listOf("dueAt"), listOf("ASC")))
        val _infoTasks: TableInfo = TableInfo("tasks", _columnsTasks, _foreignKeysTasks, _indicesTasks)
        val _existingTasks: TableInfo = read(connection, "tasks")
        if (!_infoTasks.equals(_existingTasks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tasks(cn.teltefen.skuld.data.db.TaskEntity).
              | Expected:
              |${_infoTasks}
              | Found:
              |${_existingTasks}
              """.trimMargin())
        }
        val _columnsChecklistItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChecklistItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChecklistItems.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChecklistItems.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChecklistItems.put("taskId", TableInfo.Column("taskId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChecklistItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChecklistItems.put("checked", TableInfo.Column("checked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChecklistItems.put("sortKey", TableInfo.Column("sortKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChecklistItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChecklistItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChecklistItems.add(TableInfo.Index("index_checklist_items_taskId", false, listOf("taskId"), listOf("ASC")))
        val _infoChecklistItems: TableInfo = TableInfo("checklist_items", _columnsChecklistItems, _foreignKeysChecklistItems, _indicesChecklistItems)
        val _existingChecklistItems: TableInfo = read(connection, "checklist_items")
        if (!_infoChecklistItems.equals(_existingChecklistItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |checklist_items(cn.teltefen.skuld.data.db.ChecklistItemEntity).
              | Expected:
              |${_infoChecklistItems}
              | Found:
              |${_existingChecklistItems}
              """.trimMargin())
        }
        val _columnsTaskTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTaskTags.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTags.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTags.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTags.put("taskId", TableInfo.Column("taskId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTags.put("tagId", TableInfo.Column("tagId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTaskTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTaskTags: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTaskTags.add(TableInfo.Index("index_task_tags_taskId", false, listOf("taskId"), listOf("ASC")))
        _indicesTaskTags.add(TableInfo.Index("index_task_tags_tagId", false, listOf("tagId"), listOf("ASC")))
        val _infoTaskTags: TableInfo = TableInfo("task_tags", _columnsTaskTags, _foreignKeysTaskTags, _indicesTaskTags)
        val _existingTaskTags: TableInfo = read(connection, "task_tags")
        if (!_infoTaskTags.equals(_existingTaskTags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |task_tags(cn.teltefen.skuld.data.db.TaskTagEntity).
              | Expected:
              |${_infoTaskTags}
              | Found:
              |${_existingTaskTags}
              """.trimMargin())
        }
        val _columnsCompletions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCompletions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompletions.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompletions.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompletions.put("taskId", TableInfo.Column("taskId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompletions.put("occurrenceAt", TableInfo.Column("occurrenceAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompletions.put("completedAt", TableInfo.Column("completedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCompletions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCompletions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCompletions.add(TableInfo.Index("index_completions_taskId", false, listOf("taskId"), listOf("ASC")))
        _indicesCompletions.add(TableInfo.Index("index_completions_taskId_occurrenceAt", true, listOf("taskId", "occurrenceAt"), listOf("ASC", "ASC")))
        val _infoCompletions: TableInfo = TableInfo("completions", _columnsCompletions, _foreignKeysCompletions, _indicesCompletions)
        val _existingCompletions: TableInfo = read(connection, "completions")
        if (!_infoCompletions.equals(_existingCompletions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |completions(cn.teltefen.skuld.data.db.CompletionEntity).
              | Expected:
              |${_infoCompletions}
              | Found:
              |${_existingCompletions}
              """.trimMargin())
        }
        val _columnsReminders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReminders.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("taskId", TableInfo.Column("taskId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("offsetMinutes", TableInfo.Column("offsetMinutes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("absoluteAt", TableInfo.Column("absoluteAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReminders.put("lastFiredFor", TableInfo.Column("lastFiredFor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReminders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReminders: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReminders.add(TableInfo.Index("index_reminders_taskId", false, listOf("taskId"), listOf("ASC")))
        val _infoReminders: TableInfo = TableInfo("reminders", _columnsReminders, _foreignKeysReminders, _indicesReminders)
        val _existingReminders: TableInfo = read(connection, "reminders")
        if (!_infoReminders.equals(_existingReminders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |reminders(cn.teltefen.skuld.data.db.ReminderEntity).
              | Expected:
              |${_infoReminders}
              | Found:
              |${_existingReminders}
              """.trimMargin())
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("seq", TableInfo.Column("seq", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("tableName", TableInfo.Column("tableName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("rowId", TableInfo.Column("rowId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("op", TableInfo.Column("op", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("fields", TableInfo.Column("fields", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutbox.add(TableInfo.Index("index_outbox_tableName_rowId", false, listOf("tableName", "rowId"), listOf("ASC", "ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(cn.teltefen.skuld.data.db.OutboxOp).
              | Expected:
              |${_infoOutbox}
              | Found:
              |${_existingOutbox}
              """.trimMargin())
        }
        val _columnsMeta: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeta.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeta.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeta: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeta: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMeta: TableInfo = TableInfo("meta", _columnsMeta, _foreignKeysMeta, _indicesMeta)
        val _existingMeta: TableInfo = read(connection, "meta")
        if (!_infoMeta.equals(_existingMeta)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |meta(cn.teltefen.skuld.data.db.MetaEntry).
              | Expected:
              |${_infoMeta}
              | Found:
              |${_existingMeta}
              """.trimMargin())
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "project_groups", "projects", "tags", "tasks", "checklist_items", "task_tags", "completions", "reminders", "outbox", "meta")
  }

  public override fun clearAllTables() {
    super.performClear(false, "project_groups", "projects", "tags", "tasks", "checklist_items", "task_tags", "completions", "reminders", "outbox", "meta")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TaskDao::class, TaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProjectDao::class, ProjectDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProjectGroupDao::class, ProjectGroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TagDao::class, TagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChecklistItemDao::class, ChecklistItemDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TaskTagDao::class, TaskTagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CompletionDao::class, CompletionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReminderDao::class, ReminderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MetaDao::class, MetaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun tasks(): TaskDao = _taskDao.value

  public override fun projects(): ProjectDao = _projectDao.value

  public override fun projectGroups(): ProjectGroupDao = _projectGroupDao.value

  public override fun tags(): TagDao = _tagDao.value

  public override fun checklistItems(): ChecklistItemDao = _checklistItemDao.value

  public override fun taskTags(): TaskTagDao = _taskTagDao.value

  public override fun completions(): CompletionDao = _completionDao.value

  public override fun reminders(): ReminderDao = _reminderDao.value

  public override fun outbox(): OutboxDao = _outboxDao.value

  public override fun meta(): MetaDao = _metaDao.value
}
