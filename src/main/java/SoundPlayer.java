/*
 * Keeps one MMAPI Player per sound and registers each instance with AudioBase when constructed.
 * play either re-prefetches an existing player or builds one from the resource stream, realizing
 * and prefetching it and applying loop count and volume, then starts it. stop and releasePlayer
 * both stop, deallocate and close the player and null it, so the next play builds a fresh one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one resource through a lazily created MMAPI Player, with the MIME subtype chosen by
 * formatIndex.
 */
public final class SoundPlayer extends AudioBase implements PlayerListener {
	/**
	 * formatIndex indexes this list: 0 gives "audio/midi".
	 */
	private static final String[] MIME_TYPES = { "midi", "x-wav", "amr", "x-ogg",
			"mpeg", "aac" };

	private int formatIndex;

	private String resourcePath;

	/**
	 * Passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
	 */
	private int volume = 40;

	/**
	 * Applied only when a player is created, so a change reaches the next player, not the current
	 * one.
	 */
	private int loopCount;

	private Player player;

	public SoundPlayer(int formatIndex, String resourcePath) {
		this.formatIndex = formatIndex;
		this.resourcePath = resourcePath;
		AudioBase.register(this);
	}

	public final void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	/**
	 * Applied at once to a live player, otherwise when the next one is created.
	 */
	public final void setVolume(int volume) {
		if (this.volume != volume) {
			this.volume = volume;
			if (player != null) {
				applyVolume();
			}
		}
	}

	public final void play() {
		int failures = 0;
		while (true) {
			ready: {
				if (player != null) {
					try {
						player.prefetch();
						applyVolume();
					} catch (Exception e) {
						// A live player that fails to prefetch is closed and dropped, and this
						// call then returns without building a new one.
						player.close();
						player = null;
					}
				} else {
					InputStream resourceAsStream = getClass()
							.getResourceAsStream(resourcePath);
					openFailed: {
						try {
							try {
								player = Manager.createPlayer(
										resourceAsStream,
										new StringBuffer()
												.append("audio/")
												.append(MIME_TYPES[formatIndex])
												.toString());
								player.realize();
								player.prefetch();
								player.setLoopCount(loopCount);
								applyVolume();
							} catch (Exception e) {
								if (player != null) {
									try {
										player.close();
									} catch (Exception e1) {
									}
									player = null;
								}
								break openFailed;
							}
						} catch (Throwable e) {
							try {
								resourceAsStream.close();
							} catch (Exception e1) {
							}
							// Throwables that are not Exceptions close the stream and propagate.
							throw e;
						}
						try {
							resourceAsStream.close();
							break ready;
						} catch (Exception e) {
							break ready;
						}
					}
					try {
						resourceAsStream.close();
					} catch (Exception e) {
					}
				}
			}
			if (player == null) {
				return;
			}
			int failed = 0;
			try {
				player.start();
			} catch (Exception e) {
				failed = 1;
			}
			// on a failed start, release the player and retry up to three times
			if (failed != 0) {
				failures++;
				releasePlayer();
				GameUtil.sleep(2000);
			}
			// Each failed start releases the player and waits 2 s; the next pass builds a new
			// player, and after the third failure play returns, having blocked about 6 s.
			if (failed != 0 && failures < 3) {
				continue;
			}
			if (failed != 0) {
				return;
			}
			return;
		}
	}

	public final void releasePlayer() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
		try {
			player.deallocate();
		} catch (Exception e) {
		}
		try {
			player.close();
		} catch (Exception e) {
		}
		player = null;
	}

	public final void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
		try {
			player.deallocate();
		} catch (Exception e) {
		}
		try {
			player.close();
		} catch (Exception e) {
		}
		player = null;
	}

	/**
	 * Players without a volume control keep their own level.
	 */
	private void applyVolume() {
		VolumeControl control;
		if ((control = (VolumeControl) player
				.getControl("VolumeControl")) != null) {
			control.setLevel(volume);
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {
	}
}
