/*
 * Plays short game sounds through MMAPI players built from a fixed table of sound entries. play
 * looks up an entry by id, stops entries of lower priority, then prepares and starts its player
 * either inline or on a SoundThread, depending on the entry. players holds one player per table
 * row; preparePlayer fills a slot and startPlayer may empty it again after starting, so the next
 * play creates a fresh player. current and playing are shared with SoundThread and tell which
 * entry to start and which one may still be sounding.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
	// columns: 0 id, 1 file number, 2 prefetch at start, 3 keep player after start,
	// 4 format (6 midi, 7 imelody, 10 amr), 5 extra loops (< 0 endless), 7 start in own thread, 8 priority
	private byte[][] entries = { {0,0,0, 0,6, 0,0, 1, 0},
								 {1,1,0, 0,6, 0,0, 1, 0},
								 {2,2,0, 0,6, 0,0, 1, 0},
								 {3,3,0, 0,6, 0,0, 1, 0},
								 {4,4,0, 0,6, 0,0, 1, 0},
								 {5,5,0, 0,6, 0,0, 1, 0},
								 {6,6,0, 0,6, 0,0, 1, 0},
								 {7,7,0, 0,6, 0,0, 1, 0},
								 {8,8,0, 0,6, 0,0, 1, 0},
								 {9,9,0, 0,6, 0,0, 1, 0},
								 {11, 11, 0, 0, 6, 0, 0, 1, 0},
								 {12,12,0, 0,6, 0,0, 1, 0}
								 };
	/**
	 * Indexed like entries, not by sound id; a null slot means the next play must create the
	 * player.
	 */
	Object[] players = new Object[entries.length];
	private int current; // index of the most recently requested sound
	private int playing; // index of the last started player

	public SoundPlayer() {
		// prefetch players flagged for preloading
		for (int i=0; i < entries.length; i++) {
			if (entries[i][2] == 1) {
				preparePlayer(i);
			}
		}
	}	

	public void play(int _soundId) {
		// settings[1] acts both as the on switch and as the volume level applied in startPlayer.
		if (StackAttack4.settings[1] <= 0) {
			return;
		}
		current = findIndex(_soundId);
		if (current < 0) {
			// unknown sound id
			return;
		}
		
		// stop sounds that have lower priority
		for (int i=0; i < players.length; i++) {
			// With every priority at 0 in the current table, no sound is stopped here.
			if (entries[i][8] < entries[current][8]) {
				stop(i);
			}
		}
		// Every current entry has column 7 set, so all sounds start on a SoundThread.
		if (entries[current][7] == 1) {
			final SoundThread thread = new SoundThread(this);
			thread.start();
		} else if (entries[current][2] == 1) {			
			startPlayer(current);
		} else {
			preparePlayer(current);
			startPlayer(current);
		}
	}

	public void stop(int _id) {
		_id = findIndex(_id);
		if (_id < 0) {
			// unknown sound id
			return;
		}

		stopPlayer(_id);
	}

	public void setVolume(int _volume) {
		// The value is discarded; the level actually applied is read from settings[1] in
		// startPlayer.
		noop(_volume);
	}

	private void noop(int param1) {
	}

	private void stopPlayer(int _id) {
		switch (entries[_id][4]) {
			case 6:
			case 7:
			case 10:
			  {
				if (players[_id] != null) {

					Player player = (Player)players[_id];
					try {
						player.stop();						
						// Rewinding lets this player start from the beginning next time.
						player.setMediaTime(0);
					} catch(Exception e) {

					}
				}
				break;
			  }
			default: {

			}
		}
	}

	private void preparePlayer(int _id) {
		if (players[_id] != null) {
			return;
		}
		
		String extension = null;
		String mimeType = null;
		switch (entries[_id][4]) {
			case 6: {
				extension = ".mid";
				mimeType = "audio/midi";
				break;
			}
			case 7: {
				extension = ".iml";
				mimeType = "audio/imelody";
				break;
			}
			case 10: {
				extension = ".amr";
				mimeType = "audio/amr";
				break;
			}
			default: {
				break;
			}
		}//end switch

		if (players[_id] == null && extension != null && mimeType != null) {
			// create and prefetch the player
			Player created = null;
			try {
				// For example, file number 11 in MIDI format gives /s/11.mid.
				String path = "/s/" + entries[_id][1] + extension;
				// the mime type is not passed to the player
				created = Manager.createPlayer(path);
				players[_id] = created;
				
				if (players[_id] != null) {
					Player player = (Player)players[_id];
					player.prefetch();
				}
			} catch (Exception e) {
				return;
			}		
		}
	}

	private void startPlayer(int _id) {
 		switch (entries[_id][4]) {
			case 6:
			case 7:
			case 10:
			{
				if (players[_id] != null) {
					Player player = (Player)players[_id];
					// A sound is skipped, not queued, when its player is not prefetched or the
					// last started player is still running; its player then stays in the slot for
					// the next play.
					if (player.getState() != Player.PREFETCHED
					|| (players[playing] != null && ((Player)players[playing]).getState() == Player.STARTED)
					) {
						return;
					} 
					
					// The loop count is the total number of plays: 0 extra loops gives 1, a
					// negative value loops forever.
					if (entries[_id][5] < 0) {
						player.setLoopCount(-1);
							
					} else {
						player.setLoopCount(entries[_id][5]+1);
					}

					try {
						try {
							player.setMediaTime(0);
						} catch (Exception e1) {

						}
						VolumeControl volCtl = (VolumeControl)player.getControl("VolumeControl");
						volCtl.setLevel(StackAttack4.settings[1]);
						
						player.start();
						playing = _id;
						
					} catch(Exception e) {

					}					
					// With column 3 at 0 the slot is emptied after starting, so the next play
					// builds a new player while this one keeps playing.
					if (entries[_id][3] == 0) {
						players[_id] = null;
					}					
				}
				break;
			}
		}
	}

	private int findIndex(int _soundid) {
		for (int i=0; i < entries.length; i++) {
			if (entries[i][0] == _soundid) {
				return i;
			}
		}
		return -1;
	}

	// Plays the sound chosen last, prepared and started on a thread of its own.
	static class SoundThread extends Thread {
		private SoundPlayer owner;

		SoundThread(SoundPlayer _owner) {
			owner = _owner;
		}

		public void run() {
			// current is read when the thread runs, so a play call in between makes it start the
			// newer sound.
			owner.preparePlayer(owner.current);
			owner.startPlayer(owner.current);
		}
	}
}
