/*
 * Replacement for the MaterialShowcaseView library, which no package registry serves: only what
 * the app calls. A mask over the window with a round hole on the target view, its title and
 * text beside the hole and a button that dismisses it. Touches elsewhere are swallowed.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Imitates only part of the library. Its Builder has no show(), single-use id or delay, so a
 * showcase is shown only through a MaterialShowcaseSequence. It also appears and leaves at once,
 * without the library's fade animations.
 */
public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String KEY_PREFIX = "dismissed_";

    private final LinearLayout mTextLayout;
    private final TextView mTitleTextView;
    private final TextView mContentTextView;
    private final Button mDismissButton;
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTargetRect = new Rect();
    private View mTarget;
    private int mMaskColour = 0xDD000000;
    private boolean mRenderOverNavigationBar;
    private Runnable mOnDismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        // Swallows touches so that the screen under the mask cannot be used meanwhile.
        setClickable(true);
        mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        int padding = dp(16);
        mTextLayout = new LinearLayout(context);
        mTextLayout.setOrientation(LinearLayout.VERTICAL);
        mTextLayout.setPadding(padding, padding, padding, padding);
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mTitleTextView.setTextColor(Color.WHITE);
        mContentTextView = new TextView(context);
        mContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mContentTextView.setTextColor(Color.WHITE);
        mDismissButton = new Button(context);
        mDismissButton.setBackgroundColor(Color.TRANSPARENT);
        mDismissButton.setTextColor(Color.WHITE);
        mDismissButton.setOnClickListener(v -> dismiss());
        mTextLayout.addView(mTitleTextView);
        mTextLayout.addView(mContentTextView);
        mTextLayout.addView(mDismissButton, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mTextLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Forgets every sequence's dismissals, so that all showcases show again.
     */
    public static void resetAll(Context context) {
        getPrefs(context).edit().clear().apply();
    }

    static int getDismissedCount(Context context, String sequenceId) {
        return getPrefs(context).getInt(KEY_PREFIX + sequenceId, 0);
    }

    static void setDismissedCount(Context context, String sequenceId, int count) {
        getPrefs(context).edit().putInt(KEY_PREFIX + sequenceId, count).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
        mRenderOverNavigationBar = renderOverNavigationBar;
    }

    /**
     * Lays the showcase over the activity; onDismissed runs once the user dismisses it.
     */
    void show(Activity activity, Runnable onDismissed) {
        mOnDismissed = onDismissed;
        ViewGroup parent = mRenderOverNavigationBar
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (mOnDismissed != null) {
            mOnDismissed.run();
        }
    }

    /**
     * Finds the target in this view's coordinates and puts the text below the hole when the
     * target lies in the upper half, above it otherwise.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mTargetRect.setEmpty();
        if (mTarget != null && mTarget.getWidth() > 0) {
            int[] target = new int[2];
            int[] self = new int[2];
            mTarget.getLocationInWindow(target);
            getLocationInWindow(self);
            mTargetRect.set(target[0] - self[0], target[1] - self[1],
                    target[0] - self[0] + mTarget.getWidth(), target[1] - self[1] + mTarget.getHeight());
        }
        int height = getHeight();
        int textHeight = mTextLayout.getMeasuredHeight();
        int textTop;
        if (mTargetRect.isEmpty()) {
            textTop = (height - textHeight) / 2;
        } else if (mTargetRect.centerY() < height / 2) {
            textTop = Math.min(mTargetRect.centerY() + getHoleRadius(), height - textHeight);
        } else {
            textTop = Math.max(0, mTargetRect.centerY() - getHoleRadius() - textHeight);
        }
        mTextLayout.layout(0, textTop, getWidth(), textTop + textHeight);
    }

    private int getHoleRadius() {
        return Math.max(mTargetRect.width(), mTargetRect.height()) / 2 + dp(8);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(mMaskColour);
        if (!mTargetRect.isEmpty()) {
            canvas.drawCircle(mTargetRect.centerX(), mTargetRect.centerY(), getHoleRadius(), mHolePaint);
        }
        canvas.restoreToCount(saveCount);
        super.dispatchDraw(canvas);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {

        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            mView.mTitleTextView.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mView.mContentTextView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            mView.mDismissButton.setText(text);
            return this;
        }

        public Builder setMaskColour(int colour) {
            mView.mMaskColour = colour;
            return this;
        }

        public Builder setTitleTextColor(int colour) {
            mView.mTitleTextView.setTextColor(colour);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            mView.mDismissButton.setTextColor(colour);
            return this;
        }

        public MaterialShowcaseView build() {
            return mView;
        }
    }
}
