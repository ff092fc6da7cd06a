/*
 * Brings images from camera captures, content or file Uris and Base64 strings into forms the app
 * can store or display. Everything is written under the app's private item_photos directory.
 * saveAndOptimizeImage and imageUriToBase64 share a two-pass decode: first they read only the
 * bounds, then they decode with a power-of-two sample size, each time reopening the source through
 * openInputStreamSafe. resolveImageModel is the entry point for display: it picks a URL string, a
 * File, a saved file Uri string or a Bitmap from a stored Uri and Base64 pair, using
 * saveBase64ToLocal and decodeBase64ToBitmap as fallbacks. Failures are logged and turned into
 * null rather than thrown.
 */
package com.example.service.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * 图片存储与处理工具类
 * 包含图片载入、降采样、本地存储、Base64 编解码。
 */
object ImageStorageHelper {
    /**
     * The two long-side limits are targets for the sampling loops, not hard caps, because those
     * loops only halve by whole powers of two.
     */
    private const val MAX_IMAGE_DIMENSION = 1600 // 优化后图片最大长边像素
    private const val JPEG_QUALITY = 88          // 保存时的压缩品质
    private const val MAX_BASE64_DIMENSION = 1280 // Base64 降采样尺寸
    private const val BASE64_JPEG_QUALITY = 82    // Base64 压缩品质

    /**
     * 为拍照创建一个有效的临时文件 Uri 供 FileProvider 使用
     */
    fun createTempCameraUri(context: Context): Uri {
        val photosDir = File(context.filesDir, "item_photos")
        if (!photosDir.exists()) {
            photosDir.mkdirs()
        }
        // The name is stamped with the millisecond time, and getUriForFile only builds a content
        // Uri for the path, so the camera app writes the file itself; the authority must match the
        // FileProvider declared for this package.
        val tempFile = File(photosDir, "capture_${System.currentTimeMillis()}.jpg")
        val authority = "${context.packageName}.fileprovider"
        return FileProvider.getUriForFile(context, authority, tempFile)
    }

    /**
     * 处理传入的图片 Uri，执行降采样、EXIF 方向校正，
     * 最终输出到本地 app 私有存储目录，返回 file:// Uri 字符串。
     */
    fun saveAndOptimizeImage(context: Context, sourceUri: Uri): String? {
        // Any exception inside, including a failed write, ends in null after printing the stack
        // trace.
        return try {
            val photosDir = File(context.filesDir, "item_photos")
            if (!photosDir.exists()) {
                photosDir.mkdirs()
            }
            
            val targetFile = File(photosDir, "item_photo_${System.currentTimeMillis()}.jpg")
            
            // 1. 获取图片旋转角度 (EXIF)
            var orientation = 1
            // EXIF is read from its own stream because the decode passes below consume theirs; if
            // it can't be read, orientation stays 1, the normal orientation.
            try {
                context.openInputStreamSafe(sourceUri)?.use { input ->
                    val exif = ExifInterface(input)
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }
            } catch (e: Exception) { /* 忽略 EXIF 读取异常 */ }

            // 2. 第一步：仅获取图片尺寸，准备计算 inSampleSize
            val options = BitmapFactory.Options().apply {
                // With bounds only, decodeStream returns no bitmap and just fills outWidth and
                // outHeight; if the source can't be opened, they stay non-positive and the sample
                // size falls to 1.
                inJustDecodeBounds = true
            }
            context.openInputStreamSafe(sourceUri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }

            // The loop doubles only while both halved sides stay at or above 1600, e.g. 6400x4800
            // gives halves 3200x2400, then 2 (1600x1200 fails the height check), so it decodes at
            // 3200x2400. A 4000x3000 photo keeps a sample size of 1.
            val sampleSize = if (options.outHeight > MAX_IMAGE_DIMENSION || options.outWidth > MAX_IMAGE_DIMENSION) {
                val halfHeight: Int = options.outHeight / 2
                val halfWidth: Int = options.outWidth / 2
                var inSampleSizeVal = 1
                while (halfHeight / inSampleSizeVal >= MAX_IMAGE_DIMENSION && halfWidth / inSampleSizeVal >= MAX_IMAGE_DIMENSION) {
                    inSampleSizeVal *= 2
                }
                inSampleSizeVal
            } else {
                1
            }

            // 3. 第二步：解码降采样 Bitmap
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            
            // This return null exits the whole function when the stream can't be opened or the
            // decode yields no bitmap, and no file is written.
            val rawBitmap = context.openInputStreamSafe(sourceUri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            } ?: return null

            // 4. 校正旋转角度
            val rotatedBitmap = rotateBitmapIfRequired(rawBitmap, orientation)

            // 5. 写入本地物理存储
            FileOutputStream(targetFile).use { output ->
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
                output.flush()
            }

            // 6. 内存资源清理
            if (rotatedBitmap != rawBitmap) {
                rawBitmap.recycle()
            }
            rotatedBitmap.recycle()

            Uri.fromFile(targetFile).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 增强型安全 InputStream 读取
     */
    private fun Context.openInputStreamSafe(uri: Uri): InputStream? {
        return try {
            // Content Uris also have paths starting with "/", so they come here too, usually fail
            // the exists check and fall through to the content resolver.
            if (uri.scheme == "file" || uri.path?.startsWith("/") == true) {
                val filePath = uri.path ?: uri.toString().removePrefix("file://")
                val file = File(filePath)
                if (file.exists() && file.canRead()) {
                    return FileInputStream(file)
                }
            }
            contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            try {
                val path = uri.toString().removePrefix("file://")
                val file = File(path)
                if (file.exists()) FileInputStream(file) else null
            } catch (ex: Exception) {
                null
            }
        }
    }

    /**
     * 根据 ExifInterface 提供的旋转角度矫正图片
     */
    private fun rotateBitmapIfRequired(img: Bitmap, orientation: Int): Bitmap {
        // Each handled case builds a new filtered bitmap through the matrix; any other value,
        // normal included, returns img itself.
        val matrix = Matrix()
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
                Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
                Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
                Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix.postScale(-1f, 1f)
                Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.postScale(1f, -1f)
                Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
            }
            else -> img
        }
    }

