/*
 * Shows a dialog that asks what to do with contacts being moved: delete them, move them to an
 * existing contact group picked from a spinner, or move them to a new group whose name is typed
 * in. Groups are loaded from the catalog into the shared static list groups, sorted by name and
 * headed by a null entry, and spinner positions index straight into that list. show2 builds the
 * views and preselects a group from contactToMove, then defGroup, then a fixed main-group name. It
 * reports the outcome once through GroupChosenListener: 0 for delete, 1 for move, -1 for cancel,
 * dismiss or a choice equal to contactToMove.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.Element.ContactGroup;
import app.contacts.ElementRegistry;
import app.filemenu.FontSettings;
import app.io.StringUtils;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * Класс для диалога переноса выбранных контактов
 */
public class MoveContactsDialog {

    /**
     * The single dialog currently open; every closing path sets it back to null, and show2
     * dismisses any leftover one before building a new one.
     */
    private static Dialog dialog;
    /**
     * Groups offered in the spinner, in spinner order; when any exist, index 0 holds null, so
     * spinner position i maps directly to groups.get(i).
     */
    private static ArrayList<ContactGroup> groups = new ArrayList<>();

    // Флаг: был ли клик по спиннеру
    private static boolean spinnerTouched = false;
    // Флаг: завершена ли инициализация спиннера (пропускаем первый вызов onItemSelected)
    private static boolean spinnerInitialized = false;

    /**
     * result is -1 on cancel, on dismiss, or when the choice equals contactToMove, 0 for delete
     * and 1 for move; group is set for a pick from the list, name for a typed name, and the other
     * stays null.
     */
    public interface GroupChosenListener {
        void onGroupChosen(int result, ContactGroup group, String name);
    }

    /**
     * Assigned from FontSettings.getTextSize() on each show2 call and applied to the caption text.
     */
    private static float density;

    /**
     * Собирает группы контактов из каталога в массив groups, сортирует их
     * и вставляет пустой элемент в начало, если группы есть
     */
    public static void loadGroups() {
        // Cleared first so repeated calls rebuild the list instead of appending to it.
        groups.clear();
        ElementRegistry catalog = CatalogManager.getCatalog(-1);
        ArrayList<Element> groupsInCatalog = new ArrayList<>();
        int count = 0;
        catalog.copyTo(groupsInCatalog);
        Iterator<Element> it = groupsInCatalog.iterator();
        if (it != null) {
            while (it.hasNext()) {
                Element group = it.next();
                if (group != null) {
                    // Hidden and excluded elements are skipped; every other element is cast to
                    // ContactGroup, so a non-group element here would throw ClassCastException.
                    if (!group.isHidden() && !group.isExcluded()) {
                        // The element with id 1 is renamed through setName on the element object
                        // itself before it is added.
                        if (group.getId() == 1) {
                            group.setName("Прочие контакты");
                        }
                        groups.add((ContactGroup)group);
                        count++;
                    }
                }
            }
        }
        // Sorting happens before the null head is inserted, so the comparator never receives null.
        Collections.sort(groups, Element.getByNameComparator());
        // count equals groups.size() at this point; an empty catalog leaves groups empty with no
        // null head, which show2 detects as the placeholder case.
        if (count > 0) {
            groups.add(0, null);
        }
    }

