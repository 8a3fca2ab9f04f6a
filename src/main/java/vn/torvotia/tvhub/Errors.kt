package vn.torvotia.tvhub

import java.io.IOException
import java.net.SocketTimeoutException

object Errors {
    /** One line for the user about a failed TV command. */
    fun describe(e: Throwable): String = when (e) {
        is SocketTimeoutException -> "TV không trả lời kịp. Kiểm tra TV còn bật rồi thử lại."
        is UpnpException -> "TV từ chối lệnh (${e.message})."
        is IOException -> "Không kết nối được TV. Kiểm tra TV và điện thoại cùng Wi-Fi."
        else -> "Lỗi: ${e.message ?: e.javaClass.simpleName}"
    }
}
