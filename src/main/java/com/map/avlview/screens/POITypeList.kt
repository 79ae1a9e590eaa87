/*
 * Lists POI types fetched through VehicleService, lets the user narrow them with a search box, and
 * hands a chosen type back to the screen that opened it. onCreate lays out the screen, wires the
 * list and observer, then either fetches the types when pvtToken is non-empty or routes through
 * startScreens. A fetch shows a progress dialog; the listPOIType observer stores the full list in
 * poiTypes, binds an adapter and closes the dialog one second later. Filtering always rebuilds
 * from poiTypes, so a shorter query widens the list again. A tap returns RESULT_OK with the type
 * only when origin is "POIADD", while the back arrow returns code 4.
 */
package com.map.avlview.screens

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.SharedUtilityFunctions.Companion.pvtToken
import com.map.avlview.data.SharedUtilityFunctions.Companion.setLayOutDirection
import com.map.avlview.model.KeyValuePair
import com.map.avlview.modeladapter.POITypeListAdapter
import com.map.avlview.utils.GeneralUtil.Factory_2.isNetworkAvailable
import com.map.avlview.utils.GeneralUtil.Factory_2.setProgressDialog
import com.map.avlview.viewModel.VehicleService
import java.util.Locale

class POITypeList : AppCompatActivity() {
    /**
     * Assigned in onCreateOptionsMenu from the search item's action view.
     */
    lateinit var searchView: SearchView
    /**
     * Assigned only by showProgress, so dismissProgress depends on showProgress having run first.
     */
    lateinit var dialog: AlertDialog
    var lvPOITypeList: ListView?= null
    /**
     * Replaced on every filter, so getItem positions always refer to the rows currently shown.
     */
    var adapter: POITypeListAdapter? = null
    /**
     * Full, unfiltered list from the latest non-null observer emission; filterPOITypes reads it as
     * its source.
     */
    var poiTypes: List<KeyValuePair>? = null
    private val viewModel: VehicleService by viewModels()
    /**
     * Read from EXTRA_ORIGIN; only the value "POIADD" makes a row tap return a result.
     */
    var origin: String=""
    /**
     * Bound to the main looper so posted runnables can touch views and start activities.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setLayOutDirection(this)
            setContentView(R.layout.activity_poi_type_list)
            initControls()
            initObserve()
            // With an empty token nothing is fetched and startScreens decides where to go instead.
            if (pvtToken!="") {
                fillList()
            }
            else {
                startScreens()
            }
        } catch (ex: Exception) {

        }
    }

    fun initControls(){
        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbarPOITypeList)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.setTitle("")
            toolbar.subtitle = ""
            toolbar.setNavigationOnClickListener(View.OnClickListener { toolbar_NavigationClick() })

            lvPOITypeList = findViewById(R.id.lvPOITypeList)
            lvPOITypeList?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                lvPOITypeListItem_Click(position)
            }

            val intent = intent
            val objBundle = intent.extras
            if (objBundle != null) {
                // toString turns a missing key into the text "null", which never equals "POIADD".
                origin = objBundle["EXTRA_ORIGIN"].toString()
            }
        } catch (ex: Exception) {

        }
    }

    fun initObserve() {
        // A null emission is ignored entirely, leaving the list and progress dialog as they are.
        viewModel.listPOIType.observe(this, Observer { poiTypeList ->
            if (poiTypeList != null) {
                poiTypes = poiTypeList
                if (poiTypes != null) {
                    adapter = POITypeListAdapter(this@POITypeList, poiTypeList)
                    lvPOITypeList?.setAdapter(adapter)
                }
                // Closed here rather than in fillList because the data arrives asynchronously.
                dismissProgress()
            }
        })
    }

    fun showProgress(message: String){
        dialog = setProgressDialog(this@POITypeList, message)
        dialog.show()
    }

    private fun dismissProgress(){
        // Waits 1000 ms before closing, so the dialog stays visible for at least that second after
        // data arrives.
        handler.postDelayed({
            dialog.dismiss()
        }, 1000)
    }

    override fun onDestroy() {
        // Drops the delayed dialog dismissal and login start with the screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun toolbar_NavigationClick(){
        intent = Intent(this, AddPlace::class.java)
        // Code 4 with no extras lets AddPlace tell a back press apart from RESULT_OK (-1), which
        // carries a chosen type.
        setResult(4,intent)
        finish()
    }
    fun fillList(){
        try {
            // Offline: this screen finishes before NoInternetPage starts, so it is not left on the
            // back stack.
            if (!isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val message = resources.getString(R.string.lang_fetching)
                showProgress(message)
                // The result comes back through the listPOIType observer set up in initObserve.
                viewModel.getPOITypes()
            }
        } catch (ex: Exception) {

        }
    }
    fun lvPOITypeListItem_Click(position: Int) {
        try {
            // Uses the current adapter, so after filtering the position maps to the visible
            // filtered row.
            val poiType: KeyValuePair?= adapter?.getItem(position)
            if(poiType!=null) {
                // From any other origin a tap does nothing.
                if(origin=="POIADD"){
                    val typeName= poiType.keyName?:""
                    val typeId= poiType.keyId.toString()
                    intent = Intent(this, AddPlace::class.java)
                    intent.putExtra("EXTRA_TYPENAME",typeName)
                    intent.putExtra("EXTRA_TYPEID",typeId)
                    setResult(Activity.RESULT_OK,intent)
                    finish()
                }
            }
        } catch (ex: Exception) {

        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            menuInflater.inflate(R.menu.menu_search,menu)
            val searchItem = menu.findItem(R.id.menu_search)
            searchView = menu.findItem(R.id.menu_search).actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves SearchView to carry out its default submit handling after
                // filtering.
                override fun onQueryTextSubmit(newText: String?): Boolean {
                    if (newText != null)
                        filterPOITypes(newText)
                    return false
                }

                // Refilters on every keystroke and returns true to mark the change as handled.
                override fun onQueryTextChange(newText: String?): Boolean {
                    val cursor = MatrixCursor(arrayOf(BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1))
                    if (newText != null)
                        filterPOITypes(newText)
                    return true
                }
            })
        } catch (ex: Exception) {

        }
        // True keeps the inflated menu shown, even if setup above threw.
        return true
    }

    /**
     * Case-insensitive substring match in the default locale. For example, "gas" matches "Gas
     * Station" and "LPG Gas". An empty query keeps every row. A null keyName is matched as "".
     */
    fun filterPOITypes(poiTypeName: String){
        try {
            if (poiTypes != null) {
                val filteredList:MutableList<KeyValuePair> = mutableListOf()
                // Always walks the full stored list, not the last filtered one.
                for( poi in poiTypes as MutableList ){
                    val searchingPoi= (poi.keyName ?: "").lowercase(Locale.getDefault())
                    val enteredPOIName = poiTypeName.lowercase(Locale.getDefault())
                    if(searchingPoi.contains(enteredPOIName)){
                        filteredList.add(poi)
                    }
                }
                val filterList = filteredList.toList()
                // A new adapter per query; when nothing matches, the list shows the emptyElement
                // view.
                adapter = POITypeListAdapter(this@POITypeList, filterList)
                lvPOITypeList?.setAdapter(adapter)
                lvPOITypeList?.setEmptyView(findViewById(R.id.emptyElement));
            }
            else{
                // Before any data has loaded, only the empty view is set and the list is left
                // unchanged.
                lvPOITypeList?.setEmptyView(findViewById(R.id.emptyElement));
            }
        } catch (ex: Exception) {

        }

    }

