package com.selnorix.dpokeke.modules.users;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * The folders and files of OpenFileDialog, each shown by its name, a folder's with a trailing "/".
 */
public class FileAdapter extends ArrayAdapter<File> {

    public FileAdapter(Context context, List<File> files) {
        super(context, android.R.layout.simple_list_item_1, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        File file = getItem(position);
        view.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
        return view;
    }
}
