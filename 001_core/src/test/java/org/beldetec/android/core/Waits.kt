package org.beldetec.android.core

import org.junit.Assert.fail

/** Polls until the condition holds, for work that the library does on its own threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(5)
    }
}
