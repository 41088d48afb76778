package cn.teltefen.skuld.ui.detail

import cn.teltefen.skuld.data.db.TaskEntity

/// Detail screen state holding the loaded task, which may be null.
internal data class Loaded(val task: TaskEntity?)
