/*
 * Replacement for the MaterialShowcaseView library, which no package registry serves: only what
 * the app calls. Shows its showcases one after another, each once: how many were dismissed is
 * kept per sequence id in SharedPreferences, so a started sequence goes on from there and a
 * finished one never shows again (until MaterialShowcaseView.resetAll).
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    private final Activity mActivity;
    private final String mSequenceId;
    private final List<MaterialShowcaseView> mItems = new ArrayList<>();
    private ShowcaseConfig mConfig;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        mActivity = activity;
        mSequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        mConfig = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        mItems.add(item);
        return this;
    }

    public void start() {
        if (!mItems.isEmpty()) {
            showItem(MaterialShowcaseView.getDismissedCount(mActivity, mSequenceId));
        }
    }

    private void showItem(final int index) {
        if (index >= mItems.size()) {
            return;
        }
        MaterialShowcaseView item = mItems.get(index);
        // Only the navigation-bar setting is applied; the library's config also sets colours and
        // delay.
        if (mConfig != null) {
            item.setRenderOverNavigationBar(mConfig.getRenderOverNavigationBar());
        }
        item.show(mActivity, () -> {
            MaterialShowcaseView.setDismissedCount(mActivity, mSequenceId, index + 1);
            showItem(index + 1);
        });
    }
}
