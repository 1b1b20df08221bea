/*
 * Two transfer-progress counters, total size and remaining size, both starting at zero.
 */
package com.pritara;

public class ProgressData {
    public long totalSize = 0;
    public long remainingSize = 0;
}
