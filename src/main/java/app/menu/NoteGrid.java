package app.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.ElementRegistry;
import app.forum.OnlineStore;
import app.job.ProtocolUtils;
import app.ui.Log2;

/**
 * Сетка заметок
 */
public class NoteGrid
{
    /**
     * Секция
     */
    public static class Sector
    {
        /**
         * Индекс секции
         */
        public int index;
        /**
         * Строки
         */
        public Row[] rows;

        /**
         * Конструктор
         */
        public Sector()
        {
            rows = new Row[4];
            for (int i = 0; i < 4; i++)
                rows[i] = new Row();
        }

        public String describe()
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++)
                sb.append(String.format("\r\n%s", rows[i].describe()));
            return sb.toString();
        }
    }

    /**
     * Строка
     */
    public static class Row
    {
        /**
         * Ячейки в строке
         */
        public Object[] cells;

        public Row()
        {
            cells = new Object[4];
        }

        public String describe()
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++)
            {
                if (i != 0)
                    sb.append(" - ");

                String s = "*empty*";
                if (cells[i] != null)
                {
                    int id = -1;
                    String name = null;
                    if (cells[i] instanceof NoteEntry)
                    {
                        name = ((NoteEntry)cells[i]).name;
                        id = ((NoteEntry)cells[i]).id;
                    }
                    else
                    {
                        if (cells[i] instanceof Element.BoardNote)
                        {
                            name = ((Element.BoardNote)cells[i]).getName();
                            id = ((Element.BoardNote)cells[i]).getId();
                        }
                    }
                    s = String.format("id=%d,name=\"%s\"", id, name);
                }
                sb.append(s);
            }
            return sb.toString();
        }
    }

    /**
     * Выставляет подшивку в ячейки
     * @param list Список заметок
     */
    public static void placeAll(List<Element.BoardNote> list)
    {
        if (list == null || list.size() == 0) // Ничего нет - ничего и не делаем
            return;

        List<Sector> pad = new ArrayList<>();// Подшивка
        for (int i = 0; i < 4; i++)// Создаем начальные секции
        {
            Sector sector = new Sector();
            sector.index = i;
            pad.add(sector);
        }

        if (list.size() > 0)
        {
            Collections.sort(list, new Comparator<Element.BoardNote>() {
                @Override
                public int compare(Element.BoardNote left, Element.BoardNote right)
                {
                    if (left == null && right == null)
                        return 0;
                    else
                    {
                        if (right == null)
                            return -1;
                        else
                        {
                            if (left == null)
                                return 1;
                        }
                    }
                    return left.getId() - right.getId();
                }
            });
            for (int i = 0; i < list.size(); i++)
            {
                Element.BoardNote note = list.get(i);
                if (note != null && !note.isDeleted())
                    pad = placeNote(note, pad);
            }
        }
    }

    /**
     * Выставление заметок в подшивку
     * @param noteList Список заметок
     * @return Структурированный список секций
     */
    public static ArrayList<Sector> layoutNotes(List<NoteEntry> noteList)
    {
        ArrayList<Sector> pad = new ArrayList<>();// Пустой список
        for (int i = 0; i < 4; i++)// Создаем начальные секции
        {
            Sector sector = new Sector();
            sector.index = i;
            pad.add(sector);
        }
        if (noteList != null && noteList.size() > 0)
        {
            for (NoteEntry item : noteList)
            {
                if (!item.note.isDeleted())// Если заметка не удалена
                    pad = placeEntry(item, pad, item.sector, item.row, item.column);
            }
        }
        for (int i = 0; i < pad.size(); i++)
        {
            Log2.debug("NDP", ">sector " + String.valueOf(i));
            Log2.debug("NDP", pad.get(i).describe());
            Log2.debug("NDP", "<sector " + String.valueOf(i));
        }
        return pad;
    }

    /** Количество смещений */
    public static int moveCount;

    /**
     * Размещаем заметку в позиции
     * @param note Заметка
     * @param pad Подшивка
     * @return Новая подшивка
     */
    private static List<Sector> placeNote(Element.BoardNote note, List<Sector> pad)
    {
        if (note != null && !note.isDeleted())
        {
            int sectorIndex = note.sector;// Номер секции в подшивке
            int rowIndex = note.row;// Номер строки
            int colIndex = note.column;// Номер ячейки

            // Предварительная проверка
            if (!isValidPosition(sectorIndex, rowIndex, colIndex))// Если такого секции/строки/ячейки не существует
            {
                sectorIndex = 0;
                rowIndex = 0;
                colIndex = 0;
            }

            // Добавляем секции
            while (pad.size() - 1 < sectorIndex)
                pad.add(new Sector());

            Sector sector = pad.get(sectorIndex);
            if (isOccupied(sector, rowIndex, colIndex))// Если уже есть заметка
            {
                Element.BoardNote currentNote = (Element.BoardNote)sector.rows[rowIndex].cells[colIndex];

                // Сбрасываем заметку, что бы начать размещение с начала
                pad.get(sectorIndex).rows[rowIndex].cells[colIndex] = null;

                // И говорим перезалить текущую заметку
                pad = placeNote(currentNote, pad);
            }

            // И добавляем нашу заметку на указанное место
            pad.get(sectorIndex).rows[rowIndex].cells[colIndex] = note;
            if (note.setSector(sectorIndex))
                moveCount++;
            if (note.setRow(rowIndex))
                moveCount++;
            if (note.setColumn(colIndex))
                moveCount++;
        }
        return pad;
    }

    /**
     * Обрабатываем все заметки
     */
    public static void relayout()
    {
        OnlineStore.getItem(ProtocolUtils.combineBytes(3, 69));
        ElementRegistry list = CatalogManager.getCatalog(-11);
        moveCount = 0;
        if (list != null)
        {
            ArrayList<Element> groupList = new ArrayList<>();// Создаем пустой список
            list.copyTo(groupList);
            int groupCount = groupList.size();
            for (int i = 0; i < groupCount; i++)// Цикл по подшивкам
            {
                Element curGroup = groupList.get(i);
                if (curGroup instanceof Element.BoardGroup)
                {
                    ArrayList<Element.BoardNote> cloned = new ArrayList<>();
                    for (Element refItem : curGroup.getLinks().getElements())
                    {
                        if (refItem instanceof Element.BoardNote)
                        {
                            Element.BoardNote note = (Element.BoardNote)refItem;
                            if (!note.isDeleted())// Если заметка не удалена
                                cloned.add(note);
                        }
                    }
                    NoteGrid.placeAll(cloned);
                }
            }
        }
        if (moveCount > 0)
            moveCount = 0;
    }

    /**
     * Размещение записи
     * @param entry Запись
     * @param pad Сетка
     * @return Сетка
     */
    private static ArrayList<Sector> placeEntry(NoteEntry entry, ArrayList<Sector> pad, int currentSector, int currentRow, int currentCell)
    {
        if (entry != null)
        {
            // Предварительная проверка
            if (!isValidPosition(currentSector, currentRow, currentCell))// Если такого секции/строки/ячейки не существует
            {
                currentSector = 0;
                currentRow = 0;
                currentCell = 0;
            }

            // Добавляем секции
            while (pad.size() - 1 < currentSector)
                pad.add(new Sector());

            Sector sector = pad.get(currentSector);
            if (isOccupied(sector, currentRow, currentCell))// Если уже есть заметка
            {
                NoteEntry currentNote = (NoteEntry)sector.rows[currentRow].cells[currentCell];

                // Сместить текущую вправо/вниз/вперед
                int nextCell = currentCell + 1;
                int nextRow = currentRow;
                if (nextCell > 3)// Если вышли за предел строки
                {
                    nextCell = 0;
                    nextRow = currentRow + 1;
                }

                int nextSector = currentSector;
                if (nextRow > 3)
                {
                    nextRow = 0;
                    nextSector = currentSector + 1;
                }

                // Сбрасываем заметку, что бы начать размещение с начала
                pad.get(currentSector).rows[currentRow].cells[currentCell] = null;

                // И говорим перезалить текущую заметку
                pad = placeEntry(currentNote, pad, nextSector, nextRow, nextCell);
            }

            // И добавляем нашу заметку на указанное место
            pad.get(currentSector).rows[currentRow].cells[currentCell] = entry;
            entry.sector = currentSector;
            entry.row = currentRow;
            entry.column = currentCell;
            if (entry.note != null)
            {
                entry.note.setSector(entry.sector);// Присваиваем заметке секцию
                entry.note.setRow(entry.row);// Присваиваем заметке строку
                entry.note.setColumn(entry.column);// Присваиваем заметке колонку
            }
        }
        return pad;
    }

    /**
     * Занята ли ячейка
     * @param sector Секция
     * @param row Строка
     * @param cell Ячейка
     * @return true если в ячейке уже есть запись
     */
    private static boolean isOccupied(Sector sector, int row, int cell)
    {
        if (sector != null && row >= 0 && row < 4)
        {
            Row rowItem = sector.rows[row];
            if (rowItem != null && cell >= 0 && cell < 4)
            {
                Object cellItem = rowItem.cells[cell];
                return cellItem != null;
            }
        }
        return false;
    }

    /**
     * Проверка на допустимую позицию
     * @param sector Секция
     * @param row Строка
     * @param cell Ячейка
     * @return true если позиция допустима
     */
    private static boolean isValidPosition(int sector, int row, int cell)
    {
        return (sector >= 0 && row >= 0 && row < 4 && cell >= 0 && cell < 4);
    }
}
