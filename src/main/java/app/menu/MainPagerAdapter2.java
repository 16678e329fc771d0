package app.menu;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.messages.ForumFragment;

/**
 * Pager adapter: the fragment's content view at index 0, an empty
 * placeholder page for any other index.
 */
public class MainPagerAdapter2 extends PagerAdapter
{
    private ForumFragment fragment;

    public MainPagerAdapter2(ForumFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public int getCount()
    {
        return 1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View v = container.getChildAt(position);
        container.removeView(v);
    }

    @Override
    public void finishUpdate(View container)
    {
    }

    @Override
    public void startUpdate(View container)
    {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = null;
        switch (position)
        {
            case 0:
                view = fragment.getContentView();
                break;
            default:
                view = new LinearLayout(fragment.getContext());
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                break;
        }
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view.equals(object);
    }

    @Override
    public Parcelable saveState()
    {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
    }


}
