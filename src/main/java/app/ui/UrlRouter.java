package app.ui;

import android.net.Uri;

import java.util.ArrayList;

import app.contacts.Element;
import app.db.AccessControl;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.job.AppLog.ElementId;
import app.job.Session;

/**
 * Класс-помощник для работы с url
 */
public class UrlRouter
{
    //----------

    /*
    Логика работы
    Входящий адрес парсится и превращается в объект ParsedUrl
    При этом определяется тип секции/страницы и его составляющие, если имеются:
    - секция сайта (contacts, dialogs, feeds, apps, home, settings, search, marks);
    - идентификатор элемента (по координатам элемента или числовой);
    - тип страницы (dialog, feed, info, app);
    - вид подстраницы (message, post) и ее id;
    - параметры serid и numid из строки запроса.


    Дополнительные методы проверки входящей ссылки (обычно по результатам парсинга):
    - принадлежность к основному или внутреннему домену
    - является ли ссылка ссылкой на один из разделов сайта (см ParsedUrl.isSectionRoute()),
      напр. контакты, марки, диалоги и тп
    - имеется ли в url идентификатор элемента с координатами


    Общая логика работы
    Есть методы по "распознаванию" определенного типа url-ов.
    Это методы серии isXUrl(url), где X - суффикс типа
    Лучше всего допускать на вход длинные Url-ы, не парсить "вручную" их самим.
    Так-то можно, но лучше использовать std lib android-а Uri


    Далее идут хелперы.
    С их помощью можно "на лету" сгенерировать адрес определенной страницы.
    Методы строятся по принципу buildXUrl(...), где X - суффикс типа
    */

    // Домены
    private static final String MainHost = "m.portal.example";
    /**
     * "__INNER_MINITEL__" is replaced with Session.getInnerHostPrefix() wherever the inner domain
     * is used. For a prefix "abc" the host becomes "abc.m.portal.example".
     */
    private static final String InnerHost = "__INNER_MINITEL__.m.portal.example";


    //----------------------------------
    //	Методы PUBLIC для распознавания типа url
    //----------------------------------

