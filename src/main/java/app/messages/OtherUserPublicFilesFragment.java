/*
 * Shows a WebDav file list for one dialog element (a person, an organization, a department or
 * another group) and hands all list work to a FileMenu presenter. newInstance packs the element
 * key and the URLs into fragment arguments. When no cached view exists, onCreateView inflates the
 * layout and calls initViews, which reads those arguments or saved state, derives the folder path
 * chain and tab title with the static builders, then creates the presenter and binds the views to
 * it. Lifecycle, back and message events go to the presenter once it exists, and saveState writes
 * the current position back under the same keys.
 */
package app.messages;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.filemenu.FileMenu;
import app.filemenu.ElementTabsController;

import app.menu.ElementParams;

import app.contacts.CatalogManager;
import app.contacts.ContactManager;
import app.contacts.Element;

import app.db.AccessControl;

import app.io.StringUtils;

import app.job.AppLog;
import app.job.Session;

import app.ui.ExtrasHelper;
import app.ui.PathUtils;
import app.ui.RootPaths;

import java.util.ArrayList;
import java.util.Stack;

import ru.talvovan.app_288000025839.R;

/**
 * Фрагмент - управление файлами в WebDav пользователя
 */
public class OtherUserPublicFilesFragment extends BaseMarksFragment implements View.OnClickListener {
    private ViewGroup container = null;
    private boolean initialized = false;

    /**
     * Element type and id of the dialog; -1 until initViews or the argument branch of saveState
     * fills them, and describe and saveState build the element key from these fields.
     */
    private int elementType;
    private int elementId;

    /**
     * Null until initViews runs, so every forward below checks it first; its URL, history, mode
     * and element fields are what saveState persists.
     */
    public FileMenu presenter; // управляет меню файлов и обновлением списка файлов на конкретной вкладке

    public OtherUserPublicFilesFragment() {
    }

