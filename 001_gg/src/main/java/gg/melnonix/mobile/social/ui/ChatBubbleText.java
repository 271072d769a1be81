package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A chat bubble's text. Its pressed state is forwarded to the enabled parent view, so the
 * enclosing bubble shows as pressed together with the text.
 */
public class ChatBubbleText extends AppCompatTextView {
	public ChatBubbleText(Context context) {
		super(context);
	}

	public ChatBubbleText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatBubbleText(Context context, AttributeSet attrs, int styleAttr) {
		super(context, attrs, styleAttr);
	}

	private boolean mForwarding;

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		// A parent can push its pressed state back down to this child, which re-enters here; the
		// flag stops that loop.
		if (mForwarding)
			return;
		ViewParent parent = getParent();
		if (!(parent instanceof View))
			return;
		View wrapper = (View) parent;
		// Forward only on an actual change, and never to a disabled parent.
		if (wrapper.isEnabled() && wrapper.isPressed() != pressed) {
			mForwarding = true;
			try {
				wrapper.setPressed(pressed);
			} finally {
				mForwarding = false;
			}
		}
	}
}
