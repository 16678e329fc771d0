package app.filemenu;

import android.app.Dialog;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.forum.NoteManager;
import app.callbacks.PointProvider;
import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.ElementRegistry;
import app.io.StringUtils;
import app.listeners.ElementClickListener;
import app.menu.NoteEntry;
import app.menu.NoteGrid;
import app.ui.Log2;
import app.ui.PopupMenuHelper;
import app.ui.TextSizeHelper;
import ru.talvovan.app_288000025839.BaseActivity;

/**
 * The notes screen (NotesActivity): the user's note desks (catalog -11) as tabs; the notes of the chosen desk laid
 * out by NoteGrid in sectors of 4x4 cells, one sector a page of a vertical pager with dots, or as a plain list.
 * A tap opens a note (NoteOpenListener), a long tap its menu (its card by OneNoteOpenListener, its deletion by
 * DeleteClickListener), a long tap on a desk its page.
 */
public class NotesController {

    public interface NoteOpenListener {
        void onOpenNote(NoteEntry note);
    }

    public interface OneNoteOpenListener {
        void onOpenNoteById(int noteId);
    }

    private static final String TAG = "NotesController";
    private static final int GRID_SIZE = 4;
    private static final String TAB_DESKS = "desks";
    private static final String TAB_LIST = "list";

    private final BaseActivity activity;
    private final PointProvider sizeProvider;
    private final NoteOpenListener noteOpenListener;
    private final OneNoteOpenListener oneNoteOpenListener;
    private final ElementClickListener elementClickListener;

    private TabHost tabHost;
    private LinearLayout deskTabsLayout;
    private HorizontalScrollView deskTabsScroll;
    private ListView notesList;
    private ViewPager2 sectorsPager;
    private LinearLayout dotsLayout;

    private final List<Element> desks = new ArrayList<>();
    private final List<NoteEntry> notes = new ArrayList<>();
    private final List<NoteGrid.Sector> sectors = new ArrayList<>();
    private int deskIndex = 0;

    private final SectorAdapter sectorAdapter = new SectorAdapter();
    private ArrayAdapter<String> listAdapter;

    public NotesController(BaseActivity activity, PointProvider sizeProvider, NoteOpenListener noteOpenListener,
                           OneNoteOpenListener oneNoteOpenListener, ElementClickListener elementClickListener) {
        this.activity = activity;
        this.sizeProvider = sizeProvider;
        this.noteOpenListener = noteOpenListener;
        this.oneNoteOpenListener = oneNoteOpenListener;
        this.elementClickListener = elementClickListener;
    }

