/*
 * Drives a VoIP call dialog. It exposes one external article whose tag 3 reports whether a call is
 * active. action either hangs up, closes the dialog or places a call with this object as listener.
 * The listener callbacks refresh or close the dialog and start or stop a looping dialer tone held
 * in player.
 */
package com.cybetec.plugin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.cybetec.R;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ExternalData;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.voip.VoIPManager;
import com.cybetec.util.Utils;
import com.sinch.android.rtc.calling.Call;

import java.util.List;

public class GMPlugInDialer extends GMPlugIn implements VoIPManager.CallChangeListener
{
	/**
	 * Created on the first getArticles and reused after that, so the same article id is returned
	 * every time.
	 */
	private ExternalData data;
	
	private MediaPlayer player;
	
	@Override public GetArticlesResult getArticles(Article dataArticle)
	{
		if (data == null)
		{
			data = new ExternalData(ExternalManagers.getNextArticleId())
			{
				@Override protected String getExternalTagData(int tagCode)
				{
					switch (tagCode)
					{
						case 3:
						{
							// Tag 3 is read on every request, so it follows the live call state:
							// "1" while in a call, otherwise null.
							return getVoIP().inCall() ? "1" : null;
						}
					}
					return null;
				}
			};
			
			ExternalManagers.addExternalData(data);
		}
		
		List articles = Utils.createList(new ExternalData[]{data});
		return new GetArticlesResult(articles);
		
	}
	
	@Override public void action(String selectedId, String plugInParameter, int windowId)
	{
		// Parameter "2" hangs up and stops the tone during a call, or just closes the dialog when
		// idle. Any other value toggles the call.
		if ("2".equals(plugInParameter))
		{
			if(getVoIP().inCall())
			{
				getVoIP().hangUp();
				stopSound();
			}
			else
			{
				getUI().closeDialogs(false);
			}
		}
		else
		{
			if (getVoIP().inCall())
			{
				getVoIP().hangUp();
			}
			else 
			{
				// A null parameter dials a fixed fallback number.
				String phone = plugInParameter == null ? "+46000000000" : plugInParameter;
				getVoIP().callPhone(phone, this);
			}
		}
	}
	
	@Override public void onCallChanged(Call call)
	{
		// A non-null call refreshes the dialog and restarts the tone; a null call closes the
		// dialogs and stops it.
		if (call != null)
		{
			getUI().refreshDialogPage();
			playSound();
		}
		else
		{
			getUI().closeDialogs(false);
			stopSound();
		}
	}
	
	/**
	 * The tone plays only until the call connects.
	 */
	@Override public void onCallEstablished()
	{
		stopSound();
	}
	
	@Override public boolean isButtonFocused(String selectedID, String fieldContent)
	{
		// The button shows as focused for as long as a call is active.
		return getVoIP().inCall();
	}
	
	@Override public boolean overrideClickFocus()
	{
		return true;
	}
	
	private VoIPManager getVoIP()
	{
		return GaiaApp.module().getVoIP();
	}
	
	private void playSound()
	{
		// The old player is stopped first, so at most one player exists and the previous one is
		// released.
		stopSound();
		Context context = GaiaApp.module().getContext();
		// On API 21 and later the tone uses the voice-call stream; older versions use the default
		// stream.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			player = MediaPlayer.create(context, R.raw.dialer, new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build(), 0);
		}
		else
		{
			player = MediaPlayer.create(context, R.raw.dialer);
		}
		if (player != null)
		{
			// If start fails, the error is only printed, and the player is kept until stopSound
			// releases it.
			try
			{
				player.setLooping(true);
				player.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void stopSound()
	{
		if (player != null)
		{
			// Reset, release and then null, so a second call to stopSound does nothing.
			player.reset();
			player.release();
			player = null;
		}
	}
}
