/*
 * Builds a themed dialog from one fixed layout. The Builder collects the title, icon, body
 * content, button texts and listeners. create() then inflates dialog_title_layout, fills it in and
 * returns the dialog without showing it. Parts that were given no value are hidden. Only one body
 * is used, chosen in this order: message, adapter list, single-choice list, custom view. Listeners
 * receive the dialog and either a button constant or a position. Nothing here dismisses the dialog
 * on a click, so a listener must do that itself.
 */
package com.dalrolio.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolio.R;

public class CustomAlertDialog extends Dialog {

	/**
	 * Applies the given theme resource; create() passes R.style.Dialog.
	 */
	public CustomAlertDialog(Context c, int theme) {
		super(c, theme);
	}

	public static class Builder {
		private Context context;
		private String message;
		/**
		 * Zero means no icon, and create() then hides the icon view.
		 */
		private int icon = 0;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private ListAdapter adapter;
		private String[] choice;
		private ImageView iconView;
		/**
		 * The position shown as checked when the single-choice list is built.
		 */
		private int checkedItem;
		private ListView listView;
		private View contentView;
		private DialogInterface.OnDismissListener dismissListener;

		public Builder(Context c) {
			context = c;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View v) {
			contentView = v;
			return this;
		}

		/**
		 * The listener gets the clicked position. This body is ignored when a message is set.
		 */
		public Builder setAdapter(ListAdapter adapter,
				DialogInterface.OnClickListener listener) {
			this.adapter = adapter;
			adapterListener = listener;
			return this;
		}

		/**
		 * Ignored when a message or an adapter is also set.
		 */
		public Builder setSingleChoiceItems(String[] choice, int checkedItem,
				DialogInterface.OnClickListener listener) {
			this.choice = choice;
			this.checkedItem = checkedItem;
			choiceListener = listener;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			dismissListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * These fields are read when a click happens, not when create() runs. Changing one on the
		 * builder later therefore also affects dialogs already created.
		 */
		DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener;
		DialogInterface.OnClickListener adapterListener;
		DialogInterface.OnClickListener choiceListener;

		/**
		 * Each call inflates a new layout and overwrites the iconView and listView fields.
		 */
		public CustomAlertDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomAlertDialog dialog = new CustomAlertDialog(context,
					R.style.Dialog);
			View layout = inflater.inflate(R.layout.dialog_title_layout, null);
			// The layout is added at full width with wrap-content height.
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			((TextView) layout.findViewById(R.id.tv_custom_dialog_title))
					.setText(title);
			// A button without text is hidden. A button with text but no listener stays visible
			// and does nothing when clicked.
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.bt_custom_dialog_positive))
						.setText(positiveButtonText);
				if (positiveButtonClickListener != null) {
					((Button) layout
							.findViewById(R.id.bt_custom_dialog_positive))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.bt_custom_dialog_positive)
						.setVisibility(View.GONE);
			}

			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.bt_custom_dialog_negative))
						.setText(negativeButtonText);
				if (negativeButtonClickListener != null) {
					((Button) layout
							.findViewById(R.id.bt_custom_dialog_negative))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.bt_custom_dialog_negative)
						.setVisibility(View.GONE);
			}

			// When neither button has text, the whole button bar is hidden.
			if (positiveButtonText == null && negativeButtonText == null) {
				layout.findViewById(R.id.dialog_buttnbar_layout).setVisibility(
						View.GONE);
			}

			if (icon != 0) {
				iconView = (ImageView) layout
						.findViewById(R.id.iv_custom_dialog_icon);
				iconView.setImageResource(icon);
			} else {
				iconView = (ImageView) layout
						.findViewById(R.id.iv_custom_dialog_icon);
				iconView.setVisibility(View.GONE);
			}

			// A message fills the layout's existing message view. The other body types clear the
			// content container and insert their own view.
			if (message != null) {
				((TextView) layout.findViewById(R.id.tv_custom_dilaog_message))
						.setText(message);
			} else if (adapter != null) {
				listView = new ListView(context);
				listView.setAdapter(adapter);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				// The bottom margin here, plus the container padding below, leaves 5 pixels under
				// the list.
				params.setMargins(0, 0, 0, 5);
				listView.setLayoutParams(params);

				((LinearLayout) layout
						.findViewById(R.id.Layout_custom_dialog_content))
						.removeAllViews();
				((LinearLayout) layout
						.findViewById(R.id.Layout_custom_dialog_content))
						.addView(listView);
				((LinearLayout) layout
						.findViewById(R.id.Layout_custom_dialog_content))
						.setPadding(0, 0, 0, 5);

				if (adapterListener != null) {
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(
								AdapterView<?> parent,
								View view, int position, long id) {
							adapterListener.onClick(dialog, position);
						}
					});
				}
			} else if (choice != null) {
				listView = new ListView(context);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				// This local adapter shadows the Builder field of the same name, which is null on
				// this branch.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						context,
						android.R.layout.simple_list_item_single_choice, choice);
				listView.setAdapter(adapter);
				// Marks checkedItem as selected before any click.
				listView.setItemChecked(checkedItem, true);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				params.setMargins(1, 0, 0, 0);
				listView.setLayoutParams(params);

				((LinearLayout) layout
						.findViewById(R.id.Layout_custom_dialog_content))
						.removeAllViews();
				((LinearLayout) layout
						.findViewById(R.id.Layout_custom_dialog_content))
						.addView(listView);

				if (choiceListener != null) {
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(
								AdapterView<?> parent,
								View view, int position, long id) {
							// ArrayAdapter reports each item's id as its position, so the listener
							// receives the clicked index.
							choiceListener.onClick(dialog, (int) id);
						}
					});
				}
			}

			else if (contentView != null) {
				// A view can have only one parent, so the same content view cannot be used in two
				// dialogs.
				LinearLayout linearLayout = ((LinearLayout) layout
						.findViewById(R.id.Layout_custom_dialog_content));
				linearLayout.removeAllViews();
				linearLayout.addView(contentView);
			}
			// Null is accepted here.
			dialog.setOnDismissListener(dismissListener);
			return dialog;
		}
	}
}
