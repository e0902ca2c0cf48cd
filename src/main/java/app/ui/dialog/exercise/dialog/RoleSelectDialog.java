/*
 * Shows a dialog that lists roles parsed from "id/name" strings, with one checkbox per role plus a
 * select-all box. Checking a role clears the other roles and the select-all box, and checking
 * select-all clears every role, all through the shared roles list and the adapter. OK turns the
 * checked state into selectedRole and dismisses the dialog; Cancel only dismisses. Whichever
 * button closes it, the dismiss listener compares selectedRole with the reading screen's
 * roleFilter. If they differ, it rewrites each dialog line's layoutMode, refreshes and scrolls the
 * list, shows a toast and relabels the record button.
 */
package app.ui.dialog.exercise.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaderel.gzyydct.MainActivity;
import com.quaderel.gzyydct.R;
import com.quaderel.gzyydct.columns.diandu.DianduMain;

import java.util.ArrayList;
import java.util.Locale;

import app.common.util.ui.ScreenUtils;

public class RoleSelectDialog implements View.OnClickListener {
    public final RoleAdapter adapter;
    public final CheckBox selectAllBox;
    public final SelectCallback callback;
    public final Dialog dialog;
    public final View dialogView;
    /**
     * Built once in the constructor and passed to the adapter as its items list, so the rows are
     * redrawn from the selected flags cleared here.
     */
    public final ArrayList<RoleItem> roles;
    /**
     * Starts as the role passed in. OK overwrites it with "All" or a checked roleId, and the
     * dismiss listener reads it.
     */
    public String selectedRole;

    public class RoleAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public final ArrayList<RoleItem> items;

        /**
         * Stored as the row view's tag, so a recycled row reuses its looked-up children instead of
         * searching for them again.
         */
        public class ViewHolder {
            public TextView infoText;
            public CheckBox selectBox;
            public TextView nameText;
        }

