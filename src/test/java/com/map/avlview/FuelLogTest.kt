/*
 * Top-level helpers shared across tests open the fleet owner's service-and-maintenance choice for
 * the first vehicle, read list rows, press a toolbar's back arrow, search, and accept dialogs. The
 * FuelLogTest cases use them to reach FuelLogAdd through drawer choice 0 and FuelLogList through
 * the add screen's back arrow. They check both the rows on screen and the stub server's fuel
 * records for vehicle key "1". Bill photos are stored as Base64 images, and each is identified by
 * the colour of its centre pixel. Native graphics mode is used so that bitmaps really encode and
 * decode their pixels.
 */
package com.map.avlview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Switch
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.services.APIService
import com.map.avlview.screens.Dashboard
import com.map.avlview.screens.FuelLogAdd
import com.map.avlview.screens.FuelLogList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Logs in and takes the alerts drawer's "service & maintenance" choice for Truck One. */
fun StubTest.openServMaint(choice: Int): Activity {
    val dashboard = logIn("fleetowner", "secret1")
    dashboard.findViewById<Button>(R.id.btnAlerts).performClick()
    val alerts = follow(dashboard)
    alerts.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_serv_maint, 0)
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
    val vehicles = follow(alerts)
    val list = vehicles.findViewById<ListView>(R.id.lstVehicle)
    // Vehicles load asynchronously, so the test waits until the adapter holds at least one row.
    waitFor { (list.adapter?.count ?: 0) > 0 }
    // getView builds a fresh first row from the adapter, and a click on its front part runs the
    // same handler as the row on screen. For choice 0, the screen returned is FuelLogAdd.
    list.adapter.getView(0, null, list).findViewById<View>(R.id.ll_front).performClick()
    return follow(vehicles)
}

/** The text field inside a TextInputLayout. */
fun field(activity: Activity, id: Int): EditText = activity.findViewById<TextInputLayout>(id).editText!!

/** The list a screen shows, once its adapter is set. */
fun StubTest.listIn(screen: Activity, id: Int): ListView = screen.findViewById<ListView>(id).also { waitFor { it.adapter != null } }

/** Takes a drawer choice, then the add screen's back arrow to the choice's list. */
fun StubTest.backToList(choice: Int, toolbar: Int): Activity {
    val add = openServMaint(choice)
    // Takes the add screen's back arrow, which leads to the list for that choice.
    clickNavigation(add.findViewById(toolbar))
    return follow(add)
}

/** The texts of each row of a list, as its adapter draws them. */
fun StubTest.rows(list: ListView): List<String> =
    (0 until list.adapter.count).map { texts(list.adapter.getView(it, null, list)).joinToString(" | ") }

/**
 * The first ImageButton child of the toolbar is taken as its navigation arrow.
 */
fun clickNavigation(toolbar: Toolbar) = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()

/**
 * Types the query into the toolbar's search action view without submitting it.
 */
fun search(activity: Activity, toolbar: Int, query: String) =
    (activity.findViewById<Toolbar>(toolbar).menu.findItem(R.id.menu_search).actionView as SearchView).setQuery(query, false)

