/*
 * A fragment screen for the messages of one element, identified by a group and item pair read from
 * its arguments. onCreateView inflates the layout and stores it as the cached view, then bindViews
 * parses the element id, styles a hidden "no messages" caption and looks up the live status
 * widgets. On resume and on configuration change, refreshLiveStatus posts a task that rebuilds the
 * collapsible status text through TextExpander, bounded by the screen width and half the screen
 * height. The expanded flag is shared by that task and its click handler, and onStop resets it.
 */
package app.messages;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.Element;
import app.filemenu.FontSettings;
import app.job.AppLog;
import app.ui.ExtrasHelper;
import app.ui.TextExpander;
import app.ui.TextSizeHelper;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class OneElementMessagesFragment extends BaseMarksFragment implements View.OnClickListener
{



    /// поля
    private LinearLayout statusLayout; // статус с текстом
    private TextView statusText; // текстовое поле со статусом
    private RelativeLayout statusButtonLayout;
    private ImageView statusButtonImage;
    private ScrollView scrollView;
    /**
     * Both ids stay -1 until bindViews parses them from the arguments; saveState writes them back
     * under the same "bundle_param_element" key.
     */
    private int elementGroup = -1;
    private int elementItem = -1;
    private boolean expanded = false; /* true - подсказка расширена, false - подсказка свернута */
    private boolean viewCreated = false; /* флаг "вьюхи созданы" */
    /** таск для обновления live status, запускается через post */
    public Runnable refreshTask = null;



    /// методы


    /**
     * ключ экрана для элемента
     * */
    public static String makeElementKey(int g,int i) {
        // For group 3 and item 7 this gives "3:7=messages", which getScreenName returns.
        return String.format("%d:%d=messages", g, i);
    }

    /**
     * геттер для текстового статуса
     * @return Строка для статуса
     * для пустой строги вернуть null
     * */
    private String getStatusText() {
        // The refresh task turns a null result into a null builder for TextExpander.
        return null;
    }

    /** обновляет live status для текущего режима представления */
    private void refreshLiveStatus()
    {
        // The task is built once and kept in the field; it reads the fields when it runs, so each
        // later call reuses it with the current state.
        if(refreshTask == null)
        {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    final String s = getStatusText();
                    final int textPaddingPx = TextSizeHelper.dpToPx(10.0F, getActivity());
                    final Point screenSize = getScreenSize();
                    // For a 1080 by 1920 pixel screen this gives expandWidth 1080 and expandHeight
                    // 960.
                    final int expandHeight = screenSize.y / 2;
                    final int expandWidth = screenSize.x;
                    //
                    final SpannableStringBuilder sb; // объект для хранения строки
                    if(s != null)
                        sb = new SpannableStringBuilder(s);
                    else
                        sb = null;
                    //
                    final TextExpander.ExpandState st = TextExpander.configure(scrollView, statusLayout, statusText, statusButtonLayout, statusButtonImage, sb, true, expandWidth, expandHeight, textPaddingPx, expanded, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The toggle flips the flag and calls refreshLiveStatus again, which
                            // posts the same cached task so the status is laid out again in the
                            // new state.
                            expanded = !expanded;
                            refreshLiveStatus();
                        }
                    });
                    // Keeps the flag equal to what TextExpander applied; a single-line status
                    // counts as collapsed, so the next tap starts from false.
                    expanded = st.expanded;
                    if(st.singleLine)
                        expanded = false;
                }
            };
        }
        // передаем задание для выполнения
        if(statusLayout != null) {
            // The refresh goes onto the status layout's message queue and is handed to
            // BaseActivity.runForFragment with this fragment; when bindViews found no status
            // layout, nothing is posted.
            statusLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.runForFragment(OneElementMessagesFragment.this, refreshTask);
                }
            });
        }
    }



    /** обработчик для кнопок */
    @Override
    public void onClick(View view) {
    }



    public void bindViews(View v, Bundle savedInstanceState){
        // The flag makes binding happen once per inflation; onCreateView clears it just before
        // binding a freshly inflated view.
        if(viewCreated){
            return;
        }
        if(v == null){
            return;
        }
        // выставляем элемент
        elementItem = -1;
        // Both ids are reset first, so with no arguments they stay at -1.
        elementGroup = -1;
        final Bundle args = getArgumentsOr(savedInstanceState);
        if(args != null)
        {
            // A missing key yields an empty string, which is still passed to Element.parseId.
            final String elementPath = ExtrasHelper.getStringOrDefault(args, "bundle_param_element", "");
            final AppLog.ElementId elp = Element.parseId(elementPath);
            elementGroup = elp.first;
            elementItem = elp.second;
        }
        // базовая разметка
        final LinearLayout oneElementMessagesNoMessagesCaptionViewLayout = (LinearLayout)v.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        final TextView oneElementNoMessagesCaptionView = (TextView)v.findViewById(R.id.oneElementNoMessagesCaptionView);
        TextSizeHelper.applyFontRecursive(oneElementNoMessagesCaptionView, getMainActivity());
        TextSizeHelper.applyTextSize(oneElementNoMessagesCaptionView, FontSettings.getTextSize());
        oneElementNoMessagesCaptionView.setIncludeFontPadding(false);
        TextSizeHelper.setDefaultPadding(oneElementNoMessagesCaptionView, getMainActivity());
        // The padding equals the caption's text size in pixels, so a 42 px font gives 42 px on all
        // four sides.
        final int textPaddingPx = (int)oneElementNoMessagesCaptionView.getTextSize();
        oneElementMessagesNoMessagesCaptionViewLayout.setPadding(textPaddingPx, textPaddingPx, textPaddingPx, textPaddingPx);
        oneElementMessagesNoMessagesCaptionViewLayout.setBackground(null);
        oneElementNoMessagesCaptionView.setText("Сообщения недоступны");
        // The caption is fully styled but starts hidden.
        oneElementMessagesNoMessagesCaptionViewLayout.setVisibility(View.GONE);
        // поля виджеты
        scrollView = (ScrollView) v.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        statusLayout = (LinearLayout) v.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        statusText = (TextView)v.findViewById(R.id.oneElementMessagesLiveStatusText);
        TextSizeHelper.makeTappable(statusText);
        statusButtonLayout = (RelativeLayout)v.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        statusButtonImage = (ImageView)v.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
        // прячем текстовое поле
        if(statusLayout != null) {
            // The live status starts hidden until the refresh task configures it.
            statusLayout.setVisibility(View.GONE);
        }
        // выставляем все флаги
        viewCreated = true;
    }



    @Override
    public void onResume() {
        super.onResume();
        notifyTextListener(getTag());
        // Resume is where the live status is first refreshed.
        refreshLiveStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
        notifyTextListener(getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping collapses the status, so the next refresh shows it collapsed.
        expanded = false;
    }



    /**
     * сохраняет параметры в состоянии
     * */
    @Override
    public void saveState(Bundle st) {
        if(st == null)
            return;
        // Any exception while building or storing the key is swallowed, and the bundle is then
        // left without the element key.
        try
        {
            final String eregStr = Element.makeKey(elementGroup, elementItem);
            ExtrasHelper.putStringValue(st, "bundle_param_element", eregStr);
        }
        catch(Exception e){

        }
    }

    @Override
    public String getScreenName() {
        return makeElementKey(elementGroup, elementItem);
    }



    @Override
    public String describe(){
        // For group 3 and item 7 this returns "OneElementMessagesFragment>element=3:7".
        return String.format("OneElementMessagesFragment>%s", String.format("element=%d:%d", elementGroup, elementItem));
    }
    @Override
    public boolean handleMessage(Message message) {
        // The base class gets the first chance; the switch has no cases, so any message it does
        // not handle returns false.
        if(super.handleMessage(message))
            return true;

        switch (message.what){


        }
        return false;
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The value from the entry timing call is passed to the exit timing call.
        long dt = AppLog.logTiming("OEMF.onActivityCreated>", 0);
        dt = AppLog.logTiming("OEMF.onActivityCreated<", dt);
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The status bounds come from the screen size, so a rotation needs a new layout pass.
        this.refreshLiveStatus(); // размеры live status зависят от размера экрана
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if(getCachedView() == null){
            View v = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);
            // Cleared so bindViews binds this new view instead of returning early.
            viewCreated = false;
            setCachedView(v);
            bindViews(v, savedInstanceState);
        }
        else{
            removeCachedView();
        }
        return getCachedView();

    }

}
