/*
 * Shows a list of periodic service types and returns the one the user taps to the screen that
 * opened it. When a session token exists, it fetches the list through the view model, and the list
 * arrives in an observer that builds the adapter and closes the progress dialog. The search box
 * re-filters that list by description. Without a token, it reads the saved login and language
 * preferences and sends the user either to Launcher or to LoginUserName. One main-thread handler
 * runs the delayed dialog dismissal and navigation, and onDestroy clears it.
 */
package com.map.avlview.screens

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BaseColumns
import android.view.Menu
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
import com.map.avlview.model.PeriodicService
import com.map.avlview.modeladapter.ServTypeListAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService
import java.util.Locale

class ServiceTypeList : AppCompatActivity() {

   lateinit var listView: ListView
   lateinit var listAdapter: ServTypeListAdapter
   /**
    * Exposes the periodic-service LiveData that initObserve watches, and getServiceTypeList
    * triggers the fetch that feeds it.
    */
   private val viewModel: ServMaintService by viewModels()
   lateinit var dialog: AlertDialog
   /**
    * Only the observer sets this; filterServiceType reads it, so filtering works only after the
    * first list has arrived.
    */
   lateinit var pList : List<PeriodicService>
   lateinit var searchList : List<PeriodicService>
   lateinit var searchView: SearchView
   /**
    * Bound to the main looper so delayed dialog dismissal and navigation run on the UI thread;
    * onDestroy removes everything still queued.
    */
   val handler = Handler(Looper.getMainLooper())
   /**
    * Holds the caller's EXTRA_ORIGIN; the value "SERV_REMNDR_ADD" makes listView_ItemClick add the
    * frequency and interval extras.
    */
   var origin = ""

