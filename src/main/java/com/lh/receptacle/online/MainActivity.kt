package com.lh.receptacle.online

import android.app.Activity

/** Opened by a tap on the reminder widget. */
class MainActivity : Activity()
