/*
 * Runs the paste of a pending copy or move into the file menu's target folder. Folder pastes are
 * first checked with isPasteAllowed; after that, a listed entry of the same kind matching the
 * request name opens a choice dialog, otherwise pasteItem runs at once with no new name.
 */
package app.filemenu;

import android.view.View;
import android.widget.Toast;

import app.menu.WebdavResource;
import app.ui.DialogHelper;

import java.util.ArrayList;

class PasteClickListener implements View.OnClickListener {

    final FileMenu fileMenu;
    final FileMenu.CopyMoveRequest request;

    PasteClickListener(FileMenu fileMenu, FileMenu.CopyMoveRequest request) {
        this.fileMenu = fileMenu;
        this.request = request;
    }

    @Override
    public void onClick(View view) {

        boolean isAllowed = true;
        // Only folders are checked; a refused folder paste shows a short toast and stops before
        // any name check.
        if (request.isFolder) {
            if (fileMenu.isPasteAllowed(request.sourcePath, fileMenu.targetFolder)) {
            } else {
                Toast.makeText(fileMenu.activity, "Действие невозможно - текущая папка вложенная", Toast.LENGTH_SHORT).show();
                isAllowed = false;
            }
        }

        if (!isAllowed) {
            return;
        }


        // Проверка на переименование
        ArrayList<String> currentFolderNames = new ArrayList<>();
        // Collects the paths of listed entries whose folder flag matches the request, skipping
        // nulls, so a file and a folder with the same name never count as a conflict.
        for (int i = 0; i < fileMenu.items.size(); i++) {
            WebdavResource item = fileMenu.items.get(i);
            if (item == null || !(item.isFolder == request.isFolder)) {
                continue;
            }
            currentFolderNames.add(item.path);
        }
        // The request name is compared with these paths, and the same list goes to
        // NameConflictCallback to find a free numbered name.
        boolean existsItem = currentFolderNames.contains(request.name);
        if (existsItem) {

            DialogHelper.ChoiceCallback callback = new NameConflictCallback(this, currentFolderNames);
            // The caption follows isCopy, copying or moving, and the message names a folder or a
            // file by isFolder.
            String caption = request.isCopy ? "Копирование" : "Перемещение";
            String message = String.format("%s c таким именем уже существует", request.isFolder ? "Папка" : "Файл");
            DialogHelper.showChoiceDialog(fileMenu.activity, caption, message, callback);

        } else {
            fileMenu.pasteItem(request.sourcePath, fileMenu.targetFolder, null, request.isCopy);
        }
    }
}
