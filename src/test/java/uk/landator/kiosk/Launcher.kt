package uk.landator.kiosk

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.robolectric.Robolectric

/** Starts [type] from its launcher entry in the manifest, as the tablet's launcher would. */
fun <T : Activity> launch(context: Context, type: Class<T>): T {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    val entry = context.packageManager.queryIntentActivities(launcher, 0).single { it.activityInfo.name == type.name }
    return Robolectric.buildActivity(type, Intent(launcher).setClassName(context, entry.activityInfo.name)).setup().get()
}
