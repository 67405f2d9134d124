/*
 * Collects MenuItem2 entries, then on each show builds a fresh PopupMenu at the anchor, adds the
 * items in insertion order under their ids with title and icon, and passes a clicked item's id to
 * the listener.
 */
package com.bribenor.android.lwpfavorite.wallpaper.popup;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of items shown at an anchor view; the chosen item's id goes to the listener.
 */
public class ActionMenu {

    public interface ActionListener {
        void onActionSelected(int id);
    }

    private final Context context;

    private final List<MenuItem2> items = new ArrayList<MenuItem2>();

    private ActionListener listener;

    public ActionMenu(Context context) {
        this.context = context;
    }

    public void addItem(MenuItem2 item) {
        items.add(item);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        for (MenuItem2 item : items) {
            // Two items with the same id both appear, and the listener cannot tell which was
            // picked.
            popup.getMenu().add(Menu.NONE, item.id, Menu.NONE, item.title).setIcon(item.icon);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The listener is read at click time, so one set after show still receives the id,
                // and with none the click is ignored.
                if (listener != null) {
                    listener.onActionSelected(item.getItemId());
                }
                // true marks the click as handled even when no listener took it.
                return true;
            }
        });
        popup.show();
    }
}
