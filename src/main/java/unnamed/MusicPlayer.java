/*
 * Holds one shared media player and an input stream, and release shuts the player down.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {

	private static Player player = null;
	public static InputStream stream=null;

	/**
	 * Stops a started player or deallocates a prefetched or realized one, then closes it; on a
	 * MediaException the reference stays set.
	 */
	public static void release() {
		if (player == null) {

			return;
		}

		int state = player.getState();
		try {

			if (state == Player.STARTED) {
				player.stop();
			}
			if (state == Player.PREFETCHED || state == Player.REALIZED) {
				player.deallocate();
			}

			player.close();
			player = null;
		} catch (MediaException e) {

			e.printStackTrace();
		}
	}
}
