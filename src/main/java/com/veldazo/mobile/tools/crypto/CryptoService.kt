/*
 * Stores values encrypted on disk, one file per entity name inside a group directory under the
 * app's files directory. It uses the imported Crypto with a 128-bit key kept by a
 * SharedPreferences-backed keychain. The typed put methods turn their value into a string and go
 * through putStringData. The typed get methods go through getData and parse the text back, falling
 * back to a caller-supplied default. The constructor creates the directory, and each read or write
 * opens its own stream.
 */
package com.veldazo.mobile.tools.crypto

import android.content.Context
import android.util.Log
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain
import com.facebook.crypto.Crypto
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.facebook.crypto.util.SystemNativeCryptoLibrary
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream

class CryptoService(context: Context, private val groupName: String) {

    private val crypto: Crypto
    private val context: Context

    companion object {
        private const val TAG = "CryptoService"
    }

    init {
        crypto = Crypto(
            SharedPrefsBackedKeyChain(context.applicationContext, CryptoConfig.KEY_128),
            SystemNativeCryptoLibrary(),
            CryptoConfig.KEY_128
        )

        // Unavailability is only logged and construction continues; later encrypt or decrypt
        // exceptions are caught by the Exception handlers in putStringData and getData.
        if (!crypto.isAvailable) {
            Log.e(TAG, "crypto not avaiable")
        }

        // The group directory has to exist before createFile paths are written, because
        // FileOutputStream does not create missing parent directories.
        with(File("${context.applicationContext.filesDir}/$groupName")) {
            if (!exists()) {
                mkdirs()
            }
        }

        // Only the application context is kept, so the service holds no reference to the context
        // it was given.
        this.context = context.applicationContext
    }

    fun isAvailable(): Boolean {
        return crypto.isAvailable
    }

    fun putStringData(entityName: String, data: String): Boolean {
        try {
            // Replaces any earlier content for this entity. readFile decrypts with the same
            // Entity("data"), so the two must stay in step for stored files to be readable.
            FileOutputStream(createFile(entityName)).use { fos ->
                fos.write(crypto.encrypt(data.toByteArray(), Entity("data")))
            }
            return true
        } catch (e: FileNotFoundException) {
            Log.w(TAG, "file with data for entity $entityName doesn't exist")
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
        return false
    }

    fun putIntData(name: String, data: Int): Boolean {
        return putStringData(name, data.toString())
    }


    fun putLongData(name: String, data: Long): Boolean {
        return putStringData(name, data.toString())
    }

    fun putBooleanData(name: String, data: Boolean): Boolean {
        return putStringData(name, data.toString())
    }

    /**
     * Returns null both when the file is missing and when reading or decryption throws, so callers
     * cannot tell absence from failure.
     */
    fun getData(entity: String): String? {
        val file = createFile(entity)
        try {
            return readFile(file)
        } catch (e: FileNotFoundException) {
            Log.w(TAG, "file with data for entity $entity doesn't exist")
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
        return null
    }

    private fun readFile(file: File): String {
        val encrypted = FileInputStream(file).use { read(it) }
        return crypto.decrypt(encrypted, Entity("data")).toString(Charsets.UTF_8)
    }

    /**
     * Worked cases: stored "42" gives 42, stored "abc" gives defaultValue, and a missing file
     * gives defaultValue.
     */
    fun getIntData(entity: String, defaultValue: Int): Int {
        return getData(entity)?.let {
            try {
                it.toInt()
            } catch (e: NumberFormatException) {
                Log.w("CryptoService", "couldn't parse data($it) to int")
                defaultValue
            }
        } ?: defaultValue
    }

    fun getLongData(entity: String, defaultValue: Long): Long {
        return getData(entity)?.let {
            try {
                it.toLong()
            } catch (e: NumberFormatException) {
                Log.w("CryptoService", "couldn't parse data($it) to long")
                defaultValue
            }
        } ?: defaultValue
    }

    fun getBooleanData(entity: String, defaultValue: Boolean): Boolean {
        return getData(entity)?.let {
            try {
                // toBoolean yields true only for "true" in any letter case, so a stored "yes"
                // reads as false rather than defaultValue.
                it.toBoolean()
            } catch (e: NumberFormatException) {
                Log.w("CryptoService", "couldn't parse data($it) to boolean")
                defaultValue
            }
        } ?: defaultValue
    }

    /**
     * Buffers the entire stream in memory before returning, so the whole ciphertext is held at
     * once.
     */
    private fun read(inputStream: InputStream): ByteArray {
        ByteArrayOutputStream().run {
            inputStream.copyTo(this)
            return toByteArray()
        }
    }

    /**
     * Only builds the path without touching the disk; filename is used as-is as the child name
     * within the group directory.
     */
    private fun createFile(filename: String): File {
        return File("${context.filesDir}/$groupName", filename)
    }
}
