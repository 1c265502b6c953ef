/*
 * Shows one row per account, each with a password field. When the typed text passes the account's
 * own password check, the account's folder is deleted, FinishCallBack.onRemoved is called and,
 * unless online activation is built in, the row is dropped. A single button outside the list sends
 * the typed password to a RemoverFirebaseUser instead. The cancel button drops a row without
 * deleting anything. removeItem calls onFinish once the list is empty, so setFinishCallBack must
 * run before any row can be removed.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.util.ArrayList;

public class AccountDeleteAdapter extends RecyclerView.Adapter<AccountDeleteAdapter.ViewHolder> {

    /**
     * Lives outside the list. Its click listener is replaced on every bind, so it always acts on
     * the holder that was bound most recently.
     */
    private final Button onlineDeleteButton;
    /**
     * The caller's list, not a copy. removeItem removes from it directly, so the positions of
     * later rows shift down after each removal.
     */
    private ArrayList<Account> items;
    private FinishCallBack finishCallBack;
    private Context context;

    public AccountDeleteAdapter(ArrayList<Account> items, Context context, Button onlineDeleteButton) {
        this.items = items;
        this.context = context;
        this.onlineDeleteButton = onlineDeleteButton;
        IxvetroLogger.writeLine("ADA", "Added n items: " + items.size());
    }

    public AccountDeleteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_delete_account_row, parent, false);
        IxvetroLogger.writeLine("ADA", "Creating item");
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        IxvetroLogger.writeLine("ADA", "showing item");
        final Account item = items.get(position);
        // Without this, a recycled holder would keep its old watcher as well as the new one. The
        // old watcher would also fire on the setText("") below.
        if (holder.watcher != null) holder.passwordInput.removeTextChangedListener(holder.watcher);

        holder.passwordInput.setText("");
        holder.passwordInput.setHint(String.format("%s %s", "Password for user:", item.getUsername()));
        holder.passwordInput.requestFocusFromTouch();

        onlineDeleteButton.setOnClickListener(view -> {
            // The position is read when the button is clicked, not captured at bind, because
            // removals shift rows. NO_POSITION (-1) or a stale index is ignored.
            int clickedPosition = holder.getAdapterPosition();
            if (clickedPosition < 0 || clickedPosition >= items.size()) { //Index out of range
                return;
            }
            Account account = items.get(clickedPosition);

            // The emptiness check uses the untrimmed text but the password sent is trimmed. A
            // field holding only spaces therefore passes the check and sends an empty password.
            if (!TextUtils.isEmpty(holder.passwordInput.getText().toString())) {
                holder.passwordInput.setError(null);
                removerFirebaseUser.onRemoverFirebaseUser(
                        account.getEmail(),
                        holder.passwordInput.getText().toString().trim(),
                        clickedPosition, account.getUsername());

            } else {
                holder.passwordInput.setError("Enter password");
            }

        });

        // Runs after every keystroke and checks the whole current text against the account at the
        // holder's current position. Deletion therefore happens as soon as the text matches, with
        // no submit step.
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void afterTextChanged(Editable editable) {
                String typedPassword = editable.toString();
                int currentPosition = holder.getAdapterPosition();
                // A position out of range, such as -1 while the row is being removed, reports
                // onError. That call has no null check, so a callback must be set first.
                if (currentPosition < 0 || currentPosition >= items.size()) finishCallBack.onError(); //Index out of range
                else {
                    final Account account = items.get(currentPosition);
                    if (!typedPassword.isEmpty() && account.checkPassword(typedPassword)) {

                        IxvetroLogger.writeLine("ADA", "Deleting account folder "
                                + account.getUsername());

                        // The folder and its contents are deleted before onRemoved is called, so
                        // the callback runs after the files are gone.
                        deleteRecursive(new File(account.getPath()));
                        if (finishCallBack != null) finishCallBack.onRemoved(currentPosition, account.getUsername());
                        // With online activation the row is not removed here; the row stays in the
                        // list.
                        if (!BuildConfig.ONLINE_ACTIVATION) removeItem(holder);
                    }
                }
            }
        };
        holder.passwordInput.addTextChangedListener(holder.watcher);

        holder.cancelItem.setOnClickListener(view -> removeItem(holder));
    }


    /**
     * Uses the holder's current position, not its bind position, and ignores holders that are no
     * longer in range. For example, removing position 1 of 3 leaves 2 rows, and the row that was
     * at 2 moves to 1.
     */
    private void removeItem(final ViewHolder holder) {
        final int position = holder.getAdapterPosition();

        if (position < 0 || position >= items.size()) {
            return;
        }

        items.remove(position);
        notifyItemRemoved(position);
        if (items.size() == 0) finishCallBack.onFinish();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        EditText passwordInput;
        ImageButton cancelItem;
        TextWatcher watcher;

        ViewHolder(View v) {
            super(v);
            passwordInput = v.findViewById(R.id.userPassword);
            cancelItem = v.findViewById(R.id.cancelItemButton1);
        }
    }

    public void setFinishCallBack(FinishCallBack finishCallBack) {
        this.finishCallBack = finishCallBack;
    }

    public interface FinishCallBack {
        void onRemoved(int position, String username);

        void onFinish();

        void onError();
    }

    /**
     * Deletes depth first, children before the parent, because File.delete does not remove a
     * directory that still has entries. listFiles returns null on an I/O error, and that case is
     * skipped. The results of delete are ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            File[] childFiles = fileOrDirectory.listFiles();
            if (childFiles != null) {
                for (File child : childFiles) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    public interface RemoverFirebaseUser {
        /**
         * Receives the account email, the trimmed password, the row position at click time and the
         * username.
         */
        void onRemoverFirebaseUser(String email, String password, int position, String username);
    }

    /**
     * Package-private and never assigned in this class; the onlineDeleteButton click handler calls
     * it.
     */
    RemoverFirebaseUser removerFirebaseUser;
}
