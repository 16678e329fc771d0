package ru.talvovan.app_288000025839;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.db.AppStatus;
import app.db.Database;
import app.io.StringUtils;
import app.job.Session;
import app.ui.ConnectivityState;
import app.ui.PushTokenManager;
import app.ui.ResourceUtils;
import app.ui.SendReportDialog;
import app.ui.TextSizeHelper;

/**
 * Technical information for the support (settings → "Техническая информация"): the app's build, the device, the
 * account, the connection and what waits to be sent; it can be copied or sent with the log report.
 */
public class TechInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView infoText;

    @Override
    public String getScreenKey() {
        return "asa:tech_info";
    }

    @Override
    public void onPrepareUi() {
        super.onPrepareUi();
        setActionBarTitle("Техническая информация");
        applyActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_info);

        infoText = (TextView) findViewById(R.id.techInfoText);
        TextSizeHelper.applyFontRecursive(infoText, this);
        TextSizeHelper.applyMediumTextSize(infoText);
        infoText.setTextIsSelectable(true);

        Button copyButton = (Button) findViewById(R.id.techInfoCopyBtn);
        Button reportButton = (Button) findViewById(R.id.techInfoSendReportBtn);
        TextSizeHelper.styleControl(copyButton);
        TextSizeHelper.styleControl(reportButton);
        copyButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        refreshInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshInfo();
    }

    /** The information, one "name: value" per line. */
    public String buildInfo() {
        StringBuilder sb = new StringBuilder();
        line(sb, "Приложение", AppStatus.getVersionInfo());
        Point size = getScreenSize();
        line(sb, "Экран", String.format("%d x %d px, %d dpi", size.x, size.y, ResourceUtils.getDensityDpi()));
        String login = Session.getLogin();
        line(sb, "Учетная запись", StringUtils.isEmpty(login) ? "нет" : login);
        line(sb, "Пользователь", String.valueOf(Session.getUserId()));
        line(sb, "Сессия", Session.getStateInfo());
        line(sb, "Сеть", networkName(ConnectivityState.getState()));
        String error = Session.getLastErrorText();
        line(sb, "Последняя ошибка", StringUtils.isEmpty(error) ? "нет" : error);
        line(sb, "Ожидают отправки", String.valueOf(Session.getPendingCount()));
        line(sb, "База данных", Database.isOpen() ? "открыта" : "закрыта");
        String token = PushTokenManager.getStoredToken();
        line(sb, "Push-токен", StringUtils.isEmpty(token) ? "нет" : token);
        return sb.toString();
    }

    private static void line(StringBuilder sb, String name, String value) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(name).append(": ").append(value);
    }

    private static String networkName(int type) {
        switch (type) {
            case -1:
                return "нет соединения";
            case 0:
                return "мобильная";
            case 1:
                return "Wi-Fi";
            default:
                return "тип " + type;
        }
    }

    private void refreshInfo() {
        if (infoText != null) {
            infoText.setText(buildInfo());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.techInfoCopyBtn) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("tech_info", buildInfo()));
                Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.techInfoSendReportBtn) {
            SendReportDialog.showReportDialog(this, "tech_info>" + buildInfo(), false);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case 12:    // RM_USER_AUTHORIZED
            case 44:    // NET_STATUS
            case 51:    // RM_CONNECTIVITY_CHANGED
                refreshInfo();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public String getActivityName() {
        return "TechInfoActivity";
    }
}
