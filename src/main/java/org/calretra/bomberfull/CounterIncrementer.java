package org.calretra.bomberfull;

import java.io.BufferedReader;

final class CounterIncrementer implements Runnable {
	CounterIncrementer(theview view) {
		this.view = view;
	}
	final theview view;
	
	public final void run() {
		try {
			final StringBuilder sb = new StringBuilder();
			sb.append("http://games.example/android/increment.php");
			sb.append("?");
			sb.append("nm=");
			// Encoding stops spaces or & in the name from splitting the query.
			sb.append(theview.urlEncode(view.submitName));
			// Failures fall into the empty catch and are never retried.
			final java.net.URLConnection c = new java.net.URL(sb.toString()).openConnection();
			// only the request matters; the reply is never read, and closing frees the connection
			new BufferedReader(new java.io.InputStreamReader(c.getInputStream())).close();
		} catch (Exception e) {

		}
	}
}
