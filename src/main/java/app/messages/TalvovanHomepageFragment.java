/*
 * Runs the home tab, which shows either a web page driven by AppUrlController or a links feed
 * driven by LinksController. bindViews, called from onCreateView for a newly inflated view, reads
 * the tab name, finds the views and creates both controllers. updateHomepageState runs on every
 * resume, and on message 185 in account mode. It picks one section from the account info or the
 * homepage config, sets section visibility and stores the result in appUrlActive. While that flag
 * is set, back handling, activity results, log sending, the description and messages go to the
 * page controller. Otherwise message 86 refreshes the links feed and redraws its image. Lifecycle
 * steps are reported to the host through notifyTabEvent, which requires the activity to be a
 * ContactsMainMenuActivity.
 */
package app.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.Element;

import app.filemenu.AppUrlController;
import app.filemenu.LinksController;
import app.filemenu.SettingsController;

import app.io.StringUtils;
import app.job.AppLog;
import app.ui.Log2;

import app.ui.TalvovanAccount;
import app.ui.ExtrasHelper;
import app.ui.HomepageConfig;
import app.ui.ImageLoader;

import ru.talvovan.app_288000025839.ContactsMainMenuActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.utils.OwnWebView;

/**
 * Фрагмент вкладки "Главная".
 *
 * Показывает либо веб-страницу, либо ленту ссылок.
 */
