package com.map.avlview.utils

/**
 * Carries a value as a view's or a map shape's tag.
 */
class Holder<T>(val value: T)
