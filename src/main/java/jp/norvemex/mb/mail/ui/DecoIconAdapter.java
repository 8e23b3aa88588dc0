/*
 * Supplies the cells of a decoration option picker. For type 1, 4, 5 or 6 it shows font size,
 * alignment, blink or marquee icons, and for any other type it shows a palette of 20 colors. Each
 * public value array is in the same order as its icon array, so a caller turns a picked position
 * into a value through alignments, blinkValues, marqueeValues, colorResIds or getFontSize. The
 * item and id are just the position.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.html.HtmlStyles;

public class DecoIconAdapter extends BaseAdapter {
    private Context context;
    private Drawable[] icons;
    /**
     * In palette mode, position i shows colorResIds[i], and the array length is the palette's item
     * count.
     */
    public static final int[] colorResIds = new int[] {
            R.color.deco_color_black,
            R.color.deco_color_white,
            R.color.deco_color_red,
            R.color.deco_color_orange,
            R.color.deco_color_yellow,
            R.color.deco_color_pale_yellow,
            R.color.deco_color_deep_brown,
            R.color.deco_color_blue,
            R.color.deco_color_deep_azure,
            R.color.deco_color_deep_purple,
            R.color.deco_color_violet,
            R.color.deco_color_magenta,
            R.color.deco_color_pale_magenta,
            R.color.deco_color_pale_blue,
            R.color.deco_color_deep_spring_green,
            R.color.deco_color_strong_green,
            R.color.deco_color_pale_green,
            R.color.deco_color_pale_cyan,
            R.color.deco_color_medium_gray,
            R.color.deco_color_dark_gray };

    /**
     * The icon arrays are static and built when the class loads, so ResourceManager must be able
     * to supply these drawables by then. The same Drawable objects are shared by every adapter
     * instance.
     */
    private static final Drawable[] fontSizeIcons = new Drawable[] {
            ResourceManager.getDrawable("ic_deco_font_size_small"),
            ResourceManager.getDrawable("ic_deco_font_size_normal"),
            ResourceManager.getDrawable("ic_deco_font_size_big") };
    private static final Drawable[] alignIcons = new Drawable[] {
            ResourceManager.getDrawable("ic_deco_align_left"),
            ResourceManager.getDrawable("ic_deco_align_center"),
            ResourceManager.getDrawable("ic_deco_align_right") };
    /**
     * alignments[i] matches alignIcons[i]: left maps to ALIGN_NORMAL, center to ALIGN_CENTER and
     * right to ALIGN_OPPOSITE.
     */
    public static final Layout.Alignment[] alignments = new Layout.Alignment[] {
            Layout.Alignment.ALIGN_NORMAL,
            Layout.Alignment.ALIGN_CENTER,
            Layout.Alignment.ALIGN_OPPOSITE };
    private static final Drawable[] blinkIcons = new Drawable[] {
            ResourceManager.getDrawable("ic_deco_blink_on"),
            ResourceManager.getDrawable("ic_deco_blink_off") };
    /**
     * Index 0 (blink on icon) maps to true and index 1 to false.
     */
    public static final boolean[] blinkValues = new boolean[] { true, false };
    private static final Drawable[] marqueeIcons = new Drawable[] {
            ResourceManager.getDrawable("ic_deco_marquee_left"),
            ResourceManager.getDrawable("ic_deco_marquee_right"),
            ResourceManager.getDrawable("ic_deco_marquee_off") };
    /**
     * Follows marqueeIcons: left maps to 1, right to 2 and off to 0.
     */
    public static final int[] marqueeValues = new int[] { 1, 2, 0 };

    public DecoIconAdapter(Context context, int type) {
        this.context = context;
        // other types leave icons null and show the color palette
        switch (type) {
        case 1:
            icons = fontSizeIcons;
            break;
        case 4:
            icons = alignIcons;
            break;
        case 5:
            icons = blinkIcons;
            break;
        case 6:
            icons = marqueeIcons;
            break;
        default:
            break;
        }
    }

    /**
     * Follows the fontSizeIcons order: 0 gives the small scale and 2 the large scale. Any other
     * value, including 1 or one out of range, gives the medium scale.
     */
    public float getFontSize(int which) {
        float result;
        switch (which) {
        case 0:
            result = HtmlStyles.getSmallScale(context);
            break;
        case 2:
            result = HtmlStyles.getLargeScale(context);
            break;
        default:
            result = HtmlStyles.getMediumScale(context);
            break;
        }
        return result;
    }

    @Override
    public int getCount() {
        return icons != null ? icons.length : colorResIds.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only ImageViews built here are expected as convertView.
        ImageView view = (ImageView) convertView;

        if (null == view) {
            view = new ImageView(context);
        }

        // 60 is in raw pixels and serves as both the minimum cell height and the swatch size.
        int size = 60;
        view.setMinimumHeight(size);
        view.setBackgroundDrawable(ResourceManager.getDrawable("deco_item_background"));

        if (icons != null) {
            view.setImageDrawable(icons[position]);
        } else {
            // A new ColorDrawable is made on every bind, and its size is fixed to the 60-pixel
            // square.
            Drawable color = new ColorDrawable(context.getResources().getColor(colorResIds[position]));
            color.setBounds(0, 0, size, size);
            view.setImageDrawable(color);
        }

        return view;
    }
}
