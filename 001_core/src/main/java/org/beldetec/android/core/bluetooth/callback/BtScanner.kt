package org.beldetec.android.core.bluetooth.callback

/**
 * 扫描回调,其实可以将生命周期考虑到包内比较好
 * */
interface BtScanner {
    /**
     * 扫描是需要周期性的，细致抽象的话 扫描开始 扫描中 扫描中，扫描超时四个不同阶段
     * */
    fun startScan(btScanCallback: BtScanCallback)

    /**
     * Stops the scan in progress, while close releases the scanner itself.
     */
    fun cancelScan()

    /**
     * 理由同上
     * */
    fun close()
}
