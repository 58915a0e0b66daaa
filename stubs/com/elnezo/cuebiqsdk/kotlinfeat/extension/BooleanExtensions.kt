// Stand-in for the bundled SDK's Boolean extension (an ad service).
package com.elnezo.cuebiqsdk.kotlinfeat.extension

fun Boolean.toInt(): Int = if (this) 1 else 0
