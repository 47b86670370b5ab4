/*
 * Keeps the drawer toggle icon in step with the fragment back stack. It is set once at setup and
 * again after every back stack change.
 */
package net.raltenix.soundfont_drum_machine.utils

import androidx.appcompat.app.ActionBarDrawerToggle
import net.raltenix.soundfont_drum_machine.MainActivity

object MainActivityBackStackUtils {
    fun setupBackStack(activity: MainActivity?, drawerToggle: ActionBarDrawerToggle?) {
        refreshDrawerIcon(activity, drawerToggle)

        activity?.supportFragmentManager?.addOnBackStackChangedListener {
            refreshDrawerIcon(activity, drawerToggle)
        }
    }

    private fun refreshDrawerIcon(activity: MainActivity?, drawerToggle: ActionBarDrawerToggle?) {
        val backStackNumber: Int = activity?.supportFragmentManager?.backStackEntryCount ?: 0
        // Home-as-up is on in both branches; only the drawer indicator differs. It shows the
        // drawer icon when the stack is empty and the up arrow once fragments are stacked. A null
        // activity counts as an empty stack.
        if(backStackNumber == 0) {
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            drawerToggle?.setDrawerIndicatorEnabled(true)
        } else {
            drawerToggle?.setDrawerIndicatorEnabled(false)
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }
}
