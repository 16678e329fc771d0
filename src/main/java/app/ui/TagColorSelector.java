/*
 * Controls a color-tag editor made of a text field and blue, yellow and red radio buttons with
 * icons. bind must come before setData, because setData fills the text and selects a radio only
 * when the views exist. When the user checks a color, the choice and text are saved at once as
 * "color;text" under chatId in the OnlineStore item selected by subtype. Setting a radio from code
 * sets suppressCallback so that change does not trigger a save. resetChat writes "0;" in the same
 * place.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import app.forum.OnlineStore;
import app.io.StringUtils;
import app.job.ProtocolUtils;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class TagColorSelector implements CompoundButton.OnCheckedChangeListener
{

	/**
	 * All three stay -1 until setData; with subtype -1, getChat looks up the item for that value.
	 */
	private int chatId;
	private int colorId;
	private String text;
	private boolean enabled;

	// Элементы управления
	private EditText messageInput;
	private RadioButton blueRadio;
	private RadioButton yellowRadio;
	private RadioButton redRadio;
	private ImageView blueIcon;
	private ImageView yellowIcon;
	private ImageView redIcon;

    /**
     * Set by checkRadio around a programmatic check so onCheckedChanged skips the save.
     */
    private boolean suppressCallback = false;
    private int subtype;
    private BaseActivity activity;

	public TagColorSelector(BaseActivity activity)
	{
		this.activity = activity;
		subtype = -1;
		chatId = -1;
		colorId = -1;
		text = "";
	}
	
	private OnlineStore.OnlineItem getChat()
	{
        return OnlineStore.getItem(ProtocolUtils.combineBytes(3, subtype));
    }

	/**
	 * Возвращает имя ресурса иконки для ветки по индексу цвета
	 */
	public static String colorResource(int colorId)
	{
		// Code 1 is red and 2 is yellow; every other value, including the 3 from getSelectedColor,
		// maps to blue.
		if (colorId == 1) // Red
			return "@drawable;vmg_atton_red";
		else if (colorId == 2) // Yellow
			return "@drawable;vmg_atton_yellow";
		else // Blue
			return "@drawable;vmg_atton_blue";
	}

	/**
	 * Вспомогательный метод: проверяет, выбран ли RadioButton
	 */
	private boolean isChecked(RadioButton radio) {
		return radio != null ? radio.isChecked() : false;
	}

	/**
	 * Выбирает цвет по индексу.
	 * Использует кнопки = [blueRadio, yellowRadio, redRadio].
	 */
	private void selectColor(int colorId)
	{
		// Codes other than 1 and 2, or a missing red or yellow radio, fall back to blue.
		boolean res = false;
		switch(colorId){
			case 1:
				res = checkRadio(redRadio);
				break;
			case 2:
				res = checkRadio(yellowRadio);
				break;
		}
		if (!res)
			checkRadio(blueRadio);
	}


	private void attachListener(RadioButton button)
	{
	    if (button != null)
	    	button.setOnCheckedChangeListener(this);
	}

	/**
	 * Первичная настройка отображения.
	 */
	private void setupViews()
	{
		// Настраиваем иконки цветов
		styleIcon(blueIcon, "@drawable;vmg_atton_blue", 0.75f);
		styleIcon(yellowIcon, "@drawable;vmg_atton_yellow", 0.75f);
		styleIcon(redIcon, "@drawable;vmg_atton_red", 0.75f);

		// Вешаем обработчики для радиокнопок
		attachListener(blueRadio);
		attachListener(yellowRadio);
		attachListener(redRadio);

		// Размер текста радиокнопок и поля ввода
		TextSizeHelper.applyMediumTextSize(blueRadio);
		TextSizeHelper.applyMediumTextSize(yellowRadio);
		TextSizeHelper.applyMediumTextSize(redRadio);
		TextSizeHelper.applyMediumTextSize(messageInput);

		if (messageInput != null)
		{
	    	// The input field gets the msg_bg_in background.
	    	NinePatchDrawable incomingDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.drawable.msg_bg_in);

			WebErrorUtils.setBackgroundSafe(messageInput, incomingDrawable);
		}
	}

	/**
	 * Проверяет, что RadioButton существует и задает ему статус включенности
	 */
	private boolean checkRadio(RadioButton radio) {
		boolean res = false;
		if (radio != null) {
            suppressCallback = true;
			radio.setChecked(true);
			suppressCallback = false;
			res = true;
		}
		return res;
	}

	/**
	 * Сбрасывает отметку ветки
	 */
	public void resetChat()
	{
        OnlineStore.OnlineItem item = getChat();
		if (item != null)
		{
			item.setValue(String.valueOf(chatId), "0;");
        } else {
            Toast.makeText(activity, "Объект не задан subtype=" + String.valueOf(subtype), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Возвращает цвет выбранный пользователем
	 */
	public int getSelectedColor() {
		// Blue, or no radio checked, gives 3; yellow wins over red if both report checked.
		int clr = 3;
		if (isChecked(yellowRadio))
			clr = 2;
		else if (isChecked(redRadio))
			clr = 1;
		return clr;
	}
	public String getText() {
		return messageInput != null ? messageInput.getText().toString() : "";
	}

	/**
	 * Присваивает компоненты и настраивает их.
	 */
	public void bind(EditText messageInput, RadioButton blueRadio, RadioButton yellowRadio, RadioButton redRadio,
					 ImageView blueIcon, ImageView yellowIcon, ImageView redIcon)
	{
		this.messageInput = messageInput;
		this.blueRadio = blueRadio;
		this.yellowRadio = yellowRadio;
		this.redRadio = redRadio;
		this.blueIcon = blueIcon;
		this.yellowIcon = yellowIcon;
		this.redIcon = redIcon;
		setupViews();
	}

	/**
	 * Сохраняет выбранный цвет и текст.
	 */
	public void save()
	{
        OnlineStore.OnlineItem item = getChat();
		if (item != null)
		{
			// Example: yellow with text "hi" stores "2;" followed by the encoded text, so
			// separators typed by the user are encoded rather than written raw.
			String val = String.format("%s;%s", String.valueOf(getSelectedColor()),StringUtils.encode(getText()));
			item.setValue(String.valueOf(chatId), val);
        } else {
            Toast.makeText(activity, "Объект не задан subtype=" + String.valueOf(subtype), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Устанавливает данные для выбора цвета.
	 */
	public void setData(int subtype, int chatId, int colorId, String text, boolean enabled)
	{
		this.subtype = subtype;
		this.chatId = chatId;
		this.colorId = colorId;
		this.text = text;
		this.enabled = enabled;

		if (messageInput != null)
			messageInput.setText(text);
		// Selecting the radio here is suppressed, so loading data never saves.
		selectColor(this.colorId);
	}

	/**
	 * Задает размер иконки для ветки с сохранением пропорций.
	 * @param coef доля от базового размера
	 */
	public void styleIcon(ImageView icon, String rsName, float coef)
	{
		if (icon != null)
		{
			// newDrawable().mutate() gives this icon its own copy, so resizing does not affect
			// other users of the same resource.
			Drawable vr = ResourceUtils.loadDrawable(rsName).getConstantState().newDrawable().mutate();

			int h0 = vr.getIntrinsicHeight();
			int w0 = vr.getIntrinsicWidth();

			// Новый размер считаем от базового размера экрана
			int sizeW = (int) (ResourceUtils.getScreenSize().width * coef);
			int height = ResourceUtils.getScreenSize().height;

			// Width is a share of the screen width, and height keeps the intrinsic ratio: a 40×20
			// drawable, a 1000-wide screen and coef 0.75 give 750×375.
			int sizeH = h0 * sizeW / w0;//keep aspectRatio

			TextSizeHelper.setImageSize(icon, sizeW, sizeH);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			icon.setImageDrawable(vr);
		}
	}

	// Срабатывает при переключении радиокнопки и сохраняет выбор
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A suppressed change only clears the flag. Otherwise only a color radio becoming checked
        // saves; unchecks are ignored.
        if (this.suppressCallback)
        {
            this.suppressCallback = false;
        } else {
		    if (buttonView != null && isChecked && (buttonView == blueRadio || buttonView == redRadio || buttonView == yellowRadio))
			    this.save();
        }
	}
}
