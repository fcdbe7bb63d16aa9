package com.mob.adsdk.reactlibrary.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of every ad component. React Native lays out only the views it knows, so children the
 * SDK adds are measured and laid out here on each layout request.
 */
public class ContainerView extends FrameLayout {

    private final Runnable mLayout = new Runnable() {
        @Override
        public void run() {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    public ContainerView(Context context) {
        super(context);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // null while the super constructor runs
        if (mLayout != null) {
            post(mLayout);
        }
    }

}
