package com.draderen.karddailyoffical;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // A view with the given attributes, showing a 200x100 drawable, measured in an exact 300x300.
    private AspectRatioImageView measured(FrameLayout parent, String adjust, String widthRatio) {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        if (parent != null)
            parent.addView(view);
        final int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    private static void assertSize(int width, int height, AspectRatioImageView view) {
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void measuresFromTheDrawablesRatio() {
        // 280 inside the padding: the height follows the width, 140 plus padding.
        assertSize(300, 160, measured(null, "width", "1.0"));
        // 280 high gives 560 wide, plus padding.
        assertSize(580, 300, measured(null, "height", "1.0"));
    }

    @Test
    public void capsTheWidthByTheNamedAncestor() {
        // Both flags: an ancestor 400 wide with widthRatio 0.5 caps the width at 200 - 20 = 180
        // inside the padding, and the smaller factor, 0.9, scales the drawable to 180x90.
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        final FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        assertSize(200, 110, measured(parent, "width|height", "0.5"));
    }
}