   /**
    * The order matters: the layout must be set before initControls looks up views, and the
    * observer must be registered before populateListView starts the fetch whose result it
    * receives.
    */
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      try{
         SharedUtilityFunctions.setLayOutDirection(this)
         setContentView(R.layout.activity_service_type_list)
         initControls()
         initObserve()
         // Without a session token the user is sent back through login
         if(SharedUtilityFunctions.pvtToken != "")
            populateListView()
         else
            startScreens()
      }catch(e:Exception){
         println("Exception occurred: $e")
      }

   }

   fun initControls() {
      try{
         val toolBar = findViewById<Toolbar>(R.id.toolbarServiceTypeList)
         toolBar.setNavigationIcon(R.drawable.ic_left_arrow)
         supportActionBar?.setDisplayShowTitleEnabled(false)
         setSupportActionBar(toolBar)

         listView = findViewById(R.id.lvServTypeList)
         listView.isScrollContainer = true
         listView.divider = null
         listView.dividerHeight = 0
         listView.setBackgroundColor(Color.WHITE)
         val extras = intent.extras
         if (extras != null) {
            // If the key is missing, the null value's toString() gives the text "null", so origin
            // matches no known caller.
            origin = extras["EXTRA_ORIGIN"].toString()
         }
         toolBar.setNavigationOnClickListener { toolbar_NavigationClick() }
         // The position is resolved against whichever adapter is current, so after a search it
         // points into the filtered list.
         listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            listView_ItemClick(
               position
            )
         }
      }catch(e:Exception){
         println("Exception occurred: $e")
      }

   }

   /**
    * Each emission replaces pList and builds a fresh adapter from it, so an active search filter
    * is dropped. It then schedules the progress dialog to close.
    */
   fun initObserve(){
      viewModel.getListPeriodicService().observe(this, Observer{serviceList ->
         if (serviceList != null) {
            pList = serviceList
            if (pList != null)
            {
               listAdapter = ServTypeListAdapter(this, pList)
               listView.adapter = listAdapter
            }
            dismissProgress()
         }
      })
   }

   /**
    * Hands the activity's own intent back unchanged with RESULT_CANCELED, so the caller gets no
    * selection.
    */
   fun toolbar_NavigationClick() {
      val intent = intent
      setResult(Activity.RESULT_CANCELED, intent)
      finish()
   }

   fun populateListView() {
      try {
         // Offline, this activity's intent is replaced by one for NoInternetPage, the screen
         // finishes, and that page opens instead.
         if (!GeneralUtil.isNetworkAvailable(this)) {
            intent = Intent(this, NoInternetPage::class.java)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
         } else {
            showProgress(resources.getString(R.string.lang_fetching))
            // The fetch returns nothing here; its result only reaches the screen through the
            // observer set up in initObserve.
            viewModel.getServiceTypeList()
         }
      }catch (e:Exception){
      }
   }

   fun showProgress(msg:String){
      // Each call overwrites dialog, so only the latest dialog can be dismissed later.
      dialog = GeneralUtil.setProgressDialog(this, msg)
      dialog.show()
   }

   private fun dismissProgress() {
      val runnable = Runnable { dialog.dismiss() }
      // Dismissal waits 1000 ms; onDestroy removes the runnable if the screen closes first.
      handler.postDelayed(runnable, 1000)
   }

   override fun onCreateOptionsMenu(menu: Menu): Boolean {
      try {
         val inflater = menuInflater
         inflater.inflate(R.menu.menu_search, menu)
         val menuitem = menu.findItem(R.id.menu_search)
         val menuitem1 = menu.findItem(R.id.menu_search)
         searchView = menuitem1.actionView as SearchView
         searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false lets the SearchView also do its default submit handling after
            // filtering.
            override fun onQueryTextSubmit(query: String?): Boolean {
               if (query != null) {
                  filterServiceType(query)
               }
               return false
            }
            // Filters on every keystroke, so the list follows the text as it is typed.
            override fun onQueryTextChange(query: String?): Boolean {
               val cursor = MatrixCursor(arrayOf(BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1))
               if (query != null) {
                  filterServiceType(query)
               }
               return true
            }
         })
      } catch (e: Exception) {
         println("Exception occurred: $e")
      }
      return true
   }

   fun filterServiceType(query: String) {
      try {
         // Case-insensitive substring match in the default locale: the query "OIL" matches "Engine
         // oil change". An empty query matches every item, which restores the full list.
         searchList = pList.filter {it.periodicServiceDesc.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))}.toMutableList()
         if (searchList != null) {
            listAdapter = ServTypeListAdapter(this, searchList)
            listView.adapter = listAdapter
            // The empty element is shown whenever the filtered adapter has zero items.
            listView.emptyView = findViewById(R.id.emptyElement)
         }
         else
            listView.emptyView = findViewById(R.id.emptyElement)
      } catch (e: Exception){
      }
   }

   /**
    * Puts the chosen description and id into this activity's own intent and returns it to the
    * caller with RESULT_OK.
    */
   fun listView_ItemClick(position: Int) {
      try {
         val item: PeriodicService = listAdapter.getItem(position)
         // A null description is sent as an empty string, so the caller always receives text.
         val grade = if (item.periodicServiceDesc != null) {
            item.periodicServiceDesc
         } else {
            ""
         }
         val servId =  item.periodicServiceId
         val intent = intent
         intent.putExtra("EXTRA_DESC", grade)
         intent.putExtra("EXTRA_ID", servId)

         // Only the reminder-add caller receives the frequency fields. Null frequency strings
         // become "", and intervals are passed as text.
         if(origin == "SERV_REMNDR_ADD"){
            val timeBaseFreq = item.time_based_frequency ?: ""
            val timeUnit = item.timeUnit ?: ""
            val mileageBaseFreq = item.mileage_based_frequency ?: ""
            val engHrBaseFreq = item.engineHr_based_frequency ?: ""
            val timeInterval = item.timeInterval.toString()
            val distanceInterval = item.distanceInterval.toString()
            val engHrInterval = item.engineHrInterval.toString()

            intent.putExtra("TIME_BASD_FREQ", timeBaseFreq)
            intent.putExtra("TIME_UNIT", timeUnit)
            intent.putExtra("MILEAGE_BASD_FREQ", mileageBaseFreq)
            intent.putExtra("ENGINE_HR_BASD_FREQ", engHrBaseFreq)
            intent.putExtra("TIME_INTERVAL", timeInterval)
            intent.putExtra("DISTANCE_INTERVAL", distanceInterval)
            intent.putExtra("ENGINE_HR_INTERVAL", engHrInterval)
         }
         setResult(RESULT_OK, intent)
         finish()
      } catch (e: Exception){
      }

   }

   override fun onBackPressed() {
      super.onBackPressed()
      finish()
   }


   /**
    * Runs when there is no session token: it rebuilds the session from stored preferences, or
    * routes the user to login.
    */
   fun startScreens(){
      try{
         if (!GeneralUtil.isNetworkAvailable(this)) {
            val intent = Intent(this, NoInternetPage::class.java)
            finish()
            setIntent(intent)
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
         }
         else{
            val prefs: SharedPreferences = this.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
            val prefsLang = this.getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
            SharedUtilityFunctions.lang = prefsLang.getString("lang", "")
            // If no country code was saved, "GB" is used.
            SharedUtilityFunctions.langCountryCode = prefsLang.getString("countrycode", "GB")
            val langlocal = prefsLang.getString("lang", "")
            val user = prefs.getString("userinfo","")
            val currentorg = prefs.getString("accorg","")

            if(!user.isNullOrEmpty()){
               // Stored credentials are kept as "user~password"
               val userNamePwd = user.split("~")
               // Only an exact two-part split counts as valid: "bob~pw" gives ["bob", "pw"]. Any
               // other count, such as a password that itself contains "~", falls through to the
               // branch that clears the stored value.
               if(userNamePwd.size == 2){
                  // FLAG_ACTIVITY_CLEAR_TOP plus finish() keep this screen from staying under
                  // Launcher; the saved name, password and organisation travel as extras.
                  val intent = Intent(this, Launcher::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                  setIntent(intent)
                  getIntent().putExtra("EXTRA_USER_NAME", userNamePwd[0])
                  getIntent().putExtra("EXTRA_PASSWORD", userNamePwd[1])
                  getIntent().putExtra("EXTRA_ORG_CODE", currentorg)
                  finish()
                  startActivity(getIntent())
                  overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
               }
               else
               {
                  // The unusable stored login is blanked so the next start goes straight to the
                  // no-user path.
                  val editor = prefs.edit()
                  editor.putString("userinfo", "")
                  editor.apply()
                  editor.commit()
                  val intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                  setIntent(intent)
                  startActivity(getIntent())
                  finish()
                  overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
               }
            }
            else {
               // On a first run, the device language is kept only if it is ar, fr, es or zh; any
               // other language, for example "de", is saved as "en".
               if(langlocal.isNullOrEmpty()){
                  val editorLang = prefsLang.edit()
                  val deflang = Locale.getDefault().language
                  if(deflang!="ar" && deflang!="fr" && deflang!="es"  && deflang!="zh"){
                     editorLang.putString("lang","en" )
                     editorLang.apply()
                     editorLang.commit()
                     SharedUtilityFunctions.lang="en"
                  }
                  else{
                     editorLang.putString("lang", deflang)
                     editorLang.apply()
                     editorLang.commit()
                     SharedUtilityFunctions.lang=deflang
                  }
               }
               // Login opens after a 1000 ms delay on the shared handler, so closing this screen
               // within that time cancels it.
               handler.postDelayed({
                  val intent = Intent(this, LoginUserName::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                  setIntent(intent)
                  startActivity(getIntent())
                  finish()
                  overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
               }, 1000)
            }
         }
      }catch (e:Exception){
         println("Exception occurred: $e")
      }
   }

   override fun onDestroy() {
      super.onDestroy()
      // Work still waiting on the handler would otherwise run after this screen is gone.
      handler.removeCallbacksAndMessages(null)
      // The dialog exists only if a fetch was started, so it is closed only when it was
      // initialized.
      if (::dialog.isInitialized) dialog.dismiss()
   }
}
