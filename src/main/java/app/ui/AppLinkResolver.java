package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.AppLog;
import app.messages.AllMarksFragment;
import app.messages.TalvovanHomepageFragment;
import app.messages.ChannelsFragment;
import app.messages.ChatUtils;
import app.messages.ContactListFragment;
import app.messages.ForumFragment;
import app.messages.InfoFragment;
import app.messages.MessagesFragment;
import app.messages.OneElementMessagesFragment;
import app.messages.OtherUserInfoFragment;
import ru.talvovan.app_288000025839.ApplicationSettingsActivity;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.ContactsMainMenuActivity;
import ru.talvovan.app_288000025839.GlobalSearchActivity;
import ru.talvovan.app_288000025839.NotificationResponseActivity;
import ru.talvovan.app_288000025839.OneElementActivity;
import ru.talvovan.app_288000025839.OtherUserActivity;
import ru.talvovan.app_288000025839.R;
import ru.talvovan.app_288000025839.ServicesFragment;
import ru.talvovan.app_288000025839.WebAppUrlActivity;

public class AppLinkResolver
{
	/**
	 * Same as openInnerLink, except the caller decides whether unmatched URLs may go to an
	 * external browser.
	 */
	public static int dispatchInnerLinkQuiet(final String anUrl, final BaseActivity anActivity, final boolean fromPushFlag, final boolean allowExternalBrowsing)
	{
		final int res = dispatchInnerLink(anUrl, anActivity, allowExternalBrowsing, null, false, fromPushFlag);
		
		return res;
	}
	
	/**
	 * Convenience entry point that always allows external browsing, passes no app title and does
	 * not force in-app mode.
	 */
	public static int openInnerLink(final String anUrl, final BaseActivity anActivity, final boolean fromPushFlag)
	{
		final int res = dispatchInnerLink(anUrl, anActivity, true, null, false, fromPushFlag);
		
		return res;
	}
	
