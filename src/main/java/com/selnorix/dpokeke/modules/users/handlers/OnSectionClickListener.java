package com.selnorix.dpokeke.modules.users.handlers;

import com.selnorix.application.fieldeditor.Section;

/**
 * What the profile's Edit buttons do: onClick() edits the personal data, onClick(section) one
 * section. Both do nothing by default.
 */
public class OnSectionClickListener {
    public void onClick() {
    }

    public void onClick(Section section) {
    }
}
