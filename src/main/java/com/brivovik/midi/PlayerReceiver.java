/*
 * Translates media-button key-down presses into PlayerService start requests whose data URI
 * carries a command constant. Play, pause and play/pause all send NOTIFY_PLAY, while next and
 * previous send NOTIFY_NEXT and NOTIFY_PREV.
 */
package com.brivovik.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

public class PlayerReceiver extends BroadcastReceiver {
	private final String TAG = PlayerReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {

			KeyEvent event = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}

			int action = event.getAction();
			int keyCode = event.getKeyCode();
			// Key-up events are ignored, so each press starts the service once; a key other than
			// the five media keys still starts it, but with no data set.
			if (action == KeyEvent.ACTION_DOWN) {
				Intent intentService = new Intent(context, PlayerService.class);
				intentService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||keyCode==KeyEvent.KEYCODE_MEDIA_PLAY||keyCode==KeyEvent.KEYCODE_MEDIA_PAUSE) {
				intentService.setData(Uri
							.parse(PlayerService.NOTIFY_PLAY + ""));						

				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
					intentService.setData(Uri
							.parse(PlayerService.NOTIFY_NEXT + ""));
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
					intentService.setData(Uri
							.parse(PlayerService.NOTIFY_PREV + ""));
				}
				context.startService(intentService);
			}
		}

	}
}
