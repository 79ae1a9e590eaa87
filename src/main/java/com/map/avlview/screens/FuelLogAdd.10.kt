package com.map.avlview.screens

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.FuelBillCatalog
import com.map.avlview.model.ImagInfo
import com.map.avlview.modeladapter.BillPageAdapter
import com.map.avlview.utils.GeneralUtil
import java.io.File
import java.util.Date

class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    lateinit var img_bill_close: ImageView
    lateinit var img_bill_close1: ImageView
    lateinit var img_bill_close2: ImageView
    lateinit var img_bill: ImageView
    lateinit var img_bill1: ImageView
    lateinit var img_bill2: ImageView
    lateinit var frame_bill:FrameLayout
    lateinit var viewPager: ViewPager
    lateinit var btnSubmit: Button
    private var rounded_bm: Bitmap? = null
    private var conv_bm: Bitmap? = null
    private var conv_bm1: Bitmap? = null
    private var conv_bm2: Bitmap? = null
    private var picUri: Uri? = null
    lateinit var bill_Image: ImageView
    private val PermissionSet: List<String> = mutableListOf<String>()
    lateinit var resultLauncherPhotoFromLibrary: ActivityResultLauncher<Intent>
    lateinit var resultLauncherPhotoFromCamera: ActivityResultLauncher<Intent>
    private var allPermissionsGranted = false
    private val CVersion = Build.VERSION.SDK_INT

    // Shows the stored bill images when the tapped slot already holds one, otherwise asks for a new photo
    fun imgbill_Click(view: View) {
        try {
            // Remembers the tapped slot so the photo result handler knows which of the three to
            // fill.
            bill_Image = view as ImageView
            var showBillImgPopup: Boolean = false
            // `and`/`or` are not short-circuiting, so every operand is evaluated. This is harmless
            // here since none has side effects.
            if (((bill_Image == img_bill2) and (conv_bm2 != null)) or
                ((bill_Image == img_bill1) and (conv_bm1 != null)) or
                ((bill_Image == img_bill) and (conv_bm != null))
            ) {
                showBillImgPopup = true
            }
            if (!showBillImgPopup) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermissions()
                } else {
                    showChooser()
                }
            } else {
                loadViewPager()
                frame_bill.visibility = View.VISIBLE
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    private fun getPermissions() {
        try {
            var hasCamera: Boolean = false
            var hasRead: Boolean = false
            var hasWrite: Boolean = false
            // Positions 0, 1 and 2 of PermissionSet are read, so it must hold at least three
            // entries. The chooser opens only when all three are granted.
            if (ContextCompat.checkSelfPermission(this, PermissionSet.get(0)) == PackageManager.PERMISSION_GRANTED)
                hasCamera = true
            if (ContextCompat.checkSelfPermission(this, PermissionSet.get(1)) == PackageManager.PERMISSION_GRANTED)
                hasRead = true
            if (ContextCompat.checkSelfPermission(this, PermissionSet.get(2)) == PackageManager.PERMISSION_GRANTED)
                hasWrite = true
            allPermissionsGranted = (hasCamera and hasRead and hasWrite)
            if (!allPermissionsGranted) {
                // The whole set is requested with request code 0, and the chooser is not opened on
                // this path.
                ActivityCompat.requestPermissions(this,
                    PermissionSet.toTypedArray(), 0)
            } else {
                showChooser()
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    fun showChooser() {
        try {
            // The item order must match photoChoiceDialogSelected: index 0 is the library and
            // index 1 is the camera.
            val items: Array<String> = arrayOf(
                resources.getString(R.string.lang_library),
                resources.getString(R.string.lang_take_photo)
            )
            val dialog = AlertDialog.Builder(this)
            dialog.setCancelable(true)
            dialog.setTitle(resources.getString(R.string.lang_add_photo))
            dialog.setNegativeButton(resources.getString(R.string.lang_Cancel)) { cancelDialog, _ ->
                cancelDialog.dismiss()
            }
            dialog.setItems(items, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    photoChoiceDialogSelected(which)
                }
            })
            dialog.show()
        } catch (ex: Exception) {

        }
    }

    fun loadViewPager() {
        try {
            val BillImags: FuelBillCatalog? = FuelBillCatalog()
            SharedUtilityFunctions.setBillcount(2)
            // Pages follow slot order with empty slots skipped, so a page index need not equal the
            // slot number.
            var bImagelst = mutableListOf<Bitmap>()
            if (conv_bm != null)
                bImagelst.add(conv_bm!!)
            if (conv_bm1 != null)
                bImagelst.add(conv_bm1!!)
            if (conv_bm2 != null)
                bImagelst.add(conv_bm2!!)
            val layoutParams: ViewGroup.LayoutParams = viewPager.getLayoutParams()
            // The pager takes half the screen height, for example 960 px on a 1920 px display.
            layoutParams.height = resources.displayMetrics.heightPixels / 2
            viewPager.requestLayout()
            val pagerAdapter = BillPageAdapter(this, bImagelst)
            viewPager.setAdapter(pagerAdapter)
        } catch (ex: java.lang.Exception) {
        }
    }

    fun photoChoiceDialogSelected(select: Int) {
        try {
            // Any index other than 0 opens the camera.
            if (select == 0)
                getPhotoFromLibrary()
            else
                getPhotoFromCamera()
        } catch (ex: java.lang.Exception) {}
    }

    fun getPhotoFromLibrary() {
        try {
            createDirectoryForCamera()
            val libraryIntent = Intent(Intent.ACTION_PICK)
            val mimeTypes: Array<String> = arrayOf("image/jpeg", "image/png", "image/jpg")
            libraryIntent.type = "image/*"
            libraryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            val currentTimeMillis = Date()
            // Records the target file in ImagInfo before launching, because the result handler
            // reads it back on P and later.
            ImagInfo.set_file(File(ImagInfo.get_dir(), String.format("fuelbill{0}.jpg",currentTimeMillis)))
            picUri = Uri.fromFile(ImagInfo.get_file())
            libraryIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)
            resultLauncherPhotoFromLibrary.launch(
                Intent.createChooser(
                    libraryIntent,
                    resources.getString(R.string.action_using)
                )
            )
        }
        catch (ex: java.lang.Exception) {}
    }

    // Handles the result of picking a bill photo from the library
    fun doOnActivityResultPhotoFromLibrary(result: ActivityResult) {
        try {
            val data = result.data
            picUri = data?.data
            var fixedImgPath: String? = ""
            if (CVersion >= Build.VERSION_CODES.P)
                // On P and later the path comes from the file recorded in getPhotoFromLibrary, not
                // from the returned Uri. The bitmap itself is still decoded from picUri.
                fixedImgPath = ImagInfo.get_file()?.getPath()
            else
                fixedImgPath = getPathToImage(picUri)

            var picType: String? = null
            if (fixedImgPath != null) {
                // Takes the text after the last '.'. With no '.' lastIndexOf returns -1, so the
                // whole path is compared. A null path leaves picType null and ends in the
                // type-error dialog.
                picType =
                    fixedImgPath.substring(fixedImgPath.lastIndexOf('.') + 1)
                picType = picType.toLowerCase()
            }
            if (picType == "jpg" || picType == "jpeg" || picType == "png") {

                val imgLengthkb = File(fixedImgPath).length() / 1024
                val bmap = compressImage(picUri, true)

                    if (bmap != null) {
                        // byteCount is in bytes, so dividing by 8192 gives the figure tested
                        // against 256. For example, 800x600 ARGB_8888 is 1,920,000 bytes, giving
                        // 234, which is accepted. 1024x1024 is 4,194,304 bytes, giving 512, which
                        // is rejected.
                        val kiloByte = bmap.byteCount / 8192
                        if (kiloByte <= 256) {
                            // Scales to the slot's current size. A zero width or height makes
                            // createScaledBitmap throw, and the catch below leaves the slot
                            // unchanged.
                            val scaled_bm = Bitmap.createScaledBitmap(
                                bmap, bill_Image.width, bill_Image.height, true
                            )
                            rounded_bm = getRoundedRectBitmap(scaled_bm, 100)
                            bill_Image.setPadding(15, 15, 15, 15)
                            bill_Image.setImageBitmap(rounded_bm)
                            bill_Image.setBackgroundResource(R.drawable.circle_shadow_dark)
                            btnSubmit.text = (resources.getString(R.string.save_changes))
                            if (bill_Image.id == img_bill.id) {
                                // The unscaled bitmap is kept for the pager, while the rounded
                                // copy is only shown in the slot. Filling a slot reveals the next
                                // one: img_bill, then img_bill1, then img_bill2.
                                conv_bm = bmap
                                img_bill_close.visibility = View.VISIBLE
                                img_bill1.visibility = View.VISIBLE
                            } else if (bill_Image.id == img_bill1.id) {
                                conv_bm1 = bmap
                                img_bill_close1.visibility = View.VISIBLE
                                img_bill2.visibility = View.VISIBLE
                            } else if (bill_Image.id == img_bill2.id) {
                                conv_bm2 = bmap
                                img_bill_close2.visibility = View.VISIBLE
                            }
                        } else {
                            val message: String = resources.getString(R.string.lang_bill_size)
                            val buttonText = resources.getString(R.string.lang_ok)
                            val title: String = resources.getString(R.string.lang_fuel)
                            GeneralUtil.Factory_2.ShowAlertDialogOnError(
                                this@FuelLogAdd, title, message, buttonText
                            )
                        }

                    } else
                    {
                        // A failed decode resets the slot and hides its close button.
                        setDefaultImageResource(bill_Image)
                        if (bill_Image.id == img_bill.id) {
                            img_bill_close.visibility = View.INVISIBLE
                        } else if (bill_Image.id == img_bill1.id) {
                            img_bill_close1.visibility = View.INVISIBLE
                        } else if (bill_Image.id == img_bill2.id) {
                            img_bill_close2.visibility = View.INVISIBLE
                        }
                    }
            }
            else
                {
                    val message: String = resources.getString(R.string.lang_bill_type)
                    val buttonText = resources.getString(R.string.lang_ok)
                    val title: String = resources.getString(R.string.lang_fuel)
                    GeneralUtil.Factory_2.ShowAlertDialogOnError(
                        this@FuelLogAdd, title, message, buttonText
                    )
                }

        } catch (ex: java.lang.Exception) {}
    }

}
