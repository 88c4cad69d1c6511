package clar.hindimusic.luna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView subclass that scales itself proportionally either in width, in
 * height or in both, according to the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int ratioParentId;
	private final double widthRatio;

	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// flags: 1 = use width ratio, 2 = use height ratio
		this.useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1);
		this.useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2);
		// ratioParentId names an ancestor view whose size caps this view's size; NO_ID means no
		// such ancestor, which turns the parent check off.
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
		// widthRatio and heightRatio are the fractions of that ancestor's width and height to
		// allow; both default to 1, and at 1 the ancestor walk is skipped.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// The TypedArray has to be recycled once its values are copied into the final fields, so
		// nothing may read from it after this point.
		a.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int measuredWidth = widthSize;
		int measuredHeight = heightSize;

		final int hPadding = (getPaddingLeft() + getPaddingRight());
		final int vPadding = (getPaddingTop() + getPaddingBottom());

		// apply parent size ratio if applicable
		double adjustedWidthSize = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double adjustedHeightSize = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		// The ancestor walk runs only when an ancestor id is set and at least one ratio differs
		// from 1.
		boolean checkRequired = (ratioParentId != View.NO_ID) && (widthRatio != 1 || heightRatio != 1);
		if (checkRequired) {
			// Walks up the parents until a view with ratioParentId turns up; if none matches, the
			// sizes from the measure specs stay as they are.
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A fixed layout width wins over the measured width, because the ancestor
						// may not have been measured yet in this pass. For example, lp.width 400
						// with widthRatio 0.5 and 20 px of padding gives 180.
						final double parentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
						final double pWidthSize = (parentWidth * widthRatio) - hPadding;
						final double pHeightSize = lp.height > 0
							? (lp.height * heightRatio) - vPadding
							: (parent.getMeasuredHeight() * heightRatio) - vPadding;

						// The ancestor limit can only shrink the available size, never grow it. A
						// non-positive limit (ancestor not sized yet, or padding too large) is
						// ignored.
						if (pWidthSize > 0 && adjustedWidthSize > pWidthSize) {
							adjustedWidthSize = pWidthSize;
						}
						if (pHeightSize > 0 && adjustedHeightSize > pHeightSize) {
							adjustedHeightSize = pHeightSize;
						}
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (useWidthRatio && useHeightRatio) {
				// when both width and height are fixed, we use the smaller of the two scales
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller of the two scales keeps the whole image inside both bounds. For
					// example, a 300x300 box and a 200x100 image give min(1.5, 3) = 1.5, so the
					// view is 300x150 plus padding.
					final double scale = Math.min(
							Math.abs(adjustedWidthSize / drawableWidth),
							Math.abs(adjustedHeightSize / drawableHeight)
					);

					adjustedHeightSize = drawableHeight * scale;
					adjustedWidthSize = drawableWidth * scale;

					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating. Padding is added back because the scale was worked out on the
					// content area only.
					measuredWidth = (int) (adjustedWidthSize + 0.5) + hPadding;
					measuredHeight = (int) (adjustedHeightSize + 0.5) + vPadding;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useWidthRatio) {
				// When a specific width is set, we calculate the dimension so the view has the right 
				// aspect radio according to its natural dimensions
				// Setting the needed size is not enough to fix the dimension: 
				// we delegate onMeasure to ImageView with the new dimensions

				final double drawableWidth = drawable.getIntrinsicWidth();
				// A drawable with no intrinsic size (for example, a color) reports -1. Dividing by
				// it would give a negative or infinite height, so this falls back to default
				// measuring.
				if (drawableWidth > 0) {
					final double drawableHeight = drawable.getIntrinsicHeight();
					// The height follows the width at the image's aspect. For example, a width of
					// 300 and a 200x100 image give 150 plus vertical padding.
					measuredHeight = (int) (
							(adjustedWidthSize * drawableHeight) / drawableWidth + 0.5)
							+ vPadding;

					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useHeightRatio) {
				// the same case as above but when a specific height is set
				// Setting the needed size is not enough to fix the dimension: 
				// we delegate onMeasure to ImageView with the new dimensions
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					final double drawableWidth = drawable.getIntrinsicWidth();

					// For example, a height of 150 and a 200x100 image give a width of 300 plus
					// horizontal padding.
					measuredWidth = (int) (
							(adjustedHeightSize * drawableWidth) / drawableHeight + 0.5)
							+ hPadding
					;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// fall back to default behaviour
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			// fall back to default if no drawable is active
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
