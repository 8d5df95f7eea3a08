package com.cymevia.sdk.server

import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream

object StreamToStringConverter {
    /**
     * Reads the whole stream as text, in UTF-8 unless a charset is named, and closes it.
     */
    @JvmStatic
    fun readStream(stream: InputStream, charsetName: String?, isGzipped: Boolean): String {
        val source = if (isGzipped) GZIPInputStream(stream) else stream
        return source.use { it.readBytes().toString(Charset.forName(charsetName ?: "UTF-8")) }
    }
}
