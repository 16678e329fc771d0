/*
 * Keeps a table of text smile codes and turns matching runs of text into image spans, and also
 * serves as the drawable factory that renders those images. getInstance lazily creates the single
 * instance and the shared static lists. It then calls loadSmiles, which fills the lists through
 * addSmileGroup and registers this object under the "$smiles" prefix. Every static entry point
 * calls getInstance first, so the tables exist before use. applySmileSpans scans text with
 * findSmileAt and requests each smile's drawable by a key starting with "$smiles", the prefix this
 * object is registered under.
 */
package app.io;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui.ResourceUtils;
import app.ui.VerticalImageSpan;

/** 
 * SmileManager class is responsible for creating spans with smiles to be displayed in text.
 * It also registers itself as the drawable factory for "$smiles" resources.
 */
public class SmileManager implements ResourceUtils.DrawableFactory {
	/** Smile that has at least one of its features positive. E.g. laughs, tongue is out, etc */
	public static int kindPositive = 1;
	/** Smile that has some negative features. Crying face, anger */
	public static int kindNegative = 2;
	/** Neutral, no specific features */
	public static int kindNeutral = 3;
	/** Smile that doesn't fit other categories. */
	public static int kindOther = 4;
	/**
	 * Null until the first getInstance call, which also creates the static lists and firstChars.
	 */
	private static SmileManager instance;
	
	public class Smile {
		/**
		 * Must be non-empty, since leadChar takes its first character; addSmileGroup skips empty
		 * tokens.
		 */
		private String code; // Alphanumerical code .e.g. :-( 8*) :^) 
		private String title; // Normally it's the name of thing codes represent.
		private int kind;
		private String resource;
		private int length;
		public Smile(String code, String title, String resource, int kind) {
			this.code = code;
			this.title = title;
			this.kind = kind;
			this.resource = resource;
			length = code.length();
		}
		public String leadChar() {
			return code.substring(0, 1);
		}
		public String drawableKey() {
			String result;
			if (resource.startsWith("@drawable")) {
				result = resource + "_scale" + "=" + "2.28f";
			} else {
				result = "@mipmap;" + resource;
			}
			return "$smiles;" + result + ";horoffsets";
		}
		public int getLength() {
			return length;
		}
	}
	
	/**
	 * Orders by kind ascending and places nulls last; used to sort groupLeaders.
	 */
	static public final class SmileComparator implements Comparator<Smile> {
		@Override
		public int compare(Smile arg0, Smile arg1) {
			if (arg0 == null && arg1 == null) {return 0;}
			if (arg1 == null) {return -1;}
			if (arg0 == null) {return 1;}
			return arg0.kind - arg1.kind;
		}
	}
	/**
	 * When false, applySmileSpans returns its input unchanged.
	 */
	private static boolean enabled = true;
	private static List<Smile> smiles;
    /**
     * Holds the first code of each addSmileGroup call, one entry per group.
     */
    private static List<Smile> groupLeaders;
    /**
     * Holds each distinct lead character once, used by findSmileAt as a quick filter before
     * scanning the list.
     */
    private static StringBuilder firstChars;

	private SmileManager() {}

	/**
	 * Splits codes on spaces, and consecutive spaces yield empty tokens that are skipped. Example:
	 * ":-) :)" adds two Smiles, makes ":-)" the group leader, and appends ':' only if it is not
	 * already present.
	 */
	private void addSmileGroup(String codes, String title, String resource, int kind) {
		StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(codes);
		boolean addedGroupLeader = false;
		while (!tokens.isFinished()) {
			String code = tokens.nextToken(" "); 
			if (code.length() > 0) {
				Smile smile = new Smile(code, title, resource, kind);
				smiles.add(smile);
				if (!addedGroupLeader) {groupLeaders.add(smile); addedGroupLeader = true;}
				String firstChar = code.substring(0, 1);
				// getInstance here returns at once because instance is assigned before loadSmiles
				// runs.
				if (!getFirstChars().contains(firstChar)) {
					firstChars.append(firstChar);
				}
			}
		}
	}

	public static String getFirstChars() {
		getInstance();
		return firstChars.toString();
	}

	public static SmileManager getInstance() {
		if (instance == null) {
			// instance is set before loadSmiles so nested getInstance calls made during loading
			// see it and do not reload.
			instance = new SmileManager();
			firstChars = new StringBuilder();
			smiles = new ArrayList<Smile>();
			groupLeaders = new ArrayList<Smile>();
			instance.loadSmiles();
		}
		return instance;
	}

