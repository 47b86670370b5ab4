/*
 * Replacement for the MaterialShowcaseView library, which no package registry serves: only what
 * the app calls. Settings a MaterialShowcaseSequence applies to each of its showcases.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    private boolean mRenderOverNavigationBar;

    /**
     * True lays the mask over the whole window, navigation bar included; false (the default) over
     * the activity's content only.
     */
    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
        mRenderOverNavigationBar = renderOverNavigationBar;
    }

    boolean getRenderOverNavigationBar() {
        return mRenderOverNavigationBar;
    }
}
