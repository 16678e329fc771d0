package app.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.filemenu.DrawableFactory;
import app.filemenu.FontSettings;
import app.io.StringUtils;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;

import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * Адаптер списка WebDAV-ресурсов. Каждая строка списка соответствует элементу WebDAV-каталога:
 * папке, родительскому каталогу или файлу.
 */
public class WebdavResourceAdapter extends ArrayAdapter
{
    public interface OnResourceClickListener
    {
        void onResourceClick(WebdavResource resource);
    }

    private final BaseActivity activity;
    private List<WebdavResource> items;
    private OnResourceClickListener selectionListener;
    private View.OnClickListener clickListener;
    private boolean multiSelect;

    public WebdavResourceAdapter(BaseActivity activity,
                                 List<WebdavResource> items,
                                 OnResourceClickListener selectionListener,
                                 View.OnClickListener clickListener,
                                 boolean multiSelect)
    {
        super(activity, R.layout.one_webdav_res_row_layout);
        this.activity = activity;
        this.items = items;
        this.selectionListener = selectionListener;
        this.clickListener = clickListener;
        this.multiSelect = multiSelect;
    }

    public static final class ViewHolder
    {
        ImageView icon;
        TextView caption;
        RelativeLayout menuLayout;
        ImageView menuButton;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageLayout;
        LinearLayout dateSizeLayout;
        TextView dateView;
        TextView sizeView;
        LinearLayout bottomLine;
        ImageView bottomTopColor;
        ImageView bottomBottomColor;
    }

    public static int itemBackground(WebdavResource item)
    {
        if (item != null && item.isFolderOrParent())
        {
            if (item.isParent())
                return ResourceUtils.getColor(ApplicationCustom.getAppContext(), R.color.colorPrimary);
            return Color.parseColor("#E1E7F2");
        }
        return Color.TRANSPARENT;
    }

    public static ViewHolder createHolder(View view)
    {
        if (view == null)
            return null;
        ViewHolder holder = new ViewHolder();
        holder.icon = view.findViewById(R.id.oneWebdavResImageView);
        holder.caption = view.findViewById(R.id.oneWebdavResCaptionTextView);
        holder.menuLayout = view.findViewById(R.id.oneWebdavResMenuBtnLayout);
        holder.menuButton = view.findViewById(R.id.oneWebdavResMenuBtn);
        holder.totalLayout = view.findViewById(R.id.oneWebdavResTotalLayout);
        holder.contentLayout = view.findViewById(R.id.oneWebdavResContentLayout);
        holder.imageLayout = view.findViewById(R.id.oneWebdavResImageRelativeLay);
        holder.bottomLine = view.findViewById(R.id.oneWebdavResBottomLineLayout);
        holder.bottomTopColor = view.findViewById(R.id.oneWebdavResBottomLineTopColor);
        holder.bottomBottomColor = view.findViewById(R.id.oneWebdavResBottomLineBottomColor);
        holder.dateSizeLayout = view.findViewById(R.id.oneWebdavResDateSizeLayout);
        holder.dateView = view.findViewById(R.id.oneWebdavResDateTextView);
        holder.sizeView = view.findViewById(R.id.oneWebdavResSizeTextView);
        return holder;
    }

