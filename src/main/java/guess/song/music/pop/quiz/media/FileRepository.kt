/*
 * Manages an on-disk cache under cacheRoot. getFile maps a relative song path to a File under the
 * root and creates its directory first, while two getters measure the cache size and the device's
 * free space. A ClearMp3CacheEvent from the event bus starts an IO coroutine that checks both
 * limits. If either is broken, it hands off to a background thread that checks the limits again
 * and deletes up to 100 randomly chosen cached files.
 */
package guess.song.music.pop.quiz.media

import android.os.Build
import android.os.StatFs
import android.util.Log
import com.veldazo.mobile.tools.event.bus.EventBus
import com.squareup.otto.Subscribe
import guess.song.music.pop.quiz.events.ClearMp3CacheEvent
import java.io.File
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * maxMegabytesSize caps the whole tree's size, and expectedMinimumSpaceLeftOnDeviceInMegabytes is
 * the free space to keep; both are compared in whole megabytes.
 */
class FileRepository(
    private val cacheRoot: File,
    private val maxMegabytesSize: Long,
    private val expectedMinimumSpaceLeftOnDeviceInMegabytes: Long
) {
    /**
     * Sums every regular file under cacheRoot and truncates to whole MiB, so 1.9 MiB reads as 1.
     */
    val allFilesSizeInMegaBytes: Long
        get() = dirSize(cacheRoot) / (1024 * 1024)

    /**
     * Gives free bytes on the volume holding cacheRoot as whole MiB; any failure reports 0, which
     * counts as below the minimum and so allows a clear.
     */
    val freeSpaceInMegabytes: Long
        get() {
            var bytesAvailable = 0L

            try {
                val path = cacheRoot.path
                // StatFs is given this path, so the root is created before it is queried.
                File(path).mkdirs()
                val fs = StatFs(path)
                val blockSize: Long
                val availableBlocks: Long

                // The Long accessors exist from API 18; older devices use the int versions,
                // widened to Long before the multiply so the product is computed in Long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = fs.blockSizeLong
                    availableBlocks = fs.availableBlocksLong
                } else {
                    blockSize = fs.blockSize.toLong()
                    availableBlocks = fs.availableBlocks.toLong()
                }

                bytesAvailable = blockSize * availableBlocks
            } catch (e: Exception) {
                Log.e("GTS","Error while getting free space for directory: ${cacheRoot.path}", e)
                return 0
            }

            // Divides by a float MiB and then truncates: 1,572,864 bytes gives 1.5 and then 1.
            return (bytesAvailable / (1024 * 1024.0f)).toInt().toLong()
        }

    init {
        EventBus.register(this)
    }

    /**
     * Splits at the last slash: "pop/song.mp3" yields directory "pop" and name "song.mp3".
     */
    fun getFile(songFile: String): File {
        val slashIndex = songFile.lastIndexOf("/")
        val fileName = songFile.substring(slashIndex + 1)
        val dirName = songFile.substring(0, slashIndex)

        // The directory is created before the File is returned, so callers can write to it
        // straight away.
        mkdirs(File(cacheRoot.absolutePath + File.separator + dirName))

        val rootPath = cacheRoot.absolutePath + File.separator + dirName + File.separator + fileName

        return File(rootPath)
    }

    /**
     * Synchronized on this repository, so directory creation from getFile calls on different
     * threads runs one at a time.
     */
    @Synchronized
    private fun mkdirs(file: File) {
        file.mkdirs()
    }

    /**
     * Recursively adds file lengths; a missing path or a null listing contributes 0.
     */
    private fun dirSize(dir: File): Long {

        var result: Long = 0
        if (dir.exists() && dir.isDirectory) {
            val fileList = dir.listFiles()
            if (fileList != null) {

                for (i in fileList.indices) {
                    // Recursive call if it's a directory
                    if (fileList[i].isDirectory) {
                        result += dirSize(fileList[i])
                    } else {
                        // Sum the file size in bytes
                        result += fileList[i].length()
                    }
                }
            }
        }
        return result // return the file size
    }

    /**
     * Starts a fresh thread on each call, and at most 100 files are deleted per pass, so a cache
     * far over its limit needs repeated passes.
     */
    fun clearCacheDirectoryInAsync() {
        Thread {
            val cacheSize = allFilesSizeInMegaBytes
            if (cacheSize > maxMegabytesSize ||
                freeSpaceInMegabytes < expectedMinimumSpaceLeftOnDeviceInMegabytes) {
                val files = ArrayList<File>()
                listf(cacheRoot, files)

                var filesToDelete: List<File> = files
                // filesToDelete is the same list as files, so shuffling reorders files too, and
                // the sublist below takes 100 random entries.
                Collections.shuffle(filesToDelete)

                if (files.size > 100) {
                    filesToDelete = files.subList(0, 100)
                }

                for (file in filesToDelete) {
                    // The delete result is ignored; a file that can't be removed simply stays.
                    file.delete()
                }
            }
        }.start()
    }

    /**
     * Collects regular files depth-first into the caller's list; directories are never added, so
     * emptied folders remain on disk.
     */
    fun listf(directory: File, files: ArrayList<File>) {
        val fList = directory.listFiles() ?: return

        for (file in fList) {
            if (file.isFile) {
                files.add(file)
            } else if (file.isDirectory) {
                listf(file, files)
            }
        }
    }


    /**
     * Clears when the cache exceeds its size limit or free space falls below the minimum. The
     * deletion pass checks both conditions again.
     */
    @Subscribe
    fun onClearMp3CacheEvent(event: ClearMp3CacheEvent) {
        log("Clearing mp3 cache - event")

        // Measuring the tree and the volume is blocking IO, so it runs on the IO dispatcher
        // instead of the event's thread.
        GlobalScope.launch(Dispatchers.IO) {
            val allFilesSize = allFilesSizeInMegaBytes
            log("Clearing mp3 cache - work")
            val freeSpace = freeSpaceInMegabytes
            // Both flags are true when a limit is broken: the cache is larger than allowed, or
            // free space is below the minimum.
            val sizeNotExceeded = allFilesSize > maxMegabytesSize
            val spaceNotExceeded = freeSpace < expectedMinimumSpaceLeftOnDeviceInMegabytes

            if (sizeNotExceeded || spaceNotExceeded) {
                clearCacheDirectoryInAsync()
            }
        }


    }
}

/**
 * Writes to standard output with the current thread name as a prefix, e.g. "[main] msg".
 */
fun log(msg: String) {
    println("[" + Thread.currentThread().name + "] " + msg)
}
