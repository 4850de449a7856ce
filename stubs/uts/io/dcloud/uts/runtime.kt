/*
 * Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: only what the
 * plug-in calls. UTSAndroid's attach and dispatchActivityResult are the host's side.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

public open class UTSObject

public open class UTSJSONObject : UTSObject()

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
public annotation class JsonNotNull

public open class UTSArray<T> : ArrayList<T>() {
    public open fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
}

/** A function that a JS page hands in. */
public open class UTSCallback(private val function: (Array<out Any?>) -> Any?) {
    public open operator fun invoke(vararg args: Any?): Any? = function(args)
}

/** The JS console, written to the Android log. */
public object console {
    public fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }
}

public object UTSAndroid {
    private var activity: Activity? = null
    private val resultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()

    public fun attach(uniActivity: Activity) {
        activity = uniActivity
    }

    public fun getAppContext(): Context? = activity?.applicationContext

    public fun getUniActivity(): Activity? = activity

    public fun onAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        resultListeners.add(callback)
    }

    public fun offAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        resultListeners.remove(callback)
    }

    public fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ArrayList(resultListeners).forEach { it(requestCode, resultCode, data) }
    }
}
