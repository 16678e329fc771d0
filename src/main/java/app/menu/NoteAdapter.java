package app.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.contacts.Element;
import app.filemenu.FontSettings;
import app.io.StringUtils;
import app.ui.TextSizeHelper;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The versions of one forum message, oldest first (ForumOneMsgChangesActivity): each with its date, author,
 * subject and text; the last one is the message as it stands when the message itself is stored.
 */
public class NoteAdapter extends BaseMessageAdapter {

    private final Activity activity;
    private final ArrayList<ForumMessage> versions;
    /** The message itself is stored (it is the last row); otherwise all rows are earlier versions. */
    public boolean hasMessage = false;

    public NoteAdapter(Activity activity, ArrayList<ForumMessage> versions) {
        super(activity, R.layout.forum_msg_version_item_layout);
        this.activity = activity;
        this.versions = versions;
    }

    @Override
    public int getCount() {
        return versions.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < versions.size() ? versions.get(position) : null;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /** The caption of a row: which version it is. */
    public String captionOf(int position) {
        if (hasMessage && position == versions.size() - 1) return "Текущая версия";
        if (position == 0) return "Исходная версия";
        return String.format("Изменение %d", position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ForumMessage version = (ForumMessage) getItem(position);
        if (version == null) return view;
        ViewHolder holder;
        if (view == null) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.forum_msg_version_item_layout, parent, false);
            holder = new ViewHolder();
            holder.caption = (TextView) view.findViewById(R.id.forumMsgVersionCaption);
            holder.date = (TextView) view.findViewById(R.id.forumMsgVersionDate);
            holder.author = (TextView) view.findViewById(R.id.forumMsgVersionAuthor);
            holder.subject = (TextView) view.findViewById(R.id.forumMsgVersionSubject);
            holder.text = (TextView) view.findViewById(R.id.forumMsgVersionText);
            TextSizeHelper.applyFontRecursive(view, activity);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        float textSize = FontSettings.getBodyTextSize();

        holder.caption.setText(captionOf(position));
        holder.caption.setTypeface(holder.caption.getTypeface(), Typeface.BOLD);
        TextSizeHelper.applyTextSize(holder.caption, FontSettings.getNameSize());

        holder.date.setText(StringUtils.formatDate(version.date));
        TextSizeHelper.applyTextSize(holder.date, FontSettings.getSubtitleTextSize());

        Element sender = version.getSender();
        holder.author.setText(sender != null ? sender.getName() : "");
        holder.author.setVisibility(sender != null ? View.VISIBLE : View.GONE);
        TextSizeHelper.applyTextSize(holder.author, FontSettings.getSubtitleTextSize());

        String subject = StringUtils.orDefault(version.subject, "");
        holder.subject.setText(subject);
        holder.subject.setVisibility(subject.length() > 0 ? View.VISIBLE : View.GONE);
        TextSizeHelper.applyTextSize(holder.subject, textSize);

        holder.text.setText(StringUtils.formatMessage(StringUtils.orDefault(version.text, ""), textSize, null, 0, 0,
                null, null, 0, holder.text.getPaint(), false));
        holder.text.setTextColor(Color.BLACK);
        TextSizeHelper.applyTextSize(holder.text, textSize);
        return view;
    }

    private static final class ViewHolder {
        TextView caption;
        TextView date;
        TextView author;
        TextView subject;
        TextView text;
    }
}
