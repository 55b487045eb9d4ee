package org.calretra.bomberfull;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;

import java.io.BufferedReader;

final class MessageChecker implements Runnable {
	MessageChecker(theview view) {
		this.view = view;
	}
	final theview view;
	
	public final void run() {
		// m is 0 for mode 0 and 1 otherwise, plus 10 when zoomLevel is -1, so mode 3 at
		// zoomLevel -1 sends m=11. The reader, and the connection's stream, close on every path.
		try (final BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(new java.net.URL("http://games.example/android/bmessage.php"+"?"+"m="+((view.mode==0?0:1)+(view.zoomLevel==-1 ? 10: 0))+"&f=1"+"&v="+view.versionCode+"&p=0").openConnection().getInputStream()))) {
			final String controlHeader = reader.readLine();
			// An empty reply makes readLine return null, and equals then throws; the catch ends
			// the run.
			if (!controlHeader.equals("start")) return;
			view.messageId = reader.readLine();
			if (view.messageId != null) {
				view.messageTitle = reader.readLine();
				view.messageLine1 = reader.readLine();
				view.messageLine2 = reader.readLine();
				view.messageLine3 = reader.readLine();
				view.messageMinGames = Integer.parseInt(reader.readLine());
				view.messageMinSdk = Integer.parseInt(reader.readLine());
				view.onlineLoaded = true;
			}
			// messageMinSdk is a minimum SDK level; older devices drop the message.
			if (Build.VERSION.SDK_INT<view.messageMinSdk) view.onlineLoaded = false;
		} catch (Exception ex) {
			ex.printStackTrace(); 
			return;
		}
		// each message is shown at most once, remembered in the preferences
		if (view.onlineLoaded && view.gamesPlayed>2 && view.gamesPlayed>=view.messageMinGames && view.state==theview.GAME_STATE_MENU) {
			final SharedPreferences prefs = theview.bomber.getPreferences(android.content.Context.MODE_PRIVATE);
			// The key includes messageId, so each distinct message pops once.
			final boolean alreadypopped = prefs.getBoolean("popup"+view.messageId, false);
			if (alreadypopped) view.onlineLoaded = false;
			else {
				android.content.SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("popup"+view.messageId, true); 
				e.commit();
				final Message message = theview.uiHandler.obtainMessage();
				message.arg1 = 5;
				theview.uiHandler.sendMessage(message);
			}
			
		}
	}
}
