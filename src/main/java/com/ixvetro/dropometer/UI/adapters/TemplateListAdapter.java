/*
 * Fills a ListView with one row per template from a caller-supplied list. Each row shows the
 * template's name and a formatted summary. The summary holds the expected and acceptable min/max
 * and the unit. setTemplates swaps the list and asks the view to refresh.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Template;

import java.util.List;

/**
 * Simple list-backed adapter for a ListView of templates.
 * Each row shows the template name and its expected/acceptable range summary.
 */
public class TemplateListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Not final because setTemplates replaces it; getCount calls size on it, so it must not be
     * null.
     */
    private List<Template> templates;

    public TemplateListAdapter(Context context, List<Template> templates) {
        this.context = context;
        this.templates = templates;
    }

    public void setTemplates(List<Template> templates) {
        this.templates = templates;
        // Notifying makes the ListView call getCount again and rebind its visible rows from the
        // new list.
        notifyDataSetChanged();
    }

    @Override public int getCount() { return templates.size(); }
    @Override public Template getItem(int position) { return templates.get(position); }
    /**
     * The position doubles as the id, so an id names whatever template sits at that index.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated; a recycled row keeps its views and has both texts
        // overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_row_template, parent, false);
        }
        Template t = templates.get(position);
        TextView tvName = convertView.findViewById(R.id.tvTemplateName);
        TextView tvRange = convertView.findViewById(R.id.tvTemplateRange);
        tvName.setText(t.getName());
        tvRange.setText(context.getString(R.string.template_range_summary,
                t.getExpectedMin(), t.getExpectedMax(),
                t.getAcceptableMin(), t.getAcceptableMax(),
                t.getUnit()));
        return convertView;
    }
}