fun StubTest.yes() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FuelLogTest : StubTest() {
    /**
     * The fuel records for vehicle key "1" in the stub store, in stored order.
     */
    private fun truckFuel(): List<JsonObject> = server.store["servMaint"].asJsonObject["1"].asJsonObject["fuel"].asJsonArray.map { it.asJsonObject }

    /**
     * The expected texts are built with the screens' own date formats rather than fixed strings.
     */
    private val day = SharedUtilityFunctions.dateFomatday
    private val month = SharedUtilityFunctions.dateFomatMonthYear

    /** Answers the camera or gallery the screen opened with a one-colour photo, as the FileProvider serves it. */
    private fun answerPhoto(screen: FuelLogAdd, colour: Int, camera: Boolean) {
        // The request started for a result is the camera or gallery intent the screen opened.
        val request = shadowOf(screen).nextStartedActivityForResult
        // The same start is also taken off the plain started-activity queue, so a later
        // follow(screen) reaches the list and not the picker.
        shadowOf(screen).nextStartedActivity
        // A 300 by 400 image of one colour, so its centre pixel identifies which bill ended up
        // where.
        val photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        if (camera) {
            // The camera path writes the JPEG to the EXTRA_OUTPUT address the screen supplied, and
            // the result carries no data intent.
            val out: Uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!
            context.contentResolver.openOutputStream(out)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null)
        } else {
            val file = File(context.getExternalFilesDir("Pictures"), "FuelBillsCam/picked.jpg")
            file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The gallery path writes the file under external Pictures/FuelBillsCam and returns a
            // content URI from the app's FileProvider authority, as a picker would.
            val picked = FileProvider.getUriForFile(context, "com.map.avlview.provider", file)
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
    }

    /**
     * Decodes the stored Base64 image and returns its centre pixel. JPEG shifts colours slightly,
     * so callers only require the channel to exceed 200.
     */
    private fun centre(base64: String): Int = BitmapFactory.decodeByteArray(Base64.decode(base64, Base64.DEFAULT), 0, Base64.decode(base64, Base64.DEFAULT).size)
        .let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun theListShowsTheRefuelsByMonthNewestFirstAndSearchNarrowsIt() {
        val screen = backToList(0, R.id.toolbarFuelLogAdd)
        assertScreen(FuelLogList::class.java, screen)
        val list = listIn(screen, R.id.lvFuelList)
        val times = truckFuel().map { java.util.Date(it["refuelTime"].asLong) }
        val rows = rows(list)
        // Month headers are the rows without a separator, and they must come newest first: the
        // month of times[0], then that of times[1].
        assertEquals(listOf(month.format(times[0]), month.format(times[1])), rows.filter { !it.contains("|") }.distinct())
        // The row after the first header is the newer refuel. Its figures show 180 L at £ 1.5 per
        // litre, giving £ 270.
        assertEquals("${day.format(times[0])} | Filled at 120300.0 km @ £ 1.5 per litre | 180.0 L | £ 270.0", rows[1])
        assertEquals("${day.format(times[1])} | Filled at 117900.0 km @ £ 1.6 per litre | 150.0 L | £ 240.0", rows.last())
        // A refuel without a bill keeps its attachment icon invisible.
        assertEquals(View.INVISIBLE, list.adapter.getView(1, null, list).findViewById<View>(R.id.img_attachment).visibility)

        search(screen, R.id.toolbarFuelLogList, "117900")
        // Searching by the odometer text keeps only the matching row and its month header.
        assertEquals(listOf(month.format(times[1]), rows.last()), rows(list))
    }

    @Test
    fun theBackKeyOnTheListLeadsToTheDashboard() {
        val screen = backToList(0, R.id.toolbarFuelLogAdd)
        // Back on the list leads to Dashboard, not to the add screen it came from.
        screen.onBackPressed()
        assertEquals(Dashboard::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun theListsProgressDialogClosesWhenItsFetchFails() {
        val add = openServMaint(0)
        // The base URL is changed after the add screen has loaded, so only the list's fetch goes
        // to a loopback port where no server listens, and it fails.
        APIService.baseUrl = "http://127.0.0.1:1/"
        clickNavigation(add.findViewById(R.id.toolbarFuelLogAdd))
        assertScreen(FuelLogList::class.java, follow(add))
        // The latest dialog is the list's progress dialog, which must close once the fetch fails.
        val progress = latestDialog()!!
        waitFor { !progress.isShowing }
    }

    @Test
    fun aRefuelWithACameraAndAGalleryBillIsSavedListedAndOffersTheOdometerUpdate() {
        val screen = openServMaint(0) as FuelLogAdd
        // The odometer field starts from the vehicle's stored reading.
        assertEquals("120500.0", field(screen, R.id.txtOdometer).text.toString())
        field(screen, R.id.txtOdometer).setText("121000")
        // Focus moves field by field as a user's would; the litre value is computed when the litre
        // field takes focus. For example, 300 / 1.5 gives 200.0.
        field(screen, R.id.txtamount).apply { requestFocus(); setText("300") }
        field(screen, R.id.txtPrice_liter).apply { requestFocus(); setText("1.5") }
        field(screen, R.id.txtLiter).requestFocus()
        assertEquals("200.0", field(screen, R.id.txtLiter).text.toString())
        // The switch is saved as isFull "Y".
        screen.findViewById<Switch>(R.id.switch1).isChecked = true
        // The permissions are granted so that the bill taps open the camera or gallery without a
        // permission prompt.
        shadowOf(screen.application).grantPermissions(android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.img_bill).performClick()
        // In the bill dialog, item 1 is the camera and item 0 is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        answerPhoto(screen, Color.RED, camera = true)
        screen.findViewById<View>(R.id.img_bill1).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        answerPhoto(screen, Color.BLUE, camera = false)
        // Once the second slot holds a photo, its close mark shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.img_bill_close1).visibility)

        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        // Saving is asynchronous; the test waits for the odometer-update prompt, whose text is
        // compared after trimming.
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains(screen.getString(R.string.lang_addfuel_odoreading1).trim()) }
        // Accepting the prompt updates both the server's vehicle odometer and gOdometer to the new
        // 121000.
        yes()
        val list = listIn(follow(screen), R.id.lvFuelList)
        assertTrue(rows(list)[1].contains("Filled at 121000.0 km @ £ 1.5 per litre | 200.0 L | £ 300.0"))
        assertEquals(View.VISIBLE, list.adapter.getView(1, null, list).findViewById<View>(R.id.img_attachment).visibility)
        assertEquals(121000.0, server.store["vehicles"].asJsonArray[0].asJsonObject["odometer"].asDouble, 0.0)
        assertEquals(121000.0, SharedUtilityFunctions.gOdometer!!, 0.0)
        val saved = truckFuel().first { it["odometer"].asDouble == 121000.0 }
        assertEquals("Y", saved["isFull"].asString)
        // The camera photo is red and lands in billPath; the gallery photo is blue and lands in
        // billPath1.
        assertTrue(Color.red(centre(saved["billPath"].asString)) > 200 && Color.blue(centre(saved["billPath1"].asString)) > 200)
        // The unused third slot is stored as an empty string.
        assertEquals("", saved["billPath2"].asString)
    }

    @Test
    fun aRefuelOpenedFromTheListKeepsItsDateSavesAChangeShowsItsBillAndIsDeleted() {
        val screen = backToList(0, R.id.toolbarFuelLogAdd)
        val list = listIn(screen, R.id.lvFuelList)
        val older = truckFuel().first { it["odometer"].asDouble == 117900.0 }
        val refuelTime = older["refuelTime"].asLong
        // A green PNG is put into the stored record before the refuel is opened, so the edit
        // screen has to load it from the server.
        val bill = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }
        older.addProperty("billPath", Base64.encodeToString(bill.toByteArray(), Base64.DEFAULT))

        // The last row is the older refuel, because the list puts the newest first. No view is
        // passed to the click.
        list.performItemClick(null, list.adapter.count - 1, 0)
        val edit = follow(screen) as FuelLogAdd
        assertEquals(SharedUtilityFunctions.dateDispalyFomat.format(java.util.Date(refuelTime)), field(edit, R.id.txtOdometerDate).text.toString())
        assertEquals("05:40 PM", field(edit, R.id.txtOdometerTime).text.toString())
        // The bill loads asynchronously; its close mark shows once the bill has arrived.
        waitFor { edit.findViewById<View>(R.id.img_bill_close).visibility == View.VISIBLE }
        edit.findViewById<View>(R.id.img_bill).performClick()
        // Tapping a filled bill opens the viewer frame, whose pager has one page per stored bill.
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.frame_bill).visibility)
        assertEquals(1, edit.findViewById<ViewPager>(R.id.viewpager).adapter!!.count)
        field(edit, R.id.txtamount).setText("264")
        edit.findViewById<Button>(R.id.btnSubmit).performClick()
        val changed = listIn(follow(edit), R.id.lvFuelList)
        // single() shows the edit replaced the record rather than adding one; its date, new amount
        // and green bill must all remain.
        val stored = truckFuel().single { it["odometer"].asDouble == 117900.0 }
        assertEquals(refuelTime, stored["refuelTime"].asLong)
        assertEquals(264.0, stored["amount"].asDouble, 0.0)
        assertTrue(Color.green(centre(stored["billPath"].asString)) > 200)

        changed.performItemClick(null, changed.adapter.count - 1, 0)
        // Only the list view is held here, so its context gives the list screen whose next start
        // is followed.
        val again = follow(changed.context as Activity)
        shadowOf(again).clickMenuItem(R.id.menu_delete)
        yes()
        val after = listIn(follow(again), R.id.lvFuelList)
        assertEquals(listOf(120300.0), truckFuel().map { it["odometer"].asDouble })
        // Two rows remain: one month header and the one refuel left.
        assertEquals(2, after.adapter.count)
    }

    @Test
    fun missingFieldsAndALitreCountPastTheCapEndInTheCodesMessages() {
        val screen = openServMaint(0)
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        // With everything empty, the amount message comes first.
        assertTrue(dialogText().contains(screen.getString(R.string.lang_addfuel_amount)))
        field(screen, R.id.txtamount).apply { requestFocus(); setText("3000") }
        field(screen, R.id.txtPrice_liter).apply { requestFocus(); setText("2") }
        field(screen, R.id.txtLiter).requestFocus()
        // 3000 / 2 gives 1500 L, above the cap, so a message shows and the field is held at
        // 999.99.
        assertTrue(dialogText().contains(screen.getString(R.string.lang_FuelLog_exceedsmaxval)))
        assertEquals("999.99", field(screen, R.id.txtLiter).text.toString())
        field(screen, R.id.txtPrice_liter).setText("")
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        // With the price cleared, the submit stops at the price message.
        assertTrue(dialogText().contains(screen.getString(R.string.lang_addfuel_price)))
    }
}
