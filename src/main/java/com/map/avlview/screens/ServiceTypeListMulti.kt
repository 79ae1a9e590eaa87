/*
 * Activity that shows periodic service types as a tickable list and hands the chosen ids and
 * descriptions back to the screen that launched it. onCreate binds the views, starts observing the
 * view model, styles the list, and then either asks the view model for the service types or, when
 * no private token is held, sends the user on to the launcher or login screen. Each emission of
 * the list builds a fresh adapter. Each search rebuilds the adapter over the matching subset and
 * copies over the selections made so far. Submit joins the selected ids and names into comma
 * separated result extras.
 */
package com.map.avlview.screens

import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.PeriodicService
import com.map.avlview.modeladapter.ServTypeListAdapterMulti
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService
import java.util.Locale

class ServiceTypeListMulti : AppCompatActivity() {
    lateinit var listView: ListView
    lateinit var searchView: androidx.appcompat.widget.SearchView
    lateinit var btnSubmit: Button
    /**
     * Replaced on every data emission and every search; the adapter currently on the list is the
     * one that holds the selection state read on submit.
     */
    lateinit var listAdapter: ServTypeListAdapterMulti
    lateinit var dialog: AlertDialog
    /**
     * Holds the most recent filter result; filtering itself always starts again from pList.
     */
    var searchList: List<PeriodicService>? = null
    private val viewModel: ServMaintService by viewModels()
    /**
     * Full list from the latest view model emission; reading it before the first emission throws,
     * which the catch in filterServiceType absorbs.
     */
    lateinit var pList: List<PeriodicService>
    /**
     * Bound to the main looper so the delayed dialog dismissal and the delayed navigation run on
     * the UI thread; onDestroy clears it.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    var origin: String = ""
    /**
     * Services whose id occurs in this string start out ticked when the list arrives.
     */
    var sid: String = ""
    /**
     * The order matters: initControls must assign listView before initObserve and initValues touch
     * it, and the observer is registered before any fetch is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try
        {
        SharedUtilityFunctions.setLayOutDirection(this)
        setContentView(R.layout.activity_service_type_list_multi)
        initControls()
        initObserve()
        initValues()
        if (SharedUtilityFunctions.pvtToken != "") {
            populateListView()
        }
            else
        {
           startScreens()
        }
        }
        catch (e: Exception)
        {
            println("Exception occurred: $e")
        }
    }

    fun initControls() {
        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbarServiceTypeList)
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            setSupportActionBar(toolbar)
            listView =  findViewById(R.id.lvServTypeList)
            btnSubmit = findViewById(R.id.btnSubmit)
            toolbar.setNavigationOnClickListener {
                toolbar_NavigationClick()
            }
            btnSubmit.setOnClickListener {
                btnSubmit_Click()
            }
        }
        catch (e: Exception)
        { println("Exception occurred: $e")
        }
    }

    fun initObserve() {
        viewModel.listPeriodicService.observe(this) {
            it?.run {
                pList = it
              for(l in pList)
                {
                    // The match is a substring test on the whole string, so with sid "12,30" the
                    // ids "12", "30" and also "2" all count as ticked.
                    if(sid.contains(l.periodicServiceId))
                    {
                        l.isChecked = true
                    }
                    else{
                        l.isChecked = false
                    }
                }
                // A new adapter over the full list replaces whatever filtered adapter was showing.
                listAdapter = ServTypeListAdapterMulti(this@ServiceTypeListMulti, pList)
                listView.adapter = listAdapter
                // Closes the dialog opened by showProgress, so data must only arrive after
                // populateListView has shown it.
                dismissProgress()
            }
        }
    }

    fun initValues() {
        listView.isScrollContainer = true
        listView.divider = null
        listView.dividerHeight = 0
        listView.setBackgroundColor( Color.WHITE)
    }

    fun populateListView() {
        try {

            val isNetworkAvailable = GeneralUtil.isNetworkAvailable(this)
            if (!isNetworkAvailable) {
                // Assigns the activity's own intent property rather than a local value.
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

            } else {

                // The progress dialog is opened before the request, and the observer closes it
                // once the list arrives.
                val msg = resources.getString(R.string.lang_fetching)
                showProgress(msg)
                viewModel.getServiceTypeList(  )
            }
        }
        catch (e: Exception)
        {

        }
    }

    fun showProgress(msg: String) {
        // Each call replaces the dialog reference that dismissProgress and onDestroy later act on.
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    private fun dismissProgress() {
        // The 1000 ms delay keeps the dialog up for a second after the list is filled.
        handler.postDelayed({
            dialog.dismiss()
        }, 1000)
    }

    fun toolbar_NavigationClick() {
        val intent = intent
        // Returns the launching intent unchanged with RESULT_CANCELED, so the caller receives no
        // selection extras.
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            menuInflater.inflate(R.menu.menu_search, menu)
            menu.findItem(R.id.menu_search)
            val item = menu.findItem(R.id.menu_search)
            searchView = item.actionView as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false lets SearchView carry out its default submit handling after the
                // list is filtered.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    if (query != null) {
                        filterServiceType(query)
                    }
                    return false
                }

                // Filtering runs on every keystroke, so the list follows the query as it is typed.
                override fun onQueryTextChange(query: String?): Boolean {
                    MatrixCursor(arrayOf("_id", "suggest_text_1"))

                    if (query != null) {
                        filterServiceType(query)
                    }
                    return true
                }
            })
        }
        catch (e: Exception)
        { println("Exception occurred: $e") }
        // Returning true makes the inflated search menu visible.
        return true
    }
    fun filterServiceType(query: String) {
        try
        {
            // Case-insensitive substring match in the default locale: the query "oil" keeps
            // "Engine Oil Change", and an empty query keeps every item.
            val filtered = pList.filter {
                it.periodicServiceDesc.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
            }.toMutableList()
            searchList = filtered
            // The new adapter keeps the ticks made so far, including those the filter hides.
            listAdapter = ServTypeListAdapterMulti(this, filtered).also {
                // Inside also, listAdapter still refers to the previous adapter, because the new
                // one is assigned only after this block returns.
                it.selectedServTypeIds = listAdapter.selectedServTypeIds
                it.selectedServiceTypeNames = listAdapter.selectedServiceTypeNames
            }
            listView.adapter = listAdapter
            // Shown in place of the list when the filter matches nothing.
            listView.emptyView = findViewById<View>(R.id.emptyElement)
        }
        catch (e: Exception) {
        }
    }

     fun btnSubmit_Click() {
       try {
            // After a search this is the adapter built from the filtered list, which carries the
            // ticks of the earlier adapters.
            val adapter = listView.adapter as ServTypeListAdapterMulti?
            adapter!!.list

            // Each selected value is followed by a comma, and the last comma is then cut off: the
            // ids [4, 9] give "4,9," and then "4,9".
            var idList = ""
            var descList = ""
            val listId = adapter.selectedServTypeIds
            if (listId != null && listId.isNotEmpty()) {
                for (str in listId) {
                    idList += "$str,"
                }
                idList = idList.removeRange(idList.length - 1, idList.length)
            }

             val listDesc = adapter.selectedServiceTypeNames
            if (listDesc != null && listDesc.isNotEmpty()) {
                for (str in listDesc) {
                    descList += "$str,"
                }
                descList = descList.removeRange(descList.length - 1, descList.length)
            }

            val listDescData = descList.ifEmpty { "" }
            val listIdData = idList.ifEmpty { "" }


            val intent = intent
            // When nothing is selected, both extras are empty strings, but the result is still
            // RESULT_OK.
            intent.putExtra("EXTRA_DESC", listDescData)
            intent.putExtra("EXTRA_ID", listIdData)
            setResult(RESULT_OK, intent)
            finish()
        }
        catch (e: Exception)
        {

        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Reached when no private token is held; it restores the language settings and sends the user
     * to the launcher or the login screen.
     */
    fun startScreens() {
        try {

            val isNetworkAvailable = GeneralUtil.isNetworkAvailable(this)
            if (!isNetworkAvailable) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val sharedPreferenceDefault =
                    getSharedPreferences(
                        ConstantValues.PREF_DEFAULT, MODE_PRIVATE
                    )
                val sharePrefLang = getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)

                val pvtLang: String? = sharePrefLang.getString("lang", "")
                SharedUtilityFunctions.lang = pvtLang

                // When nothing is stored, the country code falls back to "GB".
                val languageCountryCode: String? = sharePrefLang.getString("countrycode", "GB")
                SharedUtilityFunctions.langCountryCode = languageCountryCode

                val userInfoValue: String? =sharedPreferenceDefault.getString("userinfo", "")
                val accOrg: String? =sharedPreferenceDefault.getString("accorg", "")
                // userinfo holds the user name and password joined by "~"; "a~b" splits into
                // exactly two parts and leads to the launcher with both passed as extras.
                if (!userInfoValue.isNullOrEmpty()) {
                    val userInfo =
                        userInfoValue.split("~").toTypedArray()

                    if (userInfo.size == 2) {
                        intent = Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", userInfo[0])
                        intent.putExtra("EXTRA_PASSWORD", userInfo[1])
                        intent.putExtra("EXTRA_ORG_CODE", accOrg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // Any other shape of userinfo is wiped so that the next start goes
                        // straight to login.
                        val editor = sharedPreferenceDefault.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    /*saving language pref*/
                    if (pvtLang.isNullOrEmpty()) {

                        val editor = sharePrefLang.edit()
                        var locale: String? = Locale.getDefault().language
                        if ((((((((((locale == "ar") || (locale == "fr")) || (locale == "es")) || (locale == "zh"))))))))
                        {
                            editor.putString("lang", locale)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = locale

                        } else {
                            locale = "en"
                            editor.putString("lang", locale)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = locale

                        }
                    }
                    // Opens login after one second; onDestroy drops this if the screen is closed
                    // first.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
        // The dialog exists only if showProgress ran, so it is checked before being dismissed.
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
