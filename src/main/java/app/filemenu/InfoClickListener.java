/*
 * Shows a long toast describing one resource: a size line, a creation-date line and a last-change
 * line, joined with CRLF breaks. It falls back to a fixed failure text when no line could be built
 * and to a separate text when no resource was given.
 */
package app.filemenu;

import android.view.View;
import android.widget.Toast;

import app.io.StringUtils;
import app.menu.WebdavResource;

class InfoClickListener implements View.OnClickListener {

    final ContextMenuClickListener listener;
    final WebdavResource item;

    InfoClickListener(ContextMenuClickListener listener, WebdavResource item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        String infoMessage = "Не удалось получить информацию";
        try
        {
            if (item != null) {

                StringBuilder sb = new StringBuilder();
                // next records whether a line has already been written, so the CRLF separator goes
                // only between lines and never before the first.
                boolean next = false;
                // Folders, parent entries and items whose kind is zero or negative get no size
                // line; the shown text comes from kindLabel.
                if (!item.isFolderOrParent() && item.kind > 0) { // size
                    String sizeLabel = item.kindLabel;
                    sb.append(String.format("Размер: %s", sizeLabel));
                    next = true;
                }
                String createTime = item.dateText;
                if (createTime != null) {
                    // A null result from formatDate drops the creation line instead of printing an
                    // empty date.
                    createTime = StringUtils.formatDate(createTime);
                    if (createTime != null) {
                        if (next) sb.append("\r\n");
                        sb.append(String.format("Дата создания: %s", createTime));
                        next = true;
                    }
                }
                // The same variable is reused: sizeText is run through formatDate and, if that
                // gives non-null, shown as the last-change line.
                createTime = item.sizeText;
                if (createTime != null) {
                    createTime = StringUtils.formatDate(createTime);
                    if (createTime != null) {
                        if (next) sb.append("\r\n");
                        sb.append(String.format("Последнее изменение: %s", createTime));
                    }
                }
                // If every check skipped its line, the default failure text stays as the message.
                if (sb.toString().length() > 0) {
                    infoMessage = sb.toString();
                }
            } else {
                infoMessage = "Не задан сетевой ресурс";
            }
        }
        catch (Throwable ex) {
            // Any error still shows the failure toast and is then rethrown, so the final toast
            // below is skipped.
            Toast.makeText(listener.activity, "Не удалось получить информацию", Toast.LENGTH_LONG).show();
            throw ex;
        }
        Toast.makeText(listener.activity, infoMessage, Toast.LENGTH_LONG).show();
    }
}
