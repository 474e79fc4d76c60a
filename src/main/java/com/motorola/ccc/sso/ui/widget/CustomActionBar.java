package com.motorola.ccc.sso.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.motorola.ccc.cce.R;

/**
 * The action bar of the Moto ID screens: a back button and a title (normal mode) or an icon and a
 * title (large mode), and an overflow button that opens the screen's options menu.
 */
public class CustomActionBar extends FrameLayout {

  /** Values of the motoid_actionBarMode attribute. */
  private static final int MODE_NORMAL = 0;
  private static final int MODE_LARGE = 1;

  public interface Listener {
    void onBackPressed();

    void onCreateOptionsMenu(Menu menu);

    boolean onOptionsItemSelected(MenuItem item);
  }

  private final View mBackButton;
  private final View mMenuButton;
  private final View mMenuAnchor;
  private Listener mListener;
  private PopupMenu mPopupMenu;

  public CustomActionBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.motoid_action_bar, this, true);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomActionBar);
    CharSequence title = a.getText(R.styleable.CustomActionBar_android_title);
    boolean large = a.getInt(R.styleable.CustomActionBar_motoid_actionBarMode, MODE_NORMAL) == MODE_LARGE;
    a.recycle();

    findViewById(R.id.action_bar_large).setVisibility(large ? VISIBLE : GONE);
    findViewById(R.id.action_bar_normal).setVisibility(large ? GONE : VISIBLE);
    ((TextView) findViewById(large ? R.id.action_bar_large_title : R.id.action_bar_normal_title))
        .setText(title);

    mBackButton = findViewById(R.id.action_bar_back);
    mBackButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mListener != null) {
          mListener.onBackPressed();
        }
      }
    });
    mMenuAnchor = findViewById(R.id.action_bar_menu_anchor);
    mMenuButton = findViewById(R.id.action_bar_menu);
    mMenuButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mPopupMenu != null) {
          mPopupMenu.show();
        }
      }
    });
    mMenuButton.setVisibility(GONE);
  }

  /** A null listener clears it; the menu then stays as it is until the next invalidation. */
  public void setListener(Listener listener) {
    mListener = listener;
  }

  public void setBackButtonEnabled(boolean enable) {
    mBackButton.setVisibility(enable ? VISIBLE : GONE);
  }

  /**
   * Builds the options menu again through the listener. The overflow button shows only when the
   * menu has visible items.
   */
  public void invalidateOptionsMenu() {
    mPopupMenu = new PopupMenu(getContext(), mMenuAnchor);
    mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return mListener != null && mListener.onOptionsItemSelected(item);
      }
    });
    if (mListener != null) {
      mListener.onCreateOptionsMenu(mPopupMenu.getMenu());
    }
    mMenuButton.setVisibility(mPopupMenu.getMenu().hasVisibleItems() ? VISIBLE : GONE);
  }
}
