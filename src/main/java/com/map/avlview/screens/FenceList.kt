/*
 * Shows the current vehicle's fence list and lets the user open a fence, add one, or switch one on
 * or off. onCreate wires the views, then the observers, then reads the navigation extras; it then
 * loads the list, or falls back to the login flow if SharedUtilityFunctions.pvtToken is empty.
 * Loads go through the VehicleService view model. The listFence observer stores the full list,
 * builds the adapter and closes the progress dialog. A long click stores a target status and key
 * id in fields, and the Set/Reset button later sends them. When strSpotFence changes, the list
 * reloads.
 */
package com.map.avlview.screens

import android.app.SearchManager
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.KeyValuePair
import com.map.avlview.modeladapter.FenceListAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.VehicleService

import java.util.Locale

class FenceList : AppCompatActivity() {

    lateinit var toolbar_subtitle: TextView
    lateinit var lvFenceList: ListView
    lateinit var llSetFence: LinearLayout
    lateinit var llSetReset: LinearLayout
    lateinit var llClose: LinearLayout
    lateinit var txtSetReset: TextView
    lateinit var fabNew: FloatingActionButton
    lateinit var rrFenceList: RelativeLayout
    lateinit var searchView : SearchView
    /**
     * Full list from the latest non-null listFence emission. It is null until the first one
     * arrives, and filterFenceList always filters this list, never the adapter's current contents.
     */
    var fenceList: List<KeyValuePair>? = null
    /**
     * Rebuilt on every load and every filter. Click positions are read from whichever adapter is
     * current, so after a search they index the filtered rows.
     */
    lateinit var adapter: FenceListAdapter
    lateinit var dialog: AlertDialog

    /**
     * Set only by a long click and read by btnSetReset_Click, so a long click must come first.
     */
    lateinit var selected_keyId: String

    private val viewModel: VehicleService by viewModels()
    /**
     * Runs the delayed dialog dismissal and the delayed login start on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * initControls must run before initObserve and initValues, because the observers and the
     * subtitle write to views that it looks up. Any exception during setup is swallowed and the
     * screen stays as far as it got.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)

            setContentView(R.layout.activity_fence_list)
            initControls()
            initObserve()
            initValues()
            if (SharedUtilityFunctions.pvtToken != "") {
                fillList()
            } else startScreens()
        } catch (ex: Exception) {
        }
    }

    /**
     * Navigation hints taken from the launch extras by initValues. They stay "" when the intent
     * carries no extras.
     */
    var gparent: String = ""
    var origin: String = ""
    var back: String = ""

    fun initControls() {
        try {
            var toolbar = findViewById<Toolbar>(R.id.toolbarFenceList)

            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.setTitle("")
            toolbar.setSubtitle("")
            toolbar.setNavigationOnClickListener { view ->
                toolbar_NavigationClick()
            }
            toolbar_subtitle = findViewById(R.id.toolbar_subtitle)
            llSetFence = findViewById(R.id.llSetFence)
            llSetReset = findViewById(R.id.llSetReset)
            llClose = findViewById(R.id.llClose)
            txtSetReset = findViewById(R.id.txtSetReset)
            lvFenceList = findViewById(R.id.lvFenceList)
            rrFenceList = findViewById(R.id.rrFenceList)
            fabNew = findViewById<FloatingActionButton>(R.id.fabNew)
            llSetFence.visibility = View.GONE
            fabNew.setOnClickListener { view ->
                fabNew_Click()
            }
            llClose.setOnClickListener { btnClose_Click() }
            llSetReset.setOnClickListener { btnSetReset_Click() }
            // A short tap opens the fence's detail screen. The position is resolved through the
            // current adapter.
            lvFenceList.setOnItemClickListener { parent, view, position, id ->
                lvFenceList_ItemClick(position)
            }
            // Returning true consumes the long press, so the item-click listener does not also
            // fire and open POIView.
            lvFenceList.setOnItemLongClickListener { parent, view, position, id ->
                lvFenceList_ItemLongClick(position)
                true
            }
        } catch (ex: Exception) {
        }
    }

    fun initObserve() {
        // A non-null emission replaces fenceList. A non-empty list gets a fresh adapter, while an
        // empty one only sets the empty view. Either way the progress dialog closes after the
        // one-second delay and the set/reset bar hides.
        viewModel.listFence.observe(this, androidx.lifecycle.Observer {
            if (it != null) {
                fenceList = it
                if (it.size > 0) {
                    adapter = FenceListAdapter(this, it)
                    lvFenceList.adapter = adapter
                } else lvFenceList.emptyView = findViewById(R.id.emptyElement)
                dismissProgress()
                llSetFence.visibility = View.GONE
            }
        })

        // A set/reset reply of any non-null value triggers a reload. The dialog shown by
        // btnSetReset_Click is then closed by the listFence observer, not here.
        viewModel.strSpotFence.observe(this, androidx.lifecycle.Observer {
            if (it != null) {

                viewModel.getFenceList()

            }
        })
    }