	/**
	 * Return codes: -100 means the URL did not parse. 1 means a section route was handled, whether
	 * it was launched or already open. -1 means the section is empty or unknown. 2 means an
	 * element route was handled, or for numeric entries only dispatched. -2 means the element
	 * check failed. 3 means the embedded web screen was started. 4 means an external browser was
	 * started. -4 means nothing matched and external browsing is off. -200 can only show up in the
	 * finally log, when an exception escapes the body.
	 */
	public static int dispatchInnerLink(final String anUrl, final BaseActivity anActivity, final boolean allowExternalBrowsing, final String appName, final boolean openInAppIfPossible, final boolean fromPushFlag)
	{
		// Parsing and every launch use the cleaned URL, while the log lines print the raw anUrl
		// argument.
		final String url = StringUtils.cleanUrl(anUrl);
		
		int res = -200;
		
		try
		{
			// do/while(false) lets each path set res and break. Only a URL that no branch handles
			// falls through to the -4 error at the end.
			do
			{
				final UrlRouter.ParsedUrl pu = UrlRouter.parseUrl(url);
				
				if (pu == null) { res = -100; break; }
				
				if (pu.isSectionRoute())
				{
					final String section = pu.section;
					
					// A result below 0 (empty or unknown section) aborts with -1. A result of 1
					// means the tab is already open, so nothing launches but res is still 1.
					final int isDetected = checkGlobalSectionOpened(section, url);
					
					if (isDetected < 0) { res = -1; break; }
					
					if (isDetected == 0) launchGlobalSection(section, anActivity, url, fromPushFlag);
					
					res = 1;
					
					break;
				}
				else if (pu.isOpenable())
				{
					// Numeric entries are resolved asynchronously. The element is fetched by
					// POSTing its unique name, and the launch happens in the callback. For that
					// reason res = 2 is returned before the element is known, and later failures
					// do not change it.
					if (pu.hasNumericEntry)
					{
						// resolve the element by posting its talvovan_uniqname
						try
						{
							String talvovanUniqName = pu.itemName;
							String utf8 = "utf8";
							// The item name is URL-encoded as UTF-8 so it can be placed in the
							// form-style POST body.
							String postData = "&talvovan_uniqname=" + URLEncoder.encode(talvovanUniqName, utf8);

							ElementRequestTask.ResultCallback callback = new ElementRequestTask.ResultCallback()
							{
								public boolean onResult(String aUrl, Element anElement)
								{
									// The callback's result takes the catalog id as the series id.
									// When no element comes back, the callback repeats the
									// in-app-web and external-browser fallbacks used further down
									// for non-openable URLs.
									if ((anElement != null) && StringUtils.isTalvovanUniqName(talvovanUniqName))
									{									
										int isDetected = checkMinitelSectionOpened(pu.pageKind, anElement.getId(), anElement.getCatalogId(), url);
										
										if (isDetected < 0) return true;
										
										if (isDetected == 0) launchMinitelSection(url, pu.pageKind, anElement.getId(), anElement.getCatalogId(), pu.serialId, pu.numericId, anActivity, fromPushFlag);
									}
									else
									{
										if (pu.hasHost() || openInAppIfPossible)
										{
											String targetUrl = StringUtils.normalizeUrl(url);
											
											if (pu.hasHost())
											{
												// The auth token is appended only for URLs with a
												// host. A URL that opens in-app without a host gets
												// only run_mode.
												String auth_token = AppLog.getAuthToken();
												targetUrl	= StringUtils.appendParam(targetUrl, "auth_token", auth_token);
											}
											
											if (openInAppIfPossible) targetUrl = StringUtils.appendParam(targetUrl, "run_mode", "app");
											
											Intent intent = new Intent(anActivity, WebAppUrlActivity.class);

											ExtrasHelper.putStringExtraValue(intent, "web_app_title_param", StringUtils.orDefault(appName, "Приложение"));
											
											ExtrasHelper.putStringExtraValue(intent, "web_app_start_url_param", targetUrl);
											
											ExtrasHelper.putBooleanExtraValue(intent, "web_app_back_is_arrow_param", false);
											
											ExtrasHelper.putStringExtraValue(intent, "bundle_param_from_push", String.valueOf(fromPushFlag));
											ExtrasHelper.putBooleanExtraValue(intent, "web_app_open_in_app", openInAppIfPossible);

											// The log label uses the normalized URL without the
											// token, while the intent carries the tokenized one.
											BaseActivity.startActivityLogged(anActivity, intent, String.format("%s:start_app=%s", "BILR", StringUtils.normalizeUrl(url)));
										}
										else
										{
											if (allowExternalBrowsing)
											{
												String targetUrl = StringUtils.normalizeUrl(url);
												
												final Uri uri		= Uri.parse(targetUrl);
												final Intent intent	= new Intent(Intent.ACTION_VIEW, uri);
												
												BaseActivity.startActivityLogged(anActivity, intent, String.format("%s:external_browser_url -> %s", "BILR", targetUrl));
											}
										}
									}
									
									// The callback returns true on every path, including the early
									// return when the section check is negative.
									return true;
								}
							};						

							ElementRequestTask aTask = new ElementRequestTask(anActivity, postData, callback);
							aTask.execute();

						}
						catch(Exception ex)
						{
							Log2.logException(ex);
							Log2.warn("BILR", String.format("processUrlAsTalvovanInnerLink url=\"%s\" talvovanUniqueNameDetected error=%s", StringUtils.orDefault(anUrl, "(null)"), ex.getMessage()));
						}
											
						res = 2;

						break;
					}
					else			
					{
						// In this branch the parsed row is used as the element id and the column
						// as the series id. For example, row 15 and column 2 give an other-user
						// dialog key for user 15.
						final int isDetected = checkMinitelSectionOpened(pu.pageKind, pu.row, pu.column, url);

						if (isDetected < 0) { res = -2; break; }
						
						if (isDetected == 0) launchMinitelSection(url, pu.pageKind, pu.row, pu.column, pu.serialId, pu.numericId, anActivity, fromPushFlag);
						
						res = 2;
						
						break;
					}
				}
				
				// Reached only by URLs that are neither section routes nor openable element
				// routes.
				if (pu.hasHost() || openInAppIfPossible)
				{
					String targetUrl = StringUtils.normalizeUrl(url);
					
					if (pu.hasHost())
					{
						String auth_token = AppLog.getAuthToken();
						targetUrl	= StringUtils.appendParam(targetUrl, "auth_token", auth_token);
					}
					
					// run_mode=app is added after auth_token, so a hosted URL opened in-app
					// carries both parameters.
					if (openInAppIfPossible) targetUrl = StringUtils.appendParam(targetUrl, "run_mode", "app");
					
					final Intent intent = new Intent(anActivity, WebAppUrlActivity.class);

					ExtrasHelper.putStringExtraValue(intent, "web_app_title_param", StringUtils.orDefault(appName, "Приложение"));
					ExtrasHelper.putStringExtraValue(intent, "web_app_start_url_param", targetUrl);
					ExtrasHelper.putBooleanExtraValue(intent, "web_app_back_is_arrow_param", false);
					ExtrasHelper.putStringExtraValue(intent, "bundle_param_from_push", String.valueOf(fromPushFlag));
					ExtrasHelper.putBooleanExtraValue(intent, "web_app_open_in_app", openInAppIfPossible);
					
					BaseActivity.startActivityLogged(anActivity, intent, String.format("%s:start_app=%s", "BILR", StringUtils.normalizeUrl(url)));

					res = 3;
					
					break;
				}
				else
				{
					// When external browsing is not allowed, control drops out of this if and
					// reaches the -4 error below.
					if (allowExternalBrowsing)
					{
						String targetUrl = StringUtils.normalizeUrl(url);
						
						final Uri uri		= Uri.parse(targetUrl);
						final Intent intent	= new Intent(Intent.ACTION_VIEW, uri);
						
						BaseActivity.startActivityLogged(anActivity, intent, String.format("%s:external_browser_url -> %s", "BILR", targetUrl));
						
						res = 4;
						
						break;
					}
				}
						
				// беда - значит что-то не то/неизвестное прилетело
				res = -4;
				
				Log2.error("BILR", String.format("processUrlAsTalvovanInnerLink ??? something strange/unknown - url=\"%s\"", anUrl));
			}
			while (false);
		}
		finally
		{
			Log2.info("BILR", String.format("processUrlAsTalvovanInnerLink url=\"%s\" res=%d", StringUtils.orDefault(anUrl, "(null)"), res));
		}

		return res;
	}

