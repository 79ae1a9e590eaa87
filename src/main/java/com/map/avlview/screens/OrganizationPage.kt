/*
 * Lists the user's organisations from SharedUtilityFunctions.gOrgList and marks as selected the
 * one whose code equals the stored "accorg". A pick reuses the stored "user~password" pair and
 * hands it, with the new org code, to Launcher. Launcher logs in again and routes as after a
 * normal log-in.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.modeladapter.OrgListAdapter

/**
 * Switch account: lists the organisations of the logged-in user; picking one logs in to it.
 */
class OrganizationPage : AppCompatActivity() {
    lateinit var lstOrg: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_organization_page)
            lstOrg = findViewById(R.id.lstOrg)
            // A null list shows an empty screen.
            val orgList = SharedUtilityFunctions.gOrgList ?: listOf()
            val accorg = getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE).getString("accorg", "")
            // Every item's flag is rewritten, so only items whose code equals the stored org end
            // up selected.
            orgList.forEach { it.selected = it.account_org_code == accorg }
            lstOrg.adapter = OrgListAdapter(this, orgList)
            lstOrg.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                lstOrg_ItemClick(orgList[position].account_org_code ?: "")
            }
        } catch (ex: Exception) {
        }
    }

    fun lstOrg_ItemClick(orgCode: String) {
        // Only a stored pair that splits into exactly two parts proceeds; otherwise the tap does
        // nothing.
        val userinfo = getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE).getString("userinfo", "")!!.split("~")
        if (userinfo.size == 2) {
            intent = Intent(this, Launcher::class.java)
            intent.putExtra("EXTRA_USER_NAME", userinfo[0])
            intent.putExtra("EXTRA_PASSWORD", userinfo[1])
            intent.putExtra("EXTRA_ORG_CODE", orgCode)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes this screen first, then AlertsVehiclelist is started in its
        // place.
        super.onBackPressed()
        intent = Intent(this, AlertsVehiclelist::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }
}
