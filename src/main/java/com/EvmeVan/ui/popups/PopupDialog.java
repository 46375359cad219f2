/*
 * Shows a stored popup as a dialog with a headline and a vertical list of action buttons. The
 * factory puts the popup into the fragment arguments and keeps the listener only in a field. When
 * the view is created, the popup is read back from saved state if there is any, otherwise from the
 * arguments. The title is then filled from the popup's template and the button list from its
 * action box. Tapping a button maps the action's stored type to an ActionType and passes it to the
 * listener.
 */
package com.EvmeVan.ui.popups;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Action.ActionType;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.PopupTemplate;
import com.EvmeVan.util.Util;

import java.util.List;

public class PopupDialog extends DialogFragment {

    private static final String EXTRA_POPUP = "popup";

    protected ImageView icon;

    protected TextView title;

    protected RecyclerView buttons;

    protected View rootView;

    private List<Action> actions;

    private PopupDialogListener listener;

    private Popup popup;

    /**
     * The popup goes into the Bundle so it outlives recreation, but the listener does not. After
     * the system rebuilds the fragment the listener is null, and button taps report nothing.
     */
    public static PopupDialog newInstance(Popup popup, PopupDialogListener listener) {
        PopupDialog popupDialog = new PopupDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_POPUP, popup);
        popupDialog.setArguments(bundle);
        popupDialog.listener = listener;
        return popupDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.popup, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state wins over the arguments. It holds the popup written in onSaveInstanceState,
        // so a recreated dialog shows the same popup.
        if (savedInstanceState != null) {
            popup = savedInstanceState.getParcelable(EXTRA_POPUP);
        } else {
            popup = getArguments().getParcelable(EXTRA_POPUP);
        }

        initView(view);

        buttons.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));

        // Without an action box, actions stays null and getItemCount returns 0, so the list is
        // just empty.
        if (popup.action_box.get() != null) {
            actions = popup.action_box.get().sticky_actions.getAll();
        }
        buttons.setAdapter(new ActionsAdapter());

        PopupTemplate template = popup.template.get();
        if (template != null) {
            title.setText(template.headline.getValue());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_POPUP, popup);
    }

    private void initView(View rootView) {
        icon = (ImageView) rootView.findViewById(R.id.icon);
        title = (TextView) rootView.findViewById(com.EvmeVan.R.id.title);
        buttons = (RecyclerView) rootView.findViewById(R.id.buttons);
    }

    class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button action;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            action = (Button) itemView.findViewById(R.id.action);
        }
    }

    class ActionsAdapter extends RecyclerView.Adapter<ButtonViewHolder> {

        @Override
        public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.actions_view_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(ButtonViewHolder holder, int position) {
            // Called only for positions below getItemCount, so actions is non-null here.
            final Action action = actions.get(position);
            holder.action.setText(action.name.getValue());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null after recreation (see newInstance), in which case the tap is ignored.
                    if (listener != null) {
                        listener.actionClicked(Util.getEnumValue(ActionType.class, action.type.getValue()));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return actions == null ? 0 : actions.size();
        }
    }

    public interface PopupDialogListener {
        void actionClicked(ActionType type);
        void actionDone(Popup popup, ActionType type);
    }
}