	/**
	 * Maps an element section to the tab key that its screen registers, and reports 1 if that key
	 * is already open, 0 if not. It returns -2 for a null or empty section, -3 for negative ids
	 * and -1 for an unrecognized section. Series id 2 selects the other-user variant of dialog and
	 * info keys.
	 */
	public static int checkMinitelSectionOpened(final String minitelSection, final int anElId, final int aSerId, final String url)
	{
		if ((minitelSection == null) || (minitelSection.length() == 0))
		{
			Log2.warn("BILR", String.format("isMinitelSectionAlreadyOpened no minitel section, url=\"%s\"", StringUtils.orDefault(url, "")));
			
			return -2;
		}
		
		if ((anElId < 0) || (aSerId < 0))		
		{
			Log2.warn("BILR", String.format("isMinitelSectionAlreadyOpened wrong id %d:%d ???, url=\"%s\"", aSerId, anElId, StringUtils.orDefault(url, "")));
			
			return -3;
		}
				
		// The value 2 is the series id that buildElementInfo also treats as "other user", so the
		// two methods must agree on it.
		boolean isOtherUser = (aSerId == 2);
		
		String big_key = null;
		
		// Keys must match the ngg_last_info values that buildElementInfo places in
		// NPA_INTENT_LAST_INFO. For example, dialog with series 2 and element 15 gives
		// MessagesFragment.dialogTag(15) in both methods.
		if (minitelSection.equals("dialog"))
		{
			big_key =
				isOtherUser ? MessagesFragment.dialogTag(anElId)
					: OneElementMessagesFragment.makeElementKey(aSerId, anElId);
		}	
		else if (minitelSection.equals("feed"))
		{
			big_key = ForumFragment.forumTag(aSerId, anElId);
		}
		else if (minitelSection.equals("info"))
		{
			big_key =
				isOtherUser ? OtherUserInfoFragment.userInfoTag(anElId) : InfoFragment.infoTag(aSerId, anElId);
		}
		else if (minitelSection.equals("app"))
		{
			big_key = WebAppUrlActivity.buildElementKey(aSerId, anElId);
		}
		
		if (big_key == null) return -1;
		
		final boolean isAlreadyOpened = NotificationResponseActivity.isTabOpened(big_key);
		
		return isAlreadyOpened ? 1 : 0;
	}
	
