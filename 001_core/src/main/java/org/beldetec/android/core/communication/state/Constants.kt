/*
 * Groups five message codes, numbered 1 to 5, and two string keys in a companion object, so they
 * read as Constants.MESSAGE_READ without an instance.
 */
package org.beldetec.android.core.communication.state

/**
 * description:  常量
 */
interface Constants {
    companion object {
        /**
         * 状态改变
         */
        const val MESSAGE_STATE_CHANGE = 1

        /**
         * 读
         */
        const val MESSAGE_READ = 2

        /**
         * 写
         */
        const val MESSAGE_WRITE = 3

        /**
         * 设备名
         */
        const val MESSAGE_DEVICE_NAME = 4

        /**
         * 提示
         */
        const val MESSAGE_TOAST = 5
        const val DEVICE_NAME = "device_name"
        const val TOAST = "toast"
    }
}
