/*
 * Builds rows for archived notes: a date, a labelled name, a labelled text and a drop-down button
 * whose clicks go to dropClickListener. getView inflates a row once and keeps its views in a
 * NoteArchiveViewHolder. On every bind it then resets the background, restyles the texts and
 * collapses the content section, so showing the content is left to the click listener.
 */
package app.menu;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.ui.WebErrorUtils;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class NoteArchiveAdapter extends ArrayAdapter
{
	private final Activity activity;
	private View.OnClickListener dropClickListener;
	private List<NoteArchiveItem> notes;
	
	public NoteArchiveAdapter(Activity activity, List<NoteArchiveItem> notes, View.OnClickListener dropClickListener)
	{
		super(activity, R.layout.note_archive_item_layout);
		this.activity = activity;
		this.dropClickListener = dropClickListener;
		this.notes = notes;
	}

	/**
	 * Writes "label: value", substituting the replacement when the value is null or empty, so a
	 * missing name still shows its label.
	 */
	private void setLabeledText(TextView views, String labelName, String value, String replacement)
	{
		if(views != null)
		{
			if(value == null || value.length() == 0)
				views.setText(String.format("%s: %s", labelName, replacement));
			else
				views.setText(String.format("%s: %s", labelName, value));
		}
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		// Returning false makes the list consult isEnabled per position, which this class inherits
		// rather than overrides.
		return false;
	}
	
	@Override
	public int getCount()
	{
		return notes.size();
	}

	@Override
	public Object getItem(int position)
	{
		return notes.get(position);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		NoteArchiveItem item = (NoteArchiveItem)getItem(position);
		if(item == null)
			return view;

		NoteArchiveViewHolder holder;
		
		if(view == null) 
		{
			final LayoutInflater inflater = BaseActivity.getInflater(activity);
			view = inflater.inflate(R.layout.note_archive_item_layout, parent, false);

			TextView dateText = (TextView) view.findViewById(R.id.noteArchiveItemDate);
			TextView captionText = (TextView) view.findViewById(R.id.noteArchiveItemCaption);
			TextView bodyText = (TextView) view.findViewById(R.id.noteArchiveItemText);
			ImageView dropButton = (ImageView)view.findViewById(R.id.noteArchiveItemDropBtn);
			LinearLayout contentLayout = (LinearLayout)view.findViewById(R.id.noteArchiveItemContentLayout);
			LinearLayout mainLayout = (LinearLayout)view.findViewById(R.id.noteArchiveItemMainLayout);
			
			holder = new NoteArchiveViewHolder();
			holder.dateText = dateText;
			holder.captionText = captionText;
			holder.bodyText = bodyText;
			holder.dropButton = dropButton;
			holder.contentLayout = contentLayout;
			holder.mainLayout = mainLayout;
			
			view.setTag(holder);
		} 
		else 
			holder = (NoteArchiveViewHolder)view.getTag();

		// The background is fetched and applied on every bind; the holder views are then used
		// without null checks, so the layout must contain every id looked up above.
		NinePatchDrawable drawable = (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.drawable.msg_bg_in);
		WebErrorUtils.setBackgroundSafe(holder.mainLayout, drawable);
		
		TextSizeHelper.applyTextStyle(holder.dateText, activity);
		TextSizeHelper.applyTextStyle(holder.captionText, activity);
		TextSizeHelper.applyTextStyle(holder.bodyText, activity);

		holder.dateText.setText(item.getDate());
		
		// The drop icon is loaded from a resource spec string on every bind rather than cached.
		holder.dropButton.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
		
		setLabeledText(holder.captionText, "Имя", item.name, "<не задано>");
		setLabeledText(holder.bodyText, "Текст", item.text, "<не задан>");
		
		// Content is collapsed by default
		holder.contentLayout.setVisibility(View.GONE);		

		// The button carries no item tag, so the listener has to find its row through the view
		// itself.
		if(dropClickListener != null)
			holder.dropButton.setOnClickListener(dropClickListener);
		
		return view;
	}
	
	public final static class NoteArchiveViewHolder
	{
		LinearLayout mainLayout;
		LinearLayout contentLayout;
		TextView dateText;
		TextView captionText;
		TextView bodyText;
		ImageView dropButton;
	}
}
