// Stand-in for the emoji keyboard library's EmojIconActions: the emoji button toggles a small
// popup row of emoji anchored on the root view; tapping an emoji inserts it into the edit text
// at the cursor.
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

/**
 * Unlike the library, whose popup is a full emoji keyboard with category pages, this stub offers
 * only a fixed row of six emoji, built on the first tap and then reused.
 */
public class EmojIconActions {
    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE22", "\uD83D\uDC4D", "\u2764\uFE0F"
    };

    private final Context context;
    private final View rootView;
    private final EmojiconEditText editText;
    private final ImageView emojiButton;
    private int keyboardIcon;
    private int smileyIcon;
    private PopupWindow popup;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        this.context = context;
        this.rootView = rootView;
        this.editText = editText;
        this.emojiButton = emojiButton;
    }

    public void setIconsIds(int keyboardIcon, int smileyIcon) {
        this.keyboardIcon = keyboardIcon;
        this.smileyIcon = smileyIcon;
        emojiButton.setImageResource(smileyIcon);
    }

    public void ShowEmojIcon() {
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    emojiButton.setImageResource(smileyIcon);
                } else {
                    if (popup == null) popup = createPopup();
                    popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                    emojiButton.setImageResource(keyboardIcon);
                }
            }
        });
    }

    private PopupWindow createPopup() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (final String emoji : EMOJI) {
            TextView item = new TextView(context);
            item.setText(emoji);
            item.setTextSize(24);
            item.setPadding(16, 16, 16, 16);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int start = Math.max(editText.getSelectionStart(), 0);
                    int end = Math.max(editText.getSelectionEnd(), 0);
                    editText.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
                }
            });
            row.addView(item);
        }
        return new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
