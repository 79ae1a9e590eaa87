package com.map.avlview.screens

/**
 * One slide of the help pages: its picture.
 */
class HelpPage(val imageId: Int)