    fun startScreens(){
        try {
            if (!isNetworkAvailable(this)) {
                intent = Intent(this@POITypeList, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val preferencesDef: SharedPreferences =getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val preferencesLang: SharedPreferences =getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                val lang: String? = preferencesLang.getString("lang", "")
                // Country code falls back to "GB" when none was saved.
                val langCountryCode: String? = preferencesLang.getString("countrycode", "GB")
                SharedUtilityFunctions.lang=lang
                SharedUtilityFunctions.langCountryCode=langCountryCode
                val user = preferencesDef.getString("userinfo", "")
                val accOrg: String? = preferencesDef.getString("accorg", "")
                // Saved userinfo must split on "~" into exactly two parts, e.g. "u~p" gives ["u",
                // "p"], which are sent to Launcher as user name and password.
                if (!user.isNullOrEmpty()) {
                    val arrUserinfo=user.split("~")
                    if(arrUserinfo.count()==2) {
                        intent = Intent(this@POITypeList, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", arrUserinfo[0])
                        intent.putExtra("EXTRA_PASSWORD", arrUserinfo[1])
                        intent.putExtra("EXTRA_ORG_CODE", accOrg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                    else{
                        // Any other shape, such as "a~b~c" (three parts), clears userinfo and
                        // sends the user to LoginUserName.
                        val editor: SharedPreferences.Editor = preferencesDef.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this@POITypeList, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // With no saved language, the device language is kept only if it is ar, fr, es
                    // or zh; anything else, e.g. "de", is stored as "en".
                    if (lang.isNullOrEmpty()) {
                        val editor: SharedPreferences.Editor = preferencesLang.edit()
                        val deviceLang = Locale.getDefault().language
                        if (deviceLang != "ar" && deviceLang != "fr" && deviceLang != "es"  && deviceLang != "zh" ) {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                        else{
                            editor.putString("lang", deviceLang)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = deviceLang
                        }
                    }
                    // The move to LoginUserName runs 1000 ms later on the handler.
                    val r = Runnable {
                        intent = Intent(this@POITypeList, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                    handler.postDelayed(r, 1000)
                }
            }
        } catch (ex: Exception) {

        }
    }
}
