/*
 * Sizes, styles and measures text in views. Sizes come from theme text appearances converted to
 * sp, from FontSettings, or from the static defaults here, and are mostly applied in dip. The
 * apply methods walk view trees recursively and set one typeface, which is loaded from the app
 * assets on first use and then cached. fitLines and countLines use StaticLayout to count lines and
 * to find where text must be cut to fit a height.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.filemenu.FontSettings;
import ru.talvovan.app_288000025839.ApplicationCustom;

public class TextSizeHelper {
	
	/**
	 * Filled by getTypeface on first use and reused for every context afterwards.
	 */
	public static Typeface typeface = null;
	/**
	 * Size in dip that applyStyle uses when it is given the -1 sentinel.
	 */
	public static float defaultTextSize = 18.0F;
	public static float minTextSize = 9.0F;
	/**
	 * Extra line spacing in dip, converted to pixels by applyStyle. A negative value pulls lines
	 * together.
	 */
	public static float defaultLineSpacing = -6.0F;
	public static float titleTextSize = 19.0F;
	public static float bodyTextSize = 16.0F;
	public static float menuTextSize = 17.0F;
	public static float buttonTextSize = 17.0F;
	public static float captionTextSize = 13.0F;
	public static float compactLineSpacing = -2.0F;
	public static float inputTextSize = 18.0F;
	public static float customTextSize;

	/**
	 * height is the bottom pixel of the last counted line.
	 */
	public static class LineFitResult
	{
		public int lineCount = 0;
		public int height = 0;
		public boolean truncated = false;
	}

	// fitLines result as measureLayout callers read it: lastBottom is the bottom of the last line that fits
	public static class LayoutInfo
	{
		public int lineCount = 0;
		public int lastBottom = 0;
		public boolean truncated = false;
	}

	/**
	 * Sizes are in pixels. A view without layout parameters is left alone.
	 */
	public static void setImageSize(ImageView view, int width, int height)
	{
		if (view != null)
		{
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if (layoutParams != null)
			{
				layoutParams.height = height;
				layoutParams.width = width;
				view.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * The theme's medium size goes through toPixels and is applied as an AbsoluteSizeSpan over
	 * each whole title. A failed theme lookup gives size 0.
	 */
	public static void applyMenuTextSize(Menu menu, Context context)
	{
		if (menu != null && menu.size() != 0)
		{
			int size = (int) toPixels(getMediumTextSize(), context);
			for (int index = 0; index < menu.size(); index++)
			{
				MenuItem item = menu.getItem(index);
				SpannableString title = new SpannableString(menu.getItem(index).getTitle().toString());
				int length = title.length();
				title.setSpan(new AbsoluteSizeSpan(size), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				item.setTitle(title);
			}
		}
	}

	/**
	 * Any TextView subclass is sized in dip. Other views are left unchanged.
	 */
	public static void setTextSizeDip(View view, float size)
	{
		if (view == null)
			return;
		TextView textView;
		if (view instanceof TextView)
			textView = (TextView) view;
		else if (view instanceof EditText)
			textView = (EditText) view;
		else if (view instanceof Button)
			textView = (Button) view;
		else if (view instanceof RadioButton)
			textView = (RadioButton) view;
		else if (view instanceof CheckBox)
			textView = (CheckBox) view;
		else
			return;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	public static void applyLargeTextSize(View view)
	{
		// A failed theme lookup yields 0, and that 0 is applied as the size.
		setTextSizeDip(view, getLargeTextSize());
	}

	public static void applyMediumTextSize(View view)
	{
		setTextSizeDip(view, getMediumTextSize());
	}

	public static void applySmallTextSize(View view)
	{
		setTextSizeDip(view, getSmallTextSize());
	}

	public static void makeFocusableClickable(TextView view)
	{
		view.setFocusable(true);
		view.setClickable(true);
	}

	/**
	 * FontSettings' size times 1.5 in dip, converted to pixels. A size of 12 gives 18 dip, or 36
	 * px at density 2.
	 */
	public static int getBaseSizePx(Context context)
	{
		if (context == null)
			return 0;
		return (int) toPixels(FontSettings.getTextSize() * 1.5F, context);
	}

	public static Context contextOrApp(Context context)
	{
		return context == null ? ApplicationCustom.getAppContext() : context;
	}

	/**
	 * Subtracts 0.5, the amount dpToPx adds, before dividing by density. 26.5 px at density 2.625
	 * gives about 9.9. If the resources can't be read, the input comes back unchanged.
	 */
	public static float pxToDp(float px, Context context)
	{
		try
		{
			px = (px - 0.5F) / ResourceUtils.getResources().getDisplayMetrics().density;
		}
		catch (Exception e)
		{
		}
		return px;
	}

	/**
	 * Later calls return the cached face whatever context they pass.
	 */
	public static Typeface getTypeface(Context context)
	{
		if (typeface == null)
			typeface = Typeface.createFromAsset(contextOrApp(context).getAssets(), "fonts/OpenSans-Regular.ttf");
		return typeface;
	}

	// Text size of a theme text appearance attribute, or the given default
	public static int getThemeTextSize(int attr, int def)
	{
		// Resolves the attribute to a style, reads its textSize in pixels and converts it to sp,
		// so 27 px at scaled density 1.5 gives 18. Any exception, including a null app context,
		// returns def.
		try
		{
			TypedValue value = new TypedValue();
			Context context = ApplicationCustom.getAppContext();
			if (context.getResources() != null)
			{
				context.getTheme().resolveAttribute(attr, value, true);
				int[] attrs = { android.R.attr.textSize };
				TypedArray array = context.obtainStyledAttributes(value.data, attrs);
				try
				{
					return Math.round(pxToSp(array.getDimensionPixelSize(0, -1), context));
				}
				finally
				{
					// Runs on the early return as well.
					array.recycle();
				}
			}
		}
		catch (Exception e)
		{
		}
		return def;
	}

	public static int getLargeTextSize()
	{
		return getThemeTextSize(android.R.attr.textAppearanceLarge, 0);
	}

	public static int getMediumTextSize()
	{
		return getThemeTextSize(android.R.attr.textAppearanceMedium, 0);
	}

	public static int getMediumTextSizeOr(int def)
	{
		return getThemeTextSize(android.R.attr.textAppearanceMedium, def);
	}

	public static int getSmallTextSize()
	{
		return getThemeTextSize(android.R.attr.textAppearanceSmall, 0);
	}

	public static int getSmallTextSizeOr(int def)
	{
		return getThemeTextSize(android.R.attr.textAppearanceSmall, def);
	}

	public static int measureTextWidth(CharSequence text, TextPaint paint)
	{
		return (int) Layout.getDesiredWidth(text, paint);
	}

	/**
	 * Line spacing multiplier 1, no extra spacing, font padding included. Null or empty text
	 * counts as 0 lines.
	 */
	public static int countLines(CharSequence text, TextPaint paint, int width)
	{
		return text != null && text.length() > 0
				? new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true).getLineCount()
				: 0;
	}

	// Lays the text out and reports how many lines stay within maxHeight
	public static LineFitResult fitLines(CharSequence text, TextPaint paint, int width, int maxHeight)
	{
		// A maxHeight of 0 or less, or empty text, returns all zeros.
		LineFitResult result = new LineFitResult();
		if (maxHeight <= 0)
			return result;
		if (text != null && text.length() > 0)
		{
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
			int lineCount = layout.getLineCount();
			int bottom;
			if (lineCount == 1)
				bottom = layout.getLineBottom(0);
			else
				bottom = layout.getLineBottom(0);
			// The first line is always counted. Line bottoms of 20, 40 and 60 with maxHeight 50
			// stop at the third line, giving lineCount 2, height 40 and truncated true.
			for (int line = 1; line < lineCount; line++)
			{
				int lineBottom = layout.getLineBottom(line);
				if (lineBottom > maxHeight)
				{
					result.lineCount = line;
					result.height = bottom;
					result.truncated = true;
					return result;
				}
				bottom = lineBottom;
			}
			result.lineCount = lineCount;
			result.height = bottom;
			result.truncated = false;
		}
		return result;
	}

	/**
	 * Same value as getBaseSizePx, but a null context falls back to the app context, and an
	 * exception is logged through Log2 and gives 0.
	 */
	public static int getBaseSizePxSafe(Context context)
	{
		float size;
		try
		{
			size = toPixels(FontSettings.getTextSize() * 1.5F, context);
		}
		catch (Exception e)
		{
			Log2.logException(e);
			return 0;
		}
		return (int) size;
	}

	/**
	 * Adds 0.5 before truncating, so 10 dip at density 2.625, which is 26.25 px, returns 26.
	 * Density comes from ResourceUtils, not from the context.
	 */
	public static int dpToPx(float dp, Context context)
	{
		return (int) (dp * ResourceUtils.getResources().getDisplayMetrics().density + 0.5F);
	}

	/**
	 * Unrounded. A null context uses the app context.
	 */
	public static float dipToPixels(float dp, Context context)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, contextOrApp(context).getResources().getDisplayMetrics());
	}

	public static float toPixels(float dp, Context context)
	{
		return dipToPixels(dp, context);
	}

	public static float pxToSp(float px, Context context)
	{
		try
		{
			// Divides by ResourceUtils' scaled density. On failure the value is returned
			// unchanged.
			px /= ResourceUtils.getScaledDensity();
		}
		catch (Exception e)
		{
		}
		return px;
	}

	public static void applyDefaultBottomPadding(TextView view, Context context)
	{
		applyBottomPadding(view, context, false);
	}

	public static void applyBottomPadding(TextView view, Context context, boolean add)
	{
		if (view == null)
			return;
		// 1.5 dip rounded to pixels: density 2 gives 3.5, truncated to 3. With add, it stacks on
		// the current bottom padding; otherwise it replaces it.
		int padding = (int) (ResourceUtils.getResources().getDisplayMetrics().density * 3.0F / 2.0F + 0.5F);
		int bottom = add ? padding + view.getPaddingBottom() : padding;
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
	}

	/**
	 * Recurses into every child, last child first, and sets the cached typeface on TextView
	 * leaves.
	 */
	public static void applyTypeface(View view, Context context)
	{
		if (view != null)
		{
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				for (int index = group.getChildCount() - 1; index >= 0; index--)
					applyTypeface(group.getChildAt(index), context);
			}
			else if (view instanceof TextView || view instanceof EditText || view instanceof Button
					|| view instanceof CheckBox)
			{
				((TextView) view).setTypeface(getTypeface(context));
			}
		}
	}

	public static void applyDefaultStyle(View view, Context context)
	{
		applyStyle(view, context, -1.0F);
	}

	// A size of -1 selects the default text size
	public static void applyStyle(View view, Context context, float size)
	{
		if (size == -1.0F)
			size = defaultTextSize;
		if (view != null)
		{
			// Converted again on each recursive call, so -6 dip at density 2 gives -12 px. The
			// resolved size is passed to the children unchanged.
			float spacing = toPixels(defaultLineSpacing, context);
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				for (int index = group.getChildCount() - 1; index >= 0; index--)
					applyStyle(group.getChildAt(index), context, size);
			}
			else if (view instanceof TextView || view instanceof EditText)
			{
				((TextView) view).setTypeface(getTypeface(context));
				setTextSizeDip(view, size);
				setLineSpacing(view, spacing);
			}
			else if (view instanceof Button)
			{
				((TextView) view).setTypeface(getTypeface(context));
			}
		}
	}

	public static void setLineSpacing(View view, float spacing)
	{
		setLineSpacingAndMargin(view, spacing, false);
	}

	/**
	 * Spacing is added in pixels with multiplier 1. For negative spacing on API 20 and below, the
	 * bottom padding is replaced by its magnitude: -12 gives 12 px. With adjustMargin, the top
	 * margin becomes half the magnitude, 6 px, but only under RelativeLayout or LinearLayout
	 * parameters.
	 */
	public static void setLineSpacingAndMargin(View view, float spacing, boolean adjustMargin)
	{
		if (view == null)
			return;
		boolean applied;
		if (view instanceof TextView)
		{
			((TextView) view).setLineSpacing(spacing, 1.0F);
			applied = true;
		}
		else if (view instanceof EditText)
		{
			((EditText) view).setLineSpacing(spacing, 1.0F);
			applied = true;
		}
		else
		{
			applied = false;
		}
		if (applied)
		{
			if (spacing < 0.0F && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
						(int) Math.abs(spacing));
			if (adjustMargin && spacing < 0.0F)
			{
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				if (layoutParams != null)
				{
					boolean changed = false;
					if (layoutParams instanceof RelativeLayout.LayoutParams)
					{
						((RelativeLayout.LayoutParams) layoutParams).topMargin = (int) Math.abs(spacing * 0.5F);
						changed = true;
					}
					else if (layoutParams instanceof LinearLayout.LayoutParams)
					{
						((LinearLayout.LayoutParams) layoutParams).topMargin = (int) Math.abs(spacing * 0.5F);
						changed = true;
					}
					if (changed)
						view.setLayoutParams(layoutParams);
				}
			}
		}
	}

	/**
	 * Copies the fitLines result field by field, with height becoming lastBottom.
	 */
	public static LayoutInfo measureLayout(CharSequence text, TextPaint paint, int width, int maxHeight)
	{
		LineFitResult fit = fitLines(text, paint, width, maxHeight);
		LayoutInfo info = new LayoutInfo();
		info.lineCount = fit.lineCount;
		info.lastBottom = fit.height;
		info.truncated = fit.truncated;
		return info;
	}

	// Size in scaled pixels (sp), as typed by the user, instead of dip
	public static void setTextSizeSp(TextView view, float size)
	{
		if (view != null)
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	// The same operations under the other names callers use

	public static void applyTextSize(View view, float size) { setTextSizeDip(view, size); }

	public static void setTextSize(View view, float size) { setTextSizeDip(view, size); }

	public static void applyFont(View view, Context context) { applyTypeface(view, context); }

	public static void applyFontRecursive(View view, Context context) { applyTypeface(view, context); }

	public static void resetFont(View view, Context context) { applyTypeface(view, context); }

	public static Typeface getFont(Context context) { return getTypeface(context); }

	public static void applyTextStyle(View view, Context context) { applyDefaultStyle(view, context); }

	public static void applyTextStyleRecursive(View view, Context context, float size) { applyStyle(view, context, size); }

	public static void styleLabel(View view) { applySmallTextSize(view); }

	public static void styleControl(View view) { applyMediumTextSize(view); }

	public static void setDefaultPadding(TextView view, Context context) { applyDefaultBottomPadding(view, context); }

	public static void scaleMenuTitles(Menu menu, Context context) { applyMenuTextSize(menu, context); }

	public static void makeTappable(TextView view) { makeFocusableClickable(view); }

	public static void setLineSpacingExtra(View view, float spacing, boolean adjustMargin) { setLineSpacingAndMargin(view, spacing, adjustMargin); }
}
