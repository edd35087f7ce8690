/*
 * Supplies the pages of a ViewPager walkthrough, one per alarm type, each with an image, a title
 * and a description. Three parallel arrays, indexed by page position, hold the content.
 * instantiateItem() inflates a page, fills it from those arrays and adds it to the pager, and
 * destroyItem() removes it.
 */
package com.zennolix.antitheft.antitheft;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zennolix.antitheft.R;
import com.squareup.picasso.Picasso;

public class SlidesAdapter extends PagerAdapter {

    /**
     * This array must keep the same length and order as headers and descriptions; getCount() uses
     * only headers, so a shorter array here throws for the last pages.
     */
    private int[] imageResIds = new int[]{
            R.drawable.touch_hiw,
            R.drawable.hiw_charger,
            R.drawable.hiw_pocket,
            R.drawable.hiw_motion,
            R.drawable.hiw_headset,
            R.drawable.audio_hiw,
    };

    private String[] headers, descriptions;

    Context context;

    public SlidesAdapter(Context context) {
        this.context = context;
        // The strings are resolved once, here, so they follow the locale that is active when the
        // adapter is built.
        this.headers = new String[]{
                context.getString(R.string.screen_touch_alarm),
                context.getString(R.string.charger_alarm),
                context.getString(R.string.pocket_alarm),
                context.getString(R.string.motion_alarm),
                context.getString(R.string.headset_alarm),
                context.getString(R.string.sound_alarm_title_slide),
        };
        this.descriptions = new String[]{
                context.getString(R.string.dscTouch),
                context.getString(R.string.dscBatt),
                context.getString(R.string.dscPocket),
                context.getString(R.string.dscMotion),
                context.getString(R.string.dscHeadset),
                context.getString(R.string.sound_alarm_dsc_slide),
        };
    }

    @Override
    public int getCount() {
        // With the current arrays this gives six slides.
        return headers.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The page is not attached here because PagerAdapter expects the adapter itself to add it,
        // which happens below.
        View view = layoutInflater.inflate(R.layout.slides_layout, container, false);

        ImageView imageView = view.findViewById(R.id.slides_imageView);
        TextView header = view.findViewById(R.id.slide_header_tv);
        TextView description = view.findViewById(R.id.slide_dsc_tv);

        // Picasso decodes the drawable off the main thread and sets it on the view when it is
        // ready.
        Picasso.get()
                .load(imageResIds[position])
                .into(imageView);
        header.setText(headers[position]);
        description.setText(descriptions[position]);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This cast needs slides_layout to have a LinearLayout as its root.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem() returns the page view itself as its key, so matching is by identity.
        return view == o;
    }
}
