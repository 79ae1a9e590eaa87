/*
 * Lets a signed-in user pick one of their subscription countries and switch to it, or, when no
 * token is held, routes to the launcher or login screens instead. onCreate wires the views and
 * observers, then either lists countries from the shared cached list or asks the view model to
 * fetch them. The fetched plans are reduced to one entry per country code, cached in
 * SharedUtilityFunctions and shown through SubscriptionCountryAdapter, with the choice kept in
 * each item's selected flag. Done records the chosen position in index and asks the view model to
 * switch. The switch-result observer reads that index to update shared state and relaunch Launcher
 * with the stored credentials.
 */
package com.map.avlview.screens

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.content.Intent
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.MyPlans
import com.map.avlview.modeladapter.SubscriptionCountryAdapter
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.UserService
import java.util.Locale

class CountrySwitcher : AppCompatActivity(){

  var adapter: SubscriptionCountryAdapter? = null
  var mySubCntry: List<MyPlans>? = null
  /**
   * The adapter is built over this same list, so its selected flags and list-view positions refer
   * to these items directly.
   */
  var distinctCountryList: MutableList<MyPlans>? = null
  lateinit var dialog: AlertDialog
  val handler = Handler(Looper.getMainLooper())
  /**
   * Set by btnDone_Click to the first selected row and read by the switch-result observer, so it
   * must hold a valid position before that result arrives; stays -1 until Done finds a selection.
   */
  var index = -1

  lateinit var lvSubCntry :ListView
  lateinit var btnDone : Button
  lateinit var btnCancel : TextView
  lateinit var llCancel : LinearLayout