	/**
	 * Same contract as checkMinitelSectionOpened, for the eight global section names: -2 if the
	 * section is empty, -1 if it is unknown, 1 if it is open and 0 if it is closed. The keys here
	 * mirror those resolveSectionInfo stores under NPA_INTENT_LAST_INFO.
	 */
	public static int checkGlobalSectionOpened(final String globalSection, final String url)
	{
		if ((globalSection == null) || (globalSection.length() == 0))
		{
			Log2.warn("BILR", String.format("isGlobalSectionAlreadyOpened no global section, url=\"%s\"", StringUtils.orDefault(url, "")));
			
			return -2;
		}
		
		String big_key = null;

		if (globalSection.equals("contacts"))
		{
			big_key = ContactListFragment.getTabKey();
		}
		else if (globalSection.equals("dialogs"))
		{
			big_key = ChatUtils.getDialogsTabKey();
		}
		else if (globalSection.equals("feeds"))
		{
			big_key = ChannelsFragment.getFeedsTabKey();
		}
		else if (globalSection.equals("apps"))			
		{
			big_key = ServicesFragment.getTabId();
		}
		else if (globalSection.equals("marks"))
		{
			big_key = AllMarksFragment.allMarksTag();
		}
		else if (globalSection.equals("home"))
		{
			big_key = TalvovanHomepageFragment.getHomepageTabId(); 
		}
		else if (globalSection.equals("settings"))
		{
			big_key = ApplicationSettingsActivity.getSettingsTag();
		}
		else if (globalSection.equals("search"))
		{
			big_key = GlobalSearchActivity.getDefaultScreenName();
		}
		
		if (big_key == null) return -1;
		
		final boolean isAlreadyOpened = NotificationResponseActivity.isTabOpened(big_key);
		
		return isAlreadyOpened ? 1 : 0;
	}
	
	/**
	 * Opens an element screen. It repeats the section and id checks because it is public and can
	 * be called without the check method. It also requires a live activity and shows a toast for
	 * any error set by buildElementInfo. If the current activity already shows the same element,
	 * the fragment is switched in place and no new activity starts.
	 */
	public static void launchMinitelSection(final String url, final String minitelSection, final int anElId, final int aSerId, final int aForumSerId, final int aForumNumId, final BaseActivity anActivity, final boolean fromPushFlag)
	{
		if ((minitelSection == null) || (minitelSection.length() == 0))
		{
			Log2.warn("BILR", String.format("launchMinitelSection no valid minitel section, url=\"%s\"", StringUtils.orDefault(url, "")));
			return;
		}
		
		if ((anElId < 0) || (aSerId < 0))
		{
			Log2.warn("BILR", String.format("launchMinitelSection no valid ids %d:%d, url=\"%s\"", aSerId, anElId, StringUtils.orDefault(url, "")));
			return;
		}
		
		if (!BaseActivity.isActive(anActivity))
		{
			Log2.warn("BILR", String.format("launchMinitelSection no valid activity, url=\"%s\"", StringUtils.orDefault(url, "")));
			return;
		}

		IntentElementInfo intentElementInfo = buildElementInfo(url, minitelSection, anElId, aSerId, anActivity, aForumSerId, aForumNumId, fromPushFlag);
			
		if (intentElementInfo == null)
		{
			Log2.warn("BILR", String.format("launchMinitelSection no intentElementInfo, url=\"%s\"", StringUtils.orDefault(url, "")));
			return;
		}
		
		if (intentElementInfo.error != null)
		{
			Log2.warn("BILR", String.format("launchMinitelSection intentElementInfo error=\"%s\", url=\"%s\"", intentElementInfo.error, StringUtils.orDefault(url, "")));
			
			// The error text comes from buildElementInfo, for example a disabled feed or an
			// unknown section. The user sees it and nothing is launched.
			Toast.makeText(anActivity, intentElementInfo.error, Toast.LENGTH_LONG).show();
			
			return;
		}
		
		switch(intentElementInfo.kind)
		{
			case 3:
			{
				// Kind 3 is reused only when the open OtherUserActivity belongs to this series and
				// element pair. It then launches the fragment named by the user_activity param
				// that buildElementInfo set.
				if (anActivity instanceof OtherUserActivity)
				{
					if (((OtherUserActivity)anActivity).isOptionForElement(intentElementInfo.serId, intentElementInfo.numId))
					{
						String fragmentName = intentElementInfo.params.get("user_activity");
						((OtherUserActivity)anActivity).userController.launchFragment(fragmentName, intentElementInfo.params, false);

						return;
					}
				}
					
				break;
			}
			case 4:
			{
				if (anActivity instanceof OneElementActivity)
				{
					if (((OneElementActivity)anActivity).isElementOption(intentElementInfo.serId, intentElementInfo.numId))
					{
						String fragmentName = intentElementInfo.params.get("one_element_start_fragment");
						((OneElementActivity)anActivity).pageController.launchFragment(fragmentName, intentElementInfo.params, false);
						return;
					}
				}					
				
				break;
			}
			case 5:
			{
				if (anActivity instanceof WebAppUrlActivity)
				{
					// The same web app is already in front, so the method returns without starting
					// anything.
					if (((WebAppUrlActivity)anActivity).isSameElement(intentElementInfo.serId, intentElementInfo.numId)) return;
				}
				
				break;
			}
			default:
			{
				
				break;
			}				
		}
		

		// Reached when the current activity cannot handle the link in place, or for kind 6, which
		// always starts a new browser intent.
		Intent intent = buildElementIntent(intentElementInfo, anActivity);
		
		if (intent == null)
		{
			Log2.warn("BILR", String.format("launchMinitelSection no intent, url=\"%s\"", StringUtils.orDefault(url, "")));
			return;
		}
			
		BaseActivity.startActivityLogged(anActivity, intent, String.format("%s:launchMinitelSection url=\"%s\" activity=\"%s\"", "BILR", StringUtils.orDefault(url, ""), anActivity.toString()));
	}
	
