/*
 * Draws and animates two floating buttons, top and bottom, each with an arrow icon and an optional
 * number badge, and turns clicks into MessageBus messages. initialize resets state and creates the
 * click listeners, and setViews attaches the views and those listeners. updateToggle stores a
 * state and value, redraws the button and posts a ToggleRunnable that fades it in or out. The
 * shared instance exists once initialize has been called with null. Visibility plus a string tag
 * on each container tell whether it is hidden, hiding or showing.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.filemenu.DrawableFactory;
import app.filemenu.FontSettings;
import app.io.StringUtils;

public class ToggleBar {
	
    private long lastUpdateTime = 0;
	
	public int bottomState = -1; //состояние нижней кнопки (-1 - стрелка вверх, -3 - выделение)
	public int topState = 0; //состояние верхней кнопки (0 - стрелка вниз, 2 и 3 - выделение)
	public int bottomValue = 0; //значение нижней кнопки
	public int topValue = 0; //значение верхней кнопки

    public final static int YELLOW = Color.parseColor("#FFFF00");
    public final static int SLATE_COLOR = Color.parseColor("#51607F");
    public final static int SHADOW_COLOR = Color.parseColor("#3F2A1C48"); //цвет тени кнопки

	public Activity activity = null;

    /**
     * контейнер верхней кнопки
     */
    public RelativeLayout topContainer = null;
    /**
     * верхняя кнопка
     */
    public ImageView topButton = null;
    /**
     * стрелка на верхней кнопке
     */
    public ImageView topIcon = null;
    /**
     * цифра верхней кнопки (число на верхней кнопке)
     */
    public TextView topLabel = null;
    /**
     * фон цифры верхней кнопки
     */
    public RelativeLayout topLabelContainer = null;
    /**
     * Built by initialize and attached by setViews to the button and the icon. If setViews runs
     * before initialize, null is attached and clicks do nothing.
     */
    private View.OnClickListener topClickListener = null;

    /**
     * контейнер нижней кнопки
     */
    public RelativeLayout bottomContainer = null;
    /**
     * нижняя кнопка
     */
    public ImageView bottomButton = null;
    /**
     * стрелка на нижней кнопке
     */
    public ImageView bottomIcon = null;
    /**
     * цифра нижней кнопки (число на нижней кнопке)
     */
    public TextView bottomLabel = null;
    /**
     * фон цифры нижней кнопки
     */
    public RelativeLayout bottomLabelContainer = null;
    private View.OnClickListener bottomClickListener = null;

    //дополнительное поле, пока используется для отправки строки при нажатии на кнопки
    private String extraInfo = null;

    /**
     * Shared instance, created only by initialize when given null and none exists yet. getInstance
     * returns null before that.
     */
    private static ToggleBar toggle = null;

    /**
     * геттер для получения общего экземпляра кнопки
     * @return инстанс кнопки
     */
    public static ToggleBar getInstance(){
        return toggle;
    }

	/**
	 * Resets both buttons to their defaults, top arrow down (0) and bottom arrow up (-1) with
	 * values 0, stores extraInfo and rebuilds both click listeners. A null btn means the shared
	 * instance, created here if needed.
	 */
	public static void initialize(ToggleBar btn, String puEgName) {
        if(btn == null && toggle == null) {
            toggle = new ToggleBar();
        }
		if (btn == null)
			btn = toggle;

		btn.bottomState = -1;
		btn.topState = 0;
		btn.bottomValue = 0;
		btn.topValue = 0;

		btn.extraInfo = puEgName;
		final ToggleBar bar = btn;
		btn.topClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks are dropped while the button is hidden or fading out. Otherwise the
				// side's current state, value and extraInfo are sent with message code 102.
				if (bar == null || bar.isHidden(true))
					return;
				
				MessageBus.send(102, bar.topState, bar.topValue, bar.extraInfo);
			}
		};
		btn.bottomClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (bar == null || bar.isHidden(false))
					return;
				
				MessageBus.send(102, bar.bottomState, bar.bottomValue, bar.extraInfo);
			}
		};
	}

    /**
     * Нужно для того чтобы фон кнопки ровно по размеру текста
     * @param back бэкграунт, который нужно увеличить
     * @param label текст, по размеру которого увеличим бэкграунт
     */
    private void sizeToText(RelativeLayout back, TextView label) {

        if (back == null || label == null)
            return;

        ViewGroup.LayoutParams layoutParams = back.getLayoutParams();
        label.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The square badge background takes the larger measured dimension, so a label measuring 30
        // by 20 gives a 30 by 30 background.
        int width = label.getMeasuredHeight();

        if (label.getMeasuredWidth() > width)
            width = label.getMeasuredWidth();

        layoutParams.width = layoutParams.height = width;
        back.setLayoutParams(layoutParams);
    }

	/**
	 * Stores the new state and value on one side, redraws its background, arrow and badge, then
	 * posts a ToggleRunnable to the button. The post runs the show (draw true) or hide after
	 * pending UI work, and setInvisible picks INVISIBLE over GONE once hidden. A null btn means
	 * the shared instance.
	 */
	public static void updateToggle(final ToggleBar btn, boolean draw, final int state, final int value, boolean isTop, final boolean setInvisible) {
		
        ToggleBar bar = btn;
		if (btn == null)
			bar = getInstance();

		if (bar == null)
			return;

        ImageView button = isTop ? bar.topButton : bar.bottomButton;
        ImageView icon = isTop ? bar.topIcon : bar.bottomIcon;
        TextView label = isTop ? bar.topLabel : bar.bottomLabel;
        RelativeLayout labelContainer = isTop ? bar.topLabelContainer : bar.bottomLabelContainer;
		
        // Returns before storing state when setViews has not supplied this side's views.
        if (button == null || icon == null || label == null || labelContainer == null)
            return;
        
		boolean isNeedShow = value > 0;
		
        //устанавливаем состояние и значение кнопки
        if (isTop) {
        	bar.topState = state;
        	bar.topValue = value;
        } else {
        	bar.bottomState = state;
        	bar.bottomValue = value;
        }
        
        int bkColor = Color.parseColor("#F3F4F7");
        String resIdName = isTop ? "@drawable;vmg_arrow_down_outline" : "@drawable;vmg_arrow_up_outline";
        
        // Top states 2 and 3 get a yellow background, 0 the filled down arrow, and others the
        // outline arrow on the default grey. Bottom state -1 gets the filled up arrow and -3 a
        // yellow background.
        if (isTop) {
        	
        	switch (state) {
        		case 2:
        		case 3:
        			bkColor = YELLOW;
        			break;
        		
        		case 0:
            		resIdName = "@drawable;vmg_arrow_down";
        			break;
        	}

        } else {
        	
        	switch (state) {
        		case -1:
            		resIdName = "@drawable;vmg_arrow_up";
        			break;
        		
        		case -3:
        			bkColor = YELLOW;
        			break;
        	}
        }

		int iconWidth = ResourceUtils.getScreenSize().iconWidth;
		int iconHeight = ResourceUtils.getScreenSize().iconHeight;

		TextSizeHelper.setImageSize(button, iconWidth, iconHeight);

		// Rounded background with shadow, shown at 40% opacity through the button's alpha.
		button.setImageDrawable(new DrawableFactory.RoundedDrawable(bkColor, SHADOW_COLOR, 3));
        button.setAlpha(0.4f);
        TextSizeHelper.setImageSize(icon, iconWidth, iconHeight);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setImageDrawable(ResourceUtils.loadDrawable(resIdName));

        // The badge is filled only for a positive value. With zero the old text stays, but
        // ToggleRunnable hides the label and its background.
        if (isNeedShow) {

            WebErrorUtils.setBackgroundSafe(labelContainer, new DrawableFactory.CircleIconDrawable(SLATE_COLOR));

            label.setTextColor(Color.parseColor("#FFFFFF"));
			TextSizeHelper.applyFontRecursive(label, bar.activity);
            label.setIncludeFontPadding(false);

            // Badge text is five sixths of the app text size, e.g. 18 becomes 15.
            TextSizeHelper.applyTextSize(label,
			FontSettings.getTextSize() * 5.0f / 6);

            label.setText(StringUtils.formatInt(value));

            TextSizeHelper.setDefaultPadding(label, bar.activity);
            bar.sizeToText(labelContainer, label);
        }
		
        // Анимация на появление/исчезновение
        button.post(new ToggleRunnable(bar, isTop, draw, setInvisible, isNeedShow));
	}

    // Методы, возвращающие элементы внутренних классов в соответствии с флагом (верхний или полдон)

    public ImageView getIcon(boolean isTop) {
        return isTop ? topIcon : bottomIcon;
    }

    public TextView getLabel(boolean isTop) {
        return isTop ? topLabel : bottomLabel;
    }

    public RelativeLayout getLabelContainer(boolean isTop) {
        return isTop ? topLabelContainer : bottomLabelContainer;
    }

    public ImageView getButton(boolean isTop) {
        return isTop ? topButton : bottomButton;
    }

    public RelativeLayout getContainer(boolean isTop) {
        return isTop ? topContainer : bottomContainer;
    }

    /**
     * Counts as hidden when the container is not VISIBLE, which includes the INVISIBLE phase of a
     * fade-in, or when a fade-out is tagged. Reports false when there is no container.
     */
    public boolean isHidden(boolean isTop) {

        RelativeLayout container =
            isTop ? this.topContainer : this.bottomContainer;

        if (container == null)
            return false;

        if (container.getVisibility() != View.VISIBLE)
            return true;

        String tag = (String) container.getTag();

        if (tag == null || !tag.equals("tag_btn_hiding"))
            return false;

        return true;
    }

    /**
     * Looks only at the tag, so it is true just while a fade-in started by ToggleRunnable has not
     * ended.
     */
    public boolean isShowing(boolean isTop) {

        RelativeLayout container =
            isTop ? this.topContainer : this.bottomContainer;

        if (container == null)
            return false;

        String tag = (String) container.getTag();

        if (tag == null || !tag.equals("tag_btn_showing"))
            return false;

        return true;
    }

    /**
     * General form of the two checks above. Every tag set in this code is a string or null, which
     * the cast relies on.
     */
    public boolean hasTag(boolean isTop, String value) {

        RelativeLayout container =
            isTop ? this.topContainer : this.bottomContainer;

        if (container == null)
            return false;

        String tag = (String) container.getTag();

        if (tag == null || !tag.equals(value))
            return false;

        return true;
    }

	/**
	 * Replaces one side's views. It first removes the click listener from the old button and icon
	 * so they stop sending messages, then attaches the current listener to the new ones.
	 * Containers and labels get no listener.
	 */
	public void setViews(RelativeLayout backContainer, ImageView imgButton, ImageView imgIcon, TextView valueLabel,
						RelativeLayout valueContainer, boolean isTop) {
		
		if (isTop) {
			topContainer = backContainer;
			if (topButton != null)
				topButton.setOnClickListener(null);

			if (topIcon != null)
				topIcon.setOnClickListener(null);

			topButton = imgButton;
			if (topButton != null)
				topButton.setOnClickListener(topClickListener);

			topIcon = imgIcon;
			if (topIcon != null)
				topIcon.setOnClickListener(topClickListener);

			topLabel = valueLabel;
			topLabelContainer = valueContainer;

		} else {
			bottomContainer = backContainer;
			if (bottomButton != null)
				bottomButton.setOnClickListener(null);

			if (bottomIcon != null)
				bottomIcon.setOnClickListener(null);

			bottomButton = imgButton;
			if (bottomButton != null)
				bottomButton.setOnClickListener(bottomClickListener);

			bottomIcon = imgIcon;
			if (bottomIcon != null)
				bottomIcon.setOnClickListener(bottomClickListener);

			bottomLabel = valueLabel;
			bottomLabelContainer = valueContainer;
		}
	}
}
