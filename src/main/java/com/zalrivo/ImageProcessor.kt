/*
 * Turns a decoded bitmap upright by reading the EXIF orientation of the image at the same uri and
 * rotating by it.
 */
package com.zalrivo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

object ImageProcessor {
    /** The bitmap turned upright by the EXIF orientation of the image at uri. */
    fun prepare(context: Context, bitmap: Bitmap, uri: Uri): Bitmap {
        val orientation = context.contentResolver.openInputStream(uri)!!.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
        // Only the three plain rotations rotate; a mirrored tag or no tag returns the bitmap as
        // given. A 90 turns a 40x20 bitmap into 20x40.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
