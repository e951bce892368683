package org.beldetec.android.core.bluetooth

/**
 * @description 所有Manager的基类
 */
abstract class BaseManager
