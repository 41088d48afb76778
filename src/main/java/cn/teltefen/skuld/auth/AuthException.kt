package cn.teltefen.skuld.auth

/** 鉴权相关错误。 */
class AuthException(message: String) : Exception(message)
