/*
 * An ImageView that tints its drawable with a color filter. The color comes from a ColorStateList
 * read from XML or set in code. The color is picked for the view's current drawable state and
 * reapplied whenever that state changes, but only if the list is stateful. A null list leaves the
 * image untinted.
 */
package com.sylarel.evillaughsounds;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyledAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyledAttributes(context, attrs, defStyleAttr);
    }

    /**
     * If no entry matches the current state, getColorForState falls back to 0. A null list does
     * nothing.
     */
    private void applyTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * A resource reference goes through AppCompatResources. Otherwise the attribute is read
     * directly as a color or a state list.
     */
    private void loadStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException exception) {
            // Nothing
        }
    }

    /**
     * A non-null list is applied at once and the view invalidated. A null list clears any filter.
     */
    public final void setTintList(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        tintMode = mode;

        if (tintList != null) {
            super.setColorFilter(list.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Handle special drawable states
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

}