    /** Takes the screen's views (any may be null) and shows the notes. */
    public void bindViews(TabHost host, LinearLayout tabsLayout, HorizontalScrollView tabsScroll, ListView listView,
                          HorizontalScrollView linesTabScroll, ViewPager2 pager, LinearLayout desktopLayout,
                          LinearLayout indicatorLayout) {
        tabHost = host;
        deskTabsLayout = tabsLayout;
        deskTabsScroll = tabsScroll;
        notesList = listView;
        sectorsPager = pager;
        dotsLayout = indicatorLayout;

        if (tabHost != null && desktopLayout != null && notesList != null) {
            tabHost.setup();
            tabHost.addTab(tabHost.newTabSpec(TAB_DESKS).setIndicator("Рабочие столы").setContent(desktopLayout.getId()));
            tabHost.addTab(tabHost.newTabSpec(TAB_LIST).setIndicator("Списком").setContent(notesList.getId()));
            if (linesTabScroll != null) linesTabScroll.setHorizontalScrollBarEnabled(false);
        }
        if (sectorsPager != null) {
            sectorsPager.setAdapter(sectorAdapter);
            sectorsPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    updateDots(position);
                }
            });
        }
        if (notesList != null) {
            listAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
            notesList.setAdapter(listAdapter);
            notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0 && position < notes.size()) openNote(notes.get(position));
                }
            });
            notesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < 0 || position >= notes.size()) return false;
                    showNoteMenu(notes.get(position), view);
                    return true;
                }
            });
        }
        reload();
    }

    /** Reloads the desks and notes on note and catalog changes; the message is left to the others too. */
    /** The confirmation dialog shown for a note's deletion, dismissed once it is answered. */
    public Dialog pendingDialog;

    /** Deletes the note (NoteManager sends the removal) and shows the notes without it. */
    public void deleteNote(NoteEntry entry) {
        if (entry == null) return;
        NoteManager.removeNote(entry.id);
        reload();
    }

    public boolean handleMessage(Message m) {
        if (m == null) return false;
        switch (m.what) {
            case 3: // CATALOG_CHANGED
                if (m.arg1 == -10 || m.arg1 == -11) reload();
                break;
            case 68: // RM_NOTE_REMINDERS_CHANGED
            case 95: // RM_NOTES_RELOAD_COMPLETE
                reload();
                break;
            default:
                break;
        }
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // the cells take their size from the screen: lay the pages out again
        sectorAdapter.notifyDataSetChanged();
    }

    public void onResume() {
        reload();
    }

    //-------------------------------------
    //	Data
    //-------------------------------------

    /** Reads the desks and the chosen desk's notes and shows them. */
    public void reload() {
        desks.clear();
        ElementRegistry deskRegistry = CatalogManager.getCatalog(-11);
        if (deskRegistry != null) {
            ArrayList<Element> all = new ArrayList<>();
            deskRegistry.copyTo(all);
            for (Element e : all) {
                if (e instanceof Element.BoardGroup && !e.isDeleted()) desks.add(e);
            }
        }
        Collections.sort(desks, new Comparator<Element>() {
            @Override
            public int compare(Element a, Element b) {
                return a.getId() - b.getId();
            }
        });
        if (deskIndex >= desks.size()) deskIndex = 0;

        notes.clear();
        for (Element.BoardNote note : deskNotes()) notes.add(toEntry(note));
        Collections.sort(notes, new Comparator<NoteEntry>() {
            @Override
            public int compare(NoteEntry a, NoteEntry b) {
                return a.id - b.id;
            }
        });

        sectors.clear();
        List<NoteGrid.Sector> laid = NoteGrid.layoutNotes(notes);
        int last = 0;
        for (int i = 0; i < laid.size(); i++) {
            if (!isEmpty(laid.get(i))) last = i;
        }
        for (int i = 0; i <= last && i < laid.size(); i++) sectors.add(laid.get(i));

        showDeskTabs();
        sectorAdapter.notifyDataSetChanged();
        updateDots(sectorsPager != null ? sectorsPager.getCurrentItem() : 0);
        if (listAdapter != null) {
            listAdapter.clear();
            for (NoteEntry entry : notes) listAdapter.add(titleOf(entry));
            listAdapter.notifyDataSetChanged();
        }
    }

    // the notes of the chosen desk; without desks all notes
    private List<Element.BoardNote> deskNotes() {
        ArrayList<Element> candidates = new ArrayList<>();
        if (desks.size() > 0) {
            Element desk = desks.get(deskIndex);
            candidates.addAll(desk.getLinks().getElements());
            // the default desk also holds the notes that lie on no desk (a note made here)
            ElementRegistry noteRegistry = desk.getId() == 0 ? CatalogManager.getCatalog(-10) : null;
            if (noteRegistry != null) {
                ArrayList<Element> all = new ArrayList<>();
                noteRegistry.copyTo(all);
                for (Element e : all) {
                    if (e.getInLinks().size() == 0) candidates.add(e);
                }
            }
        } else {
            ElementRegistry noteRegistry = CatalogManager.getCatalog(-10);
            if (noteRegistry != null) noteRegistry.copyTo(candidates);
        }
        ArrayList<Element.BoardNote> result = new ArrayList<>();
        for (Element e : candidates) {
            if (e instanceof Element.BoardNote && !e.isDeleted()) result.add((Element.BoardNote) e);
        }
        return result;
    }

    private static NoteEntry toEntry(Element.BoardNote note) {
        String name = StringUtils.isEmpty(note.title) ? note.getName() : note.title;
        NoteEntry entry = new NoteEntry(note.getId(), StringUtils.parseInt(note.color, 0), name, note.contentType);
        entry.sector = note.sector;
        entry.row = note.row;
        entry.column = note.column;
        return entry;
    }

    private static boolean isEmpty(NoteGrid.Sector sector) {
        for (NoteGrid.Row row : sector.rows) {
            for (Object cell : row.cells) {
                if (cell != null) return false;
            }
        }
        return true;
    }

    private static String titleOf(NoteEntry entry) {
        return StringUtils.isEmpty(entry.name) ? "Без названия" : entry.name;
    }

    //-------------------------------------
    //	Actions
    //-------------------------------------

    private void openNote(NoteEntry entry) {
        if (noteOpenListener != null && entry != null) noteOpenListener.onOpenNote(entry);
    }

    private void openNoteCard(NoteEntry entry) {
        if (oneNoteOpenListener != null && entry != null) oneNoteOpenListener.onOpenNoteById(entry.id);
    }

    // the note's menu: open its card, delete it (DeleteClickListener asks first)
    private void showNoteMenu(final NoteEntry entry, View anchor) {
        ArrayList<PopupMenuHelper.MenuItem2> items = new ArrayList<>();
        items.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty", "Открыть", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenuHelper.dismissAllMenus();
                openNoteCard(entry);
            }
        }));
        final DeleteClickListener delete = new DeleteClickListener(this, activity, entry);
        items.add(new PopupMenuHelper.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete", "Удалить",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenuHelper.dismissAllMenus();
                        delete.onClick(v);
                    }
                }));
        Point size = activity.getScreenSize();
        PopupMenuHelper.showMenu(items, activity, anchor, size.x, size.y, activity.getTopInset(),
                activity.getBottomInset(), false);
    }

    private void selectDesk(int index) {
        if (index == deskIndex) return;
        deskIndex = index;
        if (sectorsPager != null) sectorsPager.setCurrentItem(0, false);
        reload();
    }

    //-------------------------------------
    //	Views
    //-------------------------------------

    private void showDeskTabs() {
        if (deskTabsLayout == null) return;
        deskTabsLayout.removeAllViews();
        if (deskTabsScroll != null) deskTabsScroll.setVisibility(desks.size() > 1 ? View.VISIBLE : View.GONE);
        int pad = TextSizeHelper.dpToPx(10f, activity);
        for (int i = 0; i < desks.size(); i++) {
            final int index = i;
            final Element desk = desks.get(i);
            TextView tab = new TextView(activity);
            tab.setText(StringUtils.isEmpty(desk.getName()) ? String.format("Стол %d", i + 1) : desk.getName());
            tab.setPadding(pad, pad / 2, pad, pad / 2);
            tab.setSingleLine(true);
            tab.setTextColor(i == deskIndex ? Color.WHITE : Color.parseColor("#6C7496"));
            tab.setBackgroundColor(i == deskIndex ? Color.parseColor("#6C7496") : Color.TRANSPARENT);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDesk(index);
                }
            });
            tab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (elementClickListener == null) return false;
                    elementClickListener.onElementClick(desk, 0);
                    return true;
                }
            });
            deskTabsLayout.addView(tab);
        }
    }

    private void updateDots(int current) {
        if (dotsLayout == null) return;
        dotsLayout.removeAllViews();
        int count = sectors.size();
        dotsLayout.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        int size = TextSizeHelper.dpToPx(8f, activity);
        int margin = TextSizeHelper.dpToPx(3f, activity);
        for (int i = 0; i < count; i++) {
            View dot = new View(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            dot.setLayoutParams(lp);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == current ? Color.parseColor("#6C7496") : Color.parseColor("#C9CCD8"));
            dot.setBackground(shape);
            dotsLayout.addView(dot);
        }
    }

    // the colour of a note's cell by its colour index (-1: a link, -2: a file)
    private static int cellColor(int color) {
        switch (color) {
            case -1: return Color.parseColor("#E0E0E0");
            case -2: return Color.parseColor("#CFD8DC");
            case 1: return Color.parseColor("#C5E1A5");
            case 2: return Color.parseColor("#90CAF9");
            case 3: return Color.parseColor("#F48FB1");
            case 4: return Color.parseColor("#FFCC80");
            case 5: return Color.parseColor("#CE93D8");
            default: return Color.parseColor("#FFF59D");
        }
    }

    // one sector: 4 rows of 4 cells, each as large as a quarter of the pager
    private View buildSectorView(NoteGrid.Sector sector) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int margin = TextSizeHelper.dpToPx(3f, activity);
        Point screen = sizeProvider != null ? sizeProvider.getPoint() : null;
        // the text size follows the width of a cell (a quarter of the screen)
        float density = activity.getResources().getDisplayMetrics().density;
        float cellDp = screen != null && screen.x > 0 ? screen.x / density / GRID_SIZE : 80f;
        float textSize = Math.max(10f, Math.min(16f, cellDp / 6f));
        for (int r = 0; r < GRID_SIZE; r++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            for (int c = 0; c < GRID_SIZE; c++) {
                Object cell = sector.rows[r].cells[c];
                TextView cellView = new TextView(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                lp.setMargins(margin, margin, margin, margin);
                cellView.setLayoutParams(lp);
                if (cell instanceof NoteEntry) {
                    final NoteEntry entry = (NoteEntry) cell;
                    cellView.setText(titleOf(entry));
                    cellView.setTextSize(textSize);
                    cellView.setTextColor(Color.BLACK);
                    cellView.setGravity(Gravity.CENTER);
                    cellView.setEllipsize(TextUtils.TruncateAt.END);
                    cellView.setMaxLines(4);
                    GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius(margin * 2);
                    shape.setColor(cellColor(entry.color));
                    cellView.setBackground(shape);
                    cellView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openNote(entry);
                        }
                    });
                    cellView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showNoteMenu(entry, v);
                            return true;
                        }
                    });
                }
                row.addView(cellView);
            }
            page.addView(row);
        }
        return page;
    }

    private final class SectorAdapter extends RecyclerView.Adapter<SectorHolder> {

        @NonNull
        @Override
        public SectorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout frame = new LinearLayout(activity);
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new SectorHolder(frame);
        }

        @Override
        public void onBindViewHolder(@NonNull SectorHolder holder, int position) {
            LinearLayout frame = (LinearLayout) holder.itemView;
            frame.removeAllViews();
            try {
                View page = buildSectorView(sectors.get(position));
                page.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                frame.addView(page);
            } catch (Exception e) {
                Log2.error(TAG, "sector " + position, e);
            }
        }

        @Override
        public int getItemCount() {
            return sectors.size();
        }
    }

    private static final class SectorHolder extends RecyclerView.ViewHolder {
        SectorHolder(View itemView) {
            super(itemView);
        }
    }
}
