package org.beldetec.android.core.utils

/**
 * description:  日志文件的头部信息
 */
class FileHead(private val title: String) {

    private val first = LinkedHashMap<String, String>()

    fun addFirst(key: String, value: String) {
        first[key] = value
    }

    /**
     * The title line, one "key: value" line per entry in the order added, then a closing line and
     * a blank line.
     */
    override fun toString(): String {
        val builder = StringBuilder("************* $title Head ****************\n")
        first.forEach { (key, value) -> builder.append(key).append(": ").append(value).append('\n') }
        builder.append("************* $title Head ****************\n\n")
        return builder.toString()
    }
}
