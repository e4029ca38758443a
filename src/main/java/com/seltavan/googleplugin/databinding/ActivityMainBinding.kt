/*
 * Inflates res/layout/activity_main.xml with no parent and exposes its root view; only inflate
 * calls the private constructor.
 */
package com.seltavan.googleplugin.databinding

import android.view.LayoutInflater
import android.view.View
import com.seltavan.googleplugin.R

/** The binding that view binding generates from res/layout/activity_main.xml. */
class ActivityMainBinding private constructor(val root: View) {

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
