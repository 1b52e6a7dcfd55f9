/*
 * Reports the total and the available bytes of the filesystem holding a path, as block size times
 * block count. Either method gives -1 when the path is null.
 */
package run.flare.dash.app.util

import android.os.StatFs

object StorageUtil {
    fun getTotalSize(path: String?): Long {
        var totalSize: Long = -1
        if (path != null) {
            val stat = StatFs(path)
            totalSize = stat.blockSizeLong * stat.blockCountLong
        }
        return totalSize
    }

    fun getAvailableSize(path: String?): Long {
        var availableSize: Long = -1
        if (path != null) {
            val stat = StatFs(path)
            availableSize = stat.blockSizeLong * stat.availableBlocksLong
        }
        return availableSize
    }
}
