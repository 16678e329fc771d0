package app.menu;

import app.io.StringUtils;

/**
 * Модель элемента WebDAV-каталога для отображения в списке.
 */
public class WebdavResource
{
    public String name;
    public String path;
    public boolean isFolder;
    public boolean isParent;
    public String mimeType;
    public int kind;
    public String dateText;
    public String sizeText;
    public long sizeBytes;
    public String kindLabel;

    public WebdavResource(String name,
                          String path,
                          boolean isFolder,
                          boolean isParent,
                          String mimeType,
                          int kind,
                          String dateText,
                          String sizeText)
    {
        this.name = name;
        this.path = path;
        this.isFolder = isFolder;
        this.isParent = isParent;
        this.mimeType = mimeType;
        this.kind = kind;
        this.dateText = dateText;
        this.sizeText = sizeText;
        this.sizeBytes = StringUtils.toLong(sizeText);
        this.kindLabel = StringUtils.formatNumber(kind);
    }
    /**
     * Возвращает признак того, что элемент является папкой или родительским каталогом.
     */
    public boolean isFolderOrParent()
    {
        return isFolder || isParent;
    }

    /**
     * Возвращает признак того, что элемент отображает родительский каталог.
     */
    public boolean isParent()
    {
        return isParent;
    }
}
