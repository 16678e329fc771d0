package app.menu;

import app.io.StringUtils;

/**
 * One archived version of a note (a NOTE_ARCHIVE row): when it was archived, its name and its text.
 */
public class NoteArchiveItem {

    /** NT_DATEARCH is kept in seconds from 2010-01-01 00:00 UTC (SqlUtils.NoteArchive.archiveNotes). */
    private static final long ARCHIVE_DATE_BASE = 1262304000L;

    public final int archiveDate;
    public final String name;
    public final String text;

    public NoteArchiveItem(int archiveDate, String name, String text) {
        this.archiveDate = archiveDate;
        this.name = name;
        this.text = text;
    }

    /** The date and time the version was archived. */
    public String getDate() {
        return StringUtils.formatDate(ARCHIVE_DATE_BASE + archiveDate);
    }
}
