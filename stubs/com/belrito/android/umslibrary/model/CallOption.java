// Stand-in for the maker's messaging-server model library: one outgoing call option offered to the user bean, written from the app's calls.
package com.belrito.android.umslibrary.model;

public class CallOption {

    private int option;
    private String label;
    private String number;
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public CallOption() {
    }

    public CallOption(int option) {
        this.option = option;
    }

    // Settings-list row use (CallOptionAdapter): view types 1 header, 4 text input, 8 switch,
    // 32 action, 64 selectable, 128 divider, 1024 note.
    private int viewType;
    private String title;
    private String subtitle;
    private int selectorStyle;
    private boolean checked;
    private int tag;
    private boolean enabled = true;
    private int inputType;
    private String value;
    private android.widget.TextView.OnEditorActionListener onEditorActionListener;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSelectorStyle(int selectorStyle) {
        this.selectorStyle = selectorStyle;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public android.widget.TextView.OnEditorActionListener getOnEditorActionListener() {
        return onEditorActionListener;
    }

    public void setOnEditorActionListener(android.widget.TextView.OnEditorActionListener listener) {
        this.onEditorActionListener = listener;
    }
}
