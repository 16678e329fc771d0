/*
 * Shows a modal dialog where the user either picks an existing contact group from a spinner or
 * types a new group name, then reports the outcome through GroupSelectionListener. reloadGroups
 * fills the static groups list, and the adapter's name list is built from it in the same order, so
 * spinner positions and list indices match one to one, with position 0 held by a null hint entry.
 * The lookup helpers and the OK handler all index into that shared list, so
 * showAddToContactsDialog reloads it before any of them run. Only one dialog is kept, in a static
 * field, and opening a new one dismisses the previous one.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.ElementRegistry;
import app.filemenu.FontSettings;
import app.io.StringUtils;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class AddToContactsDialog {

    /**
     * action is 1 on cancel, on any other dismissal, and when a move targets the contact's current
     * group; otherwise it is 0. After OK with the list option checked, the group is set and the
     * name is null; with the text option checked, it is the reverse.
     */
    public interface GroupSelectionListener {
        void onGroupChosen(int action, Element.ContactGroup contactGroup, String groupName);
    }

    /**
     * The one open dialog, shared so that a new call and the button handlers can dismiss it; it is
     * set to null once dismissed.
     */
    private static Dialog dialog;
    private static boolean spinnerClicked;
    /**
     * Reset to false for each dialog. The item-selected listener only sets it on its first call
     * and acts on later calls.
     */
    private static boolean skipFirstSelection;
    /**
     * Groups shown in the spinner, with null at index 0 for the hint row. It is rebuilt by
     * reloadGroups and read by both lookups and by the OK handler.
     */
    private static final ArrayList<Element.ContactGroup> groups = new ArrayList<>();
    private static float textSize;

    /**
     * Rebuilds groups from the registry for catalog -1. It keeps only elements that are not
     * deleted, hidden or excluded, casts each one kept to ContactGroup, gives the element with
     * catalog id 1 a fixed display name, sorts the list and puts the null hint in front.
     */
    public static void reloadGroups() {
        // Cleared first so that repeated calls do not pile up duplicate groups.
        groups.clear();
        ElementRegistry registry = CatalogManager.getCatalog(-1);
        ArrayList<Element> elements = new ArrayList<>();
        registry.copyTo(elements);
        Iterator<Element> iterator = elements.iterator();
        while (iterator != null && iterator.hasNext()) {
            Element element = iterator.next();
            if (element != null && !element.isDeleted() && !element.isHidden() && !element.isExcluded()) {
                if (element.getCatalogId() == 1) {
                    element.setName("Прочие контакты");
                }
                groups.add((Element.ContactGroup) element);
            }
        }
        // Sorting runs before the hint is inserted, so null never reaches the comparator.
        Collections.sort(groups, Element.comparator());
        // Index 0 is reserved for the "choose a group" hint
        groups.add(0, null);
    }

    /**
     * Walks the groups in order and returns the first position whose linked element equals the
     * given element or, failing that for the same group, whose name equals its name. A null
     * element or an empty list gives 0, the hint, and no match gives -1. Example: with groups
     * [null, Family, Work] and an element named Work with no linked match, the result is 2.
     */
    public static int findContactIndex(Element element) {
        if (element == null) {
            return 0;
        }
        if (groups.size() == 0) {
            return 0;
        }
        int i = 0;
        int index = -1;
        while (i < groups.size()) {
            Element item = groups.get(i);
            // Null entries such as the hint are skipped, so a real match is never at position 0.
            if (item != null && (item instanceof Element.ContactGroup)) {
                Element.ContactGroup group = (Element.ContactGroup) item;
                Element linked = group.linked;
                if (linked != null && linked.equals(element)) {
                    index = i;
                    break;
                } else if (group.getName().equals(element.getName())) {
                    index = i;
                    break;
                }
            }
            i++;
        }
        return index;
    }

    /**
     * Returns the first position whose group name equals name exactly, using equals. A null name
     * or an empty list gives 0, and no match gives -1.
     */
    public static int findGroupIndexByName(String name) {
        if (name == null) {
            return 0;
        }
        if (groups.size() == 0) {
            return 0;
        }
        int i = 0;
        int index = -1;
        while (true) {
            if (i < groups.size()) {
                Element item = groups.get(i);
                if (item != null && (item instanceof Element.ContactGroup)) {
                    Element.ContactGroup group = (Element.ContactGroup) item;
                    if (group.getName().equals(name)) {
                        index = i;
                        break;
                    }
                }
                i++;
            } else {
                break;
            }
        }
        return index;
    }

    /**
     * Measures the first layout and gives its measured height to the edit field and both radio
     * buttons, so the list row and the text row line up. Nothing happens if any argument is null.
     */
    public static void matchHeights(LinearLayout topPart, EditText editText, RadioButton rb1, RadioButton radioButton) {
        if (topPart != null && editText != null && rb1 != null && radioButton != null) {
            topPart.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            int h = topPart.getMeasuredHeight();
            radioButton.setHeight(h);
            rb1.setHeight(h);
            editText.setHeight(h);
        }
    }

    /**
     * Sets cursor, focus, touch focus and clickability together, so the field is either fully
     * editable or inert. Touching it later re-enables it through the touch listener.
     */
    public static void setEditable(EditText editText, boolean editable) {
        if (editText == null) {
            return;
        }
        editText.setCursorVisible(editable);
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
        editText.setClickable(editable);
    }

    /**
     * Builds and shows the dialog. action 0 means add and any other value means move, which
     * changes the caption and the duplicate-name rule. userId is checked against the chosen
     * group's members, while contactElement and currentGroup decide which row or name is offered
     * first.
     */
    public static void showAddToContactsDialog(BaseActivity baseActivity, int userId, Element contactElement, final Element currentGroup, final GroupSelectionListener listener, int action) {
        // Any dialog from an earlier call is closed and both flags are reset before a new one is
        // built.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        spinnerClicked = false;
        skipFirstSelection = false;
        LayoutInflater inflater = BaseActivity.getInflater(baseActivity);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.add_to_contacts_dialog_layout, null);
        dialog = DialogFactory.createDialog(baseActivity, rootView);
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The caption uses the current font size, while the spinner, error text and edit field use
        // a smaller size derived from it.
        final float currentTextSize = FontSettings.getTextSize();
        textSize = currentTextSize;
        final int smallTextSize = TextSizeHelper.getSmallTextSizeOr((int) currentTextSize);

        LinearLayout topPart = (LinearLayout) rootView.findViewById(R.id.addToContactsDialogTopPart);
        NinePatchDrawable topDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(baseActivity, R.mipmap.login_top);
        WebErrorUtils.setBackgroundSafe(topPart, topDrawable);

        int minPadding = TextSizeHelper.dpToPx(15.0f, baseActivity);
        LinearLayout captionLayout = (LinearLayout) rootView.findViewById(R.id.addToContactsDialogCaptionLayout);
        NinePatchDrawable captionDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(baseActivity, R.mipmap.login_top_content);
        WebErrorUtils.setBackgroundSafe(captionLayout, captionDrawable);
        captionLayout.setPadding(0, 0, 0, minPadding);

        final int midPaddingPx = TextSizeHelper.dpToPx(10.0f, baseActivity);
        LinearLayout middlePart = (LinearLayout) rootView.findViewById(R.id.addToContactsDialogMiddlePart);
        NinePatchDrawable midDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(baseActivity, R.mipmap.login_bottom_content);
        WebErrorUtils.setBackgroundSafe(middlePart, midDrawable);
        middlePart.setPadding(midPaddingPx, 0, midPaddingPx, 0);

        LinearLayout bottomPart = (LinearLayout) rootView.findViewById(R.id.addToContactsDialogBottomPart);
        NinePatchDrawable bottomDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(baseActivity, R.mipmap.login_bottom);
        WebErrorUtils.setBackgroundSafe(bottomPart, bottomDrawable);

        TextView captionText = (TextView) rootView.findViewById(R.id.addToContactsDialogCaptionText);
        TextSizeHelper.applyFontRecursive(captionText, baseActivity);
        TextSizeHelper.applyTextSize(captionText, currentTextSize);
        if (action == 0) {
            captionText.setText("Добавить в группу контактов");
        } else {
            captionText.setText("Переместить в группу контактов");
        }

        // Reloaded here so the spinner and the OK handler see the current catalog. groupNames gets
        // an empty string for the null hint so that positions stay aligned.
        reloadGroups();
        final ArrayList<String> groupNames = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            Element.ContactGroup group = groups.get(i);
            groupNames.add(group != null ? group.getName() : "");
        }

        boolean emptyList = false;
        if (groups.size() == 0) {
            emptyList = true;
            groupNames.add("Выберите группу");
        }

        final int smallPadding = TextSizeHelper.dpToPx(5.0f, baseActivity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity, 17367048, groupNames) {
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView tv;
                // In the open drop-down the hint row is a fresh, hidden, zero-height view, so it
                // cannot be picked from the list.
                if (position == 0) {
                    tv = new TextView(getContext());
                    tv.setVisibility(8);
                    tv.setHeight(0);
                    tv.setVisibility(8);
                    return tv;
                }
                // Null is passed instead of convertView, so a recycled view, which may be the
                // hidden hint view, is never reused for a real row.
                tv = (TextView) super.getDropDownView(position, null, parent);
                tv.setBackgroundColor(-1);
                TextSizeHelper.applyFontRecursive(tv, baseActivity);
                tv.setPadding(smallPadding, smallPadding, tv.getPaddingRight(), smallPadding);
                TextSizeHelper.applyTextSize(tv, (float) smallTextSize);
                return tv;
            }

            public View getView(int position, View view, ViewGroup parent) {
                View v = super.getView(position, view, parent);
                if (v == null) {
                    return view;
                }
                TextView tv = (TextView) v;
                tv.setBackgroundColor(-1);
                TextSizeHelper.applyFontRecursive(tv, baseActivity);
                tv.setPadding(smallPadding, smallPadding, tv.getPaddingRight(), smallPadding);
                TextSizeHelper.applyTextSize(tv, (float) smallTextSize);
                // The closed spinner shows the hint text in translucent black at position 0 and
                // group names in solid black otherwise. The text has to be replaced because row 0
                // holds an empty string.
                boolean isHint = position == 0;
                String color = isHint ? "#60000000" : "#000000";
                if (isHint) {
                    tv.setText("Выберите группу");
                }
                tv.setTextColor(Color.parseColor(color));
                return tv;
            }
        };

        final RadioButton rbFromList = (RadioButton) rootView.findViewById(R.id.addToContactsDialogRbFromList);
        final RadioButton rbOther = (RadioButton) rootView.findViewById(R.id.addToContactsDialogRbOther);
        final LinearLayout errorLayout = (LinearLayout) rootView.findViewById(R.id.addToContactsDialogErrorLayout);
        final TextView errorCaption = (TextView) rootView.findViewById(R.id.addToContactsDialogErrorCaption);
        TextSizeHelper.applyFontRecursive(errorCaption, baseActivity);
        TextSizeHelper.applyTextSize(errorCaption, (float) smallTextSize);
        errorLayout.setVisibility(View.GONE);

        final EditText groupNameEdit = (EditText) rootView.findViewById(R.id.addToContactsDialogGroupNameEdit);
        TextSizeHelper.applyFontRecursive(groupNameEdit, baseActivity);
        TextSizeHelper.applyTextSize(groupNameEdit, (float) smallTextSize);
        // Touching the name field switches the choice to the text option, clears any error and
        // makes the field editable. Returning false lets normal touch handling, such as placing
        // the cursor, go on.
        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (rbOther != null && !rbOther.isChecked()) {
                    showError(false, errorLayout, errorCaption, "");
                    rbOther.setChecked(true);
                }
                setEditable(groupNameEdit, true);
                return false;
            }
        });
        // Repeats the same switch for click events.
        groupNameEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rbOther != null && !rbOther.isChecked()) {
                    showError(false, errorLayout, errorCaption, "");
                    rbOther.setChecked(true);
                }
                setEditable(groupNameEdit, true);
            }
        });
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int after, int count) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any edit to the name hides a shown error.
            public void afterTextChanged(Editable s) {
                showError(false, errorLayout, errorCaption, "");
            }
        });

        final LinearLayout spinnerLayout = (LinearLayout) rootView.findViewById(R.id.addToContactsDialogSpinnerLayout);
        final Spinner groupSpinner = (Spinner) rootView.findViewById(R.id.addToContactsDialogGroupSpinner);
        groupSpinner.setAdapter(adapter);

        // Both the drop-down image and the whole spinner row open the spinner as if it had been
        // tapped.
        final View.OnClickListener spinnerClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (groupSpinner != null) {
                    groupSpinner.performClick();
                    spinnerClicked = true;
                }
            }
        };
        ImageView dropDownImage = (ImageView) rootView.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
        if (dropDownImage != null) {
            dropDownImage.setOnClickListener(spinnerClickListener);
        }
        if (spinnerLayout != null) {
            spinnerLayout.setOnClickListener(spinnerClickListener);
        }

        ImageButton btnOk = (ImageButton) rootView.findViewById(R.id.addToContactsDialogBtnOk);
        // Validates the checked option, reports it to the listener and closes the dialog. On any
        // error it shows a message and leaves the dialog open.
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int result = 1;
                Element.ContactGroup selectedGroup;
                String groupName;
                if (rbFromList != null && rbFromList.isChecked()) {
                    int selectedItemPosition = groupSpinner.getSelectedItemPosition();
                    // Position 0 is the hint, so it counts as no choice and leads to the
                    // select-a-group error.
                    if (selectedItemPosition > 0) {
                        selectedGroup = groups.get(selectedItemPosition);
                    } else {
                        selectedGroup = null;
                    }
                    if (selectedGroup == null) {
                        showError(true, errorLayout, errorCaption, "Необходимо выбрать группу");
                        return;
                    }
                    groupName = null;
                } else if (rbOther != null && rbOther.isChecked()) {
                    if (groupNameEdit != null) {
                        groupName = groupNameEdit.getText().toString();
                    } else {
                        groupName = null;
                    }
                    // When StringUtils.isEmpty reports the typed name as empty, the enter-a-name
                    // error is shown instead.
                    if (StringUtils.isEmpty(groupName)) {
                        showError(true, errorLayout, errorCaption, "Необходимо ввести название группы");
                        return;
                    }
                    selectedGroup = null;
                } else {
                    groupName = null;
                    selectedGroup = null;
                }
                // When adding, a typed name equal to a listed group name is refused, while moving
                // allows it. The hint's empty string cannot match, because the name must be
                // non-empty here.
                if (action == 0 && groupName != null && groupName.length() > 0 && groupNames.contains(groupName)) {
                    showError(true, errorLayout, errorCaption, "Это название уже занято");
                    return;
                }
                // Choosing a group that already holds userId is refused.
                if (selectedGroup != null && selectedGroup.hasUser(userId)) {
                    showError(true, errorLayout, errorCaption, "Пользователь уже в группе");
                    return;
                }
                // When moving, choosing the group the contact is already in counts as no change
                if (action != 1 || currentGroup == null
                        || !currentGroup.equals(selectedGroup) && !currentGroup.getName().equals(groupName)) {
                    // Example: with action 1 and a current group named Work, typing Work matches
                    // the name, so result stays 1; typing Home sets result to 0.
                    result = 0;
                }
                if (listener != null) {
                    listener.onGroupChosen(result, selectedGroup, groupName);
                }
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(baseActivity, groupNameEdit);
                }
                // The dismiss listener is removed first; otherwise dismissing would call the
                // listener a second time with 1.
                if (dialog != null) {
                    dialog.setOnDismissListener(null);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        if (groups.size() == 0) {
            rbFromList.setEnabled(false);
            groupSpinner.setEnabled(false);
        }

        // Cancel and the caption close button both report 1 with no group, then close the dialog
        // after removing the dismiss listener so the report is not repeated.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupChosen(1, null, null);
                }
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(baseActivity, groupNameEdit);
                }
                if (dialog != null) {
                    dialog.setOnDismissListener(null);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        ((ImageButton) rootView.findViewById(R.id.addToContactsDialogBtnCancel)).setOnClickListener(cancelListener);
        ((ImageButton) rootView.findViewById(R.id.addToContactsDialogCaptionBtnClose)).setOnClickListener(cancelListener);
        String initialName = null;
        int contactIndex = -1;
        boolean currentGroupFound;
        // When adding, the current group's own position is used if it is listed.
        if (action == 0 && currentGroup != null) {
            contactIndex = findContactIndex(currentGroup);
            if (contactIndex >= 0) {
                currentGroupFound = true;
            } else {
                currentGroupFound = false;
            }
        } else {
            currentGroupFound = false;
        }
        // Otherwise, if userId is non-negative and a contact element is given, its name becomes
        // the initial text and its position is looked up.
        if (!(currentGroupFound || userId < 0 || contactElement == null)) {
            initialName = contactElement.getName();
            contactIndex = findContactIndex(contactElement);
        }
        // With neither a position nor a name, the default group is looked up by name and its name
        // is used as the initial text.
        if (contactIndex < 0 && initialName == null) {
            contactIndex = findGroupIndexByName("Мои контакты");
            initialName = "Мои контакты";
        }
        if (emptyList) {
            groupSpinner.setSelection(0);
        } else {
            groupSpinner.setSelection(contactIndex);
            groupSpinner.setSelection(1);
        }
        final String finalInitialName = initialName;
        // From the second callback on, selecting any row clears the error, checks the list option,
        // hides the keyboard and locks the name field.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first selection event comes from the initial setup and is ignored
                if (AddToContactsDialog.skipFirstSelection) {
                    showError(false, errorLayout, errorCaption, "");
                    if (position >= 0) {
                        if (rbFromList != null && !rbFromList.isChecked()) {
                            showError(false, errorLayout, errorCaption, "");
                            rbFromList.setChecked(true);
                        }
                        if (groupNameEdit != null) {
                            BaseActivity.hideKeyboard(baseActivity, groupNameEdit);
                            setEditable(groupNameEdit, false);
                        }
                    }
                    return;
                }
                skipFirstSelection = true;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the selection only hides the error.
                showError(false, errorLayout, errorCaption, "");
            }
        });

        RadioButton finalRb;
        // A real group position checks the list option and focuses the spinner. Both steps are
        // posted, so they run after the current setup finishes.
        if (contactIndex > 0) {
            final Spinner finalGroupSpinner = groupSpinner;
            rbFromList.post(new Runnable() {
                public void run() {
                    if (rbFromList != null) {
                        rbFromList.setChecked(true);
                    }
                    if (finalGroupSpinner != null) {
                        finalGroupSpinner.requestFocus();
                    }
                }
            });
            finalRb = rbOther;
        } else {
            // Otherwise the text option is prepared: the field gets the initial name, or the
            // default group name when the initial name is missing or already a listed group, and
            // the cursor is placed at the end.
            if (finalInitialName == null || groupNames.contains(finalInitialName)) {
                groupNameEdit.setText("Мои контакты");
            } else {
                groupNameEdit.setText(finalInitialName);
            }
            groupNameEdit.setSelection(groupNameEdit.getText().length());
            finalRb = rbOther;
            rbOther.post(new Runnable() {
                public void run() {
                    rbOther.setChecked(true);
                }
            });
        }
        // Reports 1 with no group on any dismissal not made by OK or cancel, since those two clear
        // this listener before dismissing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onGroupChosen(1, null, null);
                }
                if (groupNameEdit != null) {
                    BaseActivity.hideKeyboard(baseActivity, groupNameEdit);
                }
            }
        });
        // finalRb is rbOther in both branches, so rbOther gets the row height here along with
        // rbFromList and the edit field.
        matchHeights(spinnerLayout, groupNameEdit, rbFromList, finalRb);
        if (!emptyList) {
            // A failed lookup of -1 becomes 0, which shows the hint; a contactIndex of 2 selects
            // the third row.
            groupSpinner.setSelection(Math.max(contactIndex, 0));
        }
        dialog.show();
    }

    /**
     * Sets the caption text and shows or hides the error row. A null text or view leaves
     * everything unchanged, and callers hide the row with an empty text, which also clears the old
     * message.
     */
    public static void showError(boolean show, LinearLayout errorLayout, TextView errorCaption, String text) {
        if (errorLayout != null && errorCaption != null && text != null) {
            errorCaption.setText(text);
            errorLayout.setVisibility(show ? 0 : 8);
        }
    }
}
