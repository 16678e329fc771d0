package app.ui;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.contacts.Element;
import app.filemenu.DrawableFactory;
import app.filemenu.FontSettings;
import app.forum.ForumCache;
import app.io.StringUtils;
import app.menu.ResultItemViews;
import app.menu.TabViewHolder;
import app.messages.BaseMarksFragment;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.utils.AppUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class IconAnimations
{
	public static boolean animationsEnabled = true;
	public static HashMap<Integer,Object> animators = new HashMap<Integer,Object>();
	public static HashMap<Object,HashSet<Object>> targetsByAnimation = new HashMap<Object,HashSet<Object>>();


	public static void createAnimator(int id)
	{
		if(animators.get(id) != null) return;

		Object a = null;

		if(id == 111)
		{
			a = ValueAnimator.ofFloat(-10,10);
			((ValueAnimator)a).setDuration(120);
			((ValueAnimator)a).setRepeatMode(ValueAnimator.REVERSE);
			((ValueAnimator)a).setRepeatCount(ValueAnimator.INFINITE);

			((ValueAnimator)a).addUpdateListener(new AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator arg0)
				{
					HashSet<Object> hs = targetsByAnimation.get(111);
					if(hs == null) return;

					synchronized(hs)
					{
						for(Iterator<Object> iter = hs.iterator();iter.hasNext();)
						{
							Object t = iter.next();

							if(t == null)
							{
								iter.remove();
							}
							else if(t instanceof View)
							{
								((View)t).setPivotX(((View)t).getWidth() * 0.5f);
								((View)t).setPivotY(((View)t).getHeight() * 0.7f);
								((View)t).setRotation((float)arg0.getAnimatedValue());
							}
						}
					}
				}
			});
		}
		else if(id == 222)
		{
			a = ValueAnimator.ofFloat(0,3);
			((ValueAnimator)a).setDuration(620);
			((ValueAnimator)a).setRepeatCount(ValueAnimator.INFINITE);

			((ValueAnimator)a).addUpdateListener(new AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator arg0)
				{
					HashSet<Object> hs = targetsByAnimation.get(222);
					if(hs == null) return;

					synchronized(hs)
					{
						for(Iterator<Object> iter = hs.iterator();iter.hasNext();)
						{
							Object t = iter.next();

							if(t == null)
							{
								iter.remove();
							}
							else if(t instanceof View)
							{
								((View)t).setTranslationX((float)arg0.getAnimatedValue());
							}

						}
					}
				}
			});
		}
		else if(id == 333)
		{
			a = ValueAnimator.ofFloat(-1,1);
			((ValueAnimator)a).setDuration(1400);
			((ValueAnimator)a).setRepeatMode(ValueAnimator.RESTART);
			((ValueAnimator)a).setRepeatCount(ValueAnimator.INFINITE);

			((ValueAnimator)a).addUpdateListener(new AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator arg0)
				{
					HashSet<Object> hs = targetsByAnimation.get(333);
					if(hs == null) return;

					synchronized(hs)
					{
						for(Iterator<Object> iter = hs.iterator();iter.hasNext();)
						{
							Object t = iter.next();

							if(t == null)
							{
								iter.remove();
							}
							else
							{
								// the sign of the animated value selects the current blink phase
								float v = (float)arg0.getAnimatedValue();
								boolean active = v > 0;


								if(t instanceof ViewHolderData)
								{
									ViewHolderData vd = (ViewHolderData)t;
									if(!(vd.view instanceof ImageView)) continue;
									ImageView iv = (ImageView)vd.view;

									int cnt = 1;
									String vmg = null;

									if((vd.label != null))
									{
										if(vd.label.equals("BA.ACTION_BAR_NEW_MESSAGES_ICON_TAG"))
										{
											cnt = (vd.state != null ? vd.state.getNewMessagesCount() : 0);
											vmg = (active ? "@drawable;vmg_menu_message_blue" : "@drawable;vmg_menu_message_yellow");
										}
										else if(vd.label.equals("BA.ACTION_BAR_NEW_FORUM_MESSAGES_ICON_TAG"))
										{
											cnt = (vd.state != null ? vd.state.getNewForumMessagesCount() : 0);
											vmg = (active ? "@drawable;vmg_forums_blue" : "@drawable;vmg_forums_yellow");
										}
										else if(vd.label.equals("BA.ACTION_BAR_TALVOVAN_NOTIFICATIONS_ICON_TAG"))
										{
											cnt = (vd.state != null ? vd.state.getNotificationsCount() : 0);

											boolean important = false;
											if(cnt > 0 && BaseActivity.getImportantNotificationsCount() > 0)
											{
												important = true;
											}

											vmg = (important && active ? "@drawable;vmg_main_menu_item_alert_scale=2f" : "@drawable;vmg_menu_warning_yellow_scale=2f");
										}
										else if(vd.label.equals("BA.CONTEXT_MENU_TALVOVAN_NOTIFICATIONS_ICON_TAG") || vd.label.equals("talvovan_notifications"))
										{
											int notifications = (vd.state != null ? vd.state.getNotificationsCount() : 0);

											boolean important = false;
											if(notifications > 0 && BaseActivity.getImportantNotificationsCount() > 0)
											{
												important = true;
											}

											if(notifications == 0)
											{
												// cnt keeps its initial value, so the white icon stays visible
												vmg = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white";
											}
											else
											{
												if(!important) vmg = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
												else vmg = (active ? "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white" : "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow");

												cnt = notifications;
											}
										}
										else cnt = 0;
									}

									if(cnt == 0 || vmg == null)
									{
										iv.setVisibility(View.GONE);
									}
									else
									{
										iv.setImageDrawable(ResourceUtils.loadDrawable(vmg));
										iv.setVisibility(View.VISIBLE);
									}
								}
								else if(t instanceof TabViewHolder)
								{
									TabViewHolder tvh = (TabViewHolder)t;

									String tagName = tvh.key;

									if(tvh.countView == null || tvh.badgeView == null || (tagName == null)) continue;

									String icont = null;
									Integer tval = null;

									int n1 = 0;
									int n2 = -1;
									boolean f1 = false;
									boolean f2 = false;
									boolean f5 = false;
									boolean hideWhenActive = false;
									boolean standardBadge = true;
									boolean alertColors = false;
									boolean showText = true;
									boolean showIv = false;
									boolean extraSmallText = false;
									boolean largeText = false;


									if(tagName.equals("BA.ACTION_BAR_MAIN_MENU_ICON_TAG"))
									{
										n1 = BaseActivity.getImportantNotificationsCount();

										hideWhenActive = true;
										showText = false;
									}
									else if(tagName.equals("CMMA.TAB_CONTACTS_TAG"))
									{
										n1 = BaseActivity.getContactsCount();
									}
									else if(tagName.equals("CMMA.TAB_MESSAGES_HISTORY_TAG"))
									{
										if(tvh.payload != null && (tvh.payload instanceof BaseActivity))
										{
											n1 = (active ? ((BaseActivity)tvh.payload).getNewMessagesCount() : ((BaseActivity)tvh.payload).getUnreadMessagesCount());
											n2 = (active ? ((BaseActivity)tvh.payload).getUnreadMessagesCount() : ((BaseActivity)tvh.payload).getNewMessagesCount());
										}
									}
									else if(tagName.equals("CMMA.TAB_FORUMS_TAG"))
									{
										if(tvh.payload != null && (tvh.payload instanceof BaseActivity))
										{
											n1 = ((BaseActivity)tvh.payload).getNewForumMessagesCount();
											int nn = ((BaseActivity)tvh.payload).getUnreadForumCount();

											standardBadge = n1 > 0;

											if(animationsEnabled)
											{
												if(standardBadge)
												{
													n2 = (active ? n1 : nn);
													n1 = (active ? nn : n1);
												}
												else n1 = nn;
											}
											else if(!standardBadge) n1 = nn;
										}
									}
									else if(tagName.equals("talvovan_notifications"))
									{
										if(tvh.payload != null && (tvh.payload instanceof BaseActivity))
										{
											n1 = BaseActivity.getImportantNotificationsCount();
											int nn = ((BaseActivity)tvh.payload).getNotificationsCount();

											standardBadge = n1 > 0;

											if(standardBadge)
											{
												n2 = (active ? n1 : nn);
												n1 = (active ? nn : n1);
											}
											else n1 = nn;
										}
									}
									else if(tagName.equals("CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG"))
									{
										if(tvh.payload != null && (tvh.payload instanceof BaseActivity))
										{
											n1 = BaseActivity.getImportantNotificationsCount();
										}
									}
									else if(tagName.startsWith("ALARMS_NOTIFICATIONS_ICON_TAG"))
									{
										StringUtils.Tokenizer tk = new StringUtils.Tokenizer(tagName);
										tk.skipTo(">");
										String suf = tk.rest();

										if(suf.length() > 0)
										{
											Element.CountRange cr = Element.parseKey(suf);
											if(cr != null && cr.primary > 0 && cr.secondary > 0) n1 = Element.countAlarms(cr.secondary,cr.primary);
										}
										else n1 = Element.getAttentionCount();
									}
									else if(tagName.equals("MHELA.UNREAD_MSGS_ICON_TAG"))
									{
										Object o = tvh.badgeView.getTag();

										if(o != null && (o instanceof Element))
										{
											n1 = ((Element)o).getCounter(1);
										}

										largeText = n1 > 0;
										f2 = true;
									}
									else if(tagName.equals("FLA.UNREAD_FORUM_MSGS_ICON_TAG"))
									{
										Object o = tvh.badgeView.getTag();

										if(o != null && (o instanceof Element) && (n1 = ForumCache.getUnreadCount((Element)o)) > 0)
										{
											int nn = ForumCache.getNewCount((Element)o);

											boolean has_new = false;

											if(nn > 0) has_new = true;

											standardBadge = has_new;

											if(animationsEnabled)
											{
												if(has_new)
												{
													n2 = (active ? nn : n1);
													n1 = (active ? n1 : nn);
												}
											}
											else if(has_new) n1 = nn;

											f1 = true;
										}
										else n1 = 0;
									}
									else if(tagName.equals("CELA.CONTACTS_UNREAD_GROUP_MSGS_ICON_TAG") || tagName.equals("CELA.CONTACTS_UNREAD_USER_MSGS_ICON_TAG"))
									{
										Object o = tvh.badgeView.getTag();

										if(o != null && (o instanceof Element))
										{
											n1 = ((Element)o).getCounter(1);
										}

										largeText = n1 > 0;
									}
									else if(tagName.equals("OERC.ELEMENT_TAB_MESSAGES_TAG"))
									{
										if(tvh.payload != null && (tvh.payload instanceof Element))
										{
											n1 = ((Element)tvh.payload).getCounter(1);
										}
									}
									else if(tagName.equals("OERC.ELEMENT_TAB_FORUM_TAG"))
									{
										if(tvh.payload != null && (tvh.payload instanceof Element))
										{
											int total = ForumCache.getTotalUnreadCount((Element)tvh.payload,true);

											if(total > 0)
											{
												n1 = ForumCache.getTotalNewCount((Element)tvh.payload,true);

												standardBadge = n1 > 0;

												if(standardBadge)
												{
													n2 = (active ? n1 : total);
													n1 = (active ? total : n1);
												}
												else n1 = total;
											}
											else standardBadge = false;
										}
									}
									else if(tagName.equals("CMMA.NEW_VERSION_ICON_TAG"))
									{
										boolean has_upgrade = AppUtils.isUpdateAvailable();

										f5 = ConnectivityState.getNewsCount() > 0 || has_upgrade;

										hideWhenActive = true;

										if(has_upgrade)
										{
											boolean crit = AppUtils.isUpdateCritical();

											alertColors = !crit;

											if(alertColors)
											{
												tval = (AppUtils.isUpdateAlert() ? BaseActivity.ALERT_COLOR : BaseActivity.ACCENT_COLOR);
											}

											hideWhenActive = crit;
											standardBadge = crit;
										}

										icont = "@drawable;vmg_upgrade_white";
										showIv = true;
										extraSmallText = true;
									}
									else if(tagName.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM"))
									{
										f5 = (ConnectivityState.getNewsCount() > 0 || AppUtils.isUpdateAvailable());
									}
									else if(tagName.equals("attention_on"))
									{
										n1 = Element.getAttentionCount();
									}
									else if(tagName.equals("my_attention_on"))
									{
										n1 = Element.getMyAttentionCount();
									}

									if(n1 <= 0 && (n2 <= 0) && !f5)
									{
										if(showText) tvh.countView.setText("");
										tvh.badgeView.setVisibility(View.GONE);
										if(f2) ((View)tvh.badgeView.getParent()).setVisibility(View.GONE);
										continue;
									}

									String tstr = StringUtils.formatCount(n1);


									if(f5) tstr = "";

									int circleColor = (alertColors || !active ? BaseActivity.ALERT_COLOR : BaseActivity.ACCENT_COLOR);

									int tclr = (alertColors || !active ? BaseActivity.PRIMARY_TEXT_COLOR : BaseActivity.SECONDARY_TEXT_COLOR);

									Drawable d;

									if(standardBadge) d = (alertColors ? new DrawableFactory.RoundedDrawable(circleColor,BaseActivity.BORDER_COLOR,1) : (active ? new DrawableFactory.CircleIconDrawable(circleColor) : new DrawableFactory.RoundedDrawable(circleColor,BaseActivity.BORDER_COLOR,1)));
									else
									{
										if(tval != null)
										{
											tclr = tval;

											d = new DrawableFactory.CircleIconDrawable(tval);
										}
										else
										{
											tclr = BaseActivity.SECONDARY_TEXT_COLOR;
											d = new DrawableFactory.CircleIconDrawable(BaseActivity.ACCENT_COLOR);
										}
									}

									if(showText)
									{
										tvh.countView.setText(tstr);
										tvh.countView.setTextColor(tclr);

										if(largeText)
										{
											TextSizeHelper.applyFont(tvh.countView,(Context)tvh.payload);

											tvh.countView.setIncludeFontPadding(false);

											float size = FontSettings.getTextSize() * 5f / 6f;

											TextSizeHelper.setTextSize(tvh.countView,size);

											TextSizeHelper.applyStyle(tvh.countView,(Context)tvh.payload,size);
										}
										else if(extraSmallText)
										{
											TextSizeHelper.applyFont(tvh.countView,(Context)tvh.payload);

											tvh.countView.setIncludeFontPadding(false);

											float size = FontSettings.getTextSize() * 3.5f / 6f;

											TextSizeHelper.setTextSize(tvh.countView,size);

											TextSizeHelper.applyStyle(tvh.countView,(Context)tvh.payload,size);
										}

										if(!animationsEnabled || n2 < 0)
										{
											BaseActivity.layoutBadge(tvh.badgeView,tvh.countView,f1);
										}
										else
										{
											String t0 = tstr;

											int w = 0;
											int h = 0;

											if(active)
											{
												tvh.countView.setText(t0);
												tvh.countView.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
												h = tvh.countView.getMeasuredHeight();
												w = tvh.countView.getMeasuredWidth();
											}
											else
											{
												String t1_1 = StringUtils.formatCountCompact(n2,true);

												tvh.countView.setText(t1_1);
												tvh.countView.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
												h = tvh.countView.getMeasuredHeight();
												w = tvh.countView.getMeasuredWidth();

												tvh.countView.setText(t0);
											}

											BaseActivity.layoutAnimatedBadge(tvh.badgeView,h,w,f1);
										}
									}

									if(!active || !hideWhenActive)
									{
										WebErrorUtils.setBackgroundSafe(tvh.badgeView,d);

										tvh.badgeView.setVisibility(View.VISIBLE);
										tvh.badgeView.requestLayout();

										if(showIv && tvh.leftIcon != null)
										{
											if(icont != null)
											{
												tvh.leftIcon.setImageDrawable(ResourceUtils.loadDrawable(icont));
											}

											tvh.leftIcon.setVisibility(icont != null ? View.VISIBLE : View.GONE);
										}

										if(f2) ((View)tvh.badgeView.getParent()).setVisibility(View.VISIBLE);
									}
									else tvh.badgeView.setVisibility(View.GONE);
								}
								else if(t instanceof ResultItemViews)
								{
									ResultItemViews ri = (ResultItemViews)t;
									String tagName = ri.tag;

									if(ri.container == null || ri.title == null || ri.icon == null) continue;

									if(tagName == null)
									{
										ri.container.setVisibility(View.GONE);
										continue;
									}

									String iconm = null;
									Integer tval = null;

									int dclr = Color.parseColor("#ffffff");

									if(tagName.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM"))
									{
										boolean has_upgrade = AppUtils.isUpdateAvailable();
										boolean has_talvovan_news = ConnectivityState.getNewsCount() >= 0;

										boolean final_result = has_upgrade || has_talvovan_news;

										boolean crit = (has_upgrade ? AppUtils.isUpdateCritical() : final_result);
										boolean alert = !crit ? AppUtils.isUpdateAlert() : false;

										if(final_result)
										{
											tval = (alert ? BaseActivity.ALERT_COLOR : BaseActivity.ACCENT_COLOR);
											iconm = "@drawable;vmg_empty_scale=2f;vmg_upgrade_white";

											if(crit)
											{
												tval = (active ? BaseActivity.ACCENT_COLOR : BaseActivity.ALERT_COLOR);
												if(!active) dclr = BaseActivity.ALERT_COLOR;
											}
											else if(alert) dclr = BaseActivity.ALERT_COLOR;
										}
									}

									if(iconm == null)
									{
										ri.container.setVisibility(View.GONE);
									}
									else
									{
										ri.container.setVisibility(View.VISIBLE);
										ri.icon.setImageDrawable(ResourceUtils.loadDrawable(iconm));
										WebErrorUtils.setBackgroundSafe(ri.icon, tval != null ? new DrawableFactory.CircleIconDrawable(tval) : null);
										ri.title.setTextColor(dclr);
									}
								}

							}

						}
					}
				}
			});
		}
		else if(id == 444)
		{
			a = ValueAnimator.ofInt(0,11);
			((ValueAnimator)a).setDuration(1080);
			((ValueAnimator)a).setRepeatMode(ValueAnimator.RESTART);
			((ValueAnimator)a).setRepeatCount(ValueAnimator.INFINITE);
			((ValueAnimator)a).setInterpolator(new LinearInterpolator());

			((ValueAnimator)a).addUpdateListener(new AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator arg0)
				{
					HashSet<Object> hs = targetsByAnimation.get(444);
					if(hs == null) return;

					synchronized(hs)
					{
						for(Iterator<Object> iter = hs.iterator();iter.hasNext();)
						{
							Object t = iter.next();

							if(t == null)
							{
								iter.remove();
							}
							else if(t instanceof View)
							{
								((View)t).setPivotX(((View)t).getWidth() * 0.5f);
								((View)t).setPivotY(((View)t).getHeight() * 0.5f);
								((View)t).setRotation((int)arg0.getAnimatedValue() * 30f);
							}

						}
					}
				}
			});
		}
		else if(id == 555)
		{
			a = ValueAnimator.ofInt(0,11);

			((ValueAnimator)a).setDuration(2000);
			((ValueAnimator)a).setRepeatMode(ValueAnimator.RESTART);
			((ValueAnimator)a).setRepeatCount(ValueAnimator.INFINITE);
			((ValueAnimator)a).setInterpolator(new LinearInterpolator());

			((ValueAnimator)a).addUpdateListener(new AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator arg0)
				{
					HashSet<Object> hs = targetsByAnimation.get(555);
					if(hs == null) return;

					synchronized(hs)
					{
						for(Iterator<Object> iter = hs.iterator();iter.hasNext();)
						{
							Object t = iter.next();

							if(t == null)
							{
								iter.remove();
							}
							else if(t instanceof View)
							{
								((View)t).setPivotX(((View)t).getWidth() * 0.5f);
								((View)t).setPivotY(((View)t).getHeight() * 0.5f);
								((View)t).setRotation((float)((float)(System.currentTimeMillis()%2000)/2000f) * 360f);
							}

						}
					}
				}
			});
		}


		if(a != null) animators.put(id,a);
	}

	public static void removeTargets(int id, Collection<Object> targets, String tag)
	{
		if(targets == null || targets.size() == 0) return;

		if(animators.get(id) == null) return;

		HashSet<Object> hs = targetsByAnimation.get(id);

		if(hs == null) return;


		synchronized(hs)
		{
			hs.removeAll(targets);
		}
	}

	public static int registerTarget(int id, Object o, boolean add, String tag, Object parent)
	{
		int result = -1;

		if(o == null) return -1;

		createAnimator(id);

		Object a = animators.get(id);

		if(a == null) return -1;

		HashSet<Object> hs = targetsByAnimation.get(id);

		if(hs == null && add) hs = new HashSet<Object>();

		if(hs != null)
		{
			synchronized(hs)
			{
				if(add)
				{
					if(hs.add(o)) result = 1;
				}
				else
				{
					if(hs.remove(o)) result = 0;
				}

				targetsByAnimation.put(id,hs);
			}

			if(a instanceof ValueAnimator)
			{
				boolean stop = (hs.size() == 0);

				if(((ValueAnimator)a).isStarted())
				{
					if(stop) ((ValueAnimator)a).end();
				}
				else
				{
					if(!stop) ((ValueAnimator)a).start();
				}
			}
		}

		if(parent != null)
		{
			if(parent instanceof BaseMarksFragment)
			{
				((BaseMarksFragment)parent).registerMessage(id,o,add);
			}
			else if(parent instanceof BaseActivity)
			{
				((BaseActivity)parent).registerAnimationTarget(id,o,add);
			}
		}

		return result;
	}
}
