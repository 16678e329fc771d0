package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

// Общая фабрика диалогов для упрощения создания видов диалогов
public class DialogFactory
{
	/**
	 * Std method to create dialog with some theme
	 */
	public static Dialog createDialogWithTheme(Context cx, int themeId, View contentView)
	{
		// themeId is passed to the builder as the dialog theme resource.
		AlertDialog.Builder builder = new AlertDialog.Builder(cx, themeId);

		// A null title leaves the dialog with only contentView, and no title area is shown.
		builder.setTitle(null);
		builder.setView(contentView);
		
		return builder.create();
	}
	/**
	 * Std method to create dialog
	 */
	public static Dialog createDialog(Context cx, View contentView)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(cx);

		builder.setTitle(null);
		builder.setView(contentView);
		
		return builder.create();
	}
}
