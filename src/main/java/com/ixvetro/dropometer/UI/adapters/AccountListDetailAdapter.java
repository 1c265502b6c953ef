/*
 * Backs a RecyclerView with one read-only row per account, with no edit mode. Each row shows the
 * username, the creation date, an optional Base64 picture and always the orange play arrow, and
 * the picture background alternates by position. Binding passes all view work to
 * ViewHolder.setData. ViewHolder is an inner class so that it can use the adapter's context.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.tilted.R;

import java.util.List;

public class AccountListDetailAdapter extends RecyclerView.Adapter<AccountListDetailAdapter.ViewHolder> {
    /**
     * Held by reference. Changes the caller makes show up only once the adapter is notified.
     */
    private List<Account> accountList;
    private Context context;

    public AccountListDetailAdapter(Context context, List<Account> accountList) {
        this.context = context;
        this.accountList = accountList;
    }

    public AccountListDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_account, parent, false);
        return new AccountListDetailAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountListDetailAdapter.ViewHolder holder, int position) {
        final Account account = accountList.get(position);

        // The bind position is passed on so that setData can choose the alternating background.
        holder.setData(account, position);
    }

    @Override
    public int getItemCount() {
        return accountList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView userName;
        public TextView date;
        public ImageView userProfileImage;
        public ImageView arrow;

        public ViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.text_view_account_name);
            date = itemView.findViewById(R.id.text_view_date);

            userProfileImage = itemView.findViewById(R.id.imgUser);
            arrow = itemView.findViewById(R.id.image_view_angle);
        }

        /**
         * Sets every view on each bind, because a recycled holder still shows the last account. An
         * empty image string clears the picture rather than leaving the old one.
         */
        public void setData(Account account, int position) {
            userName.setText(account.getUsername());
            date.setText(account.getCreatedDate());
            if (!account.getImage().equals("")) {
                // Base64.decode throws on malformed input. decodeByteArray returns null for bytes
                // that are not an image, which leaves the view blank.
                byte[] b = Base64.decode(account.getImage(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                userProfileImage.setImageBitmap(bitmap);
            } else {
                userProfileImage.setImageBitmap(null);
            }

            arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_orange));

            // Parity of the bind position: 0 gives orange, 1 blue, 2 orange. After an insert or
            // removal, rows keep their old color until they are bound again.
            if (position % 2 == 0) {
                userProfileImage.setBackground(context.getResources().getDrawable(R.drawable.recycler_orange_bg));

            } else {
                userProfileImage.setBackground(context.getResources().getDrawable(R.drawable.recycler_blue_bg));

            }
        }
    }
}
