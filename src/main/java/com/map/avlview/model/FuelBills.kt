/*
 * Wraps one optional Bitmap image for a fuel bill.
 */
package com.map.avlview.model

import android.graphics.Bitmap

class FuelBills(var imageId: Bitmap?)
