/*
 * Handles the user's answer when a pasted name already exists in the target folder: choice 0
 * replaces it, choice 1 pastes under a numbered free name. Any other choice value does nothing.
 */
package app.filemenu;

import java.util.ArrayList;

import app.ui.DialogHelper;

// существует файл или папка с таким именем
class NameConflictCallback implements DialogHelper.ChoiceCallback {

    final PasteClickListener pasteListener;
    final ArrayList<String> existingNames;

    NameConflictCallback(PasteClickListener pasteListener, ArrayList<String> existingNames) {
        this.pasteListener = pasteListener;
        this.existingNames = existingNames;
    }

    @Override
    public void onChoice(int which) {
        switch (which) {
            case 0: // Выполнить замену
                // Replace passes a null new name, the same call PasteClickListener makes when
                // there is no conflict.
                pasteListener.fileMenu.pasteItem(pasteListener.request.sourcePath, pasteListener.fileMenu.targetFolder, null, pasteListener.request.isCopy);
                break;
            case 1: // Переименовать
                String currentName = pasteListener.request.name;
                String ext = "";
                if (!pasteListener.request.isFolder) {
                    int pos = currentName.lastIndexOf(".");
                    // A file's extension is split off only when a dot exists and is not the last
                    // character, so 'notes.' and every folder name keep the whole name before the
                    // suffix.
                    if (pos >= 0 && pos < currentName.length() - 1) {
                        ext = currentName.substring(pos);
                        currentName = currentName.substring(0, pos);
                    }
                }
                // Tries suffixes 1, 2, 3 and so on until a name is absent from existingNames;
                // 'report.txt' with 'report (1).txt' taken becomes 'report (2).txt'.
                for (int i = 1; ; i++) {
                    String newName = String.format("%s (%d)%s", currentName, i, ext);
                    boolean exists = existingNames.contains(newName);
                    if (!exists) {
                        pasteListener.fileMenu.pasteItem(pasteListener.request.sourcePath, pasteListener.fileMenu.targetFolder, newName, pasteListener.request.isCopy);
                        break;
                    }
                }
                break;
        }
    }
}
