/*
 * Companion-object constants read across the app: string keys prefixed "avl-", an integer code,
 * and two numeric settings declared var and so changeable at runtime.
 */
package com.map.avlview.data

class ConstantValues {
    companion object {
        var PRIVATE_MODE: Int = 0
        var CITY_LEVEL_ZOOM =17f
        val PREF_DEFAULT = "avl-default"
        val PREF_ORG = "avl-org"
        val PREF_FCM = "avl-fcm"
        val PREF_LANG = "avl-lang"
        val PREF_SUBSCRI = "avl-suscription"
        val IMMOB_OK = 3
    }
}