    /**
     * 将指定 URI 的图片转为 Base64 降采样压缩字符串。
     */
    fun imageUriToBase64(context: Context, uriString: String?): String? {
        if (uriString.isNullOrBlank()) return null
        // Strings that are already data URIs are returned unchanged, without any resizing.
        if (uriString.startsWith("data:image/")) return uriString
        
        return try {
            val uri = Uri.parse(uriString)
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.openInputStreamSafe(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }

            // Unlike saveAndOptimizeImage, one side at or above the limit keeps it doubling:
            // 4000x3000 has halves 2000x1500, 2000 ≥ 1280 gives 2, then 1000x750 stops, so it
            // decodes at 2000x1500.
            val sampleSize = if (options.outWidth > MAX_BASE64_DIMENSION || options.outHeight > MAX_BASE64_DIMENSION) {
                var inSample = 1
                val w = options.outWidth / 2
                val h = options.outHeight / 2
                while (w / inSample >= MAX_BASE64_DIMENSION || h / inSample >= MAX_BASE64_DIMENSION) {
                    inSample *= 2
                }
                inSample
            } else {
                1
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val compressedBitmap = context.openInputStreamSafe(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            }

            // The bitmap is recycled as soon as its JPEG bytes are captured, since only the
            // encoded string leaves this method.
            if (compressedBitmap != null) {
                val outputStream = ByteArrayOutputStream()
                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, BASE64_JPEG_QUALITY, outputStream)
                val bytes = outputStream.toByteArray()
                compressedBitmap.recycle()
                // NO_WRAP keeps the Base64 on one line so it can sit inside the data URI.
                val base64Str = Base64.encodeToString(bytes, Base64.NO_WRAP)
                "data:image/jpeg;base64,$base64Str"
            } else {
                // 解码失败时保底直接返回原始文件 Base64
                val bytes = context.openInputStreamSafe(uri)?.use { it.readBytes() }
                // If the image can't be decoded, the file's raw bytes get the same jpeg data-URI
                // prefix without any re-encoding; if they can't be read either, the result is
                // null.
                if (bytes != null) {
                    val base64Str = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    "data:image/jpeg;base64,$base64Str"
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 解析 Base64 字符串并直接转为 Bitmap。
     */
    fun decodeBase64ToBitmap(base64Data: String?): Bitmap? {
        if (base64Data.isNullOrBlank()) return null
        return try {
            // Everything up to the first comma is dropped, which removes a data:...;base64,
            // header; input with no comma is only trimmed.
            val pureBase64 = if (base64Data.contains(",")) {
                base64Data.substringAfter(",")
            } else {
                base64Data.trim()
            }
            val decodedBytes = Base64.decode(pureBase64, Base64.DEFAULT)
            // Invalid Base64 throws and yields null; valid Base64 of non-image bytes makes
            // decodeByteArray return null.
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 统一处理所有图片来源为可加载的模型对象（Model）
     * 优先级：网络/content 地址 > 本地已有的文件 > 保存为本地文件的 Base64 > Base64直接解析 > 原始Uri
     */
    fun resolveImageModel(context: Context, photoUri: String?, photoData: String?, itemId: Long = 0): Any? {
        // 1. 网络图片或 content Uri 优先
        if (!photoUri.isNullOrBlank() && (photoUri.startsWith("http://") || photoUri.startsWith("https://") || photoUri.startsWith("content://"))) {
            // Remote and content strings are returned without checking that they resolve.
            return photoUri
        }

        // 2. 本地路径图片
        if (!photoUri.isNullOrBlank()) {
            // Only files that exist and are non-empty count, so an empty leftover file falls
            // through to the Base64 data.
            if (photoUri.startsWith("file://")) {
                val file = File(photoUri.removePrefix("file://"))
                if (file.exists() && file.length() > 0) return file
            } else {
                val file = File(photoUri)
                if (file.exists() && file.length() > 0) return file
            }
        }

        // 3. 将 Base64 数据保存为本地文件
        if (!photoData.isNullOrBlank()) {
            // With a positive itemId the file name is fixed, so each call rewrites the same
            // item_<id>_img.jpg; otherwise a timestamp makes a new file. Both this save and
            // decodeBase64ToBitmap decode the text the same way, so step 4 mostly matters when the
            // write fails.
            val localUri = saveBase64ToLocal(context, photoData, if (itemId > 0) itemId else System.currentTimeMillis())
            if (localUri != null) {
                return localUri // localUri 为 "file:// ..." 格式的 Uri 字符串
            }

            // 4. 内存直接解码 Base64 数据对象
            val bitmap = decodeBase64ToBitmap(photoData)
            if (bitmap != null) {
                return bitmap
            }
        }

        // 5. 如果 photoUri 中装的是 Base64 字符串 (如 data:image 或纯 Base64)
        if (!photoUri.isNullOrBlank() && (photoUri.startsWith("data:image") || photoUri.length > 200)) {
            val bitmap = decodeBase64ToBitmap(photoUri)
            if (bitmap != null) {
                return bitmap
            }
        }

        // 6. 兜底各种未识别情况，原样返回 photoUri
        return photoUri
    }

    /**
     * 将 Base64 数据直接保存为本地文件并返回 file Uri 字符串。
     */
    fun saveBase64ToLocal(context: Context, base64Data: String?, itemId: Long): String? {
        // Decoded bytes are written as they are, with no check that they form an image and no
        // recompression; an existing file for the same id is overwritten.
        if (base64Data.isNullOrBlank()) return null
        return try {
            val pureBase64 = if (base64Data.contains(",")) {
                base64Data.substringAfter(",")
            } else {
                base64Data.trim()
            }
            val decodedBytes = Base64.decode(pureBase64, Base64.DEFAULT)
            
            val photosDir = File(context.filesDir, "item_photos")
            if (!photosDir.exists()) {
                photosDir.mkdirs()
            }
            
            val targetFile = File(photosDir, "item_${itemId}_img.jpg")
            FileOutputStream(targetFile).use { outputStream ->
                outputStream.write(decodedBytes)
                outputStream.flush()
            }
            
            Uri.fromFile(targetFile).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
