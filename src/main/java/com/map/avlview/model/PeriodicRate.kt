package com.map.avlview.model

/**
 * A payment rate of a renewal period, kept in SharedUtilityFunctions.gObjectPaymentRates.
 */
class PeriodicRate