    // Является ли страница разделом "Контакты"
    public static boolean isContactsUrl(String url)
    {
        boolean ret = isContactsRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    /**
     * Section checks need a main or inner host and an exact match on the lowercase section.
     * parseUrl lowercases that segment and clears it when more than one segment follows.
     */
    public static boolean isContactsRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost() && url.section != null)
            {
                if (url.section.equals("contacts")) ret = true;
            }

        }

        return ret;
    }

    // Является ли страница разделом "Диалоги"
    public static boolean isDialogsUrl(String url)
    {
        boolean ret = isDialogsRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    public static boolean isDialogsRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost() && url.section != null)
            {
                if (url.section.equals("dialogs")) ret = true;
            }
        }

        return ret;
    }

    // Является ли страница разделом "Ленты"
    public static boolean isFeedsUrl(String url)
    {
        boolean ret = isFeedsRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    public static boolean isFeedsRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost() && url.section != null)
            {
                if (url.section.equals("feeds")) ret = true;
            }
        }

        return ret;
    }


    // Является ли страница "Лентой" (но не разделом "Ленты")
    public static boolean isFeedUrl(String url)
    {
        boolean ret = isFeedRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    /**
     * Page checks, unlike section checks, also need a resolvable item id (numeric, or both
     * coordinates set) before pageKind is considered.
     */
    public static boolean isFeedRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost())
            {
                if (!url.isResolvable()) return false;

                if (url.pageKind != null)
                {
                    if (url.pageKind.equals("feed")) ret = true;
                }
            }
        }

        return ret;
    }

    // Является ли страница разделом "Поиск"
    public static boolean isSearchUrl(String url)
    {
        boolean ret = isSearchRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    public static boolean isSearchRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost() && url.section != null)
            {
                if (url.section.equals("search")) ret = true;
            }
        }

        return ret;
    }

    // Является ли страница разделом "Настройки"
    public static boolean isSettingsUrl(String url)
    {
        boolean ret = isSettingsRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    public static boolean isSettingsRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost() && url.section != null)
            {
                if (url.section.equals("settings")) ret = true;
            }
        }

        return ret;
    }

    // Является ли страница "инфо-страницей"
    public static boolean isInfoUrl(String url)
    {
        boolean ret = isInfoRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    public static boolean isInfoRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost())
            {
                if (!url.isResolvable()) return false;

                if (url.pageKind != null)
                {
                    if (url.pageKind.equals("info")) ret = true;
                }
            }
        }

        return ret;
    }

    // Является ли страница разделом "Марки"
    public static boolean isMarksUrl(String url)
    {
        boolean ret = isMarksRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    public static boolean isMarksRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost() && url.section != null)
            {
                if (url.section.equals("marks")) ret = true;
            }
        }

        return ret;
    }

    // Является ли страница слепком "диалога" или "нового диалога"
    public static boolean isDialogUrl(String url)
    {
        boolean ret = isDialogRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    public static boolean isDialogRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost())
            {
                if (!url.isResolvable()) return false;

                if (url.pageKind != null)
                {
                    if (url.pageKind.equals("dialog")) ret = true;
                }
            }
        }

        return ret;
    }

    // Принадлежит ли адрес основному или внутреннему домену
    public static boolean isSiteUrl(String url)
    {
        // True for the main host or any subdomain of it, and for the inner host only while the
        // inner domain is enabled. Null or empty input gives false.
        ParsedUrl parsed = UrlRouter.parseUrl(url);
        return parsed != null && parsed.hasHost();
    }

    // Является ли адрес страницей сайта: разделом или страницей элемента
    public static boolean isPageUrl(String url)
    {
        ParsedUrl parsed = UrlRouter.parseUrl(url);
        // A URL with message or post after the id has no pageKind, so ".../<id>/message/7" is not
        // a page URL.
        return parsed != null && (parsed.isSectionRoute() || parsed.isOpenable());
    }

    // Является ли страница слепком "приложения"
    public static boolean isAppUrl(String url)
    {
        boolean ret = isAppRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    public static boolean isAppRoute(ParsedUrl url)
    {
        if (url != null)
        {
            if (url.hasHost())
            {
                if (!url.isResolvable()) return false;

                if (url.pageKind != null && url.pageKind.equals("app"))
                {
                    // Если заданы координаты элемента, решает HistoryLoader
                    if (url.row >= 0 && url.column >= 0) return HistoryLoader.isLoaded(url.row, url.column);
                    // A numeric id with kind "app" passes without the HistoryLoader check.
                    return true;
                }
            }
        }

        return false;
    }

    // Является ли страница разделом "Приложения"
    public static boolean isAppsUrl(String url)
    {
        boolean ret = isAppsRoute(UrlRouter.parseUrl(url));
        return ret;
    }

    public static boolean isAppsRoute(ParsedUrl url)
    {
        boolean ret = false;

        if (url != null)
        {
            if (url.hasHost() && url.section != null)
            {
                if (url.section.equals("apps")) ret = true;
            }
        }

        return ret;
    }



    //----------------------------------
    //	Методы PUBLIC-хелперы для получения Url-ов различной структуры
    //  и виденья (основной или внутренний домен)
    //----------------------------------

    // Генерирует адрес слепка по имейлу
    public static String buildPageUrl(Element e, String urlType)
    {
        String url = buildPageUrlWithSuffix(e, urlType, null);
        return url;
    }

    // Генерирует адрес слепка по имейлу (с опциональным хвостом)
    public static String buildPageUrlWithSuffix(Element e, String urlType, String addRaw)
    {
        // Always uses the main domain. Only resolvePageUrl with isInner set can pick the inner
        // one.
        String ret = resolvePageUrl(e, urlType, addRaw, false);
        return ret;
    }

    // Генерирует адрес слепка по имейлу
    public static String resolvePageUrl(Element e, String urlType, String addRaw, boolean isInner)
    {
        if (e == null) return null;
        // Null when the element or its e-mail is null, or urlType is not dialog, feed, info or
        // app.
        if (!isPageKind(urlType)) return null;

        String email = e.getEmail();
        if (email == null) return null;
        String url = formatHostedUrl(email, urlType, addRaw, isInner);
        return url;
    }

    // Генерирует адрес раздела
    public static String buildSectionUrl(String sectionName)
    {
        String ret = buildSectionUrlWithPath(sectionName, null);
        return ret;
    }

    // Генерирует адрес раздела (с опциональным хвостом)
    public static String buildSectionUrlWithPath(String sectionName, String additionalPath)
    {
        String url = formatSectionUrl(sectionName, additionalPath, false);
        return url;
    }

    /**
     * host becomes the first path segment and kirrId the second. The inner domain is used only
     * when requested and AccessControl allows it.
     */
    public static String formatHostedUrl(String host, String kirrId, String pageIdWithAdd, boolean useInnerDomain)
    {
        if (host == null) return null;

        pageIdWithAdd = StringUtils.valueOrDefault(pageIdWithAdd, "");
        // The slash is added only for a non-empty tail, so an empty tail leaves no trailing "/". A
        // tail of "post/5" gives ".../feed/post/5".
        if (pageIdWithAdd.length() > 0) pageIdWithAdd = "/" + pageIdWithAdd;

        String domain = MainHost;
        if (useInnerDomain && AccessControl.isInnerDomainEnabled()) { domain = InnerHost.replace("__INNER_MINITEL__", Session.getInnerHostPrefix()); }

        String url = String.format("https://%s/%s/%s%s", domain, host, kirrId, pageIdWithAdd);
        return url;
    }

    public static String formatSectionUrl(String host, String addPath, boolean useInnerDomain)
    {
        // Only the fixed section names are accepted, and the comparison is case-sensitive.
        // "Contacts" returns null here even though parseUrl would accept it.
        if (!isSectionName(host)) return null;

        addPath = StringUtils.valueOrDefault(addPath, "");
        if (addPath.length() > 0) addPath = "/" + addPath;

        String domain = MainHost;
        if (useInnerDomain && AccessControl.isInnerDomainEnabled()) { domain = InnerHost.replace("__INNER_MINITEL__", Session.getInnerHostPrefix()); }

        String url = String.format("https://%s/%s%s", domain, host, addPath);
        return url;
    }



    //----------------------------------
    //	Набор методов-хелперов для работы с секциями
    //----------------------------------

    public static String appsUrl() { return buildSectionUrl("apps"); }
    public static String contactsUrl() { return buildSectionUrl("contacts"); }
    public static String feedsUrl() { return buildSectionUrl("feeds"); }
    public static String homeUrl() { return buildSectionUrl("home"); }
    public static String marksUrl() { return buildSectionUrl("marks"); }
    public static String dialogsUrl() { return buildSectionUrl("dialogs"); }
    public static String searchUrl() { return buildSectionUrl("search"); }
    public static String settingsUrl() { return buildSectionUrl("settings"); }


    //----------------------------------
    //	Методы для парсинга url
    //----------------------------------


    // Осуществляет парсинг адреса, выделяя оттуда различные параметры
    public static ParsedUrl parseUrl(String url)
    {
        // Any other input yields a ParsedUrl, even for a foreign host, so callers test hasHost()
        // before trusting the fields.
        if (url == null || url.length() == 0) return null;

        String normalized = StringUtils.normalizeUrl(url);

        // Uri нужен для выделения параметров serid и numid из адреса
        Uri uri = null;
        try { uri = Uri.parse(normalized); } catch (Exception exc) {}

        String clean = stripScheme(url);

        // Строка запроса не входит в сегменты пути
        int queryPos = clean.indexOf('?');
        // Cutting the query first lets "m.portal.example/contacts?x=1" still yield the section
        // "contacts".
        if (queryPos >= 0) clean = clean.substring(0, queryPos);

        // Разбиваем адрес на сегменты, первый сегмент - домен
        String[] elements = clean.split("/");
        if (elements.length == 0) return null;

        ParsedUrl urlData = new ParsedUrl();
        urlData.source = url;

        boolean hasValidId = false;
        boolean foundItemInfo = false;  // Второй сегмент - секция
        boolean hasSubInfo = false;     // Есть инфо про подстраницу ('message' или 'post')

        for (int i = 0; i < elements.length; i++)
        {
            String e = elements[i];
            // Every segment is kept in its original case, including empty ones produced by doubled
            // slashes.
            urlData.segments.add(e);

            if (i == 0)
            {
                String host = e.toLowerCase();

                // Разбиение на "свой"/чужой домен
                if (AccessControl.isInnerDomainEnabled())
                {
                    String safeHost = InnerHost.replace("__INNER_MINITEL__", Session.getInnerHostPrefix());
                    safeHost = safeHost.toLowerCase();
                    // Matches the inner host exactly or any subdomain of it. While the inner
                    // domain is disabled, isInnerHost stays false.
                    urlData.isInnerHost = host.equals(safeHost) || host.endsWith("." + safeHost);
                }

                String mainHost = MainHost.toLowerCase();
                // "m.portal.example" and "x.m.portal.example" match. "xm.portal.example" does not,
                // because a dot must precede the suffix.
                urlData.isMainHost = host.equals(mainHost) || host.endsWith("." + MainHost);
                if (!urlData.isMainHost)
                {
                    // Игнорировать вариации
                    if (urlData.isInnerHost) { }
                    else { }
                }
            }
            else if (i == 1)
            {
                String lowerE = e.toLowerCase();

                // Считаем координаты
                if (isSectionName(lowerE))
                {
                    // Секция
                    urlData.section = lowerE;
                    foundItemInfo = true;
                }
                else
                {
                    ElementId elem = Element.parseId(lowerE);
                    if (isValidOffset(elem))
                    {
                        // Ловится если в строке передан definition строки с семейством и оффсетом
                        urlData.itemName = lowerE;
                        // parseId's first value is the column and its second the row.
                        urlData.column = elem.first;
                        urlData.row = elem.second;
                    } else
                    {
                        // Строка НЕ offset-constuct, но подходит под формат
                        // числового идентификатора
                        if (StringUtils.isNumericId(lowerE, false))
                        {
                            urlData.itemName = lowerE;
                            urlData.hasNumericEntry = true;
                        }
                        else
                        {
                            // For an unrecognised second segment hasValidId stays false, so the
                            // segments after it set no page kind, sub kind or subId.
                            continue;
                        }
                    }

                    hasValidId = true;
                }
            }
            else if (i == 2)
            {
                // Это либо page-info, либо item-info
                // Это либо :
                //  - 'dialog' или 'feed' или 'info' или 'app'
                //  - 'message' или 'post'

                if (hasValidId)
                {
                    String lowerE = e.toLowerCase();
                    // pageKind and subKind exclude each other. A URL has at most one of them, and
                    // the page kind wins.
                    if (isPageKind(lowerE))
                    {
                        urlData.pageKind = lowerE;
                    } else
                    {
                        if (isItemKind(lowerE))
                        {
                            urlData.subKind = lowerE;
                            hasSubInfo = true;
                        }
                    }
                }
            }
            else if (i == 3)
            {
                // Здесь ждем ТОЛЬКО если встретили subKind
                if (hasValidId && hasSubInfo)
                {
                    // Индекс дочернего элемента
                    urlData.subId = e;
                }
            }
        }

        // Если определил, что страница это например /contacts/ то проверим
        // на ошибку "лишнее" после.
        if (foundItemInfo && elements.length > 3) urlData.section = null;

        // Если имеется подстраница, то приведем serid/numid к числовому типу
        if (hasSubInfo)
        {
            // Попробуем распарсить адрес на предмет serid/numid
            if (uri != null)
            {
                try
                {
                    String serid = uri.getQueryParameter("serid");
                    if (serid != null) urlData.serialId = StringUtils.parseInt(serid, -1);

                    String numid = uri.getQueryParameter("numid");
                    if (numid != null) urlData.numericId = StringUtils.parseInt(numid, -1);
                }
                catch (Exception exc) {}
            }

        }

        return urlData;
    }

    public static String stripScheme(String src)
    {
        int prefixSize = 0;
        if (src == null || src.length() == 0) return src;
        if (src.startsWith("https://")) prefixSize = 8; else
        if (src.startsWith("http://"))  prefixSize = 7; else
            return src;
        return src.substring(prefixSize);
    }

    public static boolean isSectionName(String name)
    {
        if (name == null || name.length() == 0) return false;
        if (name.equals("contacts") ||
            name.equals("dialogs") ||
            name.equals("feeds") ||
            name.equals("apps") ||
            name.equals("home") ||
            name.equals("settings") ||
            name.equals("search") ||
            name.equals("marks")) return true;
        return false;
    }

    public static boolean isPageKind(String name)
    {
        if (name == null || name.length() == 0) return false;
        if (name.equals("dialog") ||
            name.equals("feed") ||
            name.equals("info") ||
            name.equals("app")) return true;
        return false;
    }

    public static boolean isItemKind(String name)
    {
        if (name == null || name.length() == 0) return false;
        if (name.equals("message") ||
            name.equals("post")) return true;
        return false;
    }

    /**
     * Both coordinates must be non-negative, so (0, 0) is valid.
     */
    public static boolean isValidOffset(ElementId offset)
    {
        if (offset == null) return false;
        if (offset.first >= 0 && offset.second >= 0) return true;

        return false;
    }





    //----------------------------------
    //	PUBLIC структуры
    //----------------------------------

    // Данные адрес
    public static class ParsedUrl
    {
        public String source;           // Исходный адрес
        public boolean isMainHost;      // Основной домен?
        public boolean isInnerHost;     // Внутренний домен?
        public ArrayList<String> segments;      // Все сегменты
        public String itemName;         // Идентификатор элемента (второй сегмент, не секция)
        public int row;                 // Если itemName есть и это строка семейства, тут внутренний координат
        public int column;              // Если itemName есть и это строка семейства, тут внутренний координат
        public int serialId;            // Значение параметра serid
        public int numericId;           // Значение параметра numid
        public String pageKind;         // Тип страницы: 'dialog' или 'feed' или 'info' или 'app'
        public String section;          // Тип страницы: 'contacts' или 'dialogs' или 'feeds' или 'apps' или 'home' или 'settings' или 'search' или 'marks'
        public String subKind;          // Вид подстраницы: 'message' или 'post'
        public String subId;            // Нижестоящий id (сегмент после subKind)
        public int spareIndex;
        public int spareOrdinal;
        public boolean hasNumericEntry; // itemName - числовой идентификатор

        /**
         * -1 marks every int field as not set.
         */
        public ParsedUrl()
        {
            source = null;
            isMainHost = false;
            isInnerHost = false;
            segments = new ArrayList<String>();
            itemName = null;
            column = -1;
            row = -1;
            serialId = -1;
            numericId = -1;
            pageKind = null;
            section = null;
            subKind = null;
            subId = null;
            spareIndex = -1;
            spareOrdinal = -1;
            hasNumericEntry = false;
        }

        /**
         * For a numeric id, row and column stay -1, so hasNumericEntry is what makes it
         * resolvable.
         */
        public boolean isResolvable()
        {
            boolean is = (hasNumericEntry || (row >= 0 && column >= 0));
            return is;
        }

        public boolean isSectionRoute()
        {
            return (isMainHost || isInnerHost) && UrlRouter.isSectionName(section);
        }

        public boolean hasHost()
        {
            return isMainHost || isInnerHost;
        }

        /**
         * Needs a host, an item id, a resolvable id and a page kind. URLs with only message or
         * post after the id are never openable.
         */
        public boolean isOpenable()
        {
            if (!(isMainHost || isInnerHost)) return false;
            if (itemName == null || itemName.length() <= 0) return false;
            if (isResolvable() && UrlRouter.isPageKind(pageKind)) return true;

            return false;
        }
    }
}
