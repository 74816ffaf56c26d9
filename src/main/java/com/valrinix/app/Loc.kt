package com.valrinix.app

/** A shared location: degrees, and accuracy in metres (0 = unknown). */
data class Loc(val lat: Double, val lon: Double, val acc: Int)
