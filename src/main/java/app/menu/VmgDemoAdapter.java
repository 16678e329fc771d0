/*
 * Displays drawable resources named by strings, each row showing the image and its name. Each
 * image is sized to the drawable's intrinsic size times a shared percentage scale. Names are
 * copied into the adapter's own list at construction, so later changes to the caller's list do not
 * show up. adjustScale changes the scale and asks the attached view to redraw every row.
 */
package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.Log2;
import app.ui.ResourceUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class VmgDemoAdapter extends BaseAdapter 
{
	Context context;
	private List<String> imageNames = new ArrayList<String>();

	// Scale in percent
	public float scale = 100;
	
	public VmgDemoAdapter(Context context, List<String> imageNames)
	{
		this.context = context;
		this.imageNames.addAll(imageNames);
	}
	
	@Override
	public String getItem(int index)
	{
		return imageNames.get(index);
	}
	
	/**
	 * Ignores any change that would leave the scale at zero or below: at 10, adjustScale(-10) does
	 * nothing and adjustScale(-5) gives 5.
	 */
	public void adjustScale(float by)
	{
		if(this.scale + by > 0)
		{
			this.scale += by;
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount()
	{
		return imageNames.size();
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		
		if (view == null)
			view = BaseActivity.getInflater(context).inflate(R.layout.vmg_demo_layout, null); 

		if (view == null)
			Log2.warn("getView", "!view null VMGDemoAdapter");
		
		String value = imageNames.get(position);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.vmgImageView);

		// The resource is looked up by name in the app's own package; when no drawable comes back,
		// the image view keeps whatever a recycled row showed before.
		Drawable drawable = ResourceUtils.getDrawable(this.context, this.context.getResources().getIdentifier(value, "drawable", this.context.getPackageName()));

		if(drawable != null)
		{
			LayoutParams imageViewParams = imageView.getLayoutParams();
			// The cast to int truncates, so a 33 pixel width at 50 percent becomes 16.
			imageViewParams.width = (int)((float)drawable.getIntrinsicWidth() * this.scale / 100);
			imageViewParams.height = (int)((float)drawable.getIntrinsicHeight() * this.scale / 100);
			imageView.setLayoutParams(imageViewParams);
			imageView.setScaleType(ScaleType.FIT_XY);
			imageView.setImageDrawable(drawable);
		}
		
		TextView textView = (TextView) view.findViewById(R.id.vmgImageFileName);
		if(textView != null)
			textView.setText(value);
		
		return view;
	}
}
