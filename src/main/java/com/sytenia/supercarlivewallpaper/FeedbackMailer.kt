/*
 * Builds a feedback email and opens an app picker for it. sendFeedback fills an ACTION_SEND intent
 * with a recipient, a subject made from the app_name string and a starter body. createChooser then
 * turns that intent into a chooser limited to apps that answer a mailto: query. If no activity can
 * take the chooser, the ActivityNotFoundException is caught and a short toast is shown instead.
 */
package com.sytenia.supercarlivewallpaper

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.widget.Toast
import java.util.Stack
import me.drakeet.support.toast.ToastCompat

class FeedbackMailer(private val context: Context) {
    fun sendFeedback() {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "*/*"
        sendIntent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf("feedback@app.example")
        )
        sendIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Feedback " + context.getString(R.string.app_name)
        )
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Your message here: ")
        // The chooser is the activity started, so it takes the new-task flag: needed when context
        // is not an Activity, since starting an activity from such a context requires a new task.
        try {
            context.startActivity(
                createChooser(
                    sendIntent,
                    "Send email using..."
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (ex: ActivityNotFoundException) {
            ToastCompat.makeText(
                context, "No email clients installed.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Offers only the apps that handle mailto: links, falling back to a plain chooser.
    private fun createChooser(intent: Intent, chooserTitle: CharSequence): Intent {
        val targetedShareIntents = Stack<Intent>()
        val uri = Uri.parse("mailto:")
        // Only queried, never started: it finds the packages that handle mailto: links.
        val dummyIntent = Intent(Intent.ACTION_SENDTO, uri)
        val resInfo = context.packageManager.queryIntentActivities(dummyIntent, 0)
        for (resolveInfo in resInfo) {
            val packageName = resolveInfo.activityInfo.packageName
            // Each package gets its own copy of the send intent, with all its extras, so
            // setPackage narrows only that copy.
            val targetedShareIntent = Intent(intent)
            targetedShareIntent.setPackage(packageName)
            targetedShareIntents.add(targetedShareIntent)
        }
        val chooserIntent: Intent?
        if (!targetedShareIntents.isEmpty()) {
            // With three mail apps, the first copy becomes the chooser's main target and the other
            // two go in as initial intents, so all three are listed.
            chooserIntent = Intent.createChooser(targetedShareIntents.removeAt(0), chooserTitle)
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toTypedArray<Parcelable>())
        } else {
            // When nothing answers mailto:, the untargeted intent is offered to every handler of
            // ACTION_SEND.
            chooserIntent = Intent.createChooser(intent, chooserTitle)
        }
        return chooserIntent!!
    }
}
