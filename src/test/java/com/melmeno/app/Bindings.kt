package com.melmeno.app

import android.app.Activity
import com.melmeno.app.databinding.ActivityLoginBinding

fun ActivityLoginBindingOf(a: Activity) = ActivityLoginBinding.bind(a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
