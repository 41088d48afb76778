package cn.teltefen.skuld.sync

/** 带 HTTP 状态的 API 失败——status 0 表示请求没能到达服务器（未配置地址或网络失败）。 */
class ApiException(val status: Int, message: String) : Exception(message) {
    /**
     * Also true when no local token exists, not only on server replies.
     */
    val isUnauthorized get() = status == 401
    val isNetwork get() = status == 0
}
