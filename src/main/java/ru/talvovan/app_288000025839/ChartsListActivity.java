/*
 * Shows a chart list inside an OwnWebView, using HTML passed in the intent extras. onCreate reads
 * the HTML and a server date from the intent, sets up the web view and the error text view, then
 * loads the HTML. saveState writes both values back under the same keys the intent extras use.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.filemenu.FontSettings;

import app.ui.ExtrasHelper;
import app.ui.LinkMovementFactory;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.utils.OwnWebView;

public class ChartsListActivity extends BaseActivity implements View.OnClickListener
{
  private OwnWebView webView;

  /**
   * HTML loaded into the web view; an empty string when the extra is absent.
   */
  private String chartsHtml = "";
  /**
   * Only passed from the intent to saved state; nothing else in this class reads it.
   */
  private int lastServerDate = 0;

  private ScrollView errorScroll;
  private TextView errorText;

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public String describe()
  {
    return "ChartsListActivity";
  }

  @Override
  public void onClick(View sender)
  {

  }

  @Override
  public void saveState(Bundle outState)
  {
    if (outState == null)
    {
      return;
    }

    // Any exception while saving is swallowed, so saving state never throws from here.
    try
    {
      ExtrasHelper.putStringValue(outState, "CHARTS_LIST_HTML_TAG", chartsHtml);
      ExtrasHelper.putIntValue(outState, "CHARTS_LIST_LAST_SERVER_DATE_TAG", lastServerDate);
    }
    catch (Exception e)
    {
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    LayoutInflater inflater = getInflater(this);

    setContentView(inflater.inflate(R.layout.activity_charts_list, null));
    Intent intent = getIntent();

    chartsHtml = "";
    lastServerDate = 0;

    // Values come only from the intent; the savedInstanceState bundle is not read here.
    if (intent != null)
    {
      chartsHtml = ExtrasHelper.getStringExtraOrDefault(intent, "CHARTS_LIST_HTML_TAG", "");
      lastServerDate = ExtrasHelper.getIntExtraOrDefault(intent, "CHARTS_LIST_LAST_SERVER_DATE_TAG", 0);
    }

    webView = (OwnWebView) findViewById(R.id.activityChartsListWebView);

    errorScroll = (ScrollView) findViewById(R.id.activityChartsListErrorScrollView);
    errorText = (TextView) findViewById(R.id.activityChartsListErrorTextView);

    errorText.setMovementMethod(LinkMovementFactory.create(this));
    errorText.setLinkTextColor(Color.parseColor("#002880"));

    float textSize = FontSettings.getTextSize();

    TextSizeHelper.applyFontRecursive(errorText, ChartsListActivity.this);
    TextSizeHelper.applyTextSize(errorText, textSize);

    webView.parentActivity = this;

    webView.initialize();

    webView.setScrollbarFadingEnabled(false);

    webView.setOurUrlCheckerInterface(new OwnWebView.UrlCheckerInterface()
    {
    });

    webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedInterface() {

      @Override
      public boolean processUrl(final String link)
      {
        // Returns false for every link, so this callback handles no URL itself.
        return false;
      }
    });

    webView.setNeedToAutoAddToken(true);

    // With a null base URL, relative links in the HTML have no base to resolve against.
    webView.loadDataWithBaseURL(null, chartsHtml, "text/html", "UTF-8", null);
  }

}
