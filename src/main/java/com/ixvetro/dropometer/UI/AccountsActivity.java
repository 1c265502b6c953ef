/*
 * Runs the start screen. It reads the account folders under the data root into a list that the
 * list adapter shares, keeps sign-in behind activation, and creates or deletes account folders
 * through dialogs. Activation state lives in validated, which the pre-activation check and the
 * activator callbacks set; a row tap opens the password dialog only once it is true. Edit mode and
 * selectedAccounts, kept in step with the adapter's own selection, drive deletion. When started
 * with "show_upload", the named backup zip is shared with the cloud service from Config; if none
 * is chosen yet, a preference listener waits for the choice.
 */
package com.ixvetro.dropometer.UI;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.UI.adapters.AccountDeleteAdapter;
import com.ixvetro.dropometer.UI.adapters.AccountListAdapter;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.config.Activator;
import com.ixvetro.dropometer.config.ActivatorQR;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Start screen: runs the activation, lists the local accounts and lets the user add, delete and
 * sign in to them. Also hands a finished backup to the chosen cloud service ("show_upload").
 */
public class AccountsActivity extends AppCompatActivity {
    private static final String TAG = "AccountsActivity";

    /**
     * Created in onCreate with the callback built there; askActivationKey hands it the key the
     * user types.
     */
    private ActivatorQR activator;
    // Set by the activation callbacks, which may run on another thread.
    private volatile boolean validated = false;

    /**
     * The adapter is built on this same list object, so updateAccountList refills it in place and
     * then only notifies; assigning a new list here would leave the adapter showing the old one.
     */
    private final ArrayList<Account> accounts = new ArrayList<>();
    /**
     * Accounts ticked in edit mode. Every add or remove here is repeated on the adapter so the row
     * marks match, and the list is emptied whenever edit mode ends.
     */
    private final ArrayList<Account> selectedAccounts = new ArrayList<>();
    private AccountListAdapter adapter;
    private boolean editMode = false;
    private Button btnEditAccounts;