    public static String iconForFile(String path)
    {
        if (path == null || path.length() == 0)
            return "vmg_notes_file";
        int pointPos = path.lastIndexOf(".");
        if (pointPos < 0 || pointPos == (path.length() - 1))
            return "vmg_notes_file";
        String ext = path.substring(pointPos + 1).toLowerCase();
        if (ext.length() == 0)
            return "vmg_notes_file";
        switch (ext)
        {
            case "torrent":
            case "7z":
            case "ai":
            case "hd":
            case "aac":
            case "ac3":
            case "apk":
            case "avi":
            case "bmp":
            case "caf":
            case "cdr":
            case "css":
            case "eps":
            case "exe":
            case "fla":
            case "flv":
            case "fon":
            case "gif":
            case "jar":
            case "jpg":
            case "mid":
            case "mkv":
            case "mp3":
            case "mp4":
            case "mov":
            case "otf":
            case "pdf":
            case "png":
            case "psd":
            case "rar":
            case "raw":
            case "rtf":
            case "spx":
            case "svg":
            case "tif":
            case "ttf":
            case "txt":
            case "wav":
            case "wma":
            case "wmf":
            case "wmv":
            case "xml":
            case "zip":
            case "aiff":
            case "divx":
            case "html":
            case "jpeg":
            case "midi":
            case "mpeg":
            case "rmvb":
            case "tiff":
                return String.format("vmg_file_icon_%s", ext);
            case "doc":
            case "dot":
            case "docm":
            case "docx":
            case "dotm":
            case "dotx":
                return "vmg_public_file_word";
            case "pot":
            case "ppa":
            case "pps":
            case "ppt":
            case "potm":
            case "potx":
            case "ppam":
            case "ppsm":
            case "ppsx":
            case "pptm":
            case "pptx":
                return "vmg_public_file_powerpoint";
            case "xlr":
            case "xls":
            case "xlt":
            case "xlw":
            case "xlam":
            case "xlsb":
            case "xlsm":
            case "xlsx":
            case "xltm":
            case "xltx":
                return "vmg_public_file_excel";
        }
        return "vmg_notes_file";
    }

