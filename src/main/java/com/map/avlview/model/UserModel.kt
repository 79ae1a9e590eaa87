/*
 * Groups one User with its subscription, privilege and organization lists and a token.
 */
package com.map.avlview.model

/**
 * Only user is non-null; the lists and pvtToken may be null.
 */
data class UserModel(var user:User, var subscriptions: MutableList<Subscription>?,
                     var assignedPrivileges: MutableList<KeyValuePair>?,
                     var assignedSubPrivileges: MutableList<KeyValuePair>?,
                     var org_unit:MutableList<Organization>?, var pvtToken: String?)
