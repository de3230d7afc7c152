package appmain;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// This class configures and controls persistent soundtrack and sound-
// effect audio.
class SoundPlayer
{
	String src;
	String type;
	boolean hasSource;
	static GameCanvas screen;
	// this is the sound object
	private Player player = null;
	// this is the volume control for the sound
	private VolumeControl volumeControl = null;

	// static players should be able to talk to the global context object
	static void setScreen(GameCanvas screen)
	{
		SoundPlayer.screen = screen;
	}

	// deserialize sound properties from XML
	SoundPlayer(XmlNode root) throws Exception
	{
		// Without a src attribute, src stays null and play does nothing.
		if(root.hasAttribute("src"))
		{
			src = root.getAttribute("src");
			type = root.getAttribute("type");
			hasSource = true;
			prepare();
		}
		else
		{
			src = null;
			type = null;
			hasSource = false;
		}
	}

	// play the current audio
	void play(int amp, boolean repeat) throws Exception
	{
		startPlayback(amp, repeat);
	}

	// stop all playback
	void stop() throws Exception
	{
		stopPlayback();
	}

	void resume() throws Exception
	{
		;
	}

	// check if the player is still playing this sound (useful for avoiding
	// audio clipping in sfx)
	boolean isPlaying() throws Exception
	{
		return isPlayerActive();
	}

	private void prepare() throws Exception
	{
		;
	}

	// this method starts a sound playback
	private void startPlayback(int amp, boolean repeat) throws Exception
	{
		if(src == null)
			return;
		// a player from an earlier play is released first
		closePlayer();
		InputStream stream = null;
		try
		{
			// set the sound source
			stream = this.getClass().getResourceAsStream(src);
			// create the player object
			player = Manager.createPlayer(stream, type);
			// this activates the player
			player.realize();
			// create the volume control object
			volumeControl = (VolumeControl)player.
				getControl("javax.microedition.media.control.VolumeControl");
			// set to repeat if necessary
			if(repeat)
				player.setLoopCount(-1);
			else
				player.setLoopCount(1);
			// set the volume level (0-100)
			if(volumeControl != null)
				volumeControl.setLevel(amp);
			// and or set it to auto play
			player.start();
		} // end try
		catch(Exception ex)
		{
			// Creation failures are silently dropped. The finally block still runs.
			return;
		} // end catch
		finally
		{
			try
			{
				// If the stream was never opened, this throws and the exception is swallowed.
				stream.close();
				stream = null;
			}
			catch(Exception ex2)
			{;}
			System.gc();
		} // end finally
	} // end startPlayback();

	// this method stops all sound playback
	private void stopPlayback() throws Exception
	{
		try
		{
			// stop playback
			if(isPlayerActive())
				player.stop();
		} // end try
		catch(Exception ex)
		{
			;
		} // end catch
		// free the player resources
		closePlayer();
	} // end stopPlayback();

	// this method closes the player and frees media resources
	private void closePlayer() throws Exception
	{
		try
		{
			// dereference the volume control
			if(volumeControl != null)
				volumeControl = null;
			// close the player
			if(player != null)
				player.close();
			// dereference the player
			player = null;
		} // end try
		catch(Exception ex)
		{
			;
		} // end catch
	} // end closePlayer();

	// this method returns true if the audio player is currently active
	private boolean isPlayerActive() throws Exception
	{
		if(player == null)
			return false;
		try
		{
			// Only the STARTED state counts as playing. Errors reading the state also count as not
			// playing.
			if(player.getState() != Player.STARTED)
				return false;
			else
				return true;
		} // end try
		catch(Exception ex)
		{
			return false;
		} // end catch
	} // end isPlayerActive();
} // end class SoundPlayer
