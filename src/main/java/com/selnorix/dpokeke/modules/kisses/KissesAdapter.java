/*
 * Lists kisses as cards and ends the list with a single footer row that holds a "more" button.
 * Kisses build up through updateData, one page at a time. The footer button is shown only while
 * the server's total count is larger than the number of kisses loaded. Tapping it calls the
 * fragment's nextPage, which fetches the next page and appends it here. Each card binds its text,
 * loads a round avatar and the kiss image through Picasso with scaled dummy placeholders, and
 * opens the sender's or recipient's profile when the avatar is tapped. Any Observable notification
 * triggers a full rebind.
 */
package com.selnorix.dpokeke.modules.kisses;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.util.CircleTransformation;
import com.selnorix.dpokeke.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;

public class KissesAdapter extends RecyclerView.Adapter<KissesAdapter.ViewHolder> implements Observer {
	
	/**
	 * These view type constants are shared by getItemViewType and onCreateViewHolder.
	 */
	private final int TYPE_CARD = 0;
	private final int TYPE_FOOTER = 1;
	/**
	 * Holds the kisses from every page fetched so far. updateData only appends to it, and
	 * clearData empties it.
	 */
	private ArrayList<Kiss> mKisses = new ArrayList<Kiss>();
	private KissesFragment mKissesFragment;
	/**
	 * Both placeholders come from the same dummy resource: 60 pixels for avatars and 32 pixels for
	 * kiss images.
	 */
	private Drawable bKiss,bLogo;
	/**
	 * This is the total the server reports, not the number loaded. It is compared with
	 * mKisses.size() to decide whether the footer button shows.
	 */
	private int count = 0;
	
