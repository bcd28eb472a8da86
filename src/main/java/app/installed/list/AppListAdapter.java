/*
 * Shows installed apps in an Android list view, one card per app with its icon, name, package,
 * install date and a checkbox. The adapter keeps its own copy of the app list. getView inflates a
 * row once, keeps a ViewHolder in a view tag, and clears and rebinds that holder when the row is
 * reused. Each holder handles clicks on its checkbox and card and reads the row position back from
 * a tag. Checkbox clicks write the selection into the adapter's list and refresh the hosting
 * HomeActivity. Card clicks check the row in that activity's list and open its context menu, so
 * the context must be a HomeActivity when clicks happen.
 */
package app.installed.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

import app.model.AppInfo;
import labs.kibzorg.apkshare.activity.HomeActivity;
import labs.kibzorg.apksharev2.R;

public class AppListAdapter extends BaseAdapter {

    private Context         context;
    private LayoutInflater  inflater;
    private List<AppInfo>   items;

    public AppListAdapter(Context context, List<AppInfo> items) {
        this.context = context;
        // Copies the caller's list, so later changes to that list do not show until setItems is
        // called.
        this.items = new ArrayList<>(items);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public AppInfo getItem(int position) {
        return items.get(position);
    }

    /**
     * Puts a new copy of the given list in place of the current one, then tells the attached view
     * to drop and redraw its rows.
     */
    public void setItems(List<AppInfo> items) {
        this.items.clear();
        this.items = null;
        this.items = new ArrayList<>(items);
        this.notifyDataSetInvalidated();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lyt_list_item, null);
            holder = new ViewHolder(convertView);
            // The holder is stored under a resource key, so a recycled row can find its holder
            // again.
            convertView.setTag(R.string.tag_holder, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.tag_holder);
            // Clears the icon, texts and checkbox of whatever app the recycled row showed last,
            // before bind fills them again.
            holder.reset();
        }
        holder.bind(position, getItem(position));
        return convertView;
    }

    private class ViewHolder implements View.OnClickListener {

        private CardView mainContainerCard;
        private LinearLayout mainContainer, textContainer;
        private ImageView imageView;
        private TextView headerText, packageText, detailText;
        private AppCompatCheckBox checkBox;
        private View view;

        ViewHolder(View view) {
            this.view = view;
            bindViews(view);
        }

        private void bindViews(View view) {
            mainContainerCard = view.findViewById(R.id.cardView);

            mainContainer = mainContainerCard.findViewById(R.id.ll_mainContainer);
            imageView = mainContainer.findViewById(R.id.iv_appIcon);
            textContainer = mainContainer.findViewById(R.id.ll_detailContainer);

            headerText = textContainer.findViewById(R.id.tv_appName);

            packageText = textContainer.findViewById(R.id.tv_appPackage);
            detailText = textContainer.findViewById(R.id.tv_detail);

            checkBox = mainContainer.findViewById(R.id.appCheckBox);
        }

        private void reset() {
            imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            headerText.setText("");
            packageText.setText("");
            detailText.setText("");
            checkBox.setChecked(false);
        }

        private void bind(int position, AppInfo app) {
            imageView.setImageDrawable(app.getIcon());
            headerText.setText(app.getAppName());
            packageText.setText(app.getPackageName());
            detailText.setText("Installed on " + app.getInstallDate());

            checkBox.setVisibility(View.VISIBLE);

            checkBox.setChecked(app.isSelected());
            // Rows are recycled, so the position is kept on the view itself; onClick reads it back
            // to find the app that is bound now, not the one bound when the listener was first
            // set.
            checkBox.setTag(R.string.tag_position, position);
            checkBox.setOnClickListener(this);

            // the first item gets no top padding
            int marginTop = (position == 0) ? 0 : (int) context.getResources().getDimension(R.dimen._8sdp);
            // The same dimension is used for left and right padding. Row 0 gets a top padding of
            // 0, and every other row gets this dimension as its top padding.
            int paddingVertical = (int) context.getResources().getDimension(R.dimen._8sdp);

            // Assumes the card's direct parent is a LinearLayout; the spacing is set on that
            // parent, not on the card.
            LinearLayout container = ((LinearLayout) mainContainerCard.getParent());
            container.setPadding(paddingVertical, marginTop, paddingVertical, 0);

            mainContainerCard.setTag(R.string.tag_position, position);
            mainContainerCard.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tag holds the Integer set in bind; converting it to a string and parsing it
            // gives back the row index.
            int position = Integer.parseInt(view.getTag(R.string.tag_position).toString());
            if (view == checkBox) {
                // By the time this listener runs, the click has already toggled the checkbox.
                // Copying its new state into the model keeps the selection when the row is
                // rebound.
                items.get(position).setSelected(((AppCompatCheckBox) view).isChecked());
                ((HomeActivity)context).refreshSelectionState();
            } else if (view == mainContainerCard) {
                ((HomeActivity) context).appList.setItemChecked(position, true);
                ((HomeActivity) context).appList.getSelectedItemPosition();
                ((HomeActivity) context).openContextMenu(view);
            }

        }
    }

}
