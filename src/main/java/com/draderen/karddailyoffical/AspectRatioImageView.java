package com.draderen.karddailyoffical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally capped by a fraction of a
 * chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit set: bit 1 keeps the width and derives the height, bit 2 keeps the
        // height and derives the width, and both bits (3) scale to fit both bounds.
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

        // -1 means no ancestor is looked up, and both ratios default to 1.0.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        int widthPadding = pleft + pright;
        int heightPadding = ptop + pbottom;

        int parentWidth = -1;
        int parentHeight = -1;

        // These start as the spec sizes minus padding, and the ancestor lookup below can only
        // lower them.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // if we have the size of the parent, we can size our bitmap
        if (parentId != -1) {

            // With both ratios at 1.0 the ancestor is never searched, so only the measure specs
            // limit the size.
            if (widthRatio != 1.0f || heightRatio != 1.0f) {

                // search for the parent
                ViewParent viewParent = getParent();
                // Walks up until the first parent that is not a View; only the nearest ancestor
                // with a matching id is used.
                while (viewParent instanceof View) {
                    // if we found the matching parent, we can try to calculate the right ratio
                    if (((View) viewParent).getId() == parentId) {
                        // we try to use the layout of the parent for the width
                        ViewGroup.LayoutParams lp = ((View) viewParent).getLayoutParams();
                        if (lp != null) {
                            // if we use an exact value, we don't need to use the real
                            // width, which might be different if it has more than
                            // one child
                            parentWidth = (lp.width > 0) ? lp.width : ((View) viewParent)
                                    .getMeasuredWidth();

                            // otherwise we have to use the measured height
                            parentHeight = (lp.height > 0) ? lp.height : ((View) viewParent)
                                    .getMeasuredHeight();

                            // compute the size of this ImageView thanks to parent size and
                            // given ratios
                            double newWidth = parentWidth * widthRatio - widthPadding;
                            // Example: ancestor 400px wide, widthRatio 0.5, padding 20 gives
                            // newWidth 180. Non-positive results are ignored and larger ones never
                            // raise the cap.
                            double newHeight = parentHeight * heightRatio - heightPadding;

                            if (newWidth > 0 && maxWidth > newWidth) {
                                maxWidth = newWidth;
                            }

                            if (newHeight > 0 && maxHeight > newHeight) {
                                maxHeight = newHeight;
                            }
                        }

                        break;
                    }

                    // we get the next parent and test it
                    viewParent = viewParent.getParent();
                }
            }
        }

        Drawable d = getDrawable();

        // if we don't have a drawble to apply the ratio, nothing changes we call the super
        // method and quit this method
        if (d == null) {
            // Without a drawable the ratios and flags have no effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (adjustWidth && adjustHeight) {

            double wr = Math.abs(maxWidth / d.getIntrinsicWidth());
            double hr = Math.abs(maxHeight / d.getIntrinsicHeight());

            // Example: drawable 200x100 and bounds 300x300 give wr 1.5 and hr 3.0, so factor 1.5
            // measures 300x150 plus padding, both EXACTLY.
            if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            /*
            Scale the intrinsic size by the smaller factor so that it fits both bounds,
            rounding to the nearest pixel.
            */
                double factor = Math.min(wr, hr);

                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (factor * d.getIntrinsicWidth() + 0.5) +
                        widthPadding, MeasureSpec.EXACTLY), MeasureSpec
                        .makeMeasureSpec((int) (factor * d.getIntrinsicHeight() + 0.5) +
                                heightPadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else if (adjustWidth) {

            if (d.getIntrinsicWidth() > 0) {
                // Example: maxWidth 300 and a drawable of 200x100 give a height of 150 plus
                // padding; the incoming width spec is passed on unchanged.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec
                        ((int) (0.5 + maxWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth()) +
                                        heightPadding,
                                MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else if (adjustHeight) {
            if (d.getIntrinsicHeight() > 0) {
                // Mirror of the width case: width = maxHeight * intrinsicWidth / intrinsicHeight,
                // rounded, plus padding.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d
                        .getIntrinsicWidth() / d.getIntrinsicHeight()) + widthPadding,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
