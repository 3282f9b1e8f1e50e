/*
 * Stand-ins for what a device does and Robolectric lacks when the app checks an update's signature:
 * reading an APK's signing block without mmap, SigningInfo answering from the APK that was parsed
 * (Robolectric's own shadow answers null), and PackageManager.hasSigningCertificate answering from
 * the signers of the installed package (Robolectric throws).
 */
package com.example.stubs

import android.app.ApplicationPackageManager
import android.content.pm.SigningInfo
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.util.ReflectionHelpers
import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        // Not closed: the descriptor belongs to the verifier's RandomAccessFile.
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException()
        }
        buffer.flip()
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}

/** No methods: the SigningInfo that the parser made answers for itself. */
@Implements(SigningInfo::class)
class ShadowParsedSigningInfo

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowSigningPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean {
        val signingInfo = getInternalMutablePackageInfo(packageName)?.signingInfo ?: return false
        val signers = signingInfo.apkContentsSigners?.toList().orEmpty() + signingInfo.signingCertificateHistory?.toList().orEmpty()
        return signers.any { it.toByteArray().contentEquals(certificate) }
    }
}
