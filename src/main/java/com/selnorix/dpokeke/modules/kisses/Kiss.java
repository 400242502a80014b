/*
 * Holds one kiss record and loads its pictures into image views with Picasso. The constructor
 * keeps the context, builds the base address for kiss files from the site_url resource, and scales
 * a dummy logo once for use as a placeholder. Callers then fill the public fields and call the
 * setter that matches each view. A nested background task can fetch a bitmap by URL, store it in
 * userLogoBitmap or kissBitmap, and show it scaled.
 */
package com.selnorix.dpokeke.modules.kisses;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.dpokeke.R;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;

public class Kiss{
	
	public String id = null;
	public String userId = null;
	public String nickName = "";
	public String fileName = null;
	public String userLogoUrl = null;
	public String userKissUrl = null;
	public String comment = "";
	public String dateCreated = "";
	public String viewed = "";
	
	public Bitmap image = null;
	public Bitmap userLogoBitmap = null;
	public Bitmap kissBitmap = null;
	/**
	 * Base for kiss files; setImage appends fileName, so a file name "a.png" loads site_url +
	 * "/uploads/kisses-file/kisses-a.png".
	 */
	private String kissesUrl = "";
	private Context context = null;
	private Drawable bLogo;
	
	public Kiss(String id,String file_name, Context context){
		this.id = id;
		this.fileName = file_name;
		this.context = context;
		kissesUrl = context.getResources().getString(R.string.site_url) + "/uploads/kisses-file/kisses-";
		Resources res = context.getResources();
		
		// The dummy logo is decoded and scaled to 60x60 pixels once per Kiss, then reused by
		// setUserLogo as both placeholder and error image.
		bLogo = new BitmapDrawable(res, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy),
				60, 60, true));
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setImage(ImageView image) {
		// 50 dp is converted to pixels so the square keeps the same physical size on every screen
		// density.
		int size = Base.dipToPixels(this.context, 50);
		Picasso
									.with(this.context)
									.load(kissesUrl + fileName)
									.resize(size, size)
									.into(image);
	}

	public void setUserLogo(ImageView userLogo) {
		// Unlike the other loaders, this one uses a fixed 70 pixels rather than dp, and it shows
		// bLogo while loading and when loading fails.
		Picasso
									.with(this.context)
									.load(userLogoUrl)
									.placeholder(bLogo)
									.error(bLogo)
									.resize(70, 70)
									.into(userLogo);
	}

	public void setUserKiss(ImageView userKiss) {
		int size = Base.dipToPixels(this.context, 50);
		Picasso
									.with(this.context)
									.load(userKissUrl)
									.resize(size, size)
									.into(userKiss);
	}
	
	/**
	 * doInBackground runs off the UI thread, while onPostExecute runs on it, so the field writes
	 * and setImageBitmap happen on the UI thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	    String imageVar;

	    public DownloadImageTask(ImageView bmImage, String imageVar) {
	        this.bmImage = bmImage;
	        this.imageVar = imageVar;
	    }

	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            mIcon = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	        	// Any exception, such as a malformed URL or a read error, is reported at WARNING
	        	// level, and the task returns null.
	        	Base.crashReport(e, CrashLoggingLevel.WARNING);
	        }
	        return mIcon;
	    }

	    protected void onPostExecute(Bitmap result) {
	    	int logosize;
	    	// The key "user_logo" selects the logo field at a fixed 70 pixels. Any other key is
	    	// treated as the kiss image at 50 dp.
	    	if (imageVar.equals("user_logo")) {
	    		userLogoBitmap = result;
	    		logosize = 70;
	    	} else {
	    		kissBitmap = result;
	    		logosize = Base.dipToPixels(Kiss.this.context, 50);
	    	}
	        bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, logosize, logosize, true));
	    }
	}
}
