/*
 * Builds and registers notification channels on API 26 and later. createAllChannels walks a fixed
 * list of channel numbers. buildChannel turns each number and a silent flag into a channel whose
 * id, name and description come from the three lookup methods. registerChannel then hands the
 * channel to the NotificationManager. Below API 26 every step returns null or does nothing.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import app.db.AccessControl;
import ru.talvovan.app_288000025839.ApplicationCustom;

public class NotificationHelper
{
	public static NotificationChannel createChannel(int cid)
	{
		return buildChannel(cid, false);
	}
	
	/**
	 * Returns null below API 26 or when construction throws. Every channel uses high importance.
	 * Silent channels have lights, vibration and sound off. Audible ones get a green light, public
	 * lock-screen visibility, vibration and the default notification sound.
	 */
	public static NotificationChannel buildChannel(int cid, boolean silent)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel;
			try
			{
				notificationChannel = new NotificationChannel(getChannelId(cid, silent), getChannelName(cid), NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription(getChannelDescription(cid));
				
				if (silent)
				{
					notificationChannel.enableLights(false);
					notificationChannel.enableVibration(false);
					notificationChannel.setSound(null, null);
				}
				else
				{
					notificationChannel.enableLights(true);
					notificationChannel.setLightColor(0xFF00FF00);
					notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					notificationChannel.enableVibration(true);
					// Android patterns alternate off and on times in milliseconds, starting with
					// off: wait 1000, buzz 500, wait 500, buzz 1000, wait 1000.
					notificationChannel.setVibrationPattern(new long[]
					{ 1000, 500, 500, 1000, 1000 });
					// a failure to resolve the sound keeps the channel
					try
					{
						Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(ApplicationCustom.getAppContext(), RingtoneManager.TYPE_NOTIFICATION);
						// A null URI leaves the channel's sound as constructed.
						if (soundUri != null)
						{
							AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
									.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
							notificationChannel.setSound(soundUri, audioAttributes);
						}
					}
					catch (Exception e)
					{
					}
				}

			}
			catch (Exception e)
			{
				return null;
			}
			return notificationChannel;
		}
		return null;
	}

	/**
	 * Registering an id that already exists updates only its name and description, so sound or
	 * vibration changes in buildChannel reach existing installs only under a new id.
	 */
	public static void registerChannel(NotificationManager notificationManager, NotificationChannel notificationChannel)
	{
		if (notificationManager != null && notificationChannel != null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				notificationManager.createNotificationChannel(notificationChannel);
	}

	/**
	 * 1 through 1013 are registered audible and 2000 and 2100 silent. The negative numbers
	 * alternate, with -100, -300 and -500 silent.
	 */
	public static void createAllChannels(Context context)
	{
		if (context == null)
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			registerChannel(notificationManager, createChannel(1));
			registerChannel(notificationManager, createChannel(2));
			registerChannel(notificationManager, createChannel(3));
			registerChannel(notificationManager, createChannel(4));
			registerChannel(notificationManager, createChannel(7));
			registerChannel(notificationManager, createChannel(8));
			registerChannel(notificationManager, createChannel(1013));
			
			registerChannel(notificationManager, buildChannel(2000, true));
			registerChannel(notificationManager, buildChannel(2100, true));
			
			registerChannel(notificationManager, buildChannel(-100, true));
			registerChannel(notificationManager, buildChannel(-200, false));
			registerChannel(notificationManager, buildChannel(-300, true));
			
			registerChannel(notificationManager, buildChannel(-400, false));
			registerChannel(notificationManager, buildChannel(-500, true));
		}
	}

	/**
	 * -200 and -300 share one text, and -400 and -500 share another. Any other number is answered
	 * by Notifier.
	 */
	public static String getChannelDescription(int cid)
	{
		if (cid == -100)
		{
			return "Актуализация текста уведомлений приложения";
		}
		else if (cid == -200)
		{
			return "Новые сообщения от других пользователей в приложении";
		}
		else if (cid == -300)
		{
			return "Новые сообщения от других пользователей в приложении";
		}
		else if (cid == -400)
		{
			return "Уведомления о новых событиях в приложении";
		}
		else if (cid == -500)
		{
			return "Уведомления о новых событиях в приложении";
		}
		else
		{
			return Notifier.getChannelDescription(cid);
		}
	}

	/**
	 * -200 and -400 when audible, and -300 and -500 when silent, map to fixed ids without the
	 * prefix. Other ids are AccessControl.getIdPrefix() plus a suffix. A silent 2000 gives
	 * ".WebdavLoadsNotificationController.wd_silent2000", and any other silent number gets one
	 * shared suffix without the number. Audible suffixes get the number appended: 1 gives
	 * ".ApplicationNotificationManager.mfu1", and an unlisted 5 gives just "5".
	 */
	public static String getChannelId(int cid, boolean silent)
	{
		String suffix = "";
		if (silent)
		{
			if (cid == -500)
			{
				return "talvovanPushWithUrlDefaultChannelSilent";
			}
			else if (cid == -300)
			{
				return "talvovanMessagesDefaultChannelSilent";
			}
			else switch (cid)
			{
				case 2000:
					suffix = String.format(".WebdavLoadsNotificationController.wd_silent%d", cid);
					break;
				case 2100:
					suffix = String.format(".WebdavLoadsNotificationController.wu_silent%d", cid);
					break;
				default:
					suffix = ".ApplicationNotificationManager.silent_caption_change";
					break;
			}
		}
		else
		{
			if (cid == -400)
			{
				return "talvovanPushWithUrlDefaultChannel";
			}
			else if (cid == -200)
			{
				return "talvovanMessagesDefaultChannel";
			}
			else switch (cid)
			{
				case 2000:
					suffix = ".WebdavLoadsNotificationController.wd";
					break;
				case 2100:
					suffix = ".WebdavLoadsNotificationController.wu";
					break;
				case 1:
					suffix = ".ApplicationNotificationManager.mfu";
					break;
				case 2:
					suffix = ".ApplicationNotificationManager.imif";
					break;
				case 3:
					suffix = ".ApplicationNotificationManager.mre";
					break;
				case 4:
					suffix = ".ApplicationNotificationManager.bn";
					break;
				case 7:
					suffix = ".ApplicationNotificationManager.nre";
					break;
				case 8:
					suffix = ".ApplicationNotificationManager.mpre";
					break;
				case 1013:
					suffix = ".PushWithUrlController.pwu";
					break;
			}
			suffix += String.valueOf(cid);
		}
		return AccessControl.getIdPrefix() + suffix;
	}

	/**
	 * Same split as getChannelDescription.
	 */
	public static String getChannelName(int cid)
	{
		if (cid == -100)
		{
			return "Обновление уведомлений";
		}
		else if (cid == -200)
		{
			return "Новые сообщения";
		}
		else if (cid == -300)
		{
			return "Новые сообщения";
		}
		else if (cid == -400)
		{
			return "Новые уведомления";
		}
		else if (cid == -500)
		{
			return "Новые уведомления";
		}
		else
		{
			return Notifier.getChannelName(cid);
		}
	}

}
