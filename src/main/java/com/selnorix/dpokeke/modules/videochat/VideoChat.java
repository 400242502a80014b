/*
 * Holds the display data of one video chat entry, set in the constructor and read as public fields
 * by the list adapter. setLogo loads imgUrl into an ImageView through Picasso, with a 100x100
 * dummy avatar as placeholder and error image. DownloadImageTask fetches an image URL in the
 * background, decodes it and scales the bitmap to 100x100.
 */
package com.selnorix.dpokeke.modules.videochat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;

public class VideoChat {

	public String chatId = null;
	public String viewUserId = null;
	public String name = null;
	public String inviterPeerId = null;
	public String dateCreated = null;
	public String duration = "";

	public String imgUrl = null;
	/**
	 * The constructor leaves logo at null and userId at 0.
	 */
	public Bitmap logo = null;

	public int userId = 0;

	public VideoChat(String chatId, String viewUserId, String name,
					 String inviterPeerId, String dateCreated, String imgUrl, String duration){
		this.chatId = chatId;
		this.viewUserId = viewUserId;

		this.name = name;
		this.inviterPeerId = inviterPeerId;
		this.dateCreated = dateCreated;

		this.imgUrl = imgUrl;
		this.duration = duration;
	}

	public void setLogo(ImageView imgView){

		// setting default photo

		Resources resources = imgView.getContext().getResources();

		// The dummy image is decoded and scaled on every call rather than cached.
		Drawable bLogo = new BitmapDrawable(resources,
				Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources,
						R.drawable.user_logo_dummy), 100, 100, true));

		Picasso.with(imgView.getContext())
									.load(imgUrl)
									.placeholder(bLogo)
									.error(bLogo)
									.resize(100, 100)
									.into(imgView);
	}


	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Any network or decode exception is reported at WARNING level and leaves the result null.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Base.crashReport(e, CrashLoggingLevel.WARNING);
			}
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, 100, 100, true));
		}
	}
}
