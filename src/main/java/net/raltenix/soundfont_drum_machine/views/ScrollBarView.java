/*
 * A horizontal scroll bar whose thumb is a caption TextView, positioned by its left margin inside
 * a RelativeLayout. The position is a fraction from 0 to 1. setCaptionPosition clamps it,
 * multiplies it by the usable width (view width minus caption width) to get pixels, and notifies
 * the listener. Every dispatched touch recomputes the position from the touch x so the caption
 * centers under the finger. setViewsWidth sizes the caption in proportion to the visible part of a
 * wider content, and it reads getWidth, so before layout it produces a zero width.
 */
package net.raltenix.soundfont_drum_machine.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.raltenix.soundfont_drum_machine.R;

public class ScrollBarView extends RelativeLayout {

    /* private fields */
    private float usableWidth = 0.f;
    /**
     * This is the fraction of the caption's travel, and setCaptionPosition keeps it between 0 and
     * 1.
     */
    private float captionPosition = 0.f;
    private int captionWidth = 0;
    private TextView caption;
    private OnChangeListener listener;

    public ScrollBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable backgroundCaption;
        inflate(context, R.layout.scroll_bar, this);

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollBarView, 0, 0);
        // Reads the caption background from the view's styleable attribute at index 0. recycle
        // must follow once the value has been read.
        backgroundCaption = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        caption = findViewById(R.id.caption);
        caption.setText("");
        if (backgroundCaption != null)
            caption.setBackground(backgroundCaption);
        else
            caption.setBackgroundColor(Color.parseColor("#22000000"));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Example: width 1000 and caption 200 give a usable width of 800. A touch at x 500 gives
        // (500 − 100) / 800 = 0.5. This runs for every action, including down and up, before
        // normal dispatch.
        usableWidth = getWidth() - captionWidth;
        setCaptionPosition(((event.getX() - ((float) captionWidth / 2f)) / usableWidth));
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("Volcano", "Volcano ScrollBarView::dispatchKeyEvent() event: " + event.toString() + ", width: " + getWidth());
        return super.dispatchKeyEvent(event);
    }
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // click listeners are ignored
    }

    /**
     * Example: a 1000-pixel view showing 400 of 2000 units gives a 200-pixel caption. The guard on
     * pianoRollWidth avoids dividing by zero. Reapplying the stored fraction moves the margin to
     * fit the new usable width.
     */
    public void setViewsWidth(int totalWidth, int pianoRollWidth) {
        if (pianoRollWidth > 0) {
            // set caption width
            captionWidth = (int) (getWidth() * ((float) totalWidth / pianoRollWidth));

            // set usable width
            usableWidth = getWidth() - captionWidth;

            // set caption width
            caption.setWidth(captionWidth);

            // recompute position
            setCaptionPosition(captionPosition);
        }
    }

    /* getters */
    public float getCaptionPosition() {
        return captionPosition;
    }

    /* setters */
    public void setCaptionPosition(float captionPosition) {

        // check boundings
        if (captionPosition < 0.f)
            this.captionPosition = 0.f;
        else if (captionPosition > 1.f)
            this.captionPosition = 1.f;
        else
            this.captionPosition = captionPosition;

        // set caption margin
        RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) caption.getLayoutParams();
        // Example: a position of 0.25 with 800 usable pixels gives a margin of 200.
        captionParams.leftMargin = (int) ((float) usableWidth * this.captionPosition);
        caption.setLayoutParams(captionParams);

        // call the listener
        if (listener != null)
            listener.OnChange(this.captionPosition);
    }

    /* interfaces */
    public interface OnChangeListener {
        /**
         * Receives the clamped fraction each time the position is set, whether from a touch or a
         * resize.
         */
        void OnChange(float captionPosition);
    }

    /**
     * Making the view clickable lets it consume the down event, so the following move events keep
     * reaching dispatchTouchEvent and move the caption.
     */
    public void setOnChange(OnChangeListener onChangeListener) {
        if (!isClickable())
            setClickable(true);
        this.listener = onChangeListener;
    }
}
