/*
 * Backs a ListView with one row per account. Each row shows the username, the creation date and an
 * optional Base64 picture, and the picture background alternates by position. In edit mode the
 * arrow gives way to a checkbox whose state comes from the selected list. Callers change that list
 * through addSelected, removeSelected and clearSelected. Those calls and setEditing only show on
 * the next redraw, which this class never requests.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.tilted.R;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter extends ArrayAdapter<Account> {

    private List<Account> accountList;
    /**
     * Lookups use List.contains and List.remove, so matching relies on Account.equals. addSelected
     * does not check for duplicates, and removeSelected removes only one copy.
     */
    private List<Account> selected;
    private LayoutInflater inflater;
    private Context context;
    boolean editMode;
    boolean isDetailActivity;

    public AccountListAdapter(Context context, int resource, ArrayList<Account> objects, boolean isDetailActivity) {
        super(context, resource, objects);
        accountList = objects;
        selected = new ArrayList<>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        editMode = false;
        this.context = context;
        this.isDetailActivity = isDetailActivity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView may be a recycled row that still shows another account. Every view is
        // therefore set again below.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.list_row_account, null);
        }
        final Account account = accountList.get(position);
        TextView textView = v.findViewById(R.id.text_view_account_name);
        TextView date = v.findViewById(R.id.text_view_date);

        textView.setText(account.getUsername());
        date.setText(account.getCreatedDate());

        ImageView arrow = v.findViewById(R.id.image_view_angle);
        CheckBox checkBox = v.findViewById(R.id.checkbox_selected);
        ImageView imgUser = v.findViewById(R.id.imgUser);
        // getImage holds Base64-encoded image bytes. An empty string means there is
        // no picture to decode.
        if (!account.getImage().equals("")) {
            // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
            // returns null for bytes that are not an image, which leaves the view blank.
            byte[] b = Base64.decode(account.getImage(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
            imgUser.setImageBitmap(bitmap);
        } else {
            imgUser.setImageBitmap(null);
        }

        // Only the detail screen swaps in the play icon; other screens keep the layout's drawable.
        if (isDetailActivity) {
            arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_orange));
        }

        // The background follows the row's parity. Positions 0 and 2 get orange, and 1 and 3 get
        // blue.
        if (position % 2 == 0) {
            imgUser.setBackground(getContext().getResources().getDrawable(R.drawable.recycler_orange_bg));
        } else {
            imgUser.setBackground(getContext().getResources().getDrawable(R.drawable.recycler_blue_bg));
        }

        // The checkbox state is read from selected on each draw, so scrolling does not lose the
        // marks made in edit mode.
        if (editMode) {
            arrow.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            if (selected.contains(account)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

        } else {
            arrow.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }
        return v;
    }

    public void addSelected(Account account) {
        selected.add(account);
    }

    public void removeSelected(Account account) {
        selected.remove(account);
    }

    public void clearSelected() {
        selected.clear();
    }

    public void setEditing(boolean editing) {
        this.editMode = editing;
    }

}
