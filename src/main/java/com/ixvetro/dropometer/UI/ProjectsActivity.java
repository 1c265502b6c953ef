package com.ixvetro.dropometer.UI;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.UI.adapters.AccountListDetailAdapter;
import com.ixvetro.dropometer.UI.adapters.ArchiveListAdapter;
import com.ixvetro.dropometer.Util.ProjectManager;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * The signed-in account's projects, newest first, under a header showing the account.
 */
public class ProjectsActivity extends AppCompatActivity {
    private static final String TAG = "ProjectsActivity";
    private static final int NEW_PROJECT_REQUEST = 1;

    private String accountKey;
    private String userEmail;
    private File accountFolder;
    private ListView lvProjects;
    private ArchiveListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);

        accountKey = getIntent().getStringExtra("account");
        userEmail = getIntent().getStringExtra("accountslist");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        ImageView imgBack = toolbar.findViewById(R.id.btnBack);
        tvToolbar.setText(R.string.projects);
        setSupportActionBar(toolbar);
        imgBack.setOnClickListener(v -> onBackPressed());

        // Without an account there is no folder to list.
        if (accountKey == null) {
            IxvetroLogger.writeLine(TAG, "No account given");
            finish();
            return;
        }
        accountFolder = SDCardHelper.getSDDir(this, accountKey);

        ArrayList<Account> header = new ArrayList<>();
        Account account = accountFolder != null ? Account.read(accountFolder) : null;
        if (account != null) {
            header.add(account);
        }
        RecyclerView rvAccountHeader = findViewById(R.id.rvAccountHeader);
        rvAccountHeader.setLayoutManager(new LinearLayoutManager(this));
        rvAccountHeader.setAdapter(new AccountListDetailAdapter(this, header));

        lvProjects = findViewById(R.id.lvProjects);
        lvProjects.setOnItemClickListener((parent, view, position, id) -> {
            Project project = adapter.getItem(position);
            Intent i = new Intent(ProjectsActivity.this, IndividualProjectDetailActivity.class);
            i.putExtra("project", project);
            i.putExtra("account", accountKey);
            i.putExtra("accountslist", userEmail);
            startActivity(i);
        });

        Button btnNewProject = findViewById(R.id.btnNewProject);
        Button btnSignOut = findViewById(R.id.btnSignOut);
        Button btnSettings = findViewById(R.id.btnSettings);

        btnNewProject.setOnClickListener(v -> {
            if (accountFolder == null) {
                Util.showPopupMessageDialog(ProjectsActivity.this, getString(R.string.accounts_err_storage));
                return;
            }
            Intent i = new Intent(ProjectsActivity.this, NewProjectActivity.class);
            i.putExtra("path", accountFolder.getAbsolutePath());
            startActivityForResult(i, NEW_PROJECT_REQUEST);
        });
        btnSignOut.setOnClickListener(v -> Util.showLogOutDialog(ProjectsActivity.this));
        btnSettings.setOnClickListener(v -> {
            Intent i = new Intent(ProjectsActivity.this, SettingsActivity.class);
            i.putExtra("comingfrom", "projects");
            i.putExtra("account", accountKey);
            i.putExtra("accountslist", userEmail);
            startActivity(i);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Projects may have been added, changed or archived on the other screens.
        if (accountFolder != null) {
            updateListView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEW_PROJECT_REQUEST && resultCode == RESULT_OK) {
            updateListView();
        }
    }

    /**
     * Reads the account's projects again and shows them, newest first.
     */
    public void updateListView() {
        runOnUiThread(() -> {
            ArrayList<Project> projects = accountFolder != null
                    ? ProjectManager.getProjects(accountFolder) : new ArrayList<>();
            adapter = new ArchiveListAdapter(ProjectsActivity.this, R.layout.list_row_projects, projects);
            lvProjects.setAdapter(adapter);
        });
    }
}