	/**
	 * Returns the first smile, in load order, whose code matches at pos. Example: "hi :-) x" at
	 * pos 3 passes the ':' filter, and ":-)" spans 3..6 and matches.
	 */
	public static Smile findSmileAt(String source, int pos) {
		getInstance();
		if (pos < 0 || pos >= source.length()) { return null; }
		String firstChar = Character.toString(source.charAt(pos));
		if (firstChar.length() <= 0 || !getFirstChars().contains(firstChar)) {return null;}
		for (Smile smile : smiles) {
			if (smile.leadChar().equals(firstChar)) {
				int end = pos + smile.getLength();
				// Equivalent to end <= length, which keeps substring in range near the end of the
				// text.
				if (end - 1 < source.length()) {
					String currentSubstring = source.substring(pos, end);
					if (smile.code.equals(currentSubstring)) {
						return smile;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Set spans that draw smiles to the string builder.
	 * @param text source text to check for smiles.
	 * @param maxSize height of smile drawable. 0 for intrinsic height.
	 * @return Builder with spans set
	 */
	public static CharSequence applySmileSpans(CharSequence text, float maxSize) {
		if (!enabled) {return text;}
		getInstance();
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// adv is 1 unless a smile drawable is found, so matched codes are skipped as a whole and
		// never overlap. A code whose drawable fails to load stays plain text.
		int adv, position = 0;
		while (position < text.length()) {
			Smile smile = findSmileAt(text.toString(), position);
			adv = 1;
			if (smile != null) {
				Drawable emptyMask = ResourceUtils.loadDrawable(smile.drawableKey());
				if (emptyMask != null) {
					// Gives each span its own drawable instance instead of the one returned by
					// loadDrawable.
					Drawable maskDrawable = emptyMask.getConstantState().newDrawable().mutate();
					adv = smile.getLength();
					float width = maskDrawable.getIntrinsicWidth();
					float height = maskDrawable.getIntrinsicHeight();
					float size = maxSize == 0 ? height : maxSize;
					// Keeps the aspect ratio. Example: intrinsic 40x32 with maxSize 16 gives
					// bounds 20x16; maxSize 0 keeps 40x32.
					maskDrawable.setBounds(0, 0, (int) (width * size / height), (int) size);
					builder.setSpan(new VerticalImageSpan(maskDrawable, true), position, position + adv, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			position += adv;
		}
		return builder;
	}
	
	@Override
	public Drawable createSmileDrawable(String source, String mipmapName, String[] args, int cur) {
		Drawable result = null;
		Bitmap bitmap = null;
		boolean hasHorizontalOffsets = source.contains(";horoffsets");
		// Leading arguments that start with '@' replace mipmapName with the text after it, and the
		// last one wins. The first other argument selects the image.
		while (cur < args.length) {
			if (args[cur].startsWith("@")) {
				mipmapName = args[cur].substring(1); cur++;
			} else {break;}
		}
		// Returns null when only '@' arguments remain.
		if (cur >= args.length) {return null;} // Wrong source string format!

		// Decide what smile type we should create - grid or separate.
		if (args[cur].startsWith("vmg_")) {
			// A "vmg_" argument names a separate image, which is loaded directly by name.
			bitmap = ResourceUtils.toBitmap(ResourceUtils.findDrawable(mipmapName, args[cur]), args[cur], true);
		} else {
			// Assume grid
			StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(args[cur]);
			// Grid form is "r=..|c=..|tr=..|tc..": row, column, total rows, total columns.
			// Unparsable parts become -1, which fails canProcess.
			int imageRow = StringUtils.parseInt(tokenizer.nextToken("|").replace("r=", ""), -1);
			int imageCol = StringUtils.parseInt(tokenizer.nextToken("|").replace("c=", ""), -1);
			int totalRows = StringUtils.parseInt(tokenizer.nextToken("|").replace("tr=", ""), -1);
			int totalCols = StringUtils.parseInt(tokenizer.nextToken("|").replace("tc=", ""), -1);
			boolean canProcess = imageRow >= 0 && imageCol >= 0 && totalRows > 0 && totalCols > 0 
					&& imageRow <= totalRows - 1 && imageCol <= totalCols - 1;
			if (canProcess) {
				BitmapDrawable drawable = (BitmapDrawable) ResourceUtils.findDrawable(mipmapName, "smiles");
				if (drawable != null) {
					Bitmap smilesBitmap = drawable.getBitmap();
					// Allow filtering.
					smilesBitmap = Bitmap.createScaledBitmap(smilesBitmap, smilesBitmap.getWidth(), smilesBitmap.getHeight(), true);
					float width = smilesBitmap.getWidth();
					float height = smilesBitmap.getHeight();
					// Example: a 500x400 sheet with tc=5 and tr=4 gives 100x100 cells, so r=1, c=2
					// crops from (200,100).
					int imgWidth = Math.round(width / totalCols);
					int imgHeight = Math.round(height / totalRows);
					bitmap = Bitmap.createBitmap(smilesBitmap, imageCol * imgWidth, imageRow * imgHeight, imgWidth, imgHeight);
				}
			}
		}
		
		Bitmap outBitmap = bitmap;
		if (outBitmap != null) {
			if (hasHorizontalOffsets) {
				int width = outBitmap.getWidth();
				int height = outBitmap.getHeight();
				// Widens the bitmap by 20 px and draws the image at x=10, leaving 10 empty pixels
				// on each side. Example: 64 wide becomes 84.
				Bitmap tempBitmap = Bitmap.createBitmap(width + 20, height, Bitmap.Config.ARGB_8888);
				Canvas drawer = new Canvas(tempBitmap);
				drawer.drawBitmap(outBitmap, new Rect(0, 0, width, height), new Rect(10, 0, width + 10, height), null);
				outBitmap = tempBitmap;
			}
			result = new BitmapDrawable(ResourceUtils.getResources(), outBitmap);
		}
		
		return result;
		
	}
	
	/**
	 * Clears smiles and groupLeaders but not firstChars; a repeat call adds no duplicate
	 * characters because of the contains check. Group order here decides which smile findSmileAt
	 * returns first.
	 */
	public void loadSmiles() {
		smiles.clear();
		groupLeaders.clear();
		// Add smile descriptions by category.
		
		// Positive
		addSmileGroup(":-) :)", "Улыбнуться", "@drawable;vmg_smile1", kindPositive);
		addSmileGroup(";-) ;)", "Подмигнуть", "@drawable;vmg_smile2", kindPositive);
		addSmileGroup(":-D", "Рассмеяться", "@drawable;vmg_smile3", kindPositive);
		addSmileGroup(":-P", "Показать язык", "@drawable;vmg_smile4", kindPositive);
		addSmileGroup(":-* :*", "Поцелуй", "@drawable;vmg_smile5", kindPositive);
		// Negative
		addSmileGroup(":-( :(", "Огорчиться", "@drawable;vmg_smile6", kindNegative);
		addSmileGroup(";-( ;(", "Заплакать", "@drawable;vmg_smile7", kindNegative);
		addSmileGroup(":-E :@", "Разозлиться", "@drawable;vmg_smile8", kindNegative);
		addSmileGroup(":-X", "Ненормативная лексика", "@drawable;vmg_smile9", kindNegative);
		addSmileGroup(":-[ |-)", "Прошу прощения", "@drawable;vmg_smile10", kindNegative);
		// Neutral
		addSmileGroup(":-|", "Равнодушие", "@drawable;vmg_smile11", kindNeutral);
		addSmileGroup(":-/", "Недоумение", "@drawable;vmg_smile12", kindNeutral);
		addSmileGroup(":-o", "Легкое удивление", "@drawable;vmg_smile13", kindNeutral);
		addSmileGroup(":-O", "Сильное удивление", "@drawable;vmg_smile14", kindNeutral);
		addSmileGroup("@>> (sun)", "C\u043e\u043b\u043d\u0446\u0435", "@drawable;vmg_smile15", kindNeutral);
		// Other
		addSmileGroup(":^!", "Важно!", "@drawable;vmg_smile16", kindOther);
		addSmileGroup(":^+", "Поддерживаю", "@drawable;vmg_smile17", kindOther);
		addSmileGroup(":^-", "Не поддерживаю", "@drawable;vmg_smile18", kindOther);
		addSmileGroup(":^#", "Пиво", "@drawable;vmg_smile19", kindOther);
		addSmileGroup("@->", "Цветок", "@drawable;vmg_smile20", kindOther);
		
		// Collections.sort is stable, so leaders of equal kind keep their load order.
		Collections.sort(groupLeaders, new SmileComparator());
		
		// Registered last, after the tables are complete.
		ResourceUtils.drawableFactories.put("$smiles", this);
	}

}
