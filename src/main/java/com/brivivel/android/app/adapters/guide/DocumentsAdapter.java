/*
 * Lists a session's files as rows of name and url, both written as plain text on each bind; the
 * items stay fixed unless swapped.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.FileItem;

import java.util.List;

/**
 * Rows of a session's files: name and address.
 */
public class DocumentsAdapter extends ImmutableListCustomViewAdapter<FileItem> {

    public DocumentsAdapter(Context context, List<FileItem> files) {
        super(context, files);
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_item_document, parent, false);
    }

    /**
     * Both text views are overwritten on every bind, so a recycled row keeps nothing of its last
     * file.
     */
    @Override
    protected void bindView(View view, FileItem file, int position) {
        ((TextView) view.findViewById(R.id.document_name_text_view)).setText(file.name);
        ((TextView) view.findViewById(R.id.document_url_text_view)).setText(file.url);
    }
}