public class TalvovanHomepageFragment extends BaseMarksFragment implements
        View.OnClickListener {

    //region Поля

    private AppUrlController appUrlController;
    /**
     * Both controllers are created only in bindViews and stay null before it, which is why most
     * uses below check them for null first.
     */
    private LinksController linksController;

    /**
     * updateHomepageState toggles these two sections; the branches there never set both flags, so
     * at most one section is VISIBLE at a time.
     */
    private LinearLayout appUrlLayout;
    private LinearLayout linksLayout;

    /**
     * Copies showAppUrl from the latest updateHomepageState and decides whether calls and messages
     * go to appUrlController.
     */
    private boolean appUrlActive = false;
    /**
     * Guards bindViews against binding twice; onCreateView resets it for a freshly inflated view,
     * and bindViews sets it only after finishing.
     */
    private boolean viewsCreated = false;

    // имя вкладки для идентификации
    private String tabName;

    /**
     * bindViews sets this to true before the page controller is built, so that constructor always
     * receives true.
     */
    private boolean initStarted = false;

    public static final String HOMEPAGE_TAB_ID = "main:brandhomepage";


    /**
     * Page address from the previous update; the reload check compares against it, and its empty
     * start value means a first non-empty address always triggers a reload.
     */
    private String lastAppUrl = "";
    private String pendingText = "";
    private String lastStatus = "";
    private Element pendingRequest = null;

    // адрес изображения для ленты ссылок
    private String appUrl = null;

    public int tabIndex = 0;

    //endregion

    public static String getHomepageTabId() {
        return HOMEPAGE_TAB_ID;
    }

    //region Фабрика

    /**
     * Создаёт новый экземпляр фрагмента.
     *
     * Параметры:
     *   TabName - имя вкладки
     *
     * Возвращает: TalvovanHomepageFragment
     */
    public static TalvovanHomepageFragment newInstance(String tabName) {
        // The tab name travels in the arguments under "tab_name", the same key that bindViews and
        // the state-restore code read back.
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        TalvovanHomepageFragment fragment = new TalvovanHomepageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Интерфейс BaseFragment

    /**
     * Передаёт запрос на отправку лога контроллеру веб-страницы, если он активен.
     */
    public boolean sendOwnLog() {
        // Only a shown page with an existing controller can send the log; in every other case the
        // call is logged and reports false.
        if (appUrlActive && appUrlController != null) {
            return appUrlController.sendOwnLog();
        } else {
            Log2.info("appUrlController", "brand.sendOwnLog");
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ContactsMainMenuActivity) getActivity()).notifyTabEvent(tabName, "talvovan_homepage_resume");

        // Recomputing on each resume picks up account or homepage-config changes made while the
        // tab was hidden.
        updateHomepageState();

        // In account mode a refresh of the account data is also requested after the state has been
        // applied.
        if(AppLog.isAccountMode()){
            TalvovanAccount.refresh(true);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).notifyTabEvent(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        // A null bundle is ignored, and a null tab name is saved as an empty string.
        if (savedInstanceState == null) {
            return;
        }

        // Any exception from the write is swallowed, so saving state never throws from here.
        try {
            ExtrasHelper.putStringValue(savedInstanceState, "tab_name", StringUtils.valueOrDefault(tabName,""));
        }
        catch(Exception ex){}


    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        if (savedInstanceState == null) return;

        // The current tabName is passed as the default, and the field is overwritten only when the
        // key is actually present in the bundle.
        ExtrasHelper.ExtraResult extraResult = ExtrasHelper.probeString(savedInstanceState, "tab_name", tabName);
        if (extraResult != null && extraResult.found) {
            tabName  = extraResult.value;
        }
    }

    /**
     * Возвращает имя этого экрана.
     */
    @Override
    public String getScreenName() {
        return getHomepageTabId();
    }

    /**
     * Возвращает описание фрагмента.
     */
    @Override
    public String describe() {
        // Only the page controller adds text, so in links mode the result is just
        // "TalvovanHomepageFragment>".
        StringBuilder sb = new StringBuilder();
        if (appUrlActive && appUrlController != null) {
            sb.append(appUrlController.describe());
        }
        return String.format("TalvovanHomepageFragment>%s",sb.toString());
    }

    @Override
    public boolean shouldRefresh() {
        // While the page is shown, the page controller gets the first chance to consume the event;
        // if it does not, the parent's answer is returned.
        if (appUrlActive && appUrlController != null) {
            if (appUrlController.handleBackPressed()) {
                return true;
            }
        } else {
            Log2.info("appUrlController", "brand.handleBackPressed");
        }
        return super.shouldRefresh();
    }

    /**
     * Обрабатывает сообщения от других потоков.
     */
    @Override
    public boolean handleMessage(Message msg) {

        // отработка родителя
        if(super.handleMessage(msg)){
            // The parent sees every message first; anything it handles never reaches the logic
            // below.
            return true;
        }

        // Message 185 only recomputes the homepage state and still returns false as unhandled.
        if(AppLog.isAccountMode() && msg.what == 185) {
            updateHomepageState();

            return false;
        }

        // In links mode only message 86 is acted on. The feed is updated without animation, and
        // the message counts as handled only when its String payload equals the current image
        // address. Example: appUrl "a.png" with obj "a.png" reloads the bitmap and returns true;
        // obj "b.png" updates the feed but returns false.
        if (!appUrlActive) {
            if (msg.what == 86) {
                if (linksController != null) {
                    linksController.update(false);
                }

                // если пришёл адрес текущего изображения, перерисовываем его
                if (appUrl != null && msg.obj != null) {
                    String loadedUrl = (msg.obj instanceof String) ? (String) msg.obj : null;
                    if (loadedUrl != null && loadedUrl.equals(appUrl)) {
                        if (linksController != null) {
                            Bitmap bitmap = ImageLoader.loadBitmap(null, appUrl);
                            linksController.setBitmap(bitmap);
                        }
                        return true;
                    }
                }
            }
        } else if (appUrlController != null) {
            // In page mode every message that passes the parent goes to the page controller, and
            // its result is returned unchanged.
            return appUrlController.handleMessage(msg);
        }

        return false;
    }

    /**
     * Обрабатывает результаты активностей.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The parent always runs first; the result is forwarded only while the page is shown.
        if (appUrlActive && appUrlController != null) {
            appUrlController.onActivityResult(requestCode, resultCode, data);
        } else {
            Log2.info("appUrlController", "brand.onActivityResult");
        }
    }

    //endregion

    //region OnClickListener

    /**
     * Обработчик клика на элементы UI.
     * Реализует интерфейс OnClickListener.
     */
    @Override
    public void onClick(View v) {

    }

    //endregion

    //region Жизненный цикл Fragment

    /**
     * Создаёт View для фрагмента.
     *
     * Загружает макет фрагмента из R.layout.fragment_talvovan_homepage
     * и вызывает bindViews() для инициализации UI.
     *
     * Параметры:
     *   inflater - объект для создания View из XML
     *   container - родительский контейнер
     *   savedInstanceState - сохранённое состояние фрагмента
     *
     * Возвращает: View фрагмента
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the layout, caches it and binds it; later calls take the other
        // branch and do not bind again.
        if (getCachedView() == null) {
            View view = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false);
            // Reset before binding so bindViews works on this new view instead of returning early.
            viewsCreated = false;
            setCachedView(view);
            bindViews(view, savedInstanceState);
        }else{
            removeCachedView();
        }

       return getCachedView();
    }

    /**
     * Инициализирует UI элементы и создаёт контроллеры веб-страницы и ленты ссылок.
     *
     * Параметры:
     *   view - корневой View фрагмента
     *   savedInstanceState - сохранённое состояние
     */
    public void bindViews(View view, Bundle savedInstanceState) {
        // eсли view уже привязан, то не создаём заново
        if (viewsCreated)
            return;

        // если null
        if(view == null)
            return;

        // A missing "tab_name" key gives an empty tab name rather than null.
        Bundle args = getArgumentsOr(savedInstanceState);
        if(args != null) {
            tabName = ExtrasHelper.getStringOrDefault(args, "tab_name", "");

        }

        initStarted = true;

        // Находим View элементы

        // управление вкладкой главная
        linksLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        appUrlLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);

        SwipeRefreshLayout fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);

        OwnWebView fragmentTalvovanHomepageAppUrlLayoutWebView =
                (OwnWebView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        ScrollView fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout =
                (ScrollView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        ImageView fragmentTalvovanHomepageAppUrlLayoutWebErrorImg =
                (ImageView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        TextView fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText =
                (TextView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        TextView fragmentTalvovanHomepageAppUrlLayoutWebErrorText =
                (TextView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        Button fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry =
                (Button) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        Button fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings =
                (Button) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        Button fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog =
                (Button) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
        ImageView fragmentTalvovanHomepageAppUrlLayoutProgressImageView =
                (ImageView) view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);

        // отключаем картинку прогресс-бар
        if (fragmentTalvovanHomepageAppUrlLayoutProgressImageView != null)
            fragmentTalvovanHomepageAppUrlLayoutProgressImageView.setVisibility(View.GONE);
        // Unlike the progress image, this view has no null check, so the layout must contain the
        // error layout.
        fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout.setVisibility(View.GONE);

        // The page address is not supplied here; updateHomepageState provides it later through
        // setPage.
        appUrlController = new AppUrlController(
                "",
                "",
                "STARTPAGE",
                true,
                false,
                "",
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                initStarted
                );

        appUrlController.setHomepageMode(true);

        // The page controller takes over the web view, error panel, retry, network-settings and
        // send-log buttons, progress image and swipe refresh, with this fragment passed as a
        // participant.
        appUrlController.bindViews(
            getMainActivity(),
            fragmentTalvovanHomepageAppUrlLayoutWebView,
            fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout,
            fragmentTalvovanHomepageAppUrlLayoutWebErrorImg,
            fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText,
            fragmentTalvovanHomepageAppUrlLayoutWebErrorText,
            fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry,
            fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings,
            fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog,
            fragmentTalvovanHomepageAppUrlLayoutProgressImageView,
            fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout,
            null,
            null,
            null,
            false,
            this,
            null);

        // The links layout is looked up again by the same id already stored in linksLayout.
        linksController = new LinksController();
        LinearLayout fragmentTalvovanHomepageLinksLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        ScrollView fragmentTalvovanHomepageLinksScrollView = (ScrollView) view.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
        LinearLayout fragmentTalvovanHomepageLinksInnerLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        LinearLayout fragmentTalvovanHomepageLinksUrlsCaptionsLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);

        linksController.bindViews(
                getMainActivity(),
                fragmentTalvovanHomepageLinksLayout,
                fragmentTalvovanHomepageLinksScrollView,
                fragmentTalvovanHomepageLinksInnerLayout,
                fragmentTalvovanHomepageLinksUrlsCaptionsLayout
        );

        // управление кнопкой логина
        LinearLayout fragmentTalvovanHomepageLoginBtnLayout = (LinearLayout) view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
        TextView fragmentTalvovanHomepageLoginBtnText = (TextView) view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);

        // The login button is hidden only when both its layout and its text are found.
        if (fragmentTalvovanHomepageLoginBtnLayout != null && fragmentTalvovanHomepageLoginBtnText != null) {
            // во фрагменте кнопка логина скрыта
            fragmentTalvovanHomepageLoginBtnLayout.setVisibility(View.GONE);
        }

        // уведомляем активность
        ((ContactsMainMenuActivity) getActivity()).notifyTabEvent(tabName, "talvovan_homepage_create");

        // устанавливаем флаг
        viewsCreated = true;
    }

    //endregion

    //region Обновление лент

    /**
     * Определяет, что показывать на главной: ленту ссылок или веб-страницу,
     * и обновляет видимость соответствующих разделов.
     */
    private void updateHomepageState() {
        // Cleared first so that an old image address does not survive when neither source supplies
        // one.
        appUrl = null;

        // Both start false; with account mode off and no homepage config, both sections end up
        // hidden and appUrlActive becomes false.
        boolean linksActive = false;
        boolean showAppUrl = false;

        // сообщение по статусу
        String status = "";
        // адрес веб-страницы
        String appurl = "";

        if(AppLog.isAccountMode()){
            TalvovanAccount.AccountInfo accountInfo = TalvovanAccount.getAccountInfo();
            int state;

            if(accountInfo != null) {
                state      = accountInfo.getState();
                appUrl     = accountInfo.getImageUrl();
                status     = accountInfo.getStatus();
            } else {
                // Missing account info maps to state -1, which falls to the default case and shows
                // nothing.
                state = -1;
            }

            // State 0 shows the links feed, state 1 shows the page or the links feed depending on
            // the address, and any other state hides both sections.
            switch(state){

                case 0:
                    linksActive = true;
                    break;

                case 1:
                    // Case 1 is reached only with non-null account info, because missing info was
                    // mapped to -1 above.
                    appurl = accountInfo.getAppUrl();

                    // есть адрес - показываем страницу, иначе ссылки
                    if (appurl.length() > 0) {
                        showAppUrl = true;
                    } else {
                        linksActive = true;
                    }

                    break;

                // в остальных состояниях не показываем ничего
                default:
                    break;
            }


        } else if(HomepageConfig.hasHomepage()) {
            Element homepageApp = HomepageConfig.getHomepageApp();
            // The configured app's "app_url" is used only when that app exists and the settings
            // name it as the homepage source.
            if(homepageApp != null && SettingsController.HOMEPAGE_APPLICATION.equals(SettingsController.getHomepageSource())) {
                // the user chose the portal's application as the home page
                appurl = homepageApp.getProperty("app_url", "");
                showAppUrl = true;
            } else if(HomepageConfig.isLinksHomepage()) {
                linksActive = true;
            } else {
                // In this branch appurl stays empty, and the external-URL flag alone decides
                // whether the page section is shown.
                showAppUrl = HomepageConfig.isExternalUrl();
            }
            // In config mode the background image becomes the links feed's image and the address
            // that message 86 is compared against.
            appUrl = HomepageConfig.getBackgroundImage();
        }

        // определяем видимость
        if (linksLayout != null)
            linksLayout.setVisibility(linksActive ? View.VISIBLE : View.GONE);

        if (appUrlLayout != null)
            appUrlLayout.setVisibility(showAppUrl ? View.VISIBLE : View.GONE);

        // загрузка изображения и ссылок
        if (linksActive) {
            // The feed is cleared before the image is applied; setBitmap receives null when no
            // image address is set.
            if(linksController != null){
                linksController.clear();

                Bitmap bitmap = null;
                if(appUrl != null) {
                    bitmap = ImageLoader.loadBitmap(null, appUrl);
                }
                // загрузить изображение (если оно задано)
                linksController.setBitmap(bitmap);
            }

        } else if (showAppUrl) {
            // The page and status are set on every update, but the page is reloaded only when the
            // address changes. Example: "x" followed by "x" does not reload, while "x" followed by
            // "y" reloads.
            appUrlController.setPage(appurl, "",  status, null);

            // если ссылка изменилась, то перезагружаем
            if(!appurl.equals(lastAppUrl)){
                appUrlController.reload(true);
            }
        }

        // запоминаем последнюю ссылку приложения
        lastAppUrl = appurl;
        // This bookkeeping runs after the display update; appUrlActive is updated here so that
        // later calls and messages follow the new mode.
        pendingText = "";
        lastStatus = status;
        pendingRequest = null;
        appUrlActive = showAppUrl;

        // уведомляем активность
        ((ContactsMainMenuActivity) getActivity()).notifyTabEvent(tabName,"talvovan_homepage_reload");
    }

    /**
     * Обновляет ленту ссылок, если она видна и не пуста.
     */
    public void refreshLinksVisibility(boolean animate){
        // Nothing happens when the links section is missing or hidden, or when the controller is
        // missing or has no links; otherwise the feed is updated with the given animation flag.
        if( linksLayout == null || linksLayout.getVisibility() == View.GONE)
            return;

        if( linksController == null || linksController.linkCount == 0)
            return;

        linksController.update(animate);
    }

    //endregion


}
