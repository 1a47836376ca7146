/*
 * Holds one shortcut's id, pseudo, avatar URL and link URL; the id is the only value with a
 * setter.
 */
package mobi.zalmerix.Zalmerix;

public class Shortcut
{
	public static final int NEW = -1;
	private int mId;
	private String mPseudo;
	private String mAvatarURL;
	private String mURL;
	
	public Shortcut(int id, String pseudo, String avatarURL, String url)
	{
		mId = id;
		mPseudo = pseudo;
		mAvatarURL = avatarURL;
		mURL = url;
	}
	
	public int getId()
	{
		return mId;
	}
	
	public void setId(int id)
	{
		mId = id;
	}
	
	public String getPseudo()
	{
		return mPseudo;
	}

	public String getAvatarURL()
	{
		return mAvatarURL;
	}
	
	public String getURL()
	{
		if (mURL.startsWith("http://"))
			mURL = mURL.replace("http://", "https://");
		return mURL;
	}
}
