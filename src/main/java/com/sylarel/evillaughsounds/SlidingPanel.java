/*
 * A LinearLayout that reads a duration from its XML attributes and loads a fade animation when it
 * is built. It also carries a parcelable saved state holding a visibility value. Its hide listener
 * sets the panel to GONE only when an animation ends, so the panel stays laid out while the
 * animation plays.
 */
package com.sylarel.evillaughsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;


    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // If the attribute is absent, the 300 default matches the field initializer.
        duration = ta.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray is pooled, so it must be recycled once the value has been read.
        ta.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The Parcel constructor must read the visibility int after the superclass state and in the
     * same order that writeToParcel writes it, or restored values will be misaligned.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    /**
     * Start and repeat events are ignored; only the end event matters here.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };


}