	/**
	 * Opens a global section. It first checks for an empty section and a live activity, then
	 * resolves tab info. It reuses the current screen when that screen is already the target. Only
	 * after that does it start a new activity carrying the from-push flag.
	 */
	public static void launchGlobalSection(final String globalSection, final BaseActivity anActivity, final String url, final boolean fromPushFlag)
	{
		if ((globalSection == null) || (globalSection.length() == 0))
		{
			Log2.warn("BILR", String.format("launchGlobalSection no global section, url=\"%s\"", StringUtils.orDefault(url, "")));
			return;
		}
		
		if (!BaseActivity.isActive(anActivity))
		{
			Log2.warn("BILR", String.format("launchGlobalSection no valid activity, url=\"%s\"", StringUtils.orDefault(url, "")));
			return;
		}

		SectionIntentInfo sectionIntentInfo = resolveSectionInfo(globalSection);
		
		if (sectionIntentInfo == null)
		{
			Log2.warn("BILR", String.format("launchGlobalSection no intentInfo, url=\"%s\"", StringUtils.orDefault(url, "")));
			return;
		}
		
		switch(sectionIntentInfo.tabIndex)
		{
			case 0:
			{
				if (anActivity instanceof ContactsMainMenuActivity)
				{
					ContactsMainMenuActivity act = (ContactsMainMenuActivity) anActivity;
					// Tab index 0 covers all six main-menu sections, so an open
					// ContactsMainMenuActivity just switches to the fragment code chosen by
					// resolveSectionInfo.
					act.openTab(sectionIntentInfo.params.get("start_tab_activity"), null, false, false, "bilr:link");
					return;
				}
				
				break;
			}
			case 1:
			{
				// Settings and search have no sub-tabs, so being on that screen already means
				// there is nothing to do.
				if (anActivity instanceof ApplicationSettingsActivity) return;
				
				break;
			}
			
			case 2:
			{
				if (anActivity instanceof GlobalSearchActivity) return;
				
				break;
			}
			
			default:
			{
				
				break;
			}				
		}
		
		Intent intent = buildSectionIntent(sectionIntentInfo, anActivity);
		
		if (intent == null)
		{
			Log2.warn("BILR", String.format("launchGlobalSection no intent, url=\"%s\"", StringUtils.orDefault(url, "")));
			return;
		}
				
		// For sections the from-push flag is always added as "true" or "false". For elements,
		// buildElementInfo adds it to the params only when it is true.
		ExtrasHelper.putStringExtraValue(intent, "bundle_param_from_push", String.valueOf(fromPushFlag));
		
		BaseActivity.startActivityLogged(anActivity, intent, String.format("%s:launchGlobalSection section=\"%s\" activity=\"%s\"", "BILR", globalSection, anActivity.toString()));
	}
	
