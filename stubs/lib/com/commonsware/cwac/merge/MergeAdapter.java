/*
 * Stand-in for the merge adapter library (not served): a small working replacement that shows
 * the adapters and views it is given one after another in a single list. Views and adapters can
 * be switched off and on; rows are not recycled across pieces.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    private final List<Piece> mPieces = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    private static class Piece {
        final ListAdapter adapter;
        final View view;
        final boolean enabled;
        boolean active = true;

        Piece(ListAdapter adapter, View view, boolean enabled) {
            this.adapter = adapter;
            this.view = view;
            this.enabled = enabled;
        }

        int count() {
            return !active ? 0 : view != null ? 1 : adapter.getCount();
        }
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(new Piece(adapter, null, true));
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        mPieces.add(new Piece(null, view, enabled));
        notifyDataSetChanged();
    }

    public void setActive(View view, boolean active) {
        for (Piece piece : mPieces) {
            if (piece.view == view) {
                piece.active = active;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            count += piece.count();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Piece piece = pieceAt(position);
        return piece.view != null ? piece.view : piece.adapter.getItem(localPosition(position));
    }

    @Override
    public long getItemId(int position) {
        Piece piece = pieceAt(position);
        return piece.view != null ? -1 : piece.adapter.getItemId(localPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports ITEM_VIEW_TYPE_IGNORE, unlike the library, which returns each
        // adapter's own view type offset by the type counts of the pieces before it.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Piece piece = pieceAt(position);
        return piece.view != null ? piece.enabled : piece.adapter.isEnabled(localPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Piece piece = pieceAt(position);
        // The adapters always get a null convertView here, while the library passes the recycled
        // view through to them.
        return piece.view != null ? piece.view : piece.adapter.getView(localPosition(position), null, parent);
    }

    private Piece pieceAt(int position) {
        for (Piece piece : mPieces) {
            if (position < piece.count()) {
                return piece;
            }
            position -= piece.count();
        }
        throw new IndexOutOfBoundsException("no row at " + position);
    }

    private int localPosition(int position) {
        for (Piece piece : mPieces) {
            if (position < piece.count()) {
                return position;
            }
            position -= piece.count();
        }
        throw new IndexOutOfBoundsException("no row at " + position);
    }
}
