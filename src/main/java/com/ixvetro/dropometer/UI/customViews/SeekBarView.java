/*
 * Provides an expandable seek bar opened and closed by a labelled button. Inflation reads the icon
 * and name attributes and passes them to the inner NamedImageButton. It also sets the card
 * background to the collapsed width. Each press of the button calls toggleSeekBar. Toggling flips
 * the button's activated flag, which is the only open/closed state. It then animates the card's
 * height between the collapsed and expanded sizes. setMax, setProgress and the change listener
 * pass straight to the inner SeekBar.
 */
package com.ixvetro.dropometer.UI.customViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.cardview.widget.CardView;

import com.ixvetro.dropometer.tilted.R;

public class SeekBarView extends RelativeLayout {

    /**
     * Height of seek bar in expanded state
     */
    private static int EXPANDED;

    /**
     * Height of seek bar in collapsed state
     */
    private static int COLLAPSED;

    /**
     * Its activated flag records whether the bar is open: show sets it, hide clears it, and
     * toggleSeekBar reads it.
     */
    NamedImageButton toggleButton;
    CardView seekBarBackground;
    SeekBar seekBar;


    public SeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);

        // Finds the inflated button by id, the same view stored in toggleButton, so presses go
        // through toggleSeekBar.
        findViewById(R.id.button).setOnClickListener(v -> toggleSeekBar());
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        View view = inflate(getContext(), R.layout.layout_seek_bar_view, this);

        toggleButton = view.findViewById(R.id.button);

        seekBar = view.findViewById(R.id.seek_bar);
        seekBarBackground = view.findViewById(R.id.background);

        // Both heights are static and rewritten by each instance's init, so every SeekBarView
        // shares the values read at the most recent inflation.
        EXPANDED = getResources().getDimensionPixelSize(R.dimen.seek_bar_height);
        COLLAPSED = getResources().getDimensionPixelSize(R.dimen.image_acquisition_button_diameter);

        ViewGroup.LayoutParams layoutParams = seekBarBackground.getLayoutParams();
        // Only the width is fixed to the collapsed size; the animations change the height,
        // starting from whatever the layout gives.
        layoutParams.width = COLLAPSED;
        seekBarBackground.setLayoutParams(layoutParams);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SeekBarView, defStyle, 0);
        try {
            // Attribute index 1: icon
            if (typedArray.hasValue(R.styleable.SeekBarView_icon)) {
                final int src = typedArray.getResourceId(R.styleable.SeekBarView_icon, android.R.style.MediaButton);
                toggleButton.setIcon(src);
            }
            // Attribute index 0: name
            if (typedArray.hasValue(R.styleable.SeekBarView_name)) {
                final int name = typedArray.getResourceId(R.styleable.SeekBarView_name, android.R.style.TextAppearance_DeviceDefault);
                toggleButton.setName(name);
            }
        } finally {
            typedArray.recycle();
        }
    }

    public void toggleSeekBar() {
        // NamedImageButton does not override isActivated, so this reads the plain View state that
        // show and hide set.
        if (toggleButton.isActivated()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Each frame writes the animated integer into the view's layout height and reapplies the
     * params; e.g. collapsed 56 to expanded 200 grows the height over 240 ms, and the caller must
     * start it.
     */
    private static ValueAnimator slideAnimator(int start, int end, View seekBarBackground) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = seekBarBackground.getLayoutParams();
            layoutParams.height = val;
            seekBarBackground.setLayoutParams(layoutParams);
        });
        animator.setDuration(240);
        return animator;
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void show() {
        toggleButton.setActivated(true);
        // Always starts from COLLAPSED, so toggling during a running close makes the height jump
        // before it expands.
        ValueAnimator open = slideAnimator(COLLAPSED, EXPANDED, seekBarBackground);
        open.start();
    }

    public void hide() {
        toggleButton.setActivated(false);
        ValueAnimator close = slideAnimator(EXPANDED, COLLAPSED, seekBarBackground);
        close.start();
    }
}
