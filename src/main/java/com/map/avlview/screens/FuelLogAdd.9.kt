package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.FuelEntry
import com.map.avlview.model.ImagInfo
import com.map.avlview.utils.GeneralUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.Locale

class FuelLogAdd : AppCompatActivity(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {

    lateinit var dialog: AlertDialog
    lateinit var edtLiter: EditText
    lateinit var edtOdometer: EditText
    lateinit var edtOdometerTime: EditText
    lateinit var edtPrice_liter: EditText
    lateinit var edtamount: EditText
    lateinit var img_bill: ImageView
    lateinit var img_bill1: ImageView
    lateinit var img_bill2: ImageView
    lateinit var img_bill_close: ImageView
    lateinit var img_bill_close1: ImageView
    lateinit var img_bill_close2: ImageView
    lateinit var mBottomSheetDialog: Dialog
    private var rflDatetime: Long? = null
    lateinit var switch1: Switch
    lateinit var viewPager: ViewPager
    private var selectedDate: Date? = null

    private fun loadFuelLogList() {

        intent = Intent(this, FuelLogList::class.java)

        // The current screen is finished before the list starts, so Back does not return here.
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

    }

    fun acceptDelete_Click() {
        try {

            //check if there is Internet or Not
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                //show no internet
                intent = Intent(this, NoInternetPage::class.java)


                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

            } else {
                //Show Progress dialog
                var msg = resources.getString(R.string.lang_fetching)
                showProgress(msg)



                val date = SharedUtilityFunctions.dateFomat_Slash.format(selectedDate)
                // Upper-casing makes a typed "am" or "pm" read as "AM" or "PM".
                val time = edtOdometerTime.text.toString().uppercase(Locale.getDefault())
                // The full-tank switch is sent as "Y" or "N".
                val full = if (switch1.isChecked) "Y" else "N"
                var element = FuelEntry()
                // With no current vehicle the safe call gives null, and toString turns it into the
                // text "null".
                element.plateCode = SharedUtilityFunctions.gCurrentVehicle?.vehicleID.toString()
                element.displayrefuelDate = (date)
                element.displayrefuelTime = (time)
                element.refuelTime = rflDatetime

                element.reset = ("N")

                // A decimal comma becomes a dot before parsing, e.g. "12,5" becomes "12.5".
                element.odometer =
                    SharedUtilityFunctions.numFormat.parse(edtOdometer.text.toString().replace(",", '.'.toString())).toDouble()
                element.fuelinLitre =
                    SharedUtilityFunctions.numFormat.parse(edtLiter.text.toString().replace(",", '.'.toString())).toDouble()
                element.amount =
                    SharedUtilityFunctions.numFormat.parse(edtamount.text.toString().replace(",", '.'.toString())).toDouble()
                element.fuelCostPerLitre =
                    SharedUtilityFunctions.numFormat.parse(edtPrice_liter.text.toString().replace(",", '.'.toString()))
                        .toDouble()
                element.full = (full)
                element.serviceTypeCategoryCode = ("FUEL")
                // A slot counts only when its close icon is shown and its bitmap is set; otherwise
                // "NA" stands for no bill.
                if (img_bill_close.visibility == View.VISIBLE) {
                    if (conv_bm != null)
                        element.billPath = bitmapToBase64(conv_bm!!);
                    else
                        element.billPath = ("NA");
                } else element.billPath = ("NA");

                if (img_bill_close1.visibility == View.VISIBLE) {
                    if (conv_bm1 != null)
                        element.billPath1 = bitmapToBase64(conv_bm1!!);
                    else
                        element.billPath1 = ("NA");
                } else element.billPath1 = ("NA");

                if (img_bill_close2.visibility == View.VISIBLE) {
                    if (conv_bm2 != null)
                        element.billPath2 = bitmapToBase64(conv_bm2!!);
                    else
                        element.billPath2 = ("NA");
                } else element.billPath2 = ("NA");

                getViewModel().deleteCompletedFuelLog(element);

                dismissProgress()
            }
        } catch (e: Exception) {

        }
    }

    fun getBills() {
        try {

            //check if there is Internet or Not
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                //show no internet
                intent = Intent(this, NoInternetPage::class.java)


                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

            } else {
                //Show Progress dialog
                var msg = resources.getString(R.string.lang_fetching)
                showProgress(msg)

                val _rflDatetime = rflDatetime
                // Without a refuel time no bill image request is made.
                if (_rflDatetime != null)
                    getViewModel().getFuelEntriesBillImage(_rflDatetime)


            }
        } catch (e: Exception) {

        }
    }

    /**
     * Any exception, such as malformed Base64 input, yields null; BitmapFactory also returns null
     * when the bytes are not an image.
     */
    fun base64ToBitmap(base64String: String?): Bitmap? {
        return try {
            val imageByteArray = Base64.decode(base64String, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
        } catch (e: Exception) {
            null
        }

    }

    private var conv_bm: Bitmap? = null
    private var conv_bm1: Bitmap? = null
    private var conv_bm2: Bitmap? = null

    fun bitmapToBase64(bitmap: Bitmap): String? {
        return try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect; DEFAULT encoding adds line
            // breaks to the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray: ByteArray = byteArrayOutputStream.toByteArray()
            val encoded: String = Base64.encodeToString(byteArray, Base64.DEFAULT)
            encoded
        } catch (e: Exception) {
            ""
        }

    }

    fun viewPager_LongClick(imgsave:  List<ImageView>) {
        try {
            // The list must be in the same order as the pager pages, since the current page index
            // picks the image.
            saveimg = imgsave.get(viewPager.getCurrentItem())

            mBottomSheetDialog = android.app.Dialog(
                this,
                R.style.MaterialDialogSheet
            )
            mBottomSheetDialog.setContentView(R.layout.popup_item)
            mBottomSheetDialog.setCancelable(true)
            (mBottomSheetDialog.findViewById(R.id.ll_savetophone) as LinearLayout).setOnClickListener(
                object :
                    View.OnClickListener {
                    override fun onClick(view: View?) {

                        savetoPhone_Btn_Click()
                    }
                })
            mBottomSheetDialog.getWindow()?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );

            mBottomSheetDialog.getWindow()?.setGravity(Gravity.BOTTOM);

            mBottomSheetDialog.show()
        } catch (e: Exception) {
        }
    }

    private var saveimg: ImageView? = null

    fun savetoPhone_Btn_Click() {
        try {
            // If no image was picked or its drawable is not a BitmapDrawable, the cast throws and
            // the catch skips the rest, including the toast.
            val bitmapDrawable = saveimg?.drawable as BitmapDrawable
            val bitmap = bitmapDrawable.bitmap

            createDirectoryForPictures()
            // The directory comes from ImagInfo._dir, which createDirectoryForPictures sets just
            // before this line.
            val path = "${ImagInfo._dir?.path.toString()}" + "/" + String.format("fuelbill_{0}.jpg", Date())


            var out: ByteArrayOutputStream? = null
            out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()


            // The media scanner is told about the path so the picture can show up in gallery apps.
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val f = File(path)
            val contentUri = Uri.fromFile(f)
            intent.setData(contentUri)
            sendBroadcast(intent)
            Toast.makeText(this, resources.getString(R.string.msg_downloaded), Toast.LENGTH_SHORT)
                .show()

            mBottomSheetDialog.hide()

        } catch (e: Exception) {
        }
    }

    fun createDirectoryForPictures() {
        try {
            val FuelBills = "FuelBills"

            // ImagInfo._dir is shared state that savetoPhone_Btn_Click reads right after this
            // call.
            ImagInfo._dir =
                File(Environment.getDataDirectory().toString() + FuelBills)
            // Directories are created only when missing, so repeated saves reuse the same folder.
            if (!ImagInfo._dir!!.exists()) {
                ImagInfo._dir?.mkdirs()
            }
        } catch (e: Exception) {
        }
    }

    fun loadBillImage() {
        try {
            if (conv_bm != null) {

                // Scales to the view's layout width and height, which must be fixed positive
                // sizes; a non-positive size throws, and the catch then leaves this and all later
                // slots unfilled.
                val newBitmap: Bitmap = Bitmap.createScaledBitmap(
                    conv_bm!!,
                    img_bill.getLayoutParams().width,
                    img_bill.getLayoutParams().height,
                    true
                )
                rounded_bm = getRoundedRectBitmap(newBitmap, 100)
                img_bill.setImageBitmap(rounded_bm)
                img_bill.setBackgroundResource(R.drawable.circle_shadow_dark)
                (img_bill_close.setVisibility(View.VISIBLE))
                img_bill.setVisibility(View.VISIBLE)
                // Each filled slot reveals the next one, so the next bill goes into the first
                // empty position.
                img_bill1.setVisibility(View.VISIBLE)

            }
            if (conv_bm1 != null) {

                val newBitmap: Bitmap = Bitmap.createScaledBitmap(
                    conv_bm1!!,
                    img_bill1.getLayoutParams().width,
                    img_bill1.getLayoutParams().height,
                    true
                )
                rounded_bm = getRoundedRectBitmap(newBitmap, 100)
                img_bill1.setImageBitmap(rounded_bm)
                img_bill1.setBackgroundResource(R.drawable.circle_shadow_dark)
                (img_bill_close1.setVisibility(View.VISIBLE))
                img_bill1.setVisibility(View.VISIBLE)
                img_bill2.setVisibility(View.VISIBLE)

            }
            if (conv_bm2 != null) {

                val newBitmap: Bitmap = Bitmap.createScaledBitmap(
                    conv_bm2!!,
                    img_bill2.getLayoutParams().width,
                    img_bill2.getLayoutParams().height,
                    true
                )
                rounded_bm = getRoundedRectBitmap(newBitmap, 100)
                img_bill2.setImageBitmap(rounded_bm)
                img_bill2.setBackgroundResource(R.drawable.circle_shadow_dark)
                (img_bill_close2.setVisibility(View.VISIBLE))
                img_bill2.setVisibility(View.VISIBLE)

            }

        } catch (e: Exception) {
        }
    }

    private var rounded_bm: Bitmap? = null

    // Clips the bitmap to an oval with half its width and height as corner radii
    fun getRoundedRectBitmap(bitmap: Bitmap, pixels: Int): Bitmap? {
        var result: Bitmap? = null
        try {
            result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            val rectF = RectF(rect)
            paint.setAntiAlias(true)
            // Clears the new bitmap to fully transparent, so pixels outside the ellipse stay
            // see-through.
            canvas.drawARGB(0, 0, 0, 0)
            paint.setColor(Color.GREEN)
            // Radii of half the width and height turn the rounded rectangle into a full ellipse; a
            // 200x100 bitmap gets radii 100 and 50.
            canvas.drawRoundRect(rectF, ((bitmap.width / 2).toFloat()), ((bitmap.height / 2).toFloat()), paint)
            // SRC_IN keeps the source bitmap only where the ellipse already has alpha, so the
            // green only marks coverage and never shows.
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            canvas.drawBitmap(bitmap, rect, rect, paint)

            // Only hints that the runtime may collect the intermediate bitmaps; nothing depends on
            // it running.
            System.gc()
        } catch (e: Exception) {
        }
        return result
    }


}
