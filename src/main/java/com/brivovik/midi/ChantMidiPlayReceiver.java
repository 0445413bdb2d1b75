/*
 * Turns media-button broadcasts into start requests for ChantMidiPlayService. Only key-down events
 * are used, and the key is passed to the service as the intent's data URI, built from the
 * service's NOTIFY_PLAY, NOTIFY_NEXT or NOTIFY_PREV value.
 */
package com.brivovik.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

public class ChantMidiPlayReceiver extends BroadcastReceiver 
{

	private final String TAG = ChantMidiPlayReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Any other broadcast action is ignored, as is a media-button intent that carries no key
		// event.
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event != null) {
				
				int action = event.getAction();
				int keycode = event.getKeyCode();

				// Each press arrives as a key-down and then a key-up. Acting on key-down only
				// means one press starts the service once.
				if (action == KeyEvent.ACTION_DOWN) {
					Intent intentService = new Intent(context,ChantMidiPlayService.class);
					intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Play, pause and play/pause all send the same NOTIFY_PLAY data, so the
					// service cannot tell these three keys apart.
					if ((keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) 
							|| (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE)
							|| (keycode == KeyEvent.KEYCODE_MEDIA_PLAY)) 
					{
						intentService.setData(Uri.parse(ChantMidiPlayService.NOTIFY_PLAY + ""));//MEDIA_PLAY/PAUSE
					} else if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) //87
					{
						intentService.setData(Uri.parse(ChantMidiPlayService.NOTIFY_NEXT + ""));
					} else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) //88
					{
						intentService.setData(Uri.parse(ChantMidiPlayService.NOTIFY_PREV + ""));
					}
					// The service is started for every key-down event, with or without data
					context.startService(intentService);
				} 
			}
		}
	}
}