    // Backup waiting for a cloud service to be chosen.
    private String pendingUpload;
    /**
     * Registered at most once, on the first upload that has to wait for a service choice, and
     * unregistered in onDestroy. The field keeps the listener reachable, which matters because
     * SharedPreferences holds its listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener cloudListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        ImageView imgBack = toolbar.findViewById(R.id.btnBack);
        tvToolbar.setText(R.string.accounts_title);
        setSupportActionBar(toolbar);
        imgBack.setOnClickListener(v -> onBackPressed());

        ListView lvAccounts = findViewById(R.id.lvAccounts);
        adapter = new AccountListAdapter(this, R.layout.list_row_account, accounts, false);
        lvAccounts.setAdapter(adapter);
        // The adapter shows the accounts list in its own order, so the clicked position indexes
        // that list directly.
        lvAccounts.setOnItemClickListener((parent, view, position, id) -> onAccountClick(accounts.get(position)));

        Button btnAddAccount = findViewById(R.id.btnAddAccount);
        btnEditAccounts = findViewById(R.id.btnEditAccounts);
        Button btnDeleteAccounts = findViewById(R.id.btnDeleteAccounts);
        Button btnSettings = findViewById(R.id.btnSettings);

        btnAddAccount.setOnClickListener(v -> showNewAccountDialog());
        // The same button enters and leaves edit mode; setEditMode also swaps its label between
        // Edit and Done.
        btnEditAccounts.setOnClickListener(v -> setEditMode(!editMode));
        btnDeleteAccounts.setOnClickListener(v -> showDeleteDialog());
        btnSettings.setOnClickListener(v -> {
            Intent i = new Intent(AccountsActivity.this, SettingsActivity.class);
            i.putExtra("comingfrom", "accounts");
            startActivity(i);
        });

        if (getIntent().getBooleanExtra("sign_out", false)) {
            IxvetroLogger.writeLine(TAG, "Signed out");
        }

        // Must run after the adapter is created, since it ends with
        // adapter.notifyDataSetChanged().
        updateAccountList();

        // Pre-activation of PREACT builds (always false in the others).
        if (Util.er_activation(this)) {
            validated = true;
        }

        // The callbacks may arrive off the UI thread, so anything that touches views is posted
        // with runOnUiThread; onValidate only sets the flag.
        Activator.ActivatorCallback callback = new Activator.ActivatorCallback() {
            @Override
            public void onValidate() {
                validated = true;
            }

            @Override
            public void onActivate() {
                validated = true;
                IxvetroLogger.writeLine(TAG, "Activated");
                // A trial licence comes with the demo account and its project.
                if (Config.isTrial(AccountsActivity.this)) {
                    // The extraction writes under the same data root that updateAccountList scans,
                    // so the refresh posted next lists the new account; with no data root it is
                    // skipped.
                    File root = SDCardHelper.getSDDir(AccountsActivity.this, null);
                    if (root != null) {
                        Util.extractTrialData(AccountsActivity.this, root.getAbsolutePath());
                    }
                }
                runOnUiThread(() -> {
                    updateAccountList();
                    Util.displaySystemStatusMessage(AccountsActivity.this, getString(R.string.accounts_activated));
                });
            }

            @Override
            public void onRefuse(String text) {
                runOnUiThread(() -> Util.showPopupMessageDialog(AccountsActivity.this, text));
            }
        };
        // initialize() is called only after the callback is wired, so any result it reports
        // reaches validated.
        activator = new ActivatorQR(this, callback);
        activator.initialize();

        // Handled after the activation setup; the upload does not wait for validated.
        if (getIntent().getBooleanExtra("show_upload", false)) {
            uploadBackup(getIntent().getStringExtra("file_name"));
        }
    }

    @Override
    protected void onDestroy() {
        // Non-null only if an upload had to wait for a service choice. Unregistering uses the same
        // preference file name as registering.
        if (cloudListener != null) {
            getSharedPreferences("drop app preferences", Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(cloudListener);
        }
        super.onDestroy();
    }

    /**
     * Reads every account folder under the data root into the list.
     */
    private void updateAccountList() {
        // Cleared first so that a rescan after adding or deleting never duplicates rows.
        accounts.clear();
        File root = SDCardHelper.getSDDir(this, null);
        if (root != null) {
            // The filter keeps directories only, so plain files in the root are ignored. listFiles
            // returns null when the root cannot be read, which leaves the list empty.
            File[] folders = root.listFiles(File::isDirectory);
            if (folders != null) {
                // File compares by path name, so accounts appear in folder-name order, e.g. alice
                // before bob.
                Arrays.sort(folders);
                for (File folder : folders) {
                    // Folders for which Account.read returns null are skipped, so stray
                    // directories do not become rows.
                    Account account = Account.read(folder);
                    if (account != null) {
                        accounts.add(account);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void onAccountClick(Account account) {
        // In edit mode a tap only toggles the selection and never reaches activation or sign-in.
        if (editMode) {
            if (selectedAccounts.contains(account)) {
                selectedAccounts.remove(account);
                adapter.removeSelected(account);
            } else {
                selectedAccounts.add(account);
                adapter.addSelected(account);
            }
            adapter.notifyDataSetChanged();
        } else if (!validated) {
            // Until activation succeeds, every tap asks for the key instead of a password. The
            // tapped account is not remembered, so the user taps it again afterwards.
            askActivationKey();
        } else {
            askPassword(account);
        }
    }

    /**
     * Asks for the activation key and hands it to the activator; its answer comes back through
     * the activation callback.
     */
    private void askActivationKey() {
        Util.InputDialogListener listener = new Util.InputDialogListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, String input) {
                // The dialog closes at once; success or refusal arrives later through onActivate
                // or onRefuse. Trimming drops stray spaces around a pasted key.
                IxvetroLogger.writeLine(TAG, "Activating");
                activator.activate(input.trim());
                dialog.dismiss();
            }

            @Override
            public void onNeutralClick() {}

            @Override
            public void onNegativeClick() {}
        };
        Util.showTextInputDialog(this, listener, getString(R.string.activate), null,
                getString(R.string.dialog_cancel), getString(R.string.activate), getString(R.string.please_enter_the_activation_key));
    }

    /**
     * Asks for the account's password; the right one opens its projects.
     */
    private void askPassword(Account account) {
        Util.InputDialogListener listener = new Util.InputDialogListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, String input) {
                // Dismissed before the check, so a wrong password closes this dialog and shows a
                // separate message; the user taps the account again to retry.
                dialog.dismiss();
                if (account.checkPassword(input)) {
                    Intent i = new Intent(AccountsActivity.this, ProjectsActivity.class);
                    i.putExtra("account", account.getUsername());
                    i.putExtra("accountslist", account.getEmail());
                    startActivity(i);
                } else {
                    IxvetroLogger.writeLine(TAG, "Wrong password for " + account.getUsername());
                    Util.showPopupMessageDialog(AccountsActivity.this, getString(R.string.accounts_wrong_password));
                }
            }

            @Override
            public void onNeutralClick() {}

            @Override
            public void onNegativeClick() {}
        };
        Util.showTextInputDialog(this, listener, getString(R.string.accounts_sign_in), null,
                getString(R.string.dialog_cancel), account.getUsername(), getString(R.string.accounts_enter_password));
    }

    /**
     * Dialog for a new account. A field left empty or a username already taken is marked and the
     * dialog stays open.
     */
    private void showNewAccountDialog() {
        // Checked before the dialog is built, because the root is needed both to test for an
        // existing folder and as the parent of the new one.
        File root = SDCardHelper.getSDDir(this, null);
        if (root == null) {
            Util.showPopupMessageDialog(this, getString(R.string.accounts_err_storage));
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_account, null);
        EditText etUsername = view.findViewById(R.id.etUsername);
        EditText etEmail = view.findViewById(R.id.etEmail);
        EditText etPassword = view.findViewById(R.id.etPassword);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.accounts_new_account)
                .setView(view)
                .setPositiveButton(R.string.accept, null) // replaced below so a refusal keeps the dialog open
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        // getButton returns the button only once the dialog is shown, which is why the real
        // positive listener is attached in the OnShowListener. Returning without dismiss keeps the
        // dialog open with the field error.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String username = etUsername.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            // The password is not trimmed, so leading or trailing spaces become part of it.
            String password = etPassword.getText().toString();
            // The checks run in order and stop at the first failure, so only one field shows an
            // error at a time; for example, an empty email is reported only once the username
            // passes.
            if (username.isEmpty()) {
                etUsername.setError(getString(R.string.err_empty_field));
                return;
            }
            // The username names the account folder.
            if (username.contains(File.separator) || username.equals(".") || username.equals("..")) {
                etUsername.setError(getString(R.string.accounts_err_username));
                return;
            }
            // Any existing entry of that name blocks the username, a plain file as well as a
            // folder.
            if (new File(root, username).exists()) {
                etUsername.setError(getString(R.string.accounts_err_username_exists));
                return;
            }
            if (email.isEmpty()) {
                etEmail.setError(getString(R.string.err_empty_field));
                return;
            }
            if (password.isEmpty()) {
                etPassword.setError(getString(R.string.err_empty_field));
                return;
            }
            try {
                // The account is written into root/username. A write failure leaves the dialog
                // open with the entered values, so the user can retry.
                new Account(username, email, password, "", new File(root, username).getAbsolutePath()).write();
            } catch (IOException e) {
                IxvetroLogger.writeLine(TAG, "Error writing account " + username);
                IxvetroLogger.writeLine(TAG, e.getMessage());
                Util.showPopupMessageDialog(this, getString(R.string.err_write));
                return;
            }
            IxvetroLogger.writeLine(TAG, "Account added: " + username);
            dialog.dismiss();
            updateAccountList();
        }));
        dialog.show();
    }

    /**
     * Edit mode shows a checkbox on each row; tapping a row then selects it for deletion.
     */
    private void setEditMode(boolean editing) {
        editMode = editing;
        // Leaving edit mode drops the whole selection in both places, so the next edit starts
        // empty.
        if (!editing) {
            selectedAccounts.clear();
            adapter.clearSelected();
        }
        btnEditAccounts.setText(editing ? R.string.accounts_done : R.string.accounts_edit);
        adapter.setEditing(editing);
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists the selected accounts; typing an account's password deletes its folder.
     */
    private void showDeleteDialog() {
        // Pressing Delete with nothing selected switches to edit mode and shows a hint. After the
        // user ticks rows, a second press opens the dialog.
        if (!editMode || selectedAccounts.isEmpty()) {
            setEditMode(true);
            Util.displayShortSystemStatusMessage(this, getString(R.string.accounts_none_selected), false);
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_accounts, null);
        RecyclerView rvDeleteAccounts = view.findViewById(R.id.rvDeleteAccounts);
        Button btnOnlineDelete = view.findViewById(R.id.btnOnlineDelete);
        // The layout always contains the online delete button, but it is shown only when
        // BuildConfig.ONLINE_ACTIVATION is true, which is false in this build.
        btnOnlineDelete.setVisibility(BuildConfig.ONLINE_ACTIVATION ? View.VISIBLE : View.GONE);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.accounts_delete_title)
                .setView(view)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();

        // The delete adapter gets its own copy of the selection, so onRemoved can change
        // selectedAccounts without changing the rows the dialog lists.
        AccountDeleteAdapter deleteAdapter = new AccountDeleteAdapter(new ArrayList<>(selectedAccounts), this, btnOnlineDelete);
        deleteAdapter.setFinishCallBack(new AccountDeleteAdapter.FinishCallBack() {
            @Override
            public void onRemoved(int position, String username) {
                IxvetroLogger.writeLine(TAG, "Account deleted: " + username);
                // The deleted account leaves both selections, so a later Delete does not offer it.
                for (Account account : new ArrayList<>(selectedAccounts)) {
                    // Accounts are matched by username, the only value the callback reports.
                    // Iterating over a copy lets remove run inside the loop without a
                    // ConcurrentModificationException.
                    if (account.getUsername().equals(username)) {
                        selectedAccounts.remove(account);
                        adapter.removeSelected(account);
                    }
                }
                // By now the folder is gone, so the rescan drops its row from the main list.
                updateAccountList();
            }

            @Override
            public void onFinish() {
                // Finishing also leaves edit mode, which clears whatever selection remains.
                dialog.dismiss();
                setEditMode(false);
            }

            @Override
            public void onError() {
                IxvetroLogger.writeLine(TAG, "Error deleting account: row out of range");
            }
        });
        rvDeleteAccounts.setLayoutManager(new LinearLayoutManager(this));
        rvDeleteAccounts.setAdapter(deleteAdapter);
        dialog.show();
    }

    /**
     * Shares the backup zip with the chosen cloud service. With none chosen yet, the choice is
     * asked for first and the upload follows it.
     */
    private void uploadBackup(String fileName) {
        // A missing extra (null) or a path that is not an existing regular file stops here with a
        // message.
        if (fileName == null || !new File(fileName).isFile()) {
            IxvetroLogger.writeLine(TAG, "Backup file not found: " + fileName);
            Util.showPopupMessageDialog(this, getString(R.string.accounts_backup_missing));
            return;
        }
        String service = Config.getCloudService(this);
        if (service == null) {
            // A newer request replaces any that is still waiting, so only the latest backup is
            // sent once a service is chosen.
            pendingUpload = fileName;
            if (cloudListener == null) {
                // Fires on every change to that preference file. pendingUpload is cleared before
                // sending, so a later change of the same key does not send the file a second time.
                cloudListener = (prefs, key) -> {
                    String chosen = Config.getCloudService(AccountsActivity.this);
                    if ("cloud service key".equals(key) && chosen != null && pendingUpload != null) {
                        String file = pendingUpload;
                        pendingUpload = null;
                        sendToService(file, chosen);
                    }
                };
                getSharedPreferences("drop app preferences", Context.MODE_PRIVATE)
                        .registerOnSharedPreferenceChangeListener(cloudListener);
            }
            // Opens the service choice. The upload itself continues in the listener, not here.
            Config.displayServiceSelection(this);
        } else {
            sendToService(fileName, service);
        }
    }

    private void sendToService(String fileName, String service) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/zip");
            // FileProvider turns the path into a content URI that the receiving app can open.
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, and the catch below handles that.
            send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                    "com.ixvetro.dropometer.tilted.fileprovider", new File(fileName)));
            // Without this grant the receiving app could not read the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Limits the send to the chosen service's package. If that app is not installed,
            // startActivity throws ActivityNotFoundException and the failure popup is shown.
            send.setPackage(service);
            startActivity(send);
            IxvetroLogger.writeLine(TAG, "Backup sent to " + service);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            IxvetroLogger.writeLine(TAG, "Error uploading backup");
            IxvetroLogger.writeLine(TAG, e.getMessage());
            Util.showPopupMessageDialog(this, getString(R.string.accounts_upload_failed));
        }
    }
}