	/**
	 * Maps tab index 0, 1 and 2 to the main menu, settings and search activities, and copies every
	 * param in as a string extra. Any other index returns null.
	 */
	public static Intent buildSectionIntent(final SectionIntentInfo anIntentInfo, final Context aContext)
	{
		if (anIntentInfo == null) return null;
		
		Intent intent = null;
		
		switch(anIntentInfo.tabIndex)
		{
			case 0: { intent = new Intent(aContext, ContactsMainMenuActivity.class); break; }
			case 1: { intent = new Intent(aContext, ApplicationSettingsActivity.class); break; }
			case 2: { intent = new Intent(aContext, GlobalSearchActivity.class); break; }
		}
		
		if (intent != null)
		{
			for(Map.Entry<String,String> kv : anIntentInfo.params.entrySet()) ExtrasHelper.putStringExtraValue(intent, kv.getKey(), kv.getValue());
		}
		
		return intent;
	}
	
	/**
	 * Maps kinds 3 to 5 to their activities. Kind 6 becomes an ACTION_VIEW intent on the
	 * normalized, cleaned URL with the auth token appended. In every case the params are copied as
	 * extras, even onto the browser intent. Any other kind yields null.
	 */
	public static Intent buildElementIntent(final IntentElementInfo anIntentInfo, final Context aContext)
	{
		if (anIntentInfo == null) return null;
		
		Intent intent = null;
			
		switch(anIntentInfo.kind)
		{
			case 3: { intent = new Intent(aContext, OtherUserActivity.class); break; }
			case 4: { intent = new Intent(aContext, OneElementActivity.class); break; }
			case 5: { intent = new Intent(aContext, WebAppUrlActivity.class); break; }
			case 6:
			{
				final String inputUrl = anIntentInfo.url;
				
				String url = StringUtils.normalizeUrl(inputUrl);
				url		= StringUtils.cleanUrl(url);
				
				String auth_token = AppLog.getAuthToken();
				url	= StringUtils.appendParam(url, "auth_token", auth_token);
				
				final Uri uri = Uri.parse(url);
				
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
		}
		
		if (intent != null)
		{
			for(Map.Entry<String,String> kv : anIntentInfo.params.entrySet()) ExtrasHelper.putStringExtraValue(intent, kv.getKey(), kv.getValue());
		}
		
		return intent;
	}

	/**
	 * The section name must not be null, because equals is called on it; launchGlobalSection
	 * checks this before calling. An unknown name leaves tabIndex at -1 and returns null. For
	 * example, feeds gives tabIndex 0 with start_tab_activity forums_fragment_code.
	 */
	public static SectionIntentInfo resolveSectionInfo(final String aGlobalSection)
	{
		HashMap<String,String> params = new HashMap<String,String>();

		int tabIndex = -1;
		
		String ngg_last_info = null;

		if (aGlobalSection.equals("contacts"))
		{
			tabIndex = 0;
			
			params.put("start_tab_activity", "contacts_fragment_code");
			ngg_last_info = ContactListFragment.getTabKey();
		}
		else if (aGlobalSection.equals("dialogs"))
		{
			tabIndex = 0;
			
			params.put("start_tab_activity", "messages_history_fragment_code");
			ngg_last_info = ChatUtils.getDialogsTabKey();
		}
		else if (aGlobalSection.equals("feeds"))
		{
			tabIndex = 0;
			
			params.put("start_tab_activity", "forums_fragment_code");
			ngg_last_info = ChannelsFragment.getFeedsTabKey();
		}
		else if (aGlobalSection.equals("apps"))			
		{
			tabIndex = 0;
			
			params.put("start_tab_activity", "services_fragment_code");
			ngg_last_info = ServicesFragment.getTabId();
		}
		else if (aGlobalSection.equals("marks"))
		{
			tabIndex = 0;
			
			params.put("start_tab_activity", "all_marks_fragment_code");
			ngg_last_info = AllMarksFragment.allMarksTag();
		}
		else if (aGlobalSection.equals("home"))
		{
			tabIndex = 0;
			
			params.put("start_tab_activity", "startpage_fragment_code");
			ngg_last_info = TalvovanHomepageFragment.getHomepageTabId(); 
		}
		else if (aGlobalSection.equals("settings"))
		{
			tabIndex = 1;
			
			ngg_last_info = ApplicationSettingsActivity.getSettingsTag();
		}
		else if (aGlobalSection.equals("search"))
		{
			tabIndex = 2;
			
			ngg_last_info = GlobalSearchActivity.getDefaultScreenName();
		}
		
		// Settings and search put no start_tab_activity; they carry only this last-info key.
		if (ngg_last_info != null) params.put("NPA_INTENT_LAST_INFO", ngg_last_info);
		
		SectionIntentInfo result = null;
				
		switch(tabIndex)
		{
			case 0: { result = new SectionIntentInfo(); break; }
			case 1: { result = new SectionIntentInfo(); break; }
			case 2: { result = new SectionIntentInfo(); break; }
		}
		
		if (result != null)
		{
			result.tabIndex = tabIndex;
			result.params = params;
		}
		
		return result;
	}
	
	/**
	 * Builds the launch plan for an element section. Module 3 is used for the other user (series
	 * 2) and 4 for other elements in dialog, feed and info. The app section gives 5, or 6 when
	 * access fails. Fragment names come from string resources and are stored under user_activity
	 * or one_element_start_fragment, which launchMinitelSection reads back for in-place launches.
	 * It never returns null; an unknown section yields kind -1 with an error set.
	 */
	public static IntentElementInfo buildElementInfo(final String url, final String minitelSection, final int anElId, final int aSerId, final Context aContext, final int aForumSerId, final int aForumNumId, final boolean fromPushFlag)
	{
		boolean isOtherUser = (aSerId == 2);
		
		// 3 - other user activity
		// 4 - element activity
		// 5 - web app
		// 6 - external browser url
		
		int module = -1;
		String err = null;
		
		String plot = null;
		String ngg_last_info = null;
		
		final HashMap<String,String> params = new HashMap<String,String>();
		
		boolean isApp = false;
	
		if (minitelSection.equals("dialog"))
		{
			if (isOtherUser)
			{
				module		= 3;
				plot		=  StringUtils.getString(aContext, R.string.action_messages_with_user);
				ngg_last_info = MessagesFragment.dialogTag(anElId);
			}
			else
			{
				module		= 4;
				plot		= StringUtils.getString(aContext, R.string.action_element_messages);
				ngg_last_info = OneElementMessagesFragment.makeElementKey(aSerId, anElId);
			}
		}
		else if (minitelSection.equals("feed"))
		{
			// Reads the element's stored content from the local database and parses its tags to
			// find feed_enabled.
			String content = Database.queryString(SqlUtils.Elements.buildByIdCat(anElId, aSerId).column("EL_CONTENT"), "null");
			
			HashMap<String, String> values = TagParser.parseTagValues(content);
			
			// When the tag is absent, the other user's feed counts as disabled and other elements'
			// feeds count as enabled. A disabled feed still gets a module, but the error stops the
			// launch.
			final String defFeedEnabled = isOtherUser ? "0" : "1";
			
			final boolean feedEnabled		= StringUtils.orDefault(values.get("feed_enabled"), defFeedEnabled).equals("1");
			
			if (isOtherUser)
			{
				module	= 3;
				plot	= StringUtils.getString(aContext, R.string.action_forum_with_user);
			}
			else
			{
				module	= 4;
				plot	= StringUtils.getString(aContext, R.string.action_element_forums);
			}
			
			if (!feedEnabled)
			{
				err	= "Канал не доступен";
			}
			
			// The ids of a specific forum message are passed only when both are positive, so 0 or
			// a negative value for either id opens the feed without a target message.
			if ((aForumSerId > 0) && (aForumNumId > 0))
			{
				params.put("forum_msg_ser_id", String.valueOf(aForumSerId));
				params.put("forum_msg_num_id", String.valueOf(aForumNumId));
			}
			
			ngg_last_info = ForumFragment.forumTag(aSerId, anElId);
		}
		else if (minitelSection.equals("info"))
		{
			if (isOtherUser)
			{
				module		= 3;
				plot		=  StringUtils.getString(aContext, R.string.action_other_user_info);
				ngg_last_info = OtherUserInfoFragment.userInfoTag(anElId);
			}
			else
			{
				module		= 4;
				plot		= StringUtils.getString(aContext, R.string.action_element_info);
				ngg_last_info = InfoFragment.infoTag(aSerId, anElId);
			}
		}
		else if (minitelSection.equals("app"))
		{
			module			= 5;
			
			isApp			= true;
		}
		
		if (fromPushFlag) params.put("bundle_param_from_push", String.valueOf(true));
		
		if (isApp)
		{
			// An unauthorized user can still open the app if they are a member of the element.
			// Otherwise module 6 hands the URL to an external browser with the auth token
			// appended.
			boolean accessOk = AppLog.isAuthorized();
			
			if (!accessOk)
			{
				accessOk = HistoryLoader.isMemberById(anElId, aSerId);
			}
			
			if (!accessOk)
			{
				module = 6;
			}
			else
			{
				String content = Database.queryString(SqlUtils.Elements.buildByIdCat(anElId, aSerId).column("EL_CONTENT"), "null");
				
				HashMap<String, String> values = TagParser.parseTagValues(content);
				
				String title = StringUtils.orDefault(values.get("app_name"), "Сервис");
				// Prefers the element's stored app_url and falls back to the link itself when the
				// tag is missing.
				String app_url = StringUtils.normalizeUrl(StringUtils.orDefault(values.get("app_url"), url));
				
				params.put("web_app_title_param", title);
				params.put("web_app_start_url_param", app_url);
				
				// For series 7 and element 42 this gives "7:42" as the element ids param, and the
				// same value with a fixed prefix as the log tag.
				String tag = String.format("%d:%d", aSerId, anElId);
				
				params.put("web_app_element_ids_param", tag);
				
				String fullTag = String.format("talvovan_app%s", tag);
				
				params.put("web_app_tag_for_log_param", fullTag);
				
				ngg_last_info = WebAppUrlActivity.buildElementKey(aSerId, anElId);				
			}
		}
		else
		{
			// Modules 3 and 4 always come with a non-null plot, so this skips only the
			// unknown-section case.
			if ((module > 0) && (plot != null))
			{
				if (isOtherUser)
				{	
					params.put("user_activity", plot);
				}
				else
				{
					params.put("one_element_start_fragment", plot);
				}
				
				params.put("bundle_param_element", Element.makeKey(aSerId, anElId));
				
				params.put("GO_BACK_BY_DEFAULT_ONLY_TAG", String.valueOf(true));
				
			}
		}		
		
		
		if (ngg_last_info != null) params.put("NPA_INTENT_LAST_INFO", ngg_last_info);
		
		IntentElementInfo result = null;
		
		switch(module)
		{
			case 3: { result = new IntentElementInfo(); break; }
			case 4: { result = new IntentElementInfo(); break; }
			case 5: { result = new IntentElementInfo(); break; }
			case 6: { result = new IntentElementInfo(); break; }
			// Unknown modules still produce an object, so callers can show the error message
			// instead of receiving null.
			default: { result = new IntentElementInfo(); err = "Неизвестное действие"; break; } 
		}
		
		if (result != null)
		{
			result.kind		= module;
			result.serId	= aSerId;
			result.numId	= anElId;
			result.params	= params;
			result.url		= url;
			result.error	= err;
		}
		
		return result; 
	}

	/**
	 * Result of resolveSectionInfo. tabIndex chooses the target activity in buildSectionIntent,
	 * and params become its string extras.
	 */
	public static class SectionIntentInfo
	{
		public int tabIndex;
		public HashMap<String, String> params;
	}

	/**
	 * Result of buildElementInfo. A non-null error means the launch must be refused and the
	 * message shown.
	 */
	public static class IntentElementInfo
	{
		/**
		 * Target kind: 3 for other user, 4 for element, 5 for web app, 6 for external browser, and
		 * -1 when unknown.
		 */
		public int kind;
		
		public int serId;
		public int numId;
		
		public HashMap<String,String> params;
		public String url;
		
		public String error = null;
	}

	/**
	 * Builds a web screen intent for an arbitrary URL with a fixed title and log tag. It adds no
	 * auth token, no element ids and no from-push flag.
	 */
	public static Intent buildInnerWebIntent(final Context activity, final String anUrl)
	{
		Intent resultIntent = new Intent(activity, WebAppUrlActivity.class);
		
		ExtrasHelper.putStringExtraValue(resultIntent, "web_app_title_param", "mbizon");
		ExtrasHelper.putStringExtraValue(resultIntent, "web_app_start_url_param", anUrl);
		ExtrasHelper.putStringExtraValue(resultIntent, "web_app_tag_for_log_param", "talvovan_inner_link");

		return resultIntent;
	}
}
