/*
 * Backs a ListView with one row per project. Each row shows the name, the creation date and the
 * thumbnail of the project's first trial, read from its trial file. Both the row and the picture
 * backgrounds alternate by position. In edit mode the arrow is hidden and a display-only checkbox
 * shows whether the project is in the selected list, which callers keep through addSelected,
 * removeSelected and clearSelected. Those calls and setEditing only show on the next redraw, which
 * this class never requests.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveListAdapter extends ArrayAdapter<Project> {

    /**
     * mProjectList and tempArray both point to the list passed in, which is also the
     * ArrayAdapter's own list.
     */
    List<Project> mProjectList;
    LayoutInflater mLayoutInflater;
    ArrayList<Project> tempArray;
    boolean editing;
    /**
     * Matched through Project.equals. addSelected allows duplicates, and removeSelected removes
     * one copy.
     */
    ArrayList<Project> selected = new ArrayList<>();

    public ArchiveListAdapter(Context context, int resource, ArrayList<Project> objects) {
        super(context, resource, objects);
        mProjectList = objects;
        tempArray = objects;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Counts the shared list directly, so items added to it by the caller are counted at once.
     */
    public int getCount() {
        return mProjectList.size();
    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");

        if (v == null) {
            v = mLayoutInflater.inflate(R.layout.list_row_projects, null);
        }


        // Row background by parity: position 0 blue, 1 light blue, 2 blue.
        if (position % 2 == 0) {
            v.setBackground(getContext().getResources().getDrawable(R.drawable.project_recycler_blue_bg));
        } else {
            v.setBackground(getContext().getResources().getDrawable(R.drawable.project_recycler_light_blue_bg));
        }
        Project p = mProjectList.get(position);
        TextView projectName = v.findViewById(R.id.projectNameText);
        TextView createdOnDate = v.findViewById(R.id.createdOnText);
        ImageView rightArrow = v.findViewById(R.id.rightArrowText_p);
        ImageView imgProject = v.findViewById(R.id.imgUser);
        CheckBox selectedCB = v.findViewById(R.id.checkBoxSelected);

        // The project's trial file is read and parsed every time a row is drawn. With no trials,
        // the image is cleared, so a recycled row does not show another project's thumbnail.
        ArrayList<IndividualProjectDetail> individualProjectDetailArrayList = TrialJSON.getTrialArray(new File(p.getTrialFilePath()));
        if (individualProjectDetailArrayList.size() >= 1) {
            IndividualProjectDetail individualProjectDetail = individualProjectDetailArrayList.get(0);
            // decodeFile returns null for a missing or unreadable path, which leaves the thumbnail
            // empty.
            Bitmap b = BitmapFactory.decodeFile(individualProjectDetail.getmImageThumbnail());
            imgProject.setImageBitmap(b);
        } else {
            imgProject.setImageBitmap(null);
        }


        // The picture background alternates separately from the row: even positions orange, odd
        // positions use project_list_img_bg.
        if (position % 2 == 0) {
            imgProject.setBackground(getContext().getResources().getDrawable(R.drawable.recycler_orange_bg));
        } else {
            imgProject.setBackground(getContext().getResources().getDrawable(R.drawable.project_list_img_bg));
        }
        // Because the checkbox can neither take focus nor be clicked, taps reach the row and the
        // list's item click still fires. The box only displays state.
        selectedCB.setFocusable(false);
        selectedCB.setClickable(false);

        if (editing) {
            rightArrow.setVisibility(View.GONE);
            selectedCB.setVisibility(View.VISIBLE);
            // The checked state comes from selected on every draw, so a recycled row never keeps
            // another project's mark.
            if (selected.contains(p)) selectedCB.setChecked(true);
            else selectedCB.setChecked(false);

        } else {
            rightArrow.setVisibility(View.VISIBLE);
            selectedCB.setVisibility(View.GONE);
            selectedCB.setChecked(false);
        }

        projectName.setText(p.getProjectName());
        createdOnDate.setText(p.getCreatedDate());

        return v;
    }

    public void addSelected(Project p) {
        selected.add(p);
    }

    public void removeSelected(Project p) {
        selected.remove(p);
    }

    public void clearSelected() {
        selected.clear();
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

}
