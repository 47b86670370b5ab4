/*
 * Builds guided-tour sequences with the material showcase library. getSequence creates a sequence
 * tied to an ID and gives it the shared config. initShowCaseItem is then called once per target
 * view to add a highlighted step, in the order the steps should appear. reset asks the library to
 * reset all showcases so they can display again.
 */
package net.raltenix.soundfont_drum_machine.utils

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import net.raltenix.soundfont_drum_machine.R
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

object ShowCaseUtils {

  fun reset(context: Context?) {
    MaterialShowcaseView.resetAll(context)
  }

  fun getSequence(activity: Activity?, sequenceID: String): MaterialShowcaseSequence {
    return MaterialShowcaseSequence(activity, sequenceID).apply {
      setConfig(getConfig())
    }
  }

  /**
   * Resolves the string resource first, and a null activity skips the step entirely.
   */
  fun initShowCaseItem(activity: Activity?, sequence: MaterialShowcaseSequence, view: View?, contentId: Int) {
    activity?.getString(contentId)?.let { text ->
      initShowCaseItem(activity, sequence, view, text)
    }
  }

  fun initShowCaseItem(activity: Activity?, sequence: MaterialShowcaseSequence, view: View?, content: String) {
    // A missing activity or view adds no step, so the sequence silently becomes shorter.
    if (activity != null && view != null) {
      // The title comes from the target view's content description. Without one, the step falls
      // back to an empty title and shows only the content text.
      val item = MaterialShowcaseView.Builder(activity)
          .setTarget(view)
          ?.setTitleText(view.contentDescription ?: "")
          ?.setContentText(content)
          ?.setDismissText(activity.getString(R.string.got_it))
          ?.setMaskColour(ContextCompat.getColor(
              activity,
              R.color.showcaseMask)
          )
          ?.setTitleTextColor(ContextCompat.getColor(
              activity,
              R.color.showcaseTitleText)
          )
          ?.setDismissTextColor(ContextCompat.getColor(
              activity,
              R.color.showcaseDismissButtonText)
          )
          ?.build()
      sequence.addSequenceItem(item)
    }
  }

  fun getConfig(): ShowcaseConfig {
    return ShowcaseConfig().apply {
      // Lets the overlay draw over the navigation bar area as well.
      setRenderOverNavigationBar(true)
    }
  }
}
