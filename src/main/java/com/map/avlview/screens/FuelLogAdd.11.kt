package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.map.avlview.R
import com.map.avlview.model.ImagInfo
import com.map.avlview.utils.GeneralUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Screen that attaches up to three bill photos, one per slot (img_bill, img_bill1, img_bill2),
 * each with its own close icon and held bitmap.
 */
class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    lateinit var img_bill_close      : ImageView
    lateinit var img_bill_close1     : ImageView
    lateinit var img_bill_close2     : ImageView
    lateinit var img_bill            : ImageView
    lateinit var img_bill1           : ImageView
    lateinit var img_bill2           : ImageView
    private  var conv_bm             : Bitmap? = null
    private  var conv_bm1            : Bitmap? = null
    private  var conv_bm2            : Bitmap? = null
    lateinit var bill_Image          : ImageView
    private  var rounded_bm          : Bitmap? = null
    /*  The URI of camera-captured picture.                                  */
    private  var picUri: Uri? = null
    private  val CVersion          = Build.VERSION.SDK_INT
    lateinit var btnSubmit: Button

    /**
     * Registered as a property initialiser so the launcher exists before the activity is started,
     * which registerForActivityResult requires.
     */
    private var resultLauncherPhotoFromCamera: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            doOnActivityResultPhotoFromCamera(result)
        }

    /**
     * Most camera apps return no data when EXTRA_OUTPUT was given, so the URI falls back to picUri
     * as set by getPhotoFromCamera before launch.
     */
    fun doOnActivityResultPhotoFromCamera(result: ActivityResult) {
        try {
            var compressImage : Bitmap? = null
            val data = result.data
            if (data != null) {
                if (data.data != null) {
                    picUri = data.data
                } else {
                    picUri = getCaptureImageOutputUri()
                }
            } else {
                picUri = getCaptureImageOutputUri()
            }
            compressImage = compressImage(picUri,false)
            if (compressImage != null) {
                // Integer division: a 612x816 ARGB_8888 result is 1,997,568 bytes, 1,997,568/8192
                // = 243, which passes; anything from 257*8192 bytes up is refused.
                val fuel_img_size = (compressImage!!.byteCount/8192)
                if(fuel_img_size <= 256) {
                    val px = bill_Image.width
                    // A view that has not been laid out has width or height 0, which makes
                    // createScaledBitmap throw; the catch below then drops the picture silently.
                    val scaledImage = Bitmap.createScaledBitmap(compressImage, px, bill_Image.height, true)
                    rounded_bm = getRoundedRectBitmap(scaledImage, 100)
                    bill_Image.setPadding(15, 15, 15, 15)
                    bill_Image.setImageBitmap(rounded_bm)
                    btnSubmit.text = resources.getString(R.string.save_changes)
                    bill_Image.setBackgroundResource(R.drawable.circle_shadow_dark)
                    // bill_Image decides which slot is filled; filling one slot reveals the next,
                    // so slots fill in order 0, 1, 2.
                    if (bill_Image.id == img_bill.id) {
                        conv_bm = compressImage
                        img_bill_close.visibility = View.VISIBLE
                        img_bill1.visibility = View.VISIBLE
                    } else if (bill_Image.id == img_bill1.id) {
                        conv_bm1 = compressImage
                        img_bill_close1.visibility = View.VISIBLE
                        img_bill2.visibility = View.VISIBLE
                    } else if (bill_Image.id == img_bill2.id) {
                        conv_bm2 = compressImage
                        img_bill_close2.visibility = View.VISIBLE
                    }
                    deleteAllFolderContents()
                }else{
                    val bill_error = resources.getString(R.string.lang_bill_size)
                    val ok = resources.getString(R.string.lang_ok)
                    val title = resources.getString(R.string.lang_fuel)
                    GeneralUtil.Factory_2.ShowAlertDialogOnError(this,title,bill_error,ok)
                }
            } else {
                // A null result, including any exception inside compressImage, resets the current
                // slot to its default image and hides its close icon.
                setDefaultImageResource(bill_Image)
                if (bill_Image.id == img_bill.id) {
                    img_bill_close.visibility = View.INVISIBLE
                } else if (bill_Image.id == img_bill1.id) {
                    img_bill_close1.visibility = View.INVISIBLE
                } else if (bill_Image.id == img_bill2.id) {
                    img_bill_close2.visibility = View.INVISIBLE
                }
            }
        } catch (exception: Exception) {
        }
    }

    fun getPhotoFromCamera() {
        try {
            createDirectoryForCamera()
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The name has one-second resolution, so two captures within the same second get the
            // same file name.
            val timeStamp = SimpleDateFormat("yyyyMMdd'T'HHmmss").format(Date())
            val photo_name = "picture_$timeStamp.jpg"
            ImagInfo._file = File(ImagInfo._dir, String.format(photo_name))
            // Below API 28 a file URI is handed over; from 28 on a FileProvider URI is used, and
            // the camera app needs the read and write grants to store into it.
            if (CVersion < 28) {
                picUri = Uri.fromFile(ImagInfo._file)
            } else {
                val file = ImagInfo._file
                if (file != null) picUri = FileProvider.getUriForFile(
                    this,
                    packageName.toString() + ".provider", file
                )
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)
            resultLauncherPhotoFromCamera.launch(intent)

        } catch (exception: Exception) {
        }
    }

    /**
     * Below API 28 the folder sits in the shared Pictures directory, otherwise in the app-specific
     * one; the same split decides the URI type in getPhotoFromCamera.
     */
    fun createDirectoryForCamera() {
        try {
            ImagInfo._dir = if (CVersion < 28) {

                File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    ),
                    "FuelBillsCam"
                )

            } else {
                File(
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "FuelBillsCam"
                )

            }
            // mkdir creates only the last segment, so the parent directory must already exist.
            if (!ImagInfo._dir!!.exists()) ImagInfo._dir?.mkdir()
        } catch (exception: Exception) {
        }
    }

    fun getCaptureImageOutputUri(): Uri? {
        return try {
            // the pictures directory is looked up, but the result is not used
            if (CVersion < 28) {
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                )
            } else {
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            }
            // Returns picUri unchanged; null only if the lookup above throws.
            picUri
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * Returns a bitmap of at most 612x816 (or 816x612), re-encoded as JPEG at quality 80, or null
     * on any exception.
     */
    fun compressImage(uri: Uri?, gal: Boolean): Bitmap? {
        return try {
            var imageUri1: String? = null
            val filePath         = uri.toString()
            val cursor: InputStream?
            var actualHeight     = 0
            var actualWidth      = 0
            var b : Bitmap? = null
            val options: BitmapFactory.Options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            imageUri1 = if(gal) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    getPathToImage(picUri)
                } else {
                    ImagInfo._file?.path
                }
            } else {
                filePath
            }

            try {
                b = BitmapFactory.decodeFile(imageUri1)
            } catch (exception: OutOfMemoryError) {
                try {
                    options.inSampleSize = 2
                    b = BitmapFactory.decodeFile(imageUri1, options)
                } catch (e: Exception) {
                }
            }
            // decode with inJustDecodeBounds=true to read the dimensions only
            cursor = this.contentResolver.openInputStream(Uri.parse(filePath))
            BitmapFactory.decodeStream(cursor, null, options)
            actualHeight = options.outHeight
            actualWidth = options.outWidth
            val imgRatio = actualWidth.toFloat() / actualHeight.toFloat()
            // Fits into a 612x816 box with ratio 0.75. 4000x3000 (ratio 1.33) becomes 612x459;
            // 2000x4000 (0.5) becomes 408x816; an exact 0.75 goes straight to 612x816.
            if(actualHeight > 816 || actualWidth > 612) {
                if (imgRatio < 0.75) {
                    actualWidth = (816.toFloat() / actualHeight.toFloat() * actualWidth.toFloat()).toInt()
                    actualHeight = 816
                } else if (imgRatio > 0.75) {
                    actualHeight = (612F / actualWidth.toFloat() * actualHeight.toFloat()).toInt()
                    actualWidth = 612
                } else {
                    actualHeight = 816
                    actualWidth = 612
                }
            }
            // Must run while options still hold the bounds from the decode above; for 4000x3000 to
            // 612x459 it yields 7, which the decoder rounds down to a power of two, 4.
            options.inSampleSize = calculateInSampleSize(options,actualWidth,actualHeight)
            options.inJustDecodeBounds = false
            options.inTempStorage = ByteArray(16 * 1024)

            var orientation = 0
            try {
                val img_file2 = File(filePath)
                try {
                    val exif = ExifInterface(
                        if (gal) img_file2.name.replace(
                            "%2F",
                            "/",
                            false
                        ) else "${ImagInfo._dir?.path}/${img_file2.name}"
                    )
                    // EXIF orientation 6 is turned 90 degrees, 8 is 270, 3 is 180; any other value
                    // above 1 is turned 90.
                    orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED
                    )
                } catch (e: Exception) {
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                val cursor1 =
                    this.contentResolver.openInputStream(Uri.parse(filePath))
                // This full decode replaces the bitmap from the earlier decodeFile.
                b = BitmapFactory.decodeStream(cursor1, null, options)

            } catch (exception: OutOfMemoryError) {

                // load the bitmap as per the inSampleSize factor
                options.inSampleSize = 2
                try {
                    b = BitmapFactory.decodeFile(imageUri1, options)
                } catch (e: Exception) {
                }
            }

            var scaledBitmap  : Bitmap? = null
            // With a rotation, the result is the rotated decode; otherwise it is an empty bitmap
            // of the target size, which gets content only when gal is true.
            if (orientation > 1) {
                try {
                    val m = Matrix()
                    if ((orientation == 6)) {
                        m.setRotate((90.0f))
                    } else if (orientation == 8) {
                        m.setRotate(270.0f)
                    } else if (orientation == 3) {
                        m.setRotate(180f)
                    } else {
                        m.postRotate((90.0f))
                    }
                    scaledBitmap = if (b != null) {
                        val width = b.width
                        val height = b.height
                        Bitmap.createBitmap(b, 0, 0, width, height, m, true)
                    } else {
                        null
                    }
                } catch (exception: OutOfMemoryError) {
                    scaledBitmap = null
                }
            } else {
                scaledBitmap  = try {
                    Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
                } catch (exception: OutOfMemoryError) {
                    null
                }

            }

            val ratioX      = actualWidth / options.outWidth.toFloat()
            val ratioY      = actualHeight / options.outHeight.toFloat()
            val middleX     = actualWidth / 2.0f
            val middleY     = actualHeight / 2.0f

            val scaleMatrix = Matrix()
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

            if (orientation > 1) if ((orientation == 6)) {
                scaleMatrix.setRotate((90.0f))
            } else if (orientation == 8) {
                scaleMatrix.setRotate(270.0f)
            } else if (orientation == 3) {
                scaleMatrix.setRotate(180f)
            } else {
                scaleMatrix.postRotate((90.0f))
            }

            if (orientation > 1 && b != null) {
                scaleMatrix.postScale(
                    b.width.toFloat(),
                    b.height.toFloat()
                )
            }

            val canvas = scaledBitmap?.let { Canvas(it) }
            val paint  = Paint()

            if (gal) {
                try {
                    val rect = if (scaledBitmap != null) {
                        scaledBitmap?.width?.let {
                            scaledBitmap?.height?.let { it1 ->
                                Rect(
                                    0, 0,
                                    it, it1
                                )
                            }
                        }
                    } else {
                        null
                    }
                    paint.isAntiAlias = true
                    if (canvas != null) {
                        canvas.drawARGB(0, 0, 0, 0)
                    }
                    if (rect != null) {
                        if (canvas != null) {
                            canvas.drawRect(rect,paint)
                        }
                        // SRC_IN keeps the bitmap only where the rectangle was painted; since
                        // source and target rectangles are equal, b is copied 1:1 from its
                        // top-left corner, not scaled.
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                        if (b != null) {
                            if (canvas != null) {
                                canvas.drawBitmap(b, rect, rect, paint)
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }

            try {
                val out = ByteArrayOutputStream()
                // The returned bitmap is decoded back from the JPEG bytes, so it carries the
                // quality-80 loss.
                scaledBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, out)
                scaledBitmap = BitmapFactory.decodeStream(ByteArrayInputStream(out.toByteArray()))
            }catch (e : FileNotFoundException){}

            scaledBitmap
        }catch (exception : Exception){
            return null
        }

    }

    /**
     * Picks the sampling factor from the smaller of the rounded height and width ratios, then
     * raises it until the sampled pixel count is at most twice reqWidth*reqHeight.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height         = options.outHeight
        val width          = options.outWidth
        var inSampleSize   = 1
        var referenceValue : Float

        try {
            if (height > reqHeight || width > reqWidth) {
                inSampleSize = Math.round(height.toFloat() / reqHeight.toFloat())
                val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())
                if (widthRatio < inSampleSize) {
                    inSampleSize = widthRatio
                }
            }
            val totalPixels = (width * height).toFloat()
            referenceValue = (reqWidth * reqHeight * 2).toFloat()
            val totalReqPixelsCap = referenceValue

            // Example: 4000x3000 to 612x459 starts at 7; 12,000,000/49 = 244,898 is under the cap
            // of 561,816, so 7 stays.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++
            }
        }catch (exception : Exception){

        }
        return inSampleSize
    }

}