  private val viewModel: UserService by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    try {
      SharedUtilityFunctions.setLayOutDirection(this)
      setContentView(R.layout.activity_country_switcher)
      initControls()
      initObserve()
      // An empty token means no session, so startScreens leaves for another screen instead of
      // listing countries.
      if(SharedUtilityFunctions.pvtToken != ""){
        fillSubscriptionCountry()
      }else{
        startScreens()
      }
    } catch (ex: Exception) {
    }
  }

  fun initControls() {
    try{
      lvSubCntry = findViewById(R.id.lvSubCntry)
      lvSubCntry.divider = null
      btnDone = findViewById(R.id.btnDone)
      btnCancel = findViewById(R.id.btnCancel)
      llCancel = findViewById(R.id.llCancel)
      val toolbar: Toolbar = findViewById(R.id.toolbarSubCntry)
      toolbar.setTitleTextColor(Color.BLACK)
      setSupportActionBar(toolbar)
      supportActionBar?.setDisplayShowTitleEnabled(false)
      toolbar.title = ""
      toolbar.subtitle = ""
      lvSubCntry.setOnItemClickListener(object: AdapterView.OnItemClickListener{
        override fun onItemClick(
          parent: AdapterView<*>?,
          view: View?,
          position: Int,
          id: Long
        ) {
          lvSubCntry_ItemClick(position)
        }
      })
      btnDone.setOnClickListener(object : View.OnClickListener{
        override fun onClick(v: View?) {
          btnDone_Click()
        }
      })
      btnCancel.setOnClickListener(object : View.OnClickListener{
        override fun onClick(v: View?) {
          btnCancel_Click()
        }
      })
      llCancel.setOnClickListener(object : View.OnClickListener{
        override fun onClick(v: View?) {
          btnCancel_Click()
        }
      })

    }catch (ex:Exception){}
  }

  fun initObserve(){
    viewModel.getListMyPlans().observe(this, Observer<List<MyPlans>?> { list ->
      if(list != null) {
        mySubCntry = list
        if (mySubCntry != null) {
          // distinctBy keeps the first plan seen for each code: plans GB/2, GB/3, FR/2 become
          // GB/2, FR/2.
          distinctCountryList = mySubCntry?.distinctBy { it.countryCode }?.toMutableList()
          // Kept as the log-in keeps it, so the list below is filled as a kept one is.
          SharedUtilityFunctions.gsubCountryList = distinctCountryList
          // The cache was just set, so this call takes the cached branch and builds the list
          // without fetching again.
          fillSubscriptionCountry()
        }
        dismissProgress()
      }
    })
    // Only the value "S" triggers the switch; any other value or null leaves the screen as it is.
    viewModel.getStrCountry().observe(this, Observer<String?> { strCount ->
      if (strCount != null && strCount == "S")
      {
        SharedUtilityFunctions.dashBoardView = null
        // Plan names follow servicePlanId: 2 gives Lite, 3 gives Pro, 8 gives Pro-B, and null or
        // any other id, such as 5, keeps Free.
        var strPname = "Free"
        if (distinctCountryList != null) {
          // index comes from btnDone_Click, which ran before switchCountry was sent.
          SharedUtilityFunctions.currentUser?.countryCode = distinctCountryList!![index].countryCode
          SharedUtilityFunctions.countryCode = distinctCountryList!![index].countryCode
          if (distinctCountryList!![index].servicePlanId != null && distinctCountryList!![index].servicePlanId == 2) {
            strPname = "Lite"
          } else if (distinctCountryList!![index].servicePlanId != null && distinctCountryList!![index].servicePlanId == 3) {
            strPname = "Pro"
          } else if (distinctCountryList!![index].servicePlanId != null && distinctCountryList!![index].servicePlanId == 8) {
            strPname = "Pro-B"
          }
        }
        SharedUtilityFunctions.pname = strPname

        val pref = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
        val userCredentials = pref.getString("userinfo", "")
        val orgCode = pref.getString("accorg","")
        var strUserName = ""
        var strPassWord = ""
        if(!userCredentials.isNullOrEmpty()) {
          // The stored value is trimmed and split on "~"; parts beyond the second are ignored, and
          // fewer than two leave both fields empty.
          val strDetails = userCredentials.trim().split("~")
          if (strDetails.size >= 2) {
            strUserName = strDetails[0]
            strPassWord = strDetails[1]
          }
        }
        intent = Intent(this, Launcher::class.java)
        intent.putExtra("EXTRA_USER_NAME", strUserName)
        intent.putExtra("EXTRA_PASSWORD", strPassWord)
        intent.putExtra("EXTRA_ORG_CODE", orgCode)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
      }
    })
  }

  fun fillSubscriptionCountry(){
    try {
      // A cached list is copied into a new mutable list holding the same MyPlans objects, and no
      // network call is made.
      if (SharedUtilityFunctions.gsubCountryList != null) {
        distinctCountryList = (SharedUtilityFunctions.gsubCountryList)?.toMutableList()
      } else {
        when (GeneralUtil.isNetworkAvailable(this)) {
          true -> {
            showProgress(resources.getString(R.string.lang_fetching))
            // The fetch answers through the getListMyPlans observer, so on this path
            // distinctCountryList is still null below and the list stays empty until that observer
            // calls back.
            viewModel.getSubscriptionCountries()
          }
          else -> {
            intent = Intent(this, NoInternetPage::class.java)
            finish()
            startActivity(intent)
            overridePendingTransition(
              R.anim.left_to_right,
              R.anim.right_to_left
            )
          }
        }
      }
      if (distinctCountryList != null && distinctCountryList!!.size > 0)
      {
        for (i in 0..distinctCountryList!!.size-1)
        {
          // Marks the user's current country; the flags are never cleared here, so entries already
          // marked stay marked.
          if (distinctCountryList!![i].countryCode == SharedUtilityFunctions.currentUser?.countryCode)
          {
            distinctCountryList!![i].selected = true
          }
        }
        // A new adapter is set on each fill so the list view redraws with the current flags.
        adapter = SubscriptionCountryAdapter(
          this,
          distinctCountryList!!
        )
        lvSubCntry.adapter = adapter
      }
    }catch (ex:Exception){
      // On any exception here the progress dialog is still closed, after the same one-second
      // delay.
      dismissProgress()
    }
  }

  fun showProgress(msg:String) {
    dialog = GeneralUtil.setProgressDialog(this, msg)
    dialog.show()
  }

  private fun dismissProgress() {
    // Dismissal runs 1000 ms later on the main looper. A list redelivered to a recreated screen,
    // which lists the kept countries without showProgress, finds no dialog to close.
    handler.postDelayed(Runnable {
      if (::dialog.isInitialized) dialog.dismiss()
    }, 1000)
  }

  fun lvSubCntry_ItemClick(position: Int) {
    try {
      // Keeps a single selection: every flag is cleared, and then only the tapped position is set.
      if (adapter?.getItem(position) != null) {
        if (distinctCountryList != null && distinctCountryList!!.size > 0)
        {
          for (i in 0 ..distinctCountryList!!.size-1) {
            distinctCountryList!![i].selected = false
          }
          distinctCountryList!![position].selected = true
          adapter = SubscriptionCountryAdapter(
            this,
            distinctCountryList!!
          )
          lvSubCntry.adapter = adapter
        }
      }
    }catch (ex:Exception){}
  }

  fun btnDone_Click(){
    try {
      if (distinctCountryList != null && distinctCountryList!!.size > 0)
      {
        for (i in 0..distinctCountryList!!.size-1)
        {
          // The first selected entry wins: flags false, true, true give index 1.
          if (distinctCountryList!![i].selected == true)
          {
            index = i
            break
          }
        }
        // With nothing selected, no switch request is sent and no progress dialog is shown.
        if (index == -1) return
        showProgress(resources.getString(R.string.lang_update_progress))
        viewModel.switchCountry(distinctCountryList!![index].countryCode)
        // The dialog close is scheduled one second after the request, whether or not the switch
        // result has come back.
        dismissProgress()
      }
    }catch (ex:Exception){}
  }

  fun btnCancel_Click() {
    try {
      // The return screen follows menu_origin: "ALERTS" goes to AlertsVehiclelist, "INFOVIEW" to
      // VehicleInfoInit, and anything else, null included, to Dashboard.
      intent = if(SharedUtilityFunctions.menu_origin == "ALERTS"){
        Intent(this, AlertsVehiclelist::class.java)
      }else if (SharedUtilityFunctions.menu_origin == "INFOVIEW"){
        Intent(this, VehicleInfoInit::class.java)
      } else {
        Intent(this, Dashboard::class.java)
      }
      startActivity(intent)
      finish()
      overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }catch (ex:Exception){}
  }

  /**
   * Chooses the next screen without a token: stored credentials go to Launcher, malformed ones are
   * erased before login, and a first run sets the language and opens login after a delay.
   */
  fun startScreens(){
    try {
      when (GeneralUtil.isNetworkAvailable(this)) {
        true -> {
          val pref = getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
          val prefLang = getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
          var lang = prefLang.getString("lang", "")
          SharedUtilityFunctions.lang = lang
          // The language country code falls back to "GB" when none was saved.
          val countryCode = prefLang.getString("countrycode", "GB")
          SharedUtilityFunctions.langCountryCode = countryCode
          val userCredentials = pref.getString("userinfo", "")
          val orgCode = pref.getString("accorg","")
          if (!userCredentials.isNullOrEmpty()) {
            val strDetails = userCredentials.split("~")
            // Unlike the switch observer, the value is not trimmed and must split into exactly two
            // parts; "a~b~c" gives three, so the credentials are erased and login opens.
            if (strDetails.size == 2) {
              intent = Intent(this, Launcher::class.java)
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
              intent.putExtra("EXTRA_USER_NAME", strDetails[0])
              intent.putExtra("EXTRA_PASSWORD", strDetails[1])
              intent.putExtra("EXTRA_ORG_CODE", orgCode)
              finish()
              startActivity(intent)
              overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
              // The emptied value is written with both apply and commit before login opens.
              val editor = pref.edit()
              editor.putString("userinfo", "")
              editor.apply()
              editor.commit()
              intent = Intent(this, LoginUserName::class.java)
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
              startActivity(intent)
              finish()
              overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
          } else {
            if (lang.isNullOrEmpty()) {
              val editor = prefLang.edit()
              // Only Arabic, French, Spanish and Chinese device languages are kept; any other,
              // such as "de", is saved as "en".
              lang = Locale.getDefault().language
              if(lang != "ar" && lang != "fr" && lang != "es" && lang != "zh") {
                editor.putString("lang", "en")
                editor.apply()
                editor.commit()
                SharedUtilityFunctions.lang = "en"
              } else {
                editor.putString("lang", lang)
                editor.apply()
                editor.commit()
                SharedUtilityFunctions.lang = lang
              }
            }
            // Login opens 1000 ms later on the main looper; onDestroy removes this callback if the
            // screen is closed first.
            handler.postDelayed(
              Runnable {
                intent = Intent(this, LoginUserName::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
                overridePendingTransition(
                  R.anim.left_to_right,
                  R.anim.right_to_left
                )
              }, 1000
            )
          }
        }
        else -> {
          //No internet connection found.
          intent = Intent(this, NoInternetPage::class.java)
          // With no network the screen closes and NoInternetPage is shown, whichever branch of
          // onCreate led here.
          finish()
          startActivity(intent)
          overridePendingTransition(
            R.anim.left_to_right,
            R.anim.right_to_left
          )
        }
      }
    }catch (ex:Exception){}
  }

  override fun onDestroy() {
    super.onDestroy()
    // Work still waiting on the handler would otherwise run after this screen is gone.
    handler.removeCallbacksAndMessages(null)
  }
}
