/*
 * Plays a sound on each click, then opens a tweet-composing URL with an ACTION_VIEW intent; the
 * text is the given message or, when none was given, the tweet string resource.
 */
package guess.song.music.pop.quiz.activities.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.veldazo.mobile.tools.sound.SoundUtils;
import com.veldazo.mobile.tools.sound.SoundUtilsFactory;

import cyrotro.song.music.pop.quiz.R;

/**
 * 
 * Common tweet listener for main activity layouts
 * 
 */
public class TweetOnClickListener implements View.OnClickListener{
	
	private final Context context;
	private final SoundUtils soundUtils;
	private final String message;
	
	public TweetOnClickListener(Context c, String message) {
		this.context = c;
		this.soundUtils = SoundUtilsFactory.INSTANCE.getInstance(c);
		this.message = message;
	}
	/**
	 * With no message, the text is read from the tweet string resource each time the button is
	 * clicked.
	 */
	public TweetOnClickListener(Context c){
		this(c, null);
	}
	
	
	
	
	@Override
	public void onClick(View v) {
		soundUtils.playSound(R.raw.pop_low);
		//tweet
		String tweetUrl = "https://twitter.com/intent/tweet?&text="+(message==null?context.getString(R.string.tweet):message);
		Uri uri = Uri.parse(tweetUrl);
		Intent tweetIntent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(tweetIntent);
	}
	
}
