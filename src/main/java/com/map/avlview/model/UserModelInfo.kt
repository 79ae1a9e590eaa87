package com.map.avlview.model

/**
 * The account as the forgot-password step reads it (getUserDetailsByUserName): its type, a token
 * for the reset calls, its id, first name and e-mail.
 */
data class UserModelInfo(var type: String?, var pvtToken: String, var user_id: String?,
                         var first_name: String?, var email: String?)
