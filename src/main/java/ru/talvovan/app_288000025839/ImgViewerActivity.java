package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ExtrasHelper;
import app.ui.ImageLoader;
import app.ui.Log2;
import app.ui.UserAgentHelper;

/**
 * Shows the images of a message one by one, swiping between them (extras "img_count_param", "img_index_param": the
 * one to start at, "img_url_prefix_N" and "img_url_type_N" of each): the images are loaded in the background from
 * the server, the local attachment store or a file, with "N из M" above them.
 */
public class ImgViewerActivity extends BaseActivity {

    private static final String TAG = "IVA";
    private static final String STATE_INDEX = "img_index_param";

    private final ArrayList<String> urls = new ArrayList<>();
    private final ArrayList<String> types = new ArrayList<>();
    private final ExecutorService loader = Executors.newFixedThreadPool(2);
    private ViewPager pager;
    private TextView counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int count = ExtrasHelper.getIntExtraOrDefault(intent, "img_count_param", 0);
        for (int i = 0; i < count; i++) {
            String url = ExtrasHelper.getStringExtraOrDefault(intent, "img_url_prefix_" + i, "");
            if (url == null || url.length() == 0) continue;
            urls.add(url);
            types.add(ExtrasHelper.getStringExtraOrDefault(intent, "img_url_type_" + i, "url"));
        }
        int start = ExtrasHelper.getIntExtraOrDefault(intent, "img_index_param", 0);
        if (savedInstanceState != null) start = savedInstanceState.getInt(STATE_INDEX, start);
        if (start < 0 || start >= urls.size()) start = 0;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        counter = new TextView(this);
        counter.setTextColor(Color.WHITE);
        counter.setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        counter.setPadding(pad, pad, pad, pad);
        root.addView(counter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        if (urls.isEmpty()) {
            counter.setText("Нет изображений");
            return;
        }
        pager.setAdapter(new ImagesAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCounter(position);
            }
        });
        pager.setCurrentItem(start, false);
        showCounter(start);
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (outState != null && pager != null) outState.putInt(STATE_INDEX, pager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        loader.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        setActionBarTitle("Изображения");
    }

    private void showCounter(int position) {
        counter.setText(String.format("%d из %d", position + 1, urls.size()));
    }

    /** The image of url: from the local attachment store, a file, or downloaded. Null when it cannot be read. */
    static Bitmap readImage(String url, String type) {
        if (url == null) return null;
        try {
            if (ImageLoader.isLocalUrl(url)) return ImageLoader.readBitmapFromDb(url);
            if (url.startsWith("file://")) return BitmapFactory.decodeFile(url.substring("file://".length()));
            if ("file".equals(type) || url.startsWith("/")) return BitmapFactory.decodeFile(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            UserAgentHelper.applyUserAgent(connection);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log2.warn(TAG, String.format("image %s: response %d", url, connection.getResponseCode()));
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log2.warn(TAG, String.format("image %s: %s", url, e.getMessage()));
            return null;
        }
    }

    /** One page per image: a progress wheel until the image is read, then the image (or a notice). */
    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final FrameLayout page = new FrameLayout(ImgViewerActivity.this);
            final ImageView image = new ImageView(ImgViewerActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final ProgressBar progress = new ProgressBar(ImgViewerActivity.this);
            page.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            container.addView(page);

            final String url = urls.get(position);
            final String type = types.get(position);
            if (!loader.isShutdown()) {
                loader.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = readImage(url, type);
                        postToUi(ImgViewerActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                progress.setVisibility(View.GONE);
                                if (bitmap != null) {
                                    image.setImageBitmap(bitmap);
                                } else {
                                    TextView error = new TextView(ImgViewerActivity.this);
                                    error.setTextColor(Color.WHITE);
                                    error.setText("Не удалось загрузить изображение");
                                    page.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                                }
                            }
                        });
                    }
                });
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