    /**
     * вызвать конструктор фрагмента
     */
    public static OtherUserPublicFilesFragment newInstance(ElementParams.Args params, int userFolders) {
        // With null params the bundle stays empty and every read in initViews falls back to its
        // default; the element info entry is added only when a folder element is given.
        Bundle args = new Bundle();

        if (params != null) {
            args.putString("bundle_param_element", params.elementKey);
            args.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userFolders));
            args.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", params.startUrl);
            args.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", params.currentUrl);
            args.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", params.topParentUrl);
            if (params.folderElement != null) {
                args.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.encode(params.folderElement));
            }
        }

        OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * строим заголовок вкладки на основе ее элемента диалога
     *
     * @param id - для кого строим заголовок - пользователя
     * @param folders - режим работы с папками, 3 - папки пользователя
     * @return - заголовок
     */
    public static String buildTitle(int id, int type, int folders) {
        String tabTitle;

        // Type 2 is a person: the own id gives "Мои файлы"; otherwise the user's display title is
        // quoted, mode 3 giving the user's files title and any other mode the shared-files title.
        if (type == 2) { //если это диалог с человеком
            if (id == Session.getUserId()) { // если это диалог самим с собой - тогда заголовок "Мои файлы"
                tabTitle = "Мои файлы";
            } else { //это диалог с другим пользователем - заголовок по имени
                Element tabElement = CatalogManager.getElement(id, 2);
                String userName = ElementTabsController.getElementTitle(tabElement);

                if (folders == 3) {
                    tabTitle = String.format("Файлы \"%s\"", userName);

                } else {
                    tabTitle = String.format("Общие файлы с \"%s\"", userName);
                }
            }
        } else {
            Element tabElement = CatalogManager.getElement(id, type); //получили диалог
            String elementTitle = ElementTabsController.getElementTitle(tabElement); //получили заголовок диалога

            boolean curUserElement = ContactManager.isCurrentUserElement(tabElement); //диалог организации или сообщества

            // Prefix choice, checked in order: the current user's own element gets the community
            // word when social or org access is present and the organization word otherwise; then
            // type 10 gets the department word and type 1 the organization word; any other group
            // gets the department word only if its group_in_org_type is "отдел", else no prefix.
            // Example: a type 10 element titled Sales yields Файлы отдела "Sales".
            String prefixName;

            if (curUserElement) {
                String txt;
                if (AccessControl.hasSocialAccess() || AccessControl.hasOrgAccess()) {
                    txt = "сообщества ";
                } else {
                    txt = "организации ";
                }
                prefixName = txt;
            } else if (type == 10) {
                prefixName = "отдела ";
            } else if (type == 1) {
                prefixName = "организации ";
            } else {
                String strGroupType = tabElement.getProperty("group_in_org_type", ""); //получим сведения о группе - является ли она подразделением
                // Lowercasing makes the match with "отдел" below ignore case.
                strGroupType = strGroupType.toLowerCase();

                if (strGroupType.equals("отдел")) { //группа типа отдел
                    prefixName = "отдела ";
                } else {
                    prefixName = "";
                }
            }

            // заголовок вкладки
            tabTitle = String.format("Файлы %s\"%s\"", prefixName, elementTitle);
        }

        return tabTitle;
    }

    /**
     * строим путь к папке на основе ее элемента диалога
     *
     * @param id - для кого строим путь - пользователя
     * @param folders - режим работы с папками, 3 - папки пользователя
     */
    public static ArrayList<String> buildPathList(int id, int type, int folders) {
        // Returns null when root paths are off or have no config; initViews then has no path list
        // and keeps whatever start URL came from the arguments.
        if (!RootPaths.isEnabled()) return null;

        RootPaths.StorageConfig rootPath = RootPaths.getRootConfig();
        if (rootPath == null) return null;

        // путь к корневой папке
        PathUtils.FilePath initPath = new PathUtils.FilePath();
        initPath.init(rootPath.getPath());

        String endPath;
        boolean isUserElement = (type == 2);

        ArrayList<String> elementsPath = new ArrayList<>(); //список папок в пути

        if (isUserElement) { // если это диалог с человеком
            elementsPath.add(RootPaths.getUsersFolderName()); //путь к папке пользователей
            int curUserId = Session.getUserId(); //вошедший пользователь

            //если это диалог самим с собой или режим - файлы пользователя
            if (id == curUserId || folders == 3) {
                endPath = String.valueOf(id);

            } else { //это диалог с другим пользователем - путь к папке диалога
                // The folder shared by two users is named by the pair ordered by id, so both sides
                // reach the same folder: the smaller id with a "c" suffix, then the larger id.
                // Example: current user 7 and other user 12 give the segments users folder, 7c,
                // 12; seen from user 12 the order is the same.
                int firstId, secondId;
                if (curUserId > id) {
                    firstId = curUserId;
                    secondId = id;
                } else {
                    firstId = id;
                    secondId = curUserId;
                }

                String secondSegment = String.format("%dc", secondId);
                elementsPath.add(secondSegment);

                endPath = String.format("%d", firstId);
            }

        } else {
            boolean curUserElement = ContactManager.isCurrentUserByIds(type, id); //свой диалог
            // The current user's own organization or community maps to the files folder directly
            // under the root, with no departments segment.
            if (curUserElement) { //если это свой диалог - тогда путь к своей папке
                endPath = RootPaths.getFilesFolderName();

            } else { //это диалог другой организации / сообщества

                Element element = CatalogManager.getElement(id, type);

                // Elements the current user cannot see yield null, so no path is offered.
                if (!element.isVisibleTo(ContactManager.getCurrentUser(), false)) return null;

                // Only departments get a folder here: type 10 always qualifies, any other type
                // qualifies only when its group_in_org_type, lowercased, is "отдел", and
                // everything else returns null.
                boolean isDepartmentType = (type == 10);
                boolean isDepartment = isDepartmentType ? false : (element.getProperty("group_in_org_type", "").toLowerCase().equals("отдел"));
                boolean isAllowed;

                if (isDepartmentType) {
                    isAllowed = true;
                } else {
                    isAllowed = isDepartment;
                }

                if (!isAllowed) return null;

                // путь к папке отделов
                String foldersPath = RootPaths.getDepartmentsFolderName();
                // Department folders sit under the departments folder and are named by the element
                // id.
                elementsPath.add(foldersPath);

                endPath = String.valueOf(id);
            }
        }

        elementsPath.add(endPath);

        ArrayList<String> result = new ArrayList<>();

        // The result holds one entry per segment, each the display path after adding that segment,
        // so the list runs from the shallowest folder to the deepest and its last entry is the
        // target folder. Example: segments users, 7c, 12 give three entries, the third being the
        // full path to the pair's folder.
        for (int ii = 0; ii < elementsPath.size(); ii++) {
            initPath.addSegment(elementsPath.get(ii));

            String displayPath = initPath.getDisplayPath(initPath);
            result.add(displayPath);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards are skipped before initViews has created the presenter.
        if (presenter != null) presenter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) presenter.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) presenter.onStart();
    }

    @Override
    public boolean shouldRefresh() {
        // The answer comes from the presenter's back handling; without a presenter it is false.
        if (presenter != null) return presenter.onBackPressed();
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter sees each message first; only messages it does not handle, or every
        // message when there is no presenter, reach the base class.
        boolean handled = presenter != null ? presenter.handleMessage(msg) : false;
        if (handled) return true;
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (presenter != null) presenter.onConfigurationChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long ts = AppLog.logTiming("OUPFF.onCreateView>", 0);

        // A cached root is reused rather than inflated again; inflation and initViews run only
        // when no view is cached, and initialized is reset first so initViews does its setup for
        // the new view.
        View root = getCachedView();

        if (root == null) {
            this.container = container;

            root = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);
            // Cleared before initViews, whose first check returns early when this flag is set.
            initialized = false;
            setCachedView(root);
            initViews(root, savedInstanceState);
        } else {
            removeCachedView();
        }

        ts = AppLog.logTiming("OUMF.onCreateView<", ts);
        return getCachedView();
    }

    /**
     * обновить состояние фрагмента при переходе по папкам
     */
    public void updateFolder(int elementType, String startUrl, String currentUrl, String topParent,
                             Element folderElement) {
        if (presenter != null) {
            presenter.performAction(elementType, startUrl, currentUrl, topParent, folderElement);
        }
    }

    /**
     * найти и настроить все контролы во фрагменте
     */
    public void initViews(View root, Bundle state) {
        // Guards against repeat setup and a missing root; the element fields are then reset to -1
        // before anything is read.
        if (initialized) return;
        if (root == null) return;

        int userFolders;
        elementId = -1; //старт
        elementType = -1; //старт

        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;

        // Arguments or saved state, whichever getArgumentsOr supplies, use the same keys that
        // newInstance and saveState write.
        Bundle args = getArgumentsOr(state);
        boolean sharedFiles; // диалог с пользователем

        if (args != null) {
            // прочитаем описание диалога
            AppLog.ElementId elementKey = Element.parseId(ExtrasHelper.getStringOrDefault(args, "bundle_param_element", ""));

            // тип элемента диалога
            elementType = elementKey.first;
            // Type 2 marks a dialog with a person; without arguments the dialog is treated as not
            // personal and the mode stays 0.
            sharedFiles = (elementType == 2);

            // идентификатор элемента диалога
            elementId = elementKey.second;

            startUrl = ExtrasHelper.getStringOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = ExtrasHelper.getStringOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            topParentUrl = ExtrasHelper.getStringOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            pagesHistory = StringUtils.parseStack(ExtrasHelper.getStringOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null));
            userFolders = ExtrasHelper.getIntOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);

        } else {
            sharedFiles = false;
            userFolders = 0;
        }

        // A person dialog with oneself is forced into mode 1 whatever mode was stored; the path
        // and title below are built with this adjusted mode.
        if (sharedFiles && elementId == Session.getUserId()) { // это чат пользователя с самим собой
            userFolders = 1;
        }

        ArrayList<String> elementsPath = buildPathList(elementId, elementType, userFolders);

        // A start URL from the arguments wins; otherwise the deepest folder of the path list is
        // used, and the current and top-parent URLs fall back to the start URL. Example: no stored
        // URLs and a path list ending in the pair folder make all three equal that folder.
        if (StringUtils.isEmpty(startUrl)) { // путь к первой странице не задан
            if (elementsPath != null && elementsPath.size() > 0) {
                startUrl = elementsPath.get(elementsPath.size()-1);
            }
        }

        if (StringUtils.isEmpty(currentUrl)) currentUrl = startUrl;
        if (StringUtils.isEmpty(topParentUrl)) topParentUrl = startUrl;

        String tabTitle = buildTitle(elementId, elementType, userFolders);

        // Every view below is looked up in the given root and passed to the presenter in one
        // bindViews call.
        LinearLayout filesListTotalLayout = root.findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout filesListViewLayout = root.findViewById(R.id.webdavPublicFilesListViewLayout);

        LinearLayout filesListViewUpFolderLayout = root.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout filesListViewCopyMoveLayout = root.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);

        ListView filesListView = root.findViewById(R.id.webdavPublicFilesListView);

        LinearLayout noItemsLayout = root.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout foundItemsCaptionLayout = root.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView foundItemsCaptionTextView = root.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);

        TextView currentPageCaptionTextView = root.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView menuBtn = root.findViewById(R.id.webdavPublicFilesMenuBtn);

        LinearLayout noFilesLayout = root.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout newFilesCaptionLayout = root.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView newFilesCaptionTextView = root.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);

        RelativeLayout uploadFileImgLayout = root.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadFileImageView = root.findViewById(R.id.webdavPublicFilesUploadFileImg);

        LinearLayout preloaderLayout = root.findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView preloaderImageView = root.findViewById(R.id.webdavPublicFilesPreloaderImageView);

        // The presenter must exist before bindViews is called on it; it receives every derived
        // value, including the mode after the self-chat override and the full path list.
        presenter = new FileMenu(getMainActivity(), tabTitle, startUrl, currentUrl, pagesHistory, topParentUrl,
            elementsPath, elementId, elementType, userFolders);
        presenter.bindViews(filesListTotalLayout, filesListViewLayout,
            filesListViewUpFolderLayout, filesListViewCopyMoveLayout,
            filesListView, noItemsLayout, foundItemsCaptionLayout,
            foundItemsCaptionTextView, currentPageCaptionTextView,
            menuBtn, noFilesLayout, newFilesCaptionLayout,
            newFilesCaptionTextView, uploadFileImgLayout, uploadFileImageView,
            preloaderLayout, preloaderImageView
        );
    }

    /**
     * сохранить состояние фрагмента
     */
    @Override
    public void saveState(Bundle outState) {
        // Values come from the presenter when it exists, since it tracks navigation; otherwise
        // from the fragment arguments, for a fragment that never built its views.
        if (outState == null) return;

        // прочитаем параметры страницы, формально они могут быть еще не прочитаны из параметров
        // или аргументов фрагмента (если он не показывался на экране)
        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;
        int userFolders = 0;

        int elementId = -1;
        int elementType = -1;
        if (presenter != null) {
            // чтение служебных параметров страниц
            startUrl = presenter.startUrl;
            currentUrl = presenter.currentUrl;
            topParentUrl = presenter.topParentUrl;
            pagesHistory = presenter.pagesHistory;
            userFolders = presenter.userFoldersMode;

            elementId = presenter.elementId;
            elementType = presenter.elementType;
        } else if (getArguments() != null) {
            // фрагмент не показывался - берем параметры из аргументов
            Bundle args = getArguments();
            AppLog.ElementId elementKey = Element.parseId(ExtrasHelper.getStringOrDefault(args, "bundle_param_element", ""));
            // This branch fills the fields rather than the locals, which stay at -1, so the key
            // written below comes from the fields and the element info entry further down is not
            // written.
            this.elementType = elementKey.first;
            this.elementId = elementKey.second;

            startUrl = ExtrasHelper.getStringOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            currentUrl = ExtrasHelper.getStringOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            topParentUrl = ExtrasHelper.getStringOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            pagesHistory = StringUtils.parseStack(ExtrasHelper.getStringOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null));
            userFolders = ExtrasHelper.getIntOrDefault(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
        }

        try {
            // The element key is built from the fields; null URLs are stored as empty strings and
            // a null history goes through joinStack.
            ExtrasHelper.putStringValue(outState, "bundle_param_element", Element.makeKey(this.elementType, this.elementId));

            ExtrasHelper.putStringValue(outState, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", StringUtils.joinStack(pagesHistory));
            ExtrasHelper.putStringValue(outState, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.stringOrDefault(startUrl, ""));
            ExtrasHelper.putStringValue(outState, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.stringOrDefault(currentUrl, ""));
            ExtrasHelper.putStringValue(outState, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.stringOrDefault(topParentUrl, ""));
            ExtrasHelper.putIntValue(outState, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", userFolders);

            // Written only when both locals are positive, which only the presenter branch can
            // produce.
            if (elementId > 0 && elementType > 0) {
                ExtrasHelper.putStringValue(outState, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.makeKey(elementType, elementId));
            }

        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public String describe() {
        // Built from the fields, so before initViews or saveState has run it uses -1 for both
        // parts of the key.
        return String.format("OtherUserPublicFilesFragment>%s", Element.makeKey(this.elementType, this.elementId));
    }
}
