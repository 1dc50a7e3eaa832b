/*
 * Runs a two-level screen: an overview of all lists with how many items each still has pending,
 * and a detail view for one list where items can be added, ticked or removed. Which level shows
 * depends only on openList. Every action changes stored data or openList and then calls render,
 * which clears body and rebuilds the chosen level from fresh queries. Both the back key and the
 * bottom button return from a list to the overview before the activity itself can close.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** Lists and notes: shows all lists with their pending counts, and opens one list
 *  to add, tick off or remove its items. */
public class ListsActivity extends Activity {

    /**
     * Content container from UiKit.screen; emptied at the start of every render.
     */
    private LinearLayout body;
    /**
     * Id of the list being viewed, or -1 for the overview. Any negative value counts as the
     * overview in render and onBackPressed.
     */
    private long openList = -1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = UiKit.screen(this, "📝 فہرستیں اور نوٹ");
        render();
    }

    /**
     * Back first closes an open list and redraws the overview; only from the overview does it fall
     * through to the normal back behaviour.
     */
    @Override public void onBackPressed() {
        if (openList >= 0) { openList = -1; render(); } else super.onBackPressed();
    }

    private void render() {
        body.removeAllViews();
        if (openList < 0) renderLists(); else renderItems(openList);
    }

    private void renderLists() {
        TextView intro = UiKit.text(this,
                "بول کر بھی لکھ سکتے ہیں: \"list mein doodh likh do\" — یہ اسی فہرست میں آ جائے گا۔ "
              + "کسی فہرست کو کھولنے کے لیے اسے چھوئیں۔", 13, UiKit.C_MUTED);
        body.addView(intro);

        List<Db.Lst> lists = Db.get(this).lists();
        if (lists.isEmpty()) {
            body.addView(UiKit.text(this, "\nابھی کوئی فہرست نہیں — نیچے کے بٹن سے پہلی فہرست بنائیں۔", 15, UiKit.C_TEXT));
        }
        for (Db.Lst l : lists) {
            LinearLayout card = UiKit.card(this);
            TextView name = UiKit.text(this, "🗂 " + l.name, 17, UiKit.C_TEXT);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(name);
            // A pending count of zero shows the all-done line instead of a count of zero
            // remaining.
            String sub = l.pending == 0 ? "سب مکمل ✅"
                    : l.pending + " چیزیں باقی ہیں";
            card.addView(UiKit.text(this, sub, 13, UiKit.C_MUTED));
            final long id = l.id;
            // Tapping a card opens that list by storing its id and redrawing into the item view.
            card.setOnClickListener(v -> { openList = id; render(); });
            body.addView(card);
        }
        body.addView(UiKit.button(this, "➕ نئی فہرست بنائیں", v -> newListDialog()));
    }

    private void newListDialog() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(UiKit.dp(this, 20), UiKit.dp(this, 8), UiKit.dp(this, 20), 0);
        EditText f = UiKit.field(this, "فہرست کا نام (مثلاً سودا سلف، دفتر کا کام)", false);
        v.addView(f);
        new AlertDialog.Builder(this).setTitle("نئی فہرست").setView(v)
                .setPositiveButton("بنائیں", (d, w) -> {
                    String name = f.getText().toString().trim();
                    // A blank name shows a toast and creates nothing. The dialog still closes, so
                    // the name has to be typed again.
                    if (name.isEmpty()) { Toast.makeText(this, "نام لکھیں", Toast.LENGTH_SHORT).show(); return; }
                    // The value returned by addList becomes openList, so the new list opens
                    // straight away.
                    openList = Db.get(this).addList(name);
                    render();
                }).setNegativeButton("بند", null).show();
    }

    private void renderItems(long listId) {
        // The title is found by scanning all lists for a matching id. If none matches it stays
        // empty, and the item view still renders.
        String name = "";
        for (Db.Lst l : Db.get(this).lists())
            if (l.id == listId) name = l.name;

        TextView title = UiKit.text(this, "🗂 " + name, 18, UiKit.C_TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        body.addView(title);

        // Add-item row
        LinearLayout addRow = new LinearLayout(this);
        addRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText f = UiKit.field(this, "نئی چیز لکھیں…", false);
        // Zero width with weight 1 lets the field take all the space left beside the add label.
        addRow.addView(f, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView add = UiKit.text(this, "  شامل کریں  ", 15, 0xFF3BC9DB);
        add.setPadding(UiKit.dp(this, 8), UiKit.dp(this, 10), UiKit.dp(this, 8), UiKit.dp(this, 10));
        add.setOnClickListener(v -> {
            String t = f.getText().toString().trim();
            // Blank input is ignored without feedback and leaves the field as typed.
            if (t.isEmpty()) return;
            Db.get(this).addListItem(listId, t);
            render();
        });
        addRow.addView(add);
        body.addView(addRow);

        List<Db.LItem> items = Db.get(this).listItems(listId);
        if (items.isEmpty()) {
            body.addView(UiKit.text(this, "اس فہرست میں ابھی کچھ نہیں۔", 14, UiKit.C_MUTED));
        }
        for (Db.LItem it : items) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4));
            CheckBox cb = new CheckBox(this);
            // The checked state is set before the listener is attached, so restoring it on redraw
            // does not trigger a write.
            cb.setChecked(it.done);
            cb.setButtonTintList(android.content.res.ColorStateList.valueOf(0xFF3BC9DB));
            final long id = it.id;
            cb.setOnCheckedChangeListener((b2, on) -> { Db.get(this).setListItemDone(id, on); render(); });
            row.addView(cb);
            TextView t = UiKit.text(this, it.text, 16, it.done ? UiKit.C_MUTED : UiKit.C_TEXT);
            // Done items are greyed and struck through; the strike flag is added to the existing
            // paint flags rather than replacing them.
            if (it.done) t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView del = UiKit.text(this, "🗑", 16, UiKit.C_MUTED);
            del.setPadding(UiKit.dp(this, 10), UiKit.dp(this, 6), UiKit.dp(this, 4), UiKit.dp(this, 6));
            // Removal asks for confirmation first and shows the item text. On confirm the item id
            // goes to hideListItem and the list is redrawn.
            del.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("مٹا دیں؟").setMessage(it.text)
                    .setPositiveButton("مٹائیں", (d, w) -> { Db.get(this).hideListItem(id); render(); })
                    .setNegativeButton("نہیں", null).show());
            row.addView(del);
            body.addView(row);
        }
        // Same effect as the back key: clears openList and redraws the overview.
        body.addView(UiKit.button(this, "⬅️ سب فہرستیں", v -> { openList = -1; render(); }));
    }
}