    public KissesAdapter(KissesFragment kissesFragment) {
    	mKissesFragment = kissesFragment;
    	// The application context is used, so this works even from KissesFragment's field
    	// initializer, which runs before the fragment has a context.
    	Resources res = Base.getInstance().getApplicationContext().getResources();
    	
		bLogo = new BitmapDrawable(res, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy),
				60, 60, true));
		bKiss = new BitmapDrawable(res, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.user_logo_dummy),
				32, 32, true));
    	
    	// The list starts with no kisses and a count of 0, so it holds only the footer, with its
    	// button hidden.
    	updateData(new Kiss[0],0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;
        View v;
        // The footer inflates kisses_more; every other row is a card.
        if (viewType == TYPE_FOOTER){
        	v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kisses_more, parent, false);
			vh = new MoreViewHolder(v);
        }else{
	        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kisses_card, parent, false);
	        vh = new CardViewHolder(v);
        }
        return vh;
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
		if (isFooter(position)){
			MoreViewHolder mHolder = (MoreViewHolder) holder;
			// For example, a count of 25 with 10 loaded shows the button. Once all 25 are loaded,
			// 25 > 25 is false and the button hides.
			if (count > mKisses.size()){
		        mHolder.mButton.setVisibility(View.VISIBLE);
			} else {
				mHolder.mButton.setVisibility(View.GONE);
			}
		}else{
			CardViewHolder mHolder = (CardViewHolder) holder;
			final Kiss kiss = mKisses.get(position);
			mHolder.mComment.setText(StringEscapeUtils.unescapeJava(kiss.comment));
			mHolder.mDateCreated.setText(kiss.dateCreated);
			mHolder.mNickName.setText(kiss.nickName);
			// A mark of "0" means the kiss has not been viewed, so the new-kiss marker shows.
			if (kiss.viewed.equals("0")) {
				mHolder.mNewKissMark.setVisibility(View.VISIBLE);
			} else {
				mHolder.mNewKissMark.setVisibility(View.GONE);
			}
			
			// The avatar is resized to 60x60 and then cropped to a circle. Because holders are
			// recycled, the placeholder also replaces the previous row's avatar until the new load
			// finishes.
			Picasso
				.with(KissesAdapter.this.mKissesFragment.getContext())
				.load(kiss.userLogoUrl)
				.placeholder(bLogo)
				.error(bLogo)
				.resize(60, 60)
				.transform(new CircleTransformation())
				.into(mHolder.mUserLogo);
			
			Picasso
				.with(KissesAdapter.this.mKissesFragment.getContext())
				.load(kiss.userKissUrl)
				.placeholder(bKiss)
				.error(bKiss)
				.resize(32, 32)
				.into(mHolder.mKissImage);
			
			//User logo on click listener
	        mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) {
	                Bundle profileOptions = new Bundle();
	                // The userId string is parsed to an int and passed as "id" to the users
	                // module's profile screen.
	                profileOptions.putInt("id", Integer.parseInt(kiss.userId));
	                Base.getInstance().startModuleActivity("users", "ProfileActivity", profileOptions);
	            }
	        });
			
			// The last card hides its separator, so no line is drawn between it and the footer.
			if(position == mKisses.size()-1){
				mHolder.mSeparator.setVisibility(View.GONE);
			}else{
				mHolder.mSeparator.setVisibility(View.VISIBLE);
			}
			
			// Each bind resets the card to full parent width and content height.
			mHolder.mCard.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, which is present even when there are no kisses.
        return mKisses.size() + 1;
    }
    
    public int getItemViewType(int position) {
        // The footer sits exactly at index mKisses.size(), just after the last card.
        return (position == mKisses.size()) ? TYPE_FOOTER : TYPE_CARD;
    }
    
	@Override
	public void update(Observable observable, Object data) {
	    // This only rebinds rows; the kiss list itself is unchanged.
	    this.notifyDataSetChanged();
	}

	/**
	 * New kisses are appended rather than replacing the list, so each page extends it, while count
	 * overwrites the total. Nothing filters duplicates, so passing the same kisses twice adds them
	 * twice.
	 */
	public void updateData(Kiss[] kisses, int count){
		this.count = count;
		for(Kiss kiss : kisses)
			mKisses.add(kiss);
        notifyDataSetChanged();
	}
	
    public static class CardViewHolder extends ViewHolder {
        private LinearLayout mCard;
        private ImageView mUserLogo;
        private ImageView mKissImage;
        private ImageView mNewKissMark;
        private TextView mComment;
        private TextView mDateCreated;
        private TextView mSeparator;
        private TextView mNickName;
        
        CardViewHolder(View itemView) {
            super(itemView);
            mCard = (LinearLayout) itemView.findViewById(R.id.kiss_card);
            mUserLogo = (ImageView) itemView.findViewById(R.id.userlogo);
            mKissImage = (ImageView) itemView.findViewById(R.id.kissImage);
            mNewKissMark = (ImageView) itemView.findViewById(R.id.new_kiss_mark);
            mComment = (TextView) itemView.findViewById(R.id.tvComment);
            mDateCreated = (TextView) itemView.findViewById(R.id.tvDate);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);
            mNickName = (TextView) itemView.findViewById(R.id.tvNickName);
        }
        
        @Override
        protected void finalize() throws Throwable {
        	// When the holder is finalized, the avatar drawable is dropped.
        	mUserLogo.setImageDrawable(null);
        	super.finalize();
        }
    }
    
    /**
     * This class is not static, so the click listener can reach mKissesFragment.
     */
    public class MoreViewHolder extends ViewHolder {
        private Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            // The button starts hidden until onBindViewHolder compares count against the loaded
            // size.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mKissesFragment.nextPage();
				}
			});
        }
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
    
	/**
	 * The fragment's SpanSizeLookup uses this to give the footer the full row width.
	 */
	public boolean isFooter(int position){
		return position == mKisses.size();
	}

	public void clearData() {
		// This does not notify the RecyclerView; the change shows up only once updateData or
		// update calls notifyDataSetChanged.
		mKisses.clear();
	}
}
