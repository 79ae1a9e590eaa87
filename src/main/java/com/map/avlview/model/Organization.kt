/*
 * Data class of account, organisation and unit codes; equality and copy include selected, which
 * defaults to false.
 */
package com.map.avlview.model

data class Organization(
    var account_user: String?,
    var account_org_code: String?,
    var org_unit_code: String?,
    var org_unit_name: String?,
    var loginDateDisplay: String?,
    var selected: Boolean? = false
)
