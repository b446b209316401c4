package cz.lorlanex.ranking.core.play

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.review.ReviewManagerFactory

object PlayStoreReview {
    /**
     * Runs Play's in-app review flow. onFlowFinished runs when the flow ends, and also when it
     * can't be shown.
     */
    fun requestInAppReview(activity: Activity, onFlowFinished: () -> Unit) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                manager.launchReviewFlow(activity, request.result).addOnCompleteListener { onFlowFinished() }
            } else {
                onFlowFinished()
            }
        }
    }

    /**
     * Opens the app's page in the store app, or the store's web page where no app takes it.
     */
    fun openStoreListing(context: Context) {
        val packageName = context.packageName
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (_: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
