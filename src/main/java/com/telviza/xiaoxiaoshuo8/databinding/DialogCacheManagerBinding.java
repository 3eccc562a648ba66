/*
 * Holds direct references to the twenty views of the dialog_cache_manager layout. The views come
 * in five groups (catalogs, chapters, exports, images, web), and each group has a MaterialButton
 * ending in Clear and TextViews ending in Detail, Name and Size. inflate builds the layout with no
 * parent, looks each view up by ID under the root, and passes the results to the constructor in
 * field order.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.telviza.xiaoxiaoshuo8.R;

public final class DialogCacheManagerBinding {
    /**
     * The inflated top-level view; callers reach the whole dialog content only through this field,
     * since the class has no getRoot method.
     */
    public final LinearLayout root;
    public final MaterialButton catalogsClear;
    public final TextView catalogsDetail;
    public final TextView catalogsName;
    public final TextView catalogsSize;
    public final MaterialButton chaptersClear;
    public final TextView chaptersDetail;
    public final TextView chaptersName;
    public final TextView chaptersSize;
    public final MaterialButton exportsClear;
    public final TextView exportsDetail;
    public final TextView exportsName;
    public final TextView exportsSize;
    public final MaterialButton imagesClear;
    public final TextView imagesDetail;
    public final TextView imagesName;
    public final TextView imagesSize;
    public final MaterialButton webClear;
    public final TextView webDetail;
    public final TextView webName;
    public final TextView webSize;

    /**
     * Stores each argument as given, with no null checks. Arguments are grouped by prefix, and
     * each group is in clear, detail, name, size order, which is the order inflate passes them.
     */
    public DialogCacheManagerBinding(LinearLayout layout, MaterialButton catalogsClear, TextView catalogsDetail, TextView catalogsName, TextView catalogsSize, MaterialButton chaptersClear, TextView chaptersDetail, TextView chaptersName, TextView chaptersSize, MaterialButton exportsClear, TextView exportsDetail, TextView exportsName, TextView exportsSize, MaterialButton imagesClear, TextView imagesDetail, TextView imagesName, TextView imagesSize, MaterialButton webClear, TextView webDetail, TextView webName, TextView webSize) {
        this.root = layout;
        this.catalogsClear = catalogsClear;
        this.catalogsDetail = catalogsDetail;
        this.catalogsName = catalogsName;
        this.catalogsSize = catalogsSize;
        this.chaptersClear = chaptersClear;
        this.chaptersDetail = chaptersDetail;
        this.chaptersName = chaptersName;
        this.chaptersSize = chaptersSize;
        this.exportsClear = exportsClear;
        this.exportsDetail = exportsDetail;
        this.exportsName = exportsName;
        this.exportsSize = exportsSize;
        this.imagesClear = imagesClear;
        this.imagesDetail = imagesDetail;
        this.imagesName = imagesName;
        this.imagesSize = imagesSize;
        this.webClear = webClear;
        this.webDetail = webDetail;
        this.webName = webName;
        this.webSize = webSize;
    }

    public static DialogCacheManagerBinding inflate(LayoutInflater inflater) {
        // A null parent means no container supplies LayoutParams, so the root's own layout_width
        // and layout_height attributes are not applied until it is added somewhere. The cast
        // throws ClassCastException if the layout's top view is not a LinearLayout.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.dialog_cache_manager, null, false);
        // findViewById returns null for an ID it cannot find under root, and nothing here checks
        // the result. So if the layout lacks one of these IDs, the matching field is null and the
        // problem shows up later, not as an exception from inflate.
        return new DialogCacheManagerBinding(root, root.findViewById(R.id.catalogs_clear), root.findViewById(R.id.catalogs_detail), root.findViewById(R.id.catalogs_name), root.findViewById(R.id.catalogs_size), root.findViewById(R.id.chapters_clear), root.findViewById(R.id.chapters_detail), root.findViewById(R.id.chapters_name), root.findViewById(R.id.chapters_size), root.findViewById(R.id.exports_clear), root.findViewById(R.id.exports_detail), root.findViewById(R.id.exports_name), root.findViewById(R.id.exports_size), root.findViewById(R.id.images_clear), root.findViewById(R.id.images_detail), root.findViewById(R.id.images_name), root.findViewById(R.id.images_size), root.findViewById(R.id.web_clear), root.findViewById(R.id.web_detail), root.findViewById(R.id.web_name), root.findViewById(R.id.web_size));
    }
}
