/*
 * Groups a view with a label, a data object and a BaseActivity.
 */
package app.ui;

import android.view.View;

import ru.talvovan.app_288000025839.BaseActivity;

public class ViewHolderData
{
	public View view;
	public String label = null;
	public Object data = null;
	public BaseActivity state;
}