    /**
     * The toolbar back arrow. If origin or gparent is "INFOVIEW", it returns RESULT_OK to the
     * caller. Otherwise "ALERTS" in back or gparent opens AlertsVehiclelist, and anything else
     * opens Dashboard. For example, origin "null" with gparent "ALERTS" goes to AlertsVehiclelist.
     */
    fun toolbar_NavigationClick() {
        try {
            if (origin == "INFOVIEW") {
                val intent = intent
                setResult(RESULT_OK, intent)
                finish()
            } else if (gparent == "INFOVIEW") {
                val intent = intent
                setResult(RESULT_OK, intent)
                finish()
            } else {
                if (back == "ALERTS") {
                    intent = Intent(this, AlertsVehiclelist::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                } else {
                    if (gparent == "ALERTS") {
                        intent = Intent(this, AlertsVehiclelist::class.java)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        intent = Intent(this, Dashboard::class.java)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * The subtitle names the vehicle held in SharedUtilityFunctions.gCurrentVehicle.
     */
    fun initValues() {
        try {
            toolbar_subtitle.text = SharedUtilityFunctions.gCurrentVehicle?.vehicleName

            var extras = intent.extras
            if (extras != null) {
                // A missing extra (no caller sends EXTRA_BACK) becomes the text "null".
                origin = "${extras["EXTRA_ORIGIN"]}"
                back = "${extras["EXTRA_BACK"]}"
                gparent = "${extras["EXTRA_GP"]}"
            }

        } catch (ex: Exception) {
        }
    }

    /**
     * Without a network it replaces this screen with NoInternetPage. Otherwise it shows a
     * "fetching" dialog and asks the view model for the list, which then arrives through the
     * listFence observer.
     */
    fun fillList() {
        try {

            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this@FenceList, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                return
            }


            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                return
            } else {
                val message =
                    resources.getString(R.string.lang_fetching)
                showProgress(message)
                viewModel.getFenceList()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Each call replaces the dialog field, so only the most recently shown dialog can be dismissed
     * later.
     */
    fun showProgress(msg: String) {
        dialog = GeneralUtil.Factory_2.setProgressDialog(this, msg)
        dialog.show()
    }

    /**
     * Dismissal waits 1000 ms on the handler, so the dialog stays visible for at least that long
     * after data arrives.
     */
    private fun dismissProgress() {
        handler.postDelayed(Runnable { dialog.dismiss() }, 1000)
    }

    override fun onDestroy() {
        // Drops the delayed dialog dismissal and login start with the screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {


            menuInflater.inflate(R.menu.menu_search, menu)
            menu.findItem(R.id.menu_search)
            searchView = menu.findItem(R.id.menu_search).getActionView() as SearchView

            // Filtering runs both on submit and on every text change, so the list narrows as the
            // user types.
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                // Returning false lets the SearchView carry out its default submit handling after
                // filtering.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    if (query != null) {
                        filterFenceList(query)
                    }
                    return false
                }

                // The MatrixCursor built here is not kept. Only the filter call affects the list.
                override fun onQueryTextChange(newText: String?): Boolean {
                    MatrixCursor(
                        arrayOf(
                            BaseColumns._ID,
                            SearchManager.SUGGEST_COLUMN_TEXT_1
                        )
                    )

                    if (newText != null) {
                        filterFenceList(newText)
                    }
                    return true
                }

            })


        } catch (ex: Exception) {
        }

        return true
    }

    /**
     * Case-insensitive substring match on keyName, with a null name treated as "". For example,
     * the query "Gate" keeps "Main gate" because "main gate" contains "gate". An empty query keeps
     * every fence.
     */
    fun filterFenceList(str: String) {
        try {
            if (fenceList != null) {
                // Filtering builds a separate list so the full fence list stays intact
                val list = fenceList!!.filter {
                    (it.keyName ?: "").lowercase(Locale.getDefault())
                        .contains(str.lowercase(Locale.getDefault()))
                }.toList()

                list.let{
                    adapter = FenceListAdapter(this, list)
                    lvFenceList.adapter = adapter
                }
                // The empty view is reattached after each filter, so a search with no matches
                // shows the empty element.
                lvFenceList.emptyView = findViewById(R.id.emptyElement)

            } else {
                lvFenceList.emptyView = findViewById(R.id.emptyElement)
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * The new-fence screen is told it came from "FENCE" and gets the gparent hint passed along.
     * Its result is handled by resultLauncher.
     */
    fun fabNew_Click() {
        intent = Intent(this, AddPlace::class.java)
        intent.putExtra("EXTRA_ORIGIN", "FENCE")
        intent.putExtra("EXTRA_GP", gparent)
        resultLauncher.launch(intent)
    }

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Any result, including a cancel, reloads the list.
     */
    var resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            fillList()
        }

    /**
     * Hides the set/reset bar and reattaches the current adapter.
     */
    fun btnClose_Click() {
        try {
            llSetFence.visibility = View.GONE

            if (lvFenceList != null && adapter != null) {
                lvFenceList.adapter = adapter
            } else {
                fillList()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * The status value sent by btnSetReset_Click. It is assigned only in
     * lvFenceList_ItemLongClick.
     */
    lateinit var status: String

    /**
     * When a list is loaded, it sends the status and key id chosen by the last long click and
     * shows an "updating" dialog. The reply arrives through strSpotFence, which reloads the list.
     */
    fun btnSetReset_Click() {
        try {
            if (fenceList == null) {
                if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                    intent = Intent(this@FenceList, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    return
                }
            } else {
                val message =
                    resources.getString(R.string.lang_update_progress)
                showProgress(message)
                viewModel.setSpotFenceEnable(status, selected_keyId)
            }
        } catch (ex: Exception) {
        }
    }

    fun lvFenceList_ItemClick(position: Int) {
        try {
            // INVISIBLE still reserves the bar's space, unlike the GONE used elsewhere.
            llSetFence.visibility = View.INVISIBLE
            val item = adapter.getItem(position)

            if (item != null) {
                // keyId is passed as text under WAY_POINT_ID, and a null keyName is sent as "".
                var key_id = item.keyId.toString()
                var keyName = item.keyName ?: ""

                intent = Intent(this, POIView::class.java)
                intent.putExtra("EXTRA_GP", gparent)
                intent.putExtra("WAY_POINT_ID", key_id)
                intent.putExtra("WAY_POINT_NAME", keyName)
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }

        } catch (ex: Exception) {
        }
    }

    /**
     * Shows the set/reset bar for the pressed fence and stores what the button will send.
     */
    fun lvFenceList_ItemLongClick(position: Int) {
        try {
            llSetFence.visibility = View.VISIBLE
            var item = adapter.getItem(position)

            item?.let {



                // A keyTag1 of "Y" marks an enabled fence, which gets a red "remove" label. Any
                // other value gets a green "set" label, including "D".
                if (it.keyTag1 == "Y") {
                    txtSetReset.text = (resources).getString(R.string.lang_remove_fence)
                    txtSetReset.setTextColor(Color.parseColor("#f46b61"))
                } else {
                    txtSetReset.text = (resources).getString(R.string.lang_fence_set)
                    txtSetReset.setTextColor(Color.parseColor("#5fc093"))
                }
                // Status to send: toggles an enabled fence off, otherwise on ("D" kept as is)
                status = "Y"
                // Worked cases: "Y" gives "N", "D" gives "D", and "N" or null gives "Y".
                if (it.keyTag1 == "Y") {
                    status = "N"
                } else if (it.keyTag1 == "D") {
                    status = "D"
                }
                selected_keyId = it.keyId.toString()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Picks the screen to return to from back first, then gparent. "ALERTS" goes to
     * AlertsVehiclelist, "MAPVIEW" goes to MapInfoLive, and anything else goes to Dashboard.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (back == "ALERTS") {
            intent = Intent(this, AlertsVehiclelist::class.java)
        } else if (back == "MAPVIEW") {
            intent = Intent(this, MapInfoLive::class.java)
        } else if (gparent == "MAPVIEW") {
            intent = Intent(this, MapInfoLive::class.java)
        } else if (gparent == "ALERTS") {
            intent = Intent(this, AlertsVehiclelist::class.java)
        } else {
            intent = Intent(this, Dashboard::class.java)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }


    /**
     * Reached when there is no session token. It loads the saved language, then either opens
     * Launcher with the stored credentials or sends the user to LoginUserName.
     */
    fun startScreens() {
        try {

            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val sharedPreferences =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val sharedLang =
                    getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)

                var language = sharedLang.getString("lang", "")
                SharedUtilityFunctions.lang = language
                // When no country code has been saved, it defaults to "GB".
                SharedUtilityFunctions.langCountryCode = sharedLang.getString("countrycode", "GB")

                // Stored login is kept as "user~password"
                var userinfo = sharedPreferences.getString("userinfo", "")
                val org_code = sharedPreferences.getString("accorg", "")
                // With no stored login, a missing language setting is first filled from the device
                // locale.
                if (userinfo == null || userinfo.isEmpty()) {
                    if (language == null || language.isEmpty()) {
                        val editor = sharedLang.edit()

                        val lang = Locale.getDefault().language
                        // Only Arabic, French, Spanish and Chinese device locales are kept. For
                        // example, "fr" is stored as "fr", while "de" is stored as "en".
                        if (lang == "ar" || lang == "fr" || lang == "es" || lang == "zh") {
                            editor.putString("lang", lang)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = lang
                        } else {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // The login screen opens after a one-second delay on the handler. onDestroy
                    // drops this if the screen closes first.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)

                } else {
                    // For example, "user~pass" splits into ["user", "pass"] and goes to Launcher.
                    // "a~b~c" splits into three parts, so the stored login is cleared and the user
                    // is sent to the login screen.
                    val separated: Array<String> = userinfo.split("~").toTypedArray()
                    if (separated.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", separated[0])
                        intent.putExtra("EXTRA_PASSWORD", separated[1])
                        intent.putExtra("EXTRA_ORG_CODE", org_code)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        val editor = sharedPreferences.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }

            }
        } catch (ex: java.lang.Exception) {
        }
    }


}
