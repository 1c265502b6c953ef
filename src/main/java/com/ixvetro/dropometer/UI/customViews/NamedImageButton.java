package com.ixvetro.dropometer.UI.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvetro.dropometer.tilted.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A circular button with an associated text description.
 */
public class NamedImageButton extends RelativeLayout {

    /**
     * The circular button that displays the image
     */
    private FloatingActionButton button;

    /**
     * Text view to display the description
     */
    private TextView buttonName;

    /**
     * Only the XML constructor exists, so this view is created from layouts.
     */
    public NamedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Inflate the layout and apply the icon and name attributes
     *
     * @param context context of the class
     * @param attrs   attributes of the instance of the class (from XML file)
     */
    private void init(Context context, AttributeSet attrs) {
        // Inflates into this layout, so the widget's views become children of this RelativeLayout
        // and can be found below.
        View.inflate(getContext(), R.layout.widget_named_image_button, this);
        button = findViewById(R.id.nib_button);
        buttonName = findViewById(R.id.nib_name);

        // Indices 0 and 1 are positions in the NamedImageButton styleable array.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NamedImageButton, 0, 0);
        try {
            // Attribute index 1: icon
            if (typedArray.hasValue(R.styleable.NamedImageButton_icon)) {
                // The default is only a fallback. hasValue has already confirmed that the
                // attribute is set.
                final int src = typedArray.getResourceId(R.styleable.NamedImageButton_icon, android.R.style.MediaButton);
                button.setImageResource(src);
            }
            // Attribute index 0: name
            if (typedArray.hasValue(R.styleable.NamedImageButton_name)) {
                final int name = typedArray.getResourceId(R.styleable.NamedImageButton_name, android.R.style.TextAppearance_DeviceDefault);
                buttonName.setText(name);
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if applying a resource
            // throws.
            typedArray.recycle();
        }
    }

    @Override
    public boolean isEnabled() {
        // The enabled state is the inner button's, not this layout's.
        return button.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A 10 ms fade: disabled shows at half opacity and enabled at full.
        if (enabled)
            button.animate().alpha(1).setDuration(10).start();
        else
            button.animate().alpha(.5f).setDuration(10).start();

        button.setEnabled(enabled);
    }

    @Override
    public void setAlpha(float alpha) {
        // Only the button's alpha changes. The label and this layout keep theirs, and a later
        // setEnabled call animates the button's alpha again.
        button.setAlpha(alpha);
    }

    /**
     * Set the text description to the button
     *
     * @param name name of the button
     */
    public void setName(int name) {
        buttonName.setText(name);
    }

    /**
     * Set the icon for the button
     *
     * @param src resource id for the icon
     */
    public void setIcon(int src) {
        button.setImageResource(src);
    }

}