    public static void bindView(Context context,
                                WebdavResource item,
                                ViewHolder holder,
                                int position,
                                int total,
                                List<WebdavResource> items,
                                OnResourceClickListener selectionListener,
                                View.OnClickListener clickListener,
                                boolean multiSelect)
    {
        if (holder == null)
            return;

        View.OnClickListener rowListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (selectionListener != null)
                    selectionListener.onResourceClick(item);
            }
        };

        int contentBackground = itemBackground(item);
        if (holder.contentLayout != null)
        {
            holder.contentLayout.setOnClickListener(rowListener);
            holder.contentLayout.setBackgroundColor(contentBackground);
        }

        int iconWidth = 0;
        boolean folderOrParent = item.isFolderOrParent();
        boolean isParent = item.isParent();

        if (holder.icon != null && holder.imageLayout != null)
        {
            iconWidth = ResourceUtils.getScreenSize().getIconSize();
            LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams)holder.imageLayout.getLayoutParams();
            imgParams.leftMargin = 0;
            imgParams.rightMargin = 0;
            holder.imageLayout.setPadding(0, 0, 0, 0);
            if (folderOrParent)
            {
                String imageSource = String.format("$user_image;@drawable;vmg_empty_scale=1.3f;%s",
                    isParent ? "vmg_public_files_folder_up" : "vmg_public_files_folder");
                holder.icon.setImageDrawable(null);
                holder.icon.setVisibility(View.GONE);
                WebErrorUtils.setBackgroundSafe(holder.imageLayout, ResourceUtils.loadDrawable(imageSource));
                holder.imageLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Центрируем значок папки по ширине области значка
                int difW = iconWidth - holder.imageLayout.getMeasuredWidth();
                int leftMargin = Math.abs(difW / 2);
                int rightMargin = Math.abs(difW) - leftMargin;
                imgParams.leftMargin = leftMargin;
                imgParams.rightMargin = rightMargin;
            }
            else
            {
                String imageSource = String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", iconForFile(item.path));
                ResourceUtils.setFixedSize(holder.icon, iconWidth, iconWidth);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER);
                holder.icon.setImageDrawable(ResourceUtils.loadDrawable(imageSource));
                holder.icon.setVisibility(View.VISIBLE);
                WebErrorUtils.setBackgroundSafe(holder.imageLayout, new DrawableFactory.CircleIconDrawable("#E2E6F1"));
            }
            holder.imageLayout.setLayoutParams(imgParams);
        }

        boolean showDateSize = multiSelect && !folderOrParent && holder.dateView != null && holder.sizeView != null;
        if (holder.dateSizeLayout != null)
        {
            if (showDateSize)
            {
                float textSize = FontSettings.getSubtitleTextSize();
                TextSizeHelper.applyFontRecursive(holder.dateView, context);
                TextSizeHelper.applyTextSize(holder.dateView, textSize);
                holder.dateView.setSingleLine(true);
                holder.dateView.setText(StringUtils.formatDate(item.sizeText));

                TextSizeHelper.applyFontRecursive(holder.sizeView, context);
                TextSizeHelper.applyTextSize(holder.sizeView, textSize);
                holder.sizeView.setSingleLine(true);
                holder.sizeView.setText(item.kindLabel);
            }
            holder.dateSizeLayout.setVisibility(showDateSize ? View.VISIBLE : View.GONE);
            holder.dateSizeLayout.setTag(item);
            holder.dateSizeLayout.setOnClickListener(rowListener);
        }

        if (holder.caption != null)
        {
            TextSizeHelper.applyFontRecursive(holder.caption, context);
            TextSizeHelper.applyTextSize(holder.caption, FontSettings.getTextSize());
            holder.caption.setTextColor(Color.parseColor(isParent ? "#FFFFFF" : "#000000"));
            holder.caption.setTypeface(holder.caption.getTypeface(), Typeface.BOLD);
            holder.caption.setSingleLine(true);
            holder.caption.setEllipsize(folderOrParent ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE);
            holder.caption.setText(StringUtils.orDefault(item.path, ""));
            holder.caption.setTag(item);
            holder.caption.setOnClickListener(rowListener);
        }

        if (holder.menuButton != null && !isParent)
        {
            holder.menuButton.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_message_menu"));
            holder.menuButton.setTag(item);
            holder.menuButton.setOnClickListener(clickListener);
        }

        if (clickListener != null)
        {
            holder.menuLayout.setTag(item);
            holder.menuLayout.setOnClickListener(clickListener);
        }
        holder.menuLayout.setVisibility(isParent ? View.INVISIBLE : View.VISIBLE);

        if (holder.totalLayout != null)
        {
            TextSizeHelper.applyFontRecursive(holder.totalLayout, context);
            holder.totalLayout.setOnClickListener(rowListener);
            holder.totalLayout.setBackgroundColor(contentBackground);
        }

        if (holder.bottomLine != null)
        {
            boolean visible = !isParent;
            if (visible && position == (total - 1))
                visible = false;
            if (visible && folderOrParent && position < (total - 1))
            {
                WebdavResource nextItem = items.get(position + 1);
                if (nextItem != null)
                    visible = nextItem.isFolderOrParent();
            }

            int paddingLeftPx = TextSizeHelper.dpToPx(5.0F, context);
            holder.bottomLine.setPadding(paddingLeftPx + 0, 0, 0, 0);
            holder.bottomLine.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            if (visible)
            {
                if (holder.bottomTopColor != null)
                    holder.bottomTopColor.setBackgroundColor(Color.parseColor(folderOrParent ? "#F3F4F7" : "#DEE5EB"));
                if (holder.bottomBottomColor != null)
                    holder.bottomBottomColor.setBackgroundColor(Color.parseColor(folderOrParent ? "#F3F4F7" : "#D3D7DD"));
            }
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        WebdavResource currentResource = (WebdavResource)getItem(position);
        if (currentResource == null)
            return convertView;

        View view = convertView;
        ViewHolder holder;
        if (view == null)
        {
            LayoutInflater li = BaseActivity.getInflater(this.activity);
            view = li.inflate(R.layout.one_webdav_res_row_layout, parent, false);
            holder = createHolder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)view.getTag();
        }

        bindView(activity,
            currentResource,
            holder,
            position,
            getCount(),
            items,
            selectionListener,
            clickListener,
            multiSelect);

        return view;
    }

    public void setMultiSelect(boolean multiSelect)
    {
        if (multiSelect != this.multiSelect)
        {
            this.multiSelect = multiSelect;
            this.notifyDataSetChanged();
        }
    }
}