        public RoleAdapter(Context context, ArrayList<RoleItem> items2) {
            this.items = items2;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        @SuppressLint("RtlHardcoded")
        public View getView(final int position, View convertView, ViewGroup parent) {
            final RoleItem item = this.items.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_selectrole, parent, false);
                holder = new ViewHolder();
                holder.selectBox = (CheckBox) convertView.findViewById(R.id.cbSelect);
                holder.nameText = (TextView) convertView.findViewById(R.id.tvrolename);
                holder.infoText = (TextView) convertView.findViewById(R.id.tvroleinfo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameText.setText(item.roleId);
            holder.infoText.setText(item.roleName);
            holder.selectBox.setChecked(item.selected);
            // Only one role can be checked at a time; checking one clears "select all"
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position and item come from the bind that installed this listener; rebinding
                    // a recycled row installs a new listener with the new values.
                    CheckBox checkBox = (CheckBox) v;
                    boolean selected2 = checkBox.isChecked();
                    if (selected2) {
                        // Unchecking select-all fires its change listener with false, which leaves
                        // the role flags alone.
                        RoleSelectDialog.this.selectAllBox.setChecked(false);
                        // Clears every other row's flag. roles is the same list object as items,
                        // so the refresh below redraws those rows unchecked.
                        for (int i = 0; i < RoleSelectDialog.this.roles.size(); i++) {
                            if (i != position) {
                                RoleSelectDialog.this.roles.get(i).selected = false;
                            }
                        }
                    }
                    // Unchecking a role only clears its own flag, which can leave no role checked.
                    item.selected = selected2;
                    checkBox.setChecked(selected2);
                    RoleSelectDialog.this.adapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * callback must be null or a MainHolder, because the dismiss listener casts it.
     */
    public RoleSelectDialog(Context context, String selectedRole2, ArrayList<String> roleNames, SelectCallback callback2) {
        this.selectedRole = selectedRole2;
        this.callback = callback2;
        this.dialogView = View.inflate(context, R.layout.dialog_selectrole, null);
        this.dialog = new Dialog(context, R.style.DialogTools);
        // Apply the chosen role to the reading screen when the dialog closes
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RoleSelectDialog roleDialog = RoleSelectDialog.this;
                SelectCallback selectCallback = roleDialog.callback;
                // With a null callback, closing the dialog changes nothing on the reading screen.
                if (selectCallback != null) {
                    String role = roleDialog.selectedRole;
                    // Throws ClassCastException for any other SelectCallback implementation.
                    MainHolder holder = (MainHolder) selectCallback;
                    // roleFilter must be non-null. An unchanged role skips every update below,
                    // including the label.
                    if (!holder.main.roleFilter.equals(role)) {
                        // TextUtils.isEmpty treats null like "". The equals test above is false
                        // for a null role, so a null selectedRole also reaches this branch and
                        // clears the filter.
                        if (TextUtils.isEmpty(role)) {
                            DianduMain main = holder.main;
                            main.roleFilter = "";
                            // Line modes are reset and the adapter refreshed only when the line
                            // list exists; the button label below is updated either way.
                            if (main.section.dialogdatalist != null) {
                                for (int i = 0; i < holder.main.section.dialogdatalist.size(); i++) {
                                    holder.main.section.dialogdatalist.get(i).layoutMode = 0;
                                }
                                holder.main.adapter.notifyDataSetChanged();
                            }
                        } else {
                            MainActivity activity;
                            String message;
                            // Only the exact spellings "All" and "ALL" mean every role; any other
                            // text is matched against each line's roleName.
                            if (!role.equals("All") && !role.equals("ALL")) {
                                DianduMain main = holder.main;
                                main.roleFilter = role;
                                if (main.section.dialogdatalist != null) {
                                    // Matching lines get mode 1 and the rest get 0. selectedIndex
                                    // ends on the last match: matches at rows 2 and 5 scroll to
                                    // row 5, and no match means no scroll.
                                    int selectedIndex = -1;
                                    for (int i = 0; i < holder.main.section.dialogdatalist.size(); i++) {
                                        DianduMain.DialogItem line = holder.main.section.dialogdatalist.get(i);
                                        if (role.equals(line.roleName)) {
                                            line.layoutMode = 1;
                                            selectedIndex = i;
                                        } else {
                                            line.layoutMode = 0;
                                        }
                                    }
                                    holder.main.adapter.notifyDataSetChanged();
                                    if (selectedIndex >= 0) {
                                        // Posting defers the focus and selection until this
                                        // listener has returned and the list has taken the new
                                        // data.
                                        holder.main.listView.post(new FocusRunnable(holder, selectedIndex));
                                    }
                                }
                                activity = holder.main.activity;
                                // The toast text puts the new roleFilter between two fixed pieces,
                                // joined with the ScreenUtils helpers.
                                message = ScreenUtils.buildPath(ScreenUtils.builderOf("\u8bf7\u60a8\u70b9\u51fb\u201c"),
                                        holder.main.roleFilter,
                                        "\u201d\u53d1\u8a00\u7684\u53f3\u4e0a\u89d2\u5f55\u97f3\u56fe\u6807\u8ddf\u8bfb\u3002");
                            } else {
                                DianduMain main = holder.main;
                                // roleFilter keeps the exact spelling that was chosen, "All" or
                                // "ALL".
                                main.roleFilter = role;
                                if (main.section.dialogdatalist != null) {
                                    for (int i = 0; i < holder.main.section.dialogdatalist.size(); i++) {
                                        holder.main.section.dialogdatalist.get(i).layoutMode = 1;
                                    }
                                    holder.main.adapter.notifyDataSetChanged();
                                    // Every line is in mode 1, so focus goes to the first row.
                                    holder.main.listView.post(new FocusRunnable(holder, 0));
                                }
                                activity = holder.main.activity;
                                message = "\u8bf7\u60a8\u70b9\u51fb\u53d1\u8a00\u7684\u53f3\u4e0a\u89d2\u5f55\u97f3\u56fe\u6807\u8fdb\u884c\u8ddf\u8bfb\u3002";
                            }
                            // A toast appears only for a non-empty role; clearing the filter shows
                            // none.
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                        // The label is a fixed prefix followed by roleFilter, so an empty filter
                        // leaves just the prefix.
                        holder.main.recordButton.setText(String.format(Locale.getDefault(),
                                "\u6211\u6765\u8bfb%s", holder.main.roleFilter));
                    }
                }
            }
        });
        final Button btOK = (Button) this.dialogView.findViewById(R.id.btOK);
        Button btCancel = (Button) this.dialogView.findViewById(R.id.btCancel);
        ListView lvRoles = (ListView) this.dialogView.findViewById(R.id.lvRoles);
        this.selectAllBox = (CheckBox) this.dialogView.findViewById(R.id.cbSelectAll);
        // This is set before the change listener is attached further down, so the initial check
        // cannot clear role flags; roles does not exist yet at this point.
        this.selectAllBox.setChecked("All".equals(this.selectedRole) || "ALL".equals(this.selectedRole));
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        this.roles = new ArrayList<>();
        // Each entry has the form "roleId/roleName"
        for (int i = 0; i < roleNames.size(); i++) {
            String content = roleNames.get(i);
            RoleItem item = new RoleItem();
            // Every entry must contain "/". "A/Tom" gives roleId "A" and roleName "Tom", while an
            // entry with no slash makes indexOf return -1, and substring(0, -1) throws.
            item.roleId = content.substring(0, content.indexOf("/"));
            item.roleName = content.substring(content.indexOf("/") + 1);
            // A role starts checked when its id equals the role passed in. With "All" passed, no
            // role matches unless an id is literally "All".
            item.selected = item.roleId.equals(this.selectedRole);
            this.roles.add(item);
        }
        this.adapter = new RoleAdapter(context, this.roles);
        lvRoles.setAdapter(this.adapter);
        lvRoles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        this.selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking select-all leaves the role flags as they are.
                if (isChecked) {
                    for (int i = 0; i < RoleSelectDialog.this.roles.size(); i++) {
                        RoleSelectDialog.this.roles.get(i).selected = false;
                    }
                    RoleSelectDialog.this.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            // A checked select-all box wins over any role flags.
            if (this.selectAllBox.isChecked()) {
                this.selectedRole = "All";
            } else {
                // If several roles are flagged the last one wins. If none is, selectedRole keeps
                // its earlier value, so the dismiss listener may see no change.
                for (int i = 0; i < this.roles.size(); i++) {
                    if (this.roles.get(i).selected) {
                        this.selectedRole = this.roles.get(i).roleId;
                    }
                }
            }
            this.dialog.dismiss();
        }
        // After OK the dialog is already dismissed and this check fails. For Cancel this is the
        // only dismissal, and selectedRole still holds its starting value.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    /**
     * Declares no methods; the dismiss listener reaches the screen by casting the callback to
     * MainHolder.
     */
    public interface SelectCallback {
    }

    /**
     * Starts empty and unchecked; the constructor fills it from one "id/name" entry.
     */
    public static class RoleItem {
        public boolean selected;
        public String roleId;
        public String roleName;

        public RoleItem() {
            this.roleId = "";
            this.roleName = "";
            this.selected = false;
        }
    }
}
