/*
 * Adapts the AppCompat SearchView. The constructor removes the left inset of the edit area,
 * applies a typeface from the app component, and gives each of the five icons its own mutable
 * drawable so that setColors can tint them. Editor actions from the text field are passed to the
 * query listener as submits. setIconified switches the view's width between wrap and match parent,
 * and isCollapsed reads that width back.
 */
package dralalio.launcher.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.DrawableCompat;

import dralalio.launcher.R;
import dralalio.launcher.core.LauncherApplication;

public class CustomSearchView extends SearchView implements TextView.OnEditorActionListener {
    private final SearchAutoComplete searchText;
    private final ImageView searchButton;
    private final ImageView goButton;
    private final ImageView closeButton;
    private final ImageView voiceButton;
    private final ImageView magIcon;

    public CustomSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.searchViewStyle);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Zeroing the frame's left margin here, and the text's left padding below, lets the query
        // start flush with the view's edge; the other paddings are kept.
        View edit = findViewById(R.id.search_edit_frame);
        ((MarginLayoutParams) edit.getLayoutParams()).leftMargin = 0;

        searchText = (SearchAutoComplete) findViewById(R.id.search_src_text);
        searchText.setPadding(0, searchText.getPaddingTop(), searchText.getPaddingRight(), searchText.getPaddingBottom());
        searchText.setTypeface(LauncherApplication.Companion.obtainAppComponent(context)
                .getTextManager()
                .getTypefaces()
                .pick(true, false));

        searchButton = (ImageView) findViewById(R.id.search_button);
        goButton = (ImageView) findViewById(R.id.search_go_btn);
        closeButton = (ImageView) findViewById(R.id.search_close_btn);
        voiceButton = (ImageView) findViewById(R.id.search_voice_btn);
        magIcon = (ImageView) findViewById(R.id.search_mag_icon);

        mutateIcon(searchButton);
        mutateIcon(goButton);
        mutateIcon(closeButton);
        mutateIcon(voiceButton);
        mutateIcon(magIcon);
    }

    /**
     * Wrapping and then mutating gives the view a drawable with its own state, so a later tint on
     * this icon does not recolor other views that load the same resource. This must run before
     * setIconTint, which tints whatever drawable the view holds.
     */
    public static void mutateIcon(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        drawable = DrawableCompat.wrap(drawable);
        drawable = drawable.mutate();
        imageView.setImageDrawable(drawable);
    }

    public void setIconTint(ImageView imageView, @ColorInt int color) {
        DrawableCompat.setTint(imageView.getDrawable(), color);
    }

    /**
     * The icons take the text color; only the hint text uses hintcolor.
     */
    public void setColors(@ColorInt int hintcolor, @ColorInt int textcolor) {
        setIconTint(searchButton, textcolor);
        setIconTint(goButton, textcolor);
        setIconTint(closeButton, textcolor);
        setIconTint(voiceButton, textcolor);
        setIconTint(magIcon, textcolor);
        searchText.setTextColor(textcolor);
        searchText.setHintTextColor(hintcolor);
    }

    private OnQueryTextListener queryListener;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        CharSequence query = getQuery();
        if (query != null && queryListener != null)
            queryListener.onQueryTextSubmit(query.toString());
        return true;
    }

    @Override
    public void setIconified(boolean iconify) {
        super.setIconified(iconify);

        // The width is changed on the existing layout params object, and isCollapsed reads the
        // same field.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = iconify ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * True while the view is shrunk to its content, as the last setIconified call asked, also
     * where SearchView itself stays expanded.
     */
    public boolean isCollapsed() {
        return getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        // The listener is kept here as well as in SearchView so onEditorAction can call it;
        // passing null stops the submits, but this view stays the editor action listener.
        super.setOnQueryTextListener(listener);

        queryListener = listener;
        searchText.setOnEditorActionListener(this);
    }
}