    /**
     * Получает индекс группы, к которой принадлежит контакт
     */
    public static int indexOfContact(Element contact){
        // Returns 0 for a null contact or an empty list, -1 when nothing matches, otherwise the
        // first index whose linkedContact equals the contact or whose name equals the contact's
        // name; for groups [null, "A", "B"] and a contact named "B" the result is 2.
        int result=-1;
        if(contact==null) return 0;
        if(groups.size()==0) return 0;

        for(int i=0;i<groups.size();i++){
            Element c= groups.get(i);
            // The null head at index 0 is skipped, so a match is always at least 1.
            if(c != null && c instanceof ContactGroup){
                ContactGroup g= (ContactGroup)c;
                if((g.linkedContact!=null && g.linkedContact.equals(contact)) || (g.getName().equals(contact.getName()))){
                    result=i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same return rules as indexOfContact, but matching on the group name alone, exactly and
     * case-sensitively.
     */
    public static int indexOfGroup(String groupName){
        int result=-1;
        if(groupName==null) return 0;
        if(groups.size()==0) return 0;

        for(int i=0;i<groups.size();i++){
            Element c= groups.get(i);
            if(c != null && c instanceof ContactGroup){
                ContactGroup g= (ContactGroup)c;
                if(g.getName().equals(groupName)){
                    result=i;
                    break;
                }
            }
        }
        return result;
    }

    public static void matchRowHeights(
            LinearLayout spinnerLayout,
            EditText nameEdit,
            RadioButton rbFromList,
            RadioButton rbOther
    ) {
        if (spinnerLayout == null || nameEdit == null || rbFromList == null || rbOther == null) return;
        // Measuring with UNSPECIFIED specs gives the spinner row its natural height independent of
        // any parent, so this works before the dialog is shown; that height is then forced on both
        // radio buttons and the name field so the rows line up.
        spinnerLayout.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED)
        );
        int height = spinnerLayout.getMeasuredHeight();
        rbOther.setHeight(height);
        rbFromList.setHeight(height);
        nameEdit.setHeight(height);
    }

    /**
     * Активирует/деактивирует EditText ввода имени группы (курсор + фокус).
     */
    public static void setEditTextActive(EditText edit, boolean enabled) {
        if (edit == null) return;
        // All four flags are toggled together; when disabled the field shows no caret and cannot
        // take focus, and the touch listener on nameEdit is what turns it back on.
        edit.setCursorVisible(enabled);
        edit.setFocusable(enabled);
        edit.setFocusableInTouchMode(enabled);
        edit.setClickable(enabled);
    }

    /**
     *
     * @param activity Активность
     * @param ownerId Идентификатор пользователя
     * @param defGroup Запасная группа для предвыбора
     * @param contactToMove Группа, проверяемая первой при предвыборе
     * @param listener Обработчик события: выбрана/введена группа
     */
    public static void show2(
            final BaseActivity activity,
            final int ownerId,
            final Element defGroup,
            Element contactToMove,
            final GroupChosenListener listener
    ) {
        // Only one dialog exists at a time, so an earlier one still open is closed first.
        BaseActivity.dismissDialog(dialog);
        dialog = null;

        // These flags are static and outlive earlier dialogs; resetting spinnerInitialized makes
        // the new item listener skip its first callback again.
        spinnerTouched = false;
        spinnerInitialized = false;

        LayoutInflater inflater = BaseActivity.getInflater(activity);
        RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.move_from_contacts_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, dialogLayout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves the nine-patch backgrounds set below as the
        // visible shape of the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        density = FontSettings.getTextSize();
        int smallSize = TextSizeHelper.getSmallTextSizeOr((int)density);

        // 15 dp and 10 dp are converted to pixels for the caption's bottom padding and the middle
        // part's side padding.
        int padding900 = TextSizeHelper.dpToPx(15, activity);
        int tinyPadding = TextSizeHelper.dpToPx(10, activity);

        LinearLayout topPart = (LinearLayout)dialogLayout.findViewById(R.id.moveFromContactsDialogTopPart);
        // Each of the four parts gets its own nine-patch background; the casts require these
        // resources to be NinePatchDrawable.
        WebErrorUtils.setBackgroundSafe(topPart, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        LinearLayout captionLayout = (LinearLayout) dialogLayout.findViewById(R.id.moveFromContactsDialogCaptionLayout);
        WebErrorUtils.setBackgroundSafe(captionLayout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        captionLayout.setPadding(0, 0, 0, padding900);

        LinearLayout middlePart = (LinearLayout)dialogLayout.findViewById(R.id.moveFromContactsDialogMiddlePart);
        WebErrorUtils.setBackgroundSafe(middlePart, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middlePart.setPadding(tinyPadding, 0, tinyPadding, 0);

        LinearLayout bottomPart = (LinearLayout)dialogLayout.findViewById(R.id.moveFromContactsDialogBottomPart);
        WebErrorUtils.setBackgroundSafe(bottomPart, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        final TextView tvCaption = (TextView)dialogLayout.findViewById(R.id.moveFromContactsDialogCaptionText);
        TextSizeHelper.applyFontRecursive(tvCaption, activity);
        TextSizeHelper.applyTextSize(tvCaption, density);

        // Groups are reloaded on every show so the spinner reflects the catalog as it is now.
        loadGroups();
        ArrayList<String> groupNames = new ArrayList<>();
        boolean hasPlaceholder = false;

        // groupNames mirrors groups index for index; the null head becomes an empty string so
        // positions stay aligned.
        for(int i=0;i<groups.size();i++){
            ContactGroup group= groups.get(i);
            String groupName = "";
            if(group != null) {
                groupName = group.getName();
            }
            groupNames.add(groupName);
        }

        // Если групп нет, в списке остаётся только placeholder
        if (groups.size() == 0) {
            // With no groups the list holds only this entry at position 0, which both adapter
            // overrides treat as the placeholder; hasPlaceholder later suppresses any
            // preselection.
            groupNames.add("Выберите группу");
            hasPlaceholder = true;
        }

        final int padding5dp = TextSizeHelper.dpToPx(5, activity);
        final int textSize = smallSize;

        // Кастомный адаптер с белым фоном и с placeholder-логикой
        final ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(
                activity, android.R.layout.simple_spinner_item, groupNames
        ) {
            // Переопределяем getDropDownView для кастомного стиля
            @Override
            public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
                // Position 0 is the null head or the placeholder; returning a hidden, zero-height
                // view keeps it out of the open list so it cannot be picked.
                boolean isPlaceholderItem = (position == 0);
                if (isPlaceholderItem) {
                    TextView placeholder = new TextView(getContext());
                    placeholder.setVisibility(View.GONE);
                    placeholder.setHeight(0);
                    placeholder.setVisibility(View.GONE);
                    return placeholder;
                }
                // convertView is not passed on, so a recycled hidden placeholder view is never
                // reused for a real row.
                View v = super.getDropDownView(position, null, parent);
                TextView tv = (TextView) v;
                tv.setBackgroundColor(Color.WHITE);
                TextSizeHelper.applyFontRecursive(tv, activity);
                tv.setPadding(padding5dp, padding5dp, tv.getPaddingRight(), padding5dp);
                TextSizeHelper.applyTextSize(tv, textSize);
                return v;
            }

            // Переопределяем getView для серого текста placeholder на свёрнутом спиннере
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                // The collapsed spinner shows only the selected item; when that is position 0, its
                // empty or placeholder text is replaced by the prompt in the lighter colour.
                View v = super.getView(position, convertView, parent);
                if (v == null) return convertView;
                TextView tv = (TextView) v;
                // Белый фон свёрнутого спиннера
                tv.setBackgroundColor(Color.WHITE);
                TextSizeHelper.applyFontRecursive(tv, activity);
                tv.setPadding(padding5dp, padding5dp, tv.getPaddingRight(), padding5dp);
                TextSizeHelper.applyTextSize(tv, textSize);
                boolean isPlaceholderItem = (position == 0);
                String colorStr = isPlaceholderItem ? "#60000000" : "#000000";
                if (isPlaceholderItem) {
                    tv.setText("Выберите группу"); // Всегда серый placeholder при свёрнутом виде
                }
                tv.setTextColor(Color.parseColor(colorStr));
                return v;
            }
        };

        // ===== Блок выбора группы =====
        final LinearLayout chooseGroupLayout = (LinearLayout) dialogLayout.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
        // Прячем блок выбора группы
        chooseGroupLayout.setVisibility(View.GONE);

        // Радио-кнопки
        final RadioButton rbFromList = (RadioButton)dialogLayout.findViewById(R.id.moveFromContactsDialogRbFromList);
        final RadioButton rbcreateNew = (RadioButton)dialogLayout.findViewById(R.id.moveFromContactsDialogRbOther);
        rbcreateNew.setText(StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));

        RadioButton rbDelete = (RadioButton)dialogLayout.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
        // Delete is the default action, which matches the group block being hidden above.
        rbDelete.setChecked(true);
        RadioButton rbToOtherGroup = (RadioButton)dialogLayout.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);

        final RadioButton rbdeleteReallyFinal = rbDelete;

        // Обработчик радио-кнопок
        android.view.View.OnClickListener radioClickListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Both action buttons share this listener, and each click recomputes visibility
                // from the delete button alone: the group block is visible only when delete is not
                // checked.
                boolean deleteSelected = rbdeleteReallyFinal != null && rbdeleteReallyFinal.isChecked();
                chooseGroupLayout.setVisibility(deleteSelected ? View.GONE : View.VISIBLE);
            }
        };
        rbdeleteReallyFinal.setOnClickListener(radioClickListener);
        rbToOtherGroup.setOnClickListener(radioClickListener);

        // ===== Поле ввода нового имени группы =====
        final EditText nameEdit = (EditText)dialogLayout.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
        TextSizeHelper.applyFontRecursive(nameEdit, activity);
        TextSizeHelper.applyTextSize(nameEdit, smallSize);

        // Touching the name field selects the new-group option and re-enables the field even after
        // a spinner pick disabled it; returning false lets the EditText handle the touch as usual.
        nameEdit.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                if (rbcreateNew != null && !rbcreateNew.isChecked()) {
                    rbcreateNew.setChecked(true);
                }
                setEditTextActive(nameEdit, true);
                return false;
            }
        });

        nameEdit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                setEditTextActive(nameEdit, true);
            }
        });

        // Обработчик для закрытия
        final android.view.View.OnClickListener closeListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Cancel and the caption close button both report -1 through this path.
                if(listener != null) {
                    listener.onGroupChosen(-1, null, null);
                }
                if(nameEdit != null) {
                    BaseActivity.hideKeyboard(activity, nameEdit);
                }
                // The dismiss listener is removed before dismissing, so onDismiss does not report
                // -1 a second time.
                if (dialog != null) dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        // Кнопка отмены
        ImageButton cancelButton = (ImageButton)dialogLayout.findViewById(R.id.moveFromContactsDialogBtnCancel);
        cancelButton.setOnClickListener(closeListener);

        // Кнопка закрытия в заголовке
        ImageButton closeButton = (ImageButton)dialogLayout.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);
        closeButton.setOnClickListener(closeListener);

        // ===== Спиннер выбора группы =====
        LinearLayout spinnerLayout = (LinearLayout) dialogLayout.findViewById(R.id.moveFromContactsDialogSpinnerLayout);
        final Spinner groupSpinner = (Spinner)dialogLayout.findViewById(R.id.moveFromContactsDialogGroupSpinner);
        groupSpinner.setAdapter(groupAdapter);

        // Обработчик открытия спиннера: открывает список и отмечает клик
        android.view.View.OnClickListener spinnerOpenListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The surrounding layout and the arrow image both open the drop-down through
                // performClick, and the click is recorded in spinnerTouched.
                if (groupSpinner != null) {
                    groupSpinner.performClick();
                    spinnerTouched = true;
                }
            }
        };

        final android.widget.ImageView dropdownImg = (android.widget.ImageView) dialogLayout.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
        if (dropdownImg != null) {
            dropdownImg.setOnClickListener(spinnerOpenListener);
        }
        if (spinnerLayout != null) {
            spinnerLayout.setOnClickListener(spinnerOpenListener);
        }

        // ===== Логика preselect =====
        int preChoosedIndex = -1;
        // Preselection tries the group matching contactToMove first; the value is -1 when it is
        // not found.
        if (contactToMove != null) {
            preChoosedIndex = indexOfContact(contactToMove);
        }

        String groupNameLabel = null;
        if (preChoosedIndex < 0) {
            // defGroup is used only for a non-negative ownerId; its name is kept in groupNameLabel
            // even when no group matches, and later fills the name field.
            if (ownerId >= 0 && defGroup != null) {
                groupNameLabel = defGroup.getName();
                preChoosedIndex = indexOfContact(defGroup);
            }
        }

        // Main fallback - группа "Мои контакты"
        if (preChoosedIndex < 0 && groupNameLabel == null) {
            // Fallback used only when nothing matched and defGroup was not used; the label is set
            // even when the name is absent from the list.
            String MAIN_CONTACT_GROUP_NAME = "Мои контакты";
            preChoosedIndex = indexOfGroup(MAIN_CONTACT_GROUP_NAME);
            groupNameLabel = MAIN_CONTACT_GROUP_NAME;
        }

        int initialSpinnerPos = 0;
        // With only the placeholder there is nothing to preselect, so position 0 stays.
        if (hasPlaceholder) {
            initialSpinnerPos = 0;
        } else {
            // When groups exist the selection ends at position 1 for now; preChoosedIndex is
            // applied again at the end, after the listener and row heights are set up.
            groupSpinner.setSelection(preChoosedIndex);
            initialSpinnerPos = 1;
        }
        groupSpinner.setSelection(initialSpinnerPos);

        final EditText groupNameEditFinal = nameEdit;
        final RadioButton rbFromListFinal = rbFromList;
        final Spinner groupSpinnerFinal = groupSpinner;
        final ArrayList<String> groupNamesFinal = groupNames;
        final RadioButton rbToOtherGroupFinal = rbToOtherGroup;

        // The first onItemSelected after attaching comes from the programmatic selection rather
        // than the user, so it is skipped to keep it from switching the radio buttons.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                // Пропускаем первый вызов onItemSelected при инициализации.
                if (!spinnerInitialized) {
                    spinnerInitialized = true;
                    return;
                }

                // При выборе элемента переключаемся на вариант «из списка»
                // и прячем клавиатуру поля ввода имени
                boolean validSelection = position >= 0;
                // A real pick selects the from-list option, hides the keyboard and disables the
                // name field so it does not keep focus.
                if (validSelection) {
                    if (rbFromListFinal != null && !rbFromListFinal.isChecked()) {
                        rbFromListFinal.setChecked(true);
                    }
                    if (groupNameEditFinal != null) {
                        BaseActivity.hideKeyboard(activity, groupNameEditFinal);
                        setEditTextActive(groupNameEditFinal, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Устанавливаем активную кнопку
        if (preChoosedIndex > 0) {
            // A match at index 1 or more checks the from-list option; post defers this to the UI
            // queue, after the current setup finishes.
            rbFromListFinal.post(new Runnable() {
                @Override
                public void run() {
                    if (rbFromListFinal != null) rbFromListFinal.setChecked(true);
                    if (groupSpinnerFinal != null) groupSpinnerFinal.requestFocus();
                }
            });
        } else {
            // Otherwise the name field is prefilled and new-group is checked: for example,
            // defGroup named "Work" with no such group in the list gives "Work", while a label
            // that already names a group falls back to the fixed main-group name.
            String nameText = (groupNameLabel != null && !groupNamesFinal.contains(groupNameLabel))
                    ? groupNameLabel
                    : "Мои контакты";
            groupNameEditFinal.setText(nameText);
            // The caret is placed at the end of the prefilled text.
            groupNameEditFinal.setSelection(groupNameEditFinal.getText().length());
            rbcreateNew.post(new Runnable() {
                @Override
                public void run() {
                    rbcreateNew.setChecked(true);
                }
            });
        }

        // ===== Кнопка OK =====
        final RadioButton rbdeleteReallyFinal2 = rbdeleteReallyFinal;
        final EditText groupNameEdit = groupNameEditFinal;
        final RadioButton rbToOtherGroupFinal2 = rbToOtherGroupFinal;
        final RadioButton rb4 = rbFromListFinal;
        final RadioButton rb5 = rbcreateNew;
        final Spinner groupSpinnerFinal2 = groupSpinnerFinal;
        final android.view.View.OnClickListener okListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Delete reports 0 with no group and no name.
                if (rbdeleteReallyFinal2.isChecked()) {
                    if (listener != null) {
                        listener.onGroupChosen(0, null, null);
                    }
                } else if (rbToOtherGroupFinal2.isChecked()) {
                    ContactGroup groupToMove = null;
                    String newGroupName = null;

                    if (rb4 != null && rb4.isChecked()) {
                        // The spinner position indexes groups directly; 0 is the null head, and a
                        // non-positive position leaves groupToMove null, so a toast is shown and
                        // the dialog stays open.
                        int spinnerPos = groupSpinnerFinal2.getSelectedItemPosition();
                        // Позиция 0 — placeholder, ничего не выбрано
                        int idx = spinnerPos;
                        if (idx > 0) {
                            groupToMove = groups.get(idx);
                        }
                        if (groupToMove == null) {
                            Toast.makeText(activity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (rb5 != null && rb5.isChecked()) {
                        if (groupNameEdit != null) {
                            // An empty name keeps the dialog open with a toast, before any further
                            // checks.
                            newGroupName = groupNameEdit.getText().toString();
                        }
                        if (StringUtils.isEmpty(newGroupName)) {
                            Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // A typed name is rejected when it exactly matches any existing spinner entry.
                    if (newGroupName != null && groupNamesFinal.contains(newGroupName)) {
                        Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A listed group that already contains ownerId is rejected, and the dialog
                    // stays open.
                    if (groupToMove != null && groupToMove.hasUser(ownerId)) {
                        Toast.makeText(activity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Код результата: 1 — перенос,
                    // -1 — выбранная группа совпадает с contactToMove
                    int resultCode = 1;
                    // Choosing the same group as contactToMove, by equals or by name, turns the
                    // result into -1 instead of 1; for example, a contact named "A" with "A"
                    // picked from the list gives -1.
                    if (contactToMove != null) {
                        if (contactToMove.equals(groupToMove) || contactToMove.getName().equals(newGroupName)) {
                            resultCode = -1;
                        }
                    }

                    if (listener != null) {
                        listener.onGroupChosen(resultCode, groupToMove, newGroupName);
                    }
                }

                // Every path that reaches here closes the dialog, including delete; the dismiss
                // listener is removed first so no extra -1 follows the real result.
                if (nameEdit != null) {
                    BaseActivity.hideKeyboard(activity, nameEdit);
                }
                if (dialog != null) dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        ImageButton okButton = (ImageButton)dialogLayout.findViewById(R.id.moveFromContactsDialogBtnOk);
        okButton.setOnClickListener(okListener);

        // Covers closing without the buttons, such as the back key, and reports -1; the static
        // field is assigned through the class name because the parameter hides it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onGroupChosen(-1, null, null);
                }
                if (groupNameEditFinal != null) {
                    BaseActivity.hideKeyboard(activity, groupNameEditFinal);
                }
                MoveContactsDialog.dialog = null;
            }
        });

        // Row heights are matched before show, using the measured height of the spinner row.
        matchRowHeights(spinnerLayout, nameEdit, rbFromList, rbcreateNew);

        if (!hasPlaceholder) {
            // Final selection of the preselected group; for groups [null, "A", "B"] and
            // contactToMove named "B" this is 2, and the callback it triggers is the skipped first
            // one.
            groupSpinnerFinal.setSelection(preChoosedIndex);
        }

        dialog.show();
    }
}
