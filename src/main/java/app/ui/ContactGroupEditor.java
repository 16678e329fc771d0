package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.contacts.CatalogManager;
import app.contacts.ContactsSync;
import app.contacts.Element;
import app.filemenu.FontSettings;
import app.io.StringUtils;
import app.job.PacketJob;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The dialog that renames a group of the user's contact list; the new name is sent with the contact list
 * (ContactsSync.renameContactsGroup), whose job reports to handler.
 */
public class ContactGroupEditor {

    private static Dialog dialog;

    /** Shows the rename dialog for group (a contact group, catalog -1). */
    public static void showRenameDialog(final BaseActivity activity, final Element group, final Handler handler) {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        if (activity == null || group == null) {
            return;
        }

        View layout = BaseActivity.getInflater(activity).inflate(R.layout.contact_group_editor_layout, null);
        dialog = DialogFactory.createDialog(activity, layout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int captionPadding = TextSizeHelper.dpToPx(15, activity);
        int sidePadding = TextSizeHelper.dpToPx(10, activity);

        LinearLayout topPart = (LinearLayout) layout.findViewById(R.id.contactGroupEditorTopPart);
        WebErrorUtils.setBackgroundSafe(topPart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
        LinearLayout captionLayout = (LinearLayout) layout.findViewById(R.id.contactGroupEditorCaptionLayout);
        WebErrorUtils.setBackgroundSafe(captionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        captionLayout.setPadding(0, 0, 0, captionPadding);
        LinearLayout middlePart = (LinearLayout) layout.findViewById(R.id.contactGroupEditorMiddlePart);
        WebErrorUtils.setBackgroundSafe(middlePart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middlePart.setPadding(sidePadding, 0, sidePadding, sidePadding);
        LinearLayout bottomPart = (LinearLayout) layout.findViewById(R.id.contactGroupEditorBottomPart);
        WebErrorUtils.setBackgroundSafe(bottomPart, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView caption = (TextView) layout.findViewById(R.id.contactGroupEditorCaptionText);
        TextSizeHelper.applyFontRecursive(caption, activity);
        TextSizeHelper.applyTextSize(caption, FontSettings.getTextSize());
        caption.setText(StringUtils.getString(activity, R.string.contact_group_editor_caption));

        final EditText nameEdit = (EditText) layout.findViewById(R.id.contactGroupEditorNameEdit);
        TextSizeHelper.applyFontRecursive(nameEdit, activity);
        TextSizeHelper.applyTextSize(nameEdit, FontSettings.getNameSize());
        nameEdit.setText(group.getName());
        nameEdit.setSelection(nameEdit.getText().length());

        final Dialog shown = dialog;
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.hideKeyboard(activity, nameEdit);
                BaseActivity.dismissDialog(shown);
            }
        };
        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.contactGroupEditorCaptionBtnClose);
        closeButton.setOnClickListener(closeListener);
        Button cancelButton = (Button) layout.findViewById(R.id.contactGroupEditorBtnCancel);
        cancelButton.setOnClickListener(closeListener);

        Button okButton = (Button) layout.findViewById(R.id.contactGroupEditorBtnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = StringUtils.trim(nameEdit.getText().toString());
                if (StringUtils.isEmpty(name)) {
                    Toast.makeText(activity, R.string.contact_group_editor_empty_name, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!name.equals(group.getName())) {
                    if (isNameTaken(group, name)) {
                        Toast.makeText(activity, R.string.contact_group_editor_name_taken, Toast.LENGTH_LONG).show();
                        return;
                    }
                    PacketJob job = ContactsSync.renameContactsGroup(group, name, handler, null);
                    if (job == null) {
                        Toast.makeText(activity, R.string.contact_group_editor_not_renamed, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                BaseActivity.hideKeyboard(activity, nameEdit);
                BaseActivity.dismissDialog(shown);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog == shown) {
                    dialog = null;
                }
            }
        });
        dialog.show();
        BaseActivity.showKeyboard(activity, nameEdit);
    }

    /** Whether another group of the contact list has this name. */
    private static boolean isNameTaken(Element group, String name) {
        ArrayList<Element> groups = new ArrayList<>();
        CatalogManager.getCatalog(-1).copyTo(groups);
        for (Element other : groups) {
            if (other != null && !other.equals(group) && !other.isDeleted() && !other.isExcluded()
                    && name.equalsIgnoreCase(other.getName())) {
                return true;
            }
        }
        return false;
    }
}
