package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContentResolverCompat
import com.map.avlview.R
import com.map.avlview.model.ImagInfo
import java.io.File

// Handles the attached bill images: choosing the image path, clearing and
// refreshing the image slots, closing a bill, and returning to the fuel log list.
class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    lateinit var btnSubmit: Button

    lateinit var frame_bill: FrameLayout
    lateinit var img_bill: ImageView
    lateinit var img_bill1: ImageView
    lateinit var img_bill2: ImageView
    lateinit var img_bill_close: ImageView
    lateinit var img_bill_close1: ImageView
    lateinit var img_bill_close2: ImageView

    private var dpAsPixels: Int =0
    private var conv_bm: Bitmap? = null
    private var conv_bm1: Bitmap? = null
    private var conv_bm2: Bitmap? = null
    private var rounded_bm: Bitmap? = null

    fun getPathToImage(uri: Uri): String {
        var path = ""
        var cursor: Cursor? = null
        try {
            val managedCursor = ContentResolverCompat.query(this.contentResolver,
                    uri,
                    null,
                    null,
                    null,
                    null,
                    null)

            managedCursor.moveToFirst()

            val filename = managedCursor.getString(0)
            val fileExtension = filename.substring(filename.lastIndexOf(".") + 1)
            cursor = this.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    null)
            // A null cursor, or any exception in the try block, yields an empty string, so callers
            // must treat "" as no path.
            if (cursor == null) return ""
            cursor.moveToFirst()
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
            cursor?.close()
        } catch (e: Exception) { }

        return path
    }

    fun deleteAllFolderContents()
    {
        val imageFileFolder = ImagInfo.get_dir()

        if (imageFileFolder != null && imageFileFolder.isDirectory) {
            val listFiles = imageFileFolder.list()
            for (i in listFiles.indices) {
                // Deletes each entry in ImagInfo.get_dir(). A null or non-directory folder is
                // skipped without error.
                File(ImagInfo.get_dir(), listFiles[i]).delete()

                val file = File(listFiles[i])
                // Rescans each deleted entry so the media index can drop it.
                MediaScannerConnection.scanFile(this, arrayOf(file.toString()), arrayOf(file.name), null)
            }
        }
    }

    // Clears the given bill slot and moves the remaining bill images forward.
    fun setDefaultImageResource(billImage: ImageView)
    {
        try
        {
            billImage.setBackgroundResource(R.drawable.circle_shadow_dark)
            billImage.setImageResource(R.drawable.ic_add_grey)

            // Slot shift: a visible close icon marks a filled slot, so removing the first bill
            // moves bill 2 into slot 1 and bill 3 into slot 2, keeping filled slots contiguous
            // from the left.
            if (billImage == img_bill)
            {

                if (img_bill_close1.visibility == View.VISIBLE)
                {
                    // Scaled to img_bill1's current size, then rounded with radius 100. A zero
                    // width or height before layout makes createScaledBitmap throw, and the catch
                    // below drops the rest of the shift.
                    val newBm = if(conv_bm1!=null ) Bitmap.createScaledBitmap(conv_bm1!!, img_bill1.width, img_bill1.height, true) else null

                    rounded_bm = if(newBm!=null) getRoundedRectBitmap(newBm, 100) else null
                    img_bill.setImageBitmap(rounded_bm)
                    img_bill.setBackgroundResource(R.drawable.circle_shadow_dark)
                    // Take over the second bitmap before conv_bm1 is cleared below; reversing
                    // these lines would lose it.
                    conv_bm = conv_bm1
                    img_bill_close.visibility = View.VISIBLE

                    img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)
                    img_bill1.setImageResource(R.drawable.ic_add_grey)
                    img_bill_close1.visibility = View.INVISIBLE

                    conv_bm1 = null

                    if (img_bill_close2.visibility == View.VISIBLE) {

                        val newBm1 = if(conv_bm2!=null ) Bitmap.createScaledBitmap(conv_bm2!!, img_bill1.width, img_bill1.height, true) else null

                        rounded_bm = if(newBm1!=null) getRoundedRectBitmap(newBm1, 100) else null
                        img_bill1.setImageBitmap(rounded_bm)
                        img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)
                        conv_bm1 = conv_bm2
                        img_bill_close1.visibility = View.VISIBLE

                        img_bill2.setBackgroundResource(R.drawable.circle_shadow_dark)
                        img_bill2.setImageResource(R.drawable.ic_add_grey)
                        img_bill_close2.visibility = View.INVISIBLE

                        conv_bm2 = null

                        img_bill2.visibility = View.VISIBLE
                    } else {
                        if (img_bill2.visibility == View.VISIBLE)
                            img_bill2.visibility = View.GONE
                    }

                } else {

                    img_bill.setBackgroundResource(R.drawable.circle_shadow_dark)
                    img_bill.setImageResource(R.drawable.ic_add_grey)
                    img_bill_close.visibility = View.INVISIBLE
                    conv_bm = null
                    img_bill1.visibility = View.INVISIBLE
                }

                // Only reached with slot 3 still filled when the branch above did not already
                // shift it, since that branch hides img_bill_close2.
                if (img_bill_close2.visibility == View.VISIBLE)
                {

                    val newBm1 = if(conv_bm2!=null ) Bitmap.createScaledBitmap(conv_bm2!!, img_bill1.width, img_bill1.height, true) else null

                    rounded_bm = if(newBm1!=null) getRoundedRectBitmap(newBm1, 100) else null
                    img_bill1.setImageBitmap(rounded_bm)
                    img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)
                    conv_bm1 = conv_bm2
                    img_bill_close1.visibility = View.VISIBLE

                    img_bill2.setBackgroundResource(R.drawable.circle_shadow_dark)
                    img_bill2.setImageResource(R.drawable.ic_add_grey)
                    img_bill_close2.visibility = View.INVISIBLE
                    img_bill2.visibility = View.INVISIBLE

                    conv_bm2 = null
                }
            }

            if (billImage == img_bill1)
            {
                // Removing the middle bill pulls the third one forward so no gap is left.
                if (img_bill_close2.visibility == View.VISIBLE)
                {
                    val newBm1 = if(conv_bm2!=null ) Bitmap.createScaledBitmap(conv_bm2!!, img_bill1.width, img_bill1.height, true) else null

                    rounded_bm = if(newBm1!=null) getRoundedRectBitmap(newBm1, 100) else null
                    img_bill1.setImageBitmap(rounded_bm)
                    img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)

                    conv_bm1 = conv_bm2
                    img_bill_close1.visibility = View.VISIBLE

                    img_bill2.setBackgroundResource(R.drawable.circle_shadow_dark)
                    img_bill2.setImageResource(R.drawable.ic_add_grey)
                    img_bill_close2.visibility = View.INVISIBLE

                    conv_bm2 = null

                } else {
                    img_bill_close1.visibility = View.INVISIBLE
                    img_bill2.visibility = View.INVISIBLE

                    conv_bm2 = null
                    conv_bm1 = null
                }
            }

            if (billImage == img_bill2)
            {
                img_bill_close2.visibility = View.INVISIBLE
                conv_bm2 = null
            }

            // Every slot whose close icon is hidden is empty and gets the inset padding around the
            // add icon. This checks INVISIBLE only, so the close icons must never be set to GONE.
            if (img_bill_close.visibility == View.INVISIBLE)
                img_bill.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)

            if (img_bill_close1.visibility == View.INVISIBLE)
                img_bill1.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)

            if (img_bill_close2.visibility == View.INVISIBLE)
                img_bill2.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)
        } catch (e: Exception)
        {
        }
    }

    fun fabClose_Click()
    {
        frame_bill.visibility = View.INVISIBLE
    }

    fun imgBillClose_Click(view: View)
    {
        try
        {
            // A view that is not an ImageView throws here, and the exception is swallowed, so
            // nothing changes.
            val image = view as ImageView

            if (image.id == img_bill_close.id)
                setDefaultImageResource(img_bill)

            if (image.id == img_bill_close1.id)
                setDefaultImageResource(img_bill1)

            if (image.id == img_bill_close2.id)
                setDefaultImageResource(img_bill2)

            // Any removal marks the form as changed.
            btnSubmit.text = resources.getString(R.string.save_changes)
        } catch (e: Exception)
        {
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This replaces the activity's own intent property. The list screen is started explicitly
        // instead of relying on the back stack.
        intent = Intent(this@FuelLogAdd, FuelLogList::class.java)
        finish()
        startActivity(intent)
        // Called after startActivity so the custom animation applies to this transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

}
