package cn.teltefen.skuld.data.prefs

/** 已配置的服务器连接（无敏感凭证）。 */
data class Connection(
    val serverUrl: String,
    val issuer: String,
    val clientId: String,
)
