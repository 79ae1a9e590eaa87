/*
 * Holds one shared bitmap, file and directory for the whole process, so each new assignment
 * replaces the previous one for every reader.
 */
package com.map.avlview.model

import android.graphics.Bitmap
import java.io.File

object ImagInfo {
    var bitmap: Bitmap? = null
    var _file: File? = null
    var _dir: File? = null
}
