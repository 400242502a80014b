/*
 * Lists languages as rows and switches the app language when a row is tapped. A check mark appears
 * on the row whose code equals the current Language code. A tap shows progress on the hosting
 * LanguageActivity and sends the language id through MobileApiClient. On success it reinitialises
 * Base and switches the default Locale and the application resources to the new language. The
 * adapter observes the Languages singleton and redraws the whole list on any notification.
 */
package com.selnorix.dpokeke.application.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.handlers.MobileResponseHandler;
import com.selnorix.application.models.Language;
import com.selnorix.application.models.Languages;
import com.selnorix.dpokeke.application.LanguageActivity;
import com.selnorix.dpokeke.application.R;
import com.selnorix.dpokeke.application.api.MobileApiClient;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> implements Observer {
    /**
     * Each map is read by the keys name, code and id; id must parse as an int when its row is
     * tapped.
     */
    private ArrayList<Map<String, String>> mLanguages = new ArrayList<>();
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mName;
        ImageView mStatus;
        LinearLayout mItem;
        ViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.language_name);
            mStatus = (ImageView) itemView.findViewById(R.id.language_active);
            mItem = (LinearLayout) itemView.findViewById(R.id.language_item);
        }
        @Override
        protected void finalize() throws Throwable {
            mStatus.setImageDrawable(null);
            super.finalize();

        }
    }

    public LanguageAdapter() {
        // Registering here means the Languages singleton holds a reference to this adapter from
        // construction on.
        Languages languages = Languages.getInstance();
        languages.addObserver(this);
    }

    @Override
    public LanguageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_row, parent, false);
        return new LanguageAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LanguageAdapter.ViewHolder holder, int position) {
        final Map<String, String> language = mLanguages.get(position);
        holder.mName.setText(language.get("name"));
        // String.valueOf turns a null code into "null", so the comparison never throws. INVISIBLE
        // rather than GONE keeps the mark's space, so names stay aligned across rows.
        if (String.valueOf(language.get("code")).equals(Language.getInstance().get().get("code"))) {
            holder.mStatus.setVisibility(View.VISIBLE);
        } else {
            holder.mStatus.setVisibility(View.INVISIBLE);
        }
        holder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                // Only one level of ContextWrapper is unwrapped before the cast to
                // LanguageActivity.
                if (!(context instanceof LanguageActivity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                final LanguageActivity activity = (LanguageActivity) context;
                activity.showProgress(true);
                MobileApiClient client = new MobileApiClient();
                // A non-numeric id throws NumberFormatException here, before any request is made.
                client.changeLanguage(Integer.parseInt(language.get("id")), new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        // Progress is hidden only in init's callbacks, so the spinner stays up
                        // until Base has reinitialised, whether init succeeds or fails.
                        Base.getInstance().init(new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                activity.showProgress(false);
                            }

                            @Override
                            public void onFailure(String[] errors) {
                                activity.showProgress(false);
                            }
                        });
                        // getLocale maps "ru" to "ru_RU" and every other code, null included, to
                        // "en_EN". The split then yields language and country, e.g. "ru" becomes
                        // ["ru", "RU"] and Locale("ru", "RU").
                        String[] localeParts = getLocale(language.get("code")).split("_");
                        Locale locale = new Locale(localeParts[0], localeParts[1]);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        // Updating the application context's resources makes later string lookups
                        // through it use the new locale.
                        Base.getInstance().getApplicationContext().getResources().updateConfiguration(config, null);
                    }
                    @Override
                    public void onFailure(String[] errors) {
                        activity.showProgress(false);
                    }
                });
            }
        });
        // Every row gets a fixed 60dp height, converted to pixels for the row's context.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Base.dipToPixels(holder.mItem.getContext(), 60));
        holder.mItem.setLayoutParams(lParams);
    }

    @Override
    public int getItemCount() {
        return mLanguages.size();
    }

    @Override
    public void update(Observable o, Object arg) {
        // The notification argument is ignored; any change redraws every row.
        notifyDataSetChanged();
    }
    /**
     * Keeps the caller's list itself rather than a copy, so clearData later empties that same
     * list.
     */
    public void setData(ArrayList<Map<String, String>> values) {
        mLanguages = values;
        notifyDataSetChanged();
    }
    private String getLocale(String code) {
        return (code != null && code.equals("ru")) ? "ru_RU" : "en_EN";
    }
    /**
     * Does not notify the RecyclerView; a following setData or notify call is needed to redraw.
     */
    public void clearData() {
        mLanguages.clear();
    }
}
