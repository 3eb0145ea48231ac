package com.jalvomex.myno.feedpak.model;

/**
 * يمثل تصنيفاً في قائمة القنوات مع عدد قنواته ورقمه المعروض
 */
public class Category {
    private final String name;
    private int count;
    private final String indexStr;
    private boolean selected;

    /**
     * indexStr is the label shown beside the name, for example "01". A new category starts
     * unselected.
     */
    public Category(String name, int count, String indexStr) {
        this.name = name;
        this.count = count;
        this.indexStr = indexStr;
    }

    public String getName() { return name; }
    public String getIndexStr() { return indexStr; }
    public void setCount(int count) { this.count = count; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
