package app.menu;

import android.database.Cursor;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.io.StringUtils;

/**
 * Заметка
 */
public class NoteEntry
{
    /** Идентификатор */
    public int id;

    /** Позиция: ячейка, строка и секция */
    public int column;
    public int row;
    public int sector;

    /** Цвет заметки */
    public int color;

    /** Название заметки */
    public String name;

    /** Тип контента */
    public int contentType;

    /** Сама заметка */
    public Element.BoardNote note = null;

    /**
     * Форматирует описание типа
     * @param contentType Тип контента
     * @return Образцово-показательное описание
     */
    public static String formatName(int contentType)
    {
        switch (contentType)
        {
            case 0:
                return "RTF";
            case 1:
                return "Обычный текст";
            case 2:
                return "Ссылка";
            default:
                return "Неизвестный формат " + contentType;
        }
    }

    /**
     * Есть ли ссылка в "этом"
     * @param type Тип заметки
     * @param color Цвет
     * @return true если есть ссылка
     */
    public static boolean isLinkType(int type, int color)
    {
        return (type == 2 && color == -1);
    }

    /**
     * Является ли тип текстовым
     * @param type Тип контента
     * @param color Цвет
     * @return true если является
     */
    public static boolean isTextType(int type, int color)
    {
        return (type == 1 | type == 0 | (type == 2 && color == -1));
    }

    /**
     * Загружает сами данные
     * @param noteId ИД заметки
     * @return Строка полученных данных
     */
    public static String loadContent(int noteId)
    {
        Cursor cursor = null;
        String rawContent = "";
        try
        {
            // Загружаем из БД данные
            cursor = Database.query(SqlUtils.Notes.selectById(noteId));
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        // Данные
                        rawContent = cursor.getString(8);
                    } while (cursor.moveToNext());
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return rawContent;
    }

    /**
     * Конструктор
     */
    public NoteEntry(int noteId, int noteColor, String noteName, int noteType)
    {
        id = noteId;
        color = noteColor;
        name = noteName;
        contentType = noteType;
        note = (Element.BoardNote)CatalogManager.getElement(noteId, -10);
    }

    /**
     * Расширение файла
     * @return Расширение или пусто ""
     */
    public String getExtension()
    {
        // Проверка на пустоту
        if (name == null || name.length() <= 0)
            return "";

        // Ищем точку, которая разделяет название на две части, в первой часи написано само название, а во второй тип (расширение)
        int posDot = name.lastIndexOf(".");

        // Условие проверяет две вещи: что точка найдена и что она не последний символ
        if (posDot < 0 || posDot >= name.length() - 1)
            return "";

        return name.substring(posDot + 1);
    }

    /**
     * Формирует тэг изображения для заметки
     * @return Строка
     */
    public String getImageTag()
    {
        StringBuilder sb = new StringBuilder();

        // Изображение
        sb.append("$note_image;@drawable");

        // Цвет заметки
        sb.append(";");
        sb.append(String.format("notecolor=%s", String.valueOf(color)));

        // Расширение файла
        if (color == -2)
        {
            sb.append(";");
            sb.append(String.format("extension=%s", getExtension()));
        }

        // Если заметка напоминальная
        if (note != null && note.getIntValue(7) == 0)
        {
            // Добавляем флаг, что "да напоминальная"
            sb.append(";");
            sb.append("alarm");
        }
        return sb.toString();
    }

    /**
     * Описание записи
     * @return Строка
     */
    public String getDescription()
    {
        if (note != null)
            String.format("element=%d:%d", note.getCatalogId(), note.getId());

        return String.format("noteId=%d,noteColor=%d;noteName=%s;contentType=%d",
            id,
            color,
            StringUtils.orDefault(name, "(null)"),
            contentType);
    }
}
