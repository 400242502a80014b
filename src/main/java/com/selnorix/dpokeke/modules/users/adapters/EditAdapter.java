/*
 * Builds the edit form for one profile section as a list with one row per field and a final save
 * row. Each field row shows only the widget that matches the field's type, and its listeners write
 * edits straight back into that BaseField object. The save button sends the section name, the
 * edited field array and the signed-in user's id through UsersApiClient. On success it shows a
 * message and opens MyProfileActivity; on failure it shows the returned errors. setData supplies
 * the section and fields. The adapter observes the AuthUser singleton and redraws on every
 * notification until clearData unregisters it.
 */
package com.selnorix.dpokeke.modules.users.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.dialog.MultiselectFragment;
import com.selnorix.application.fieldeditor.BaseField;
import com.selnorix.application.fieldeditor.types.CheckboxField;
import com.selnorix.application.fieldeditor.types.MultiselectField;
import com.selnorix.application.fieldeditor.types.SelectField;
import com.selnorix.application.fieldeditor.types.TextField;
import com.selnorix.application.fieldeditor.types.TextareaField;
import com.selnorix.dpokeke.modules.users.R;
import com.selnorix.dpokeke.modules.users.api.UsersApiClient;
import com.selnorix.dpokeke.modules.users.handlers.UsersResponseHandler;
import com.selnorix.dpokeke.modules.users.models.AuthUser;
import com.selnorix.dpokeke.modules.users.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class EditAdapter extends RecyclerView.Adapter<EditAdapter.ViewHolder> implements Observer {

    /**
     * View type ids. getItemViewType returns TYPE_FIELD for field rows and TYPE_SAVE for the row
     * after the last field.
     */
    private final int TYPE_SECTION = 1;
    private final int TYPE_FIELD = 2;
    private final int TYPE_SAVE = 3;

    private BaseActivity activity;
    private String mSection;
    private BaseField[] mFields;
    /**
     * The signed-in user, whose id is sent with the save. It is observed so that any change
     * redraws the rows.
     */
    private User mUser;

    /**
     * Starts with no fields, so the list holds only the save row until setData is called. The
     * observer added here is removed by clearData.
     */
    public EditAdapter(BaseActivity activity) {
        this.mFields = new BaseField[0];
        this.activity = activity;
        this.mUser = AuthUser.getInstance();
        this.mUser.addObserver(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;

        switch (viewType) {
            case TYPE_SAVE:
                View itemTypeSave = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_save, parent, false);
                vh = new SaveViewHolder(itemTypeSave);
                break;
            case TYPE_FIELD:
                View itemTypeField = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_field, parent, false);
                vh = new FieldViewHolder(itemTypeField);
                break;
            case TYPE_SECTION:
                View itemTypeSection = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_section, parent, false);
                vh = new SectionViewHolder(itemTypeSection);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Position mFields.length is the extra save row. For example, with 3 fields the positions
        // are 0 to 2 for fields and 3 for save.
        if (position == mFields.length) {
            final SaveViewHolder mHolder = ((SaveViewHolder) holder);
            mHolder.mSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mFields holds whatever the row listeners last wrote, so the save sends the
                    // current on-screen values.
                    UsersApiClient.getInstance().saveSection(mUser.getId(), mSection, mFields,  new UsersResponseHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity != null) {
                                activity.showMessage(activity.getString(R.string.section_saved));
                                Base.getInstance().startModuleActivity("users", "MyProfileActivity");
                            }
                        }

                        @Override
                        public void onFailure(String[] errors) {
                            // Only the failure path hides the progress indicator before showing
                            // the server's error list.
                            if (activity != null) {
                                activity.showProgress(false);
                                activity.showMessages(errors);
                            }
                        }
                    });
                }
            });
        } else {
            final FieldViewHolder mHolder = ((FieldViewHolder) holder);

            mHolder.mName.setText(mFields[position].getName());

            // A null or empty name hides the label, so the row shows only its input widget.
            if ((mFields[position].getName() != null) && (!mFields[position].getName().isEmpty())) {
                mHolder.mName.setVisibility(View.VISIBLE);
            } else {
                mHolder.mName.setVisibility(View.GONE);
            }

            // A recycled holder may still show the widget of a field of another type, so all five
            // are hidden and only the matching one is shown below.
            mHolder.mText.setVisibility(View.GONE);
            mHolder.mTextarea.setVisibility(View.GONE);
            mHolder.mSelect.setVisibility(View.GONE);
            mHolder.mMultiselect.setVisibility(View.GONE);
            mHolder.mCheckbox.setVisibility(View.GONE);

            if (mFields[position] instanceof SelectField) {
                final SelectField field = (SelectField) mFields[position];
                // Spinner index 0 is a "..." placeholder, and the options follow from index 1 in
                // the map's iteration order. cur becomes the index whose key, parsed as an int,
                // equals the field's code. For example, options {"3":"A","7":"B"} with code 7 give
                // ["...","A","B"] and cur 2. With no match, cur stays 0, the placeholder. Option
                // keys must be decimal integers, since parseInt throws otherwise.
                int value = field.getCode();
                ArrayList<String> options = new ArrayList<String>();
                int index = 0;
                int cur = 0;
                options.add("...");
                for (Map.Entry<String, String> entry : field.getOptions().entrySet()) {
                    index++;
                    if (Integer.parseInt(entry.getKey()) == value) {
                        cur = index;
                    }
                    options.add(entry.getValue());
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mHolder.mSelect.getContext(), android.R.layout.simple_list_item_1, options);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mHolder.mSelect.setAdapter(adapter);
                mHolder.mSelect.setVisibility(View.VISIBLE);
                mHolder.mSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Maps the spinner position back to a map entry by walking the options in
                        // the same order, starting at 1. Position 0, the placeholder, matches no
                        // entry, so the field keeps its old code and value.
                        int index = 1;
                        for (Map.Entry<String, String> entry : field.getOptions().entrySet()) {
                            if (position == index) {
                                field.setCode(Integer.parseInt(entry.getKey()));
                                field.setValue(entry.getValue());
                                break;
                            }
                            index++;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // If the spinner reports this initial selection to the listener, the listener
                // writes back the option the field already holds.
                mHolder.mSelect.setSelection(cur);

                mHolder.mCard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            } else if (mFields[position] instanceof MultiselectField) {
                final MultiselectField field = (MultiselectField) mFields[position];

                // pvalues holds the map indices of the selected codes, as strings, for the dialog
                // to preselect, and value holds their labels for display. For example, options
                // {"a":"Red","b":"Green","c":"Blue"} with codes ["c","a"] give pvalues ["0","2"]
                // and the text "Red, Blue". With nothing selected the text is "...".
                final List values = Arrays.asList(field.getValuesCode());
                final ArrayList<String> value = new ArrayList<String>();
                final ArrayList<String> options = new ArrayList<String>();
                int index = 0;
                final ArrayList<String> pvalues = new ArrayList<String>();

                for (Map.Entry<String, String> entry : field.getOptions().entrySet()) {
                    if (values.contains(entry.getKey())) {
                        pvalues.add(String.valueOf(index));
                        value.add(entry.getValue());
                    }
                    index++;
                    options.add(entry.getValue());
                }

                mHolder.mMultiselect.setText((!value.isEmpty()) ? TextUtils.join(", ", value) : "...");
                mHolder.mMultiselect.setVisibility(View.VISIBLE);
                mHolder.mMultiselect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MultiselectFragment.newInstance(options.toArray(new String[0]), pvalues.toArray(new String[0]), new MultiselectFragment.OnSetListener() {
                            @Override
                            public void onSet(Integer[] ivalues) {
                                // ivalues are the option indices chosen in the dialog. They are
                                // matched to the map entries by walking the options in the same
                                // order as the bind, so each index picks the same entry. Choosing
                                // [1] in the example above stores codes ["b"] and shows "Green".
                                int index = 0;
                                List lvalues = Arrays.asList(ivalues);
                                // pvalues is the list captured by the click listener, so clearing
                                // and refilling it makes the next opening of the dialog preselect
                                // the new choice.
                                pvalues.clear();
                                ArrayList<String> value = new ArrayList<String>();
                                ArrayList<String> values = new ArrayList<String>();
                                for (Map.Entry<String, String> entry : field.getOptions().entrySet()) {
                                    if (lvalues.contains(index)) {
                                        pvalues.add(String.valueOf(index));
                                        values.add(entry.getKey());
                                        value.add(entry.getValue());
                                    }
                                    index++;
                                }
                                // The field's codes are replaced with the chosen keys in map
                                // order, not in the order they were picked.
                                field.setValuesCode(values.toArray(new String[0]));

                                mHolder.mMultiselect.setText((!value.isEmpty()) ? TextUtils.join(", ", value) : "...");
                            }
                        }).show(activity.getFragmentManager(), "multiselect");
                    }
                });
            } else if (mFields[position] instanceof TextField) {
                final TextField field = (TextField) mFields[position];
                // A recycled holder drops the watcher of the field it showed before, so the new
                // text is not written into that field.
                mHolder.mText.removeTextChangedListener(mHolder.mTextWatcher);
                mHolder.mText.setText(field.getValue());
                mHolder.mText.setVisibility(View.VISIBLE);
                mHolder.mText.addTextChangedListener(mHolder.mTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        field.setValue(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } else if (mFields[position] instanceof TextareaField) {
                final TextareaField field = (TextareaField) mFields[position];
                // This watcher is kept in its own holder field, apart from the text watcher, so
                // each widget removes only its own previous listener before the new value is set.
                mHolder.mTextarea.removeTextChangedListener(mHolder.mTextareaWatcher);
                mHolder.mTextarea.setText(field.getValue());
                mHolder.mTextarea.setVisibility(View.VISIBLE);
                mHolder.mTextarea.addTextChangedListener(mHolder.mTextareaWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        field.setValue(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } else if (mFields[position] instanceof CheckboxField) {
                final CheckboxField field = (CheckboxField) mFields[position];
                // The old listener is cleared before setChecked so that loading this field's value
                // does not fire the listener of the field the holder showed before.
                mHolder.mCheckbox.setOnCheckedChangeListener(null);
                mHolder.mCheckbox.setChecked(field.getValue());
                mHolder.mCheckbox.setVisibility(View.VISIBLE);
                mHolder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        field.setValue(isChecked);
                    }
                });
            }

            mHolder.mCard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    @Override
    public int getItemCount() {
        // One row per field plus the save row. For example, 4 fields give 5 items.
        return mFields.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return ((position == mFields.length) ? TYPE_SAVE : TYPE_FIELD);
    }

    public static class SectionViewHolder extends ViewHolder {
        RelativeLayout mCard;
        TextView mName;

        SectionViewHolder(View itemView) {
            super(itemView);
            mCard = (RelativeLayout) itemView.findViewById(R.id.section_card);
            mName = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public static class FieldViewHolder extends ViewHolder {
        RelativeLayout mCard;
        TextView mName;
        Spinner mSelect;
        TextView mMultiselect;
        EditText mText;
        EditText mTextarea;
        Switch mCheckbox;
        TextWatcher mTextWatcher;
        TextWatcher mTextareaWatcher;

        FieldViewHolder(View itemView) {
            super(itemView);
            mCard = (RelativeLayout) itemView.findViewById(R.id.field_card);
            mName = (TextView) itemView.findViewById(R.id.name);
            mSelect = (Spinner) itemView.findViewById(R.id.select);
            mSelect.setVisibility(View.GONE);
            mMultiselect = (TextView) itemView.findViewById(R.id.multiselect);
            mMultiselect.setVisibility(View.GONE);
            mText = (EditText) itemView.findViewById(R.id.text);
            mText.setVisibility(View.GONE);
            mTextarea = (EditText) itemView.findViewById(R.id.textarea);
            mTextarea.setVisibility(View.GONE);
            mCheckbox = (Switch) itemView.findViewById(R.id.checkbox);
            mCheckbox.setVisibility(View.GONE);
        }
    }

    public static class SaveViewHolder extends ViewHolder {
        Button mSave;

        SaveViewHolder(View itemView) {
            super(itemView);
            mSave = (Button) itemView.findViewById(R.id.save);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification from the user object rebinds all rows, which reloads each widget from
        // its field.
        notifyDataSetChanged();
    }

    public void setData(String section, BaseField[] fields) {
        this.mSection = section;
        // The array is held, not copied, and the row listeners write into its elements. The
        // caller's array therefore sees the edits.
        this.mFields = fields;
        notifyDataSetChanged();
    }

    /**
     * Stops observing the user and drops the references to the user and the fields.
     */
    public void clearData() {
        // After this, mFields is null, so the adapter must not be asked for items again.
        AuthUser.getInstance().deleteObserver(this);
        this.mUser = null;
        this.mFields = null;
    }

}
